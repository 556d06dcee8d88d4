/*
 * Runs a standby DIP name server on the local host and keeps it running only while the primary
 * name server is failing. Each pass of the loop in monitor() first queries the primary, then stops
 * the local server if the primary answered nominally, then starts the local server if a start was
 * requested, then checks the local server if it should be running. The three flags carry this
 * decision between passes. configure() must run before monitor(), because it sets the primary and
 * local host names that the loop queries.
 */
package cern.dip.nsmon

import java.util.logging.Level
import java.util.logging.Logger

class SecondaryNSMonitor extends AbstractNSMonitor {

    Logger m_logger = Logger.getLogger(SecondaryNSMonitor.getName())

    String m_primaryNsHost
    String m_secondaryNsHost="localhost"

    /**
     * Set to true whenever the primary answers nominally. A local server that is still active is
     * then killed in the STOP step of the same pass.
     */
    protected boolean m_secondaryDnsShouldBeStopped = false
    /**
     * When true, the QUERY step checks the local process and its answers each pass.
     */
    protected boolean m_secondaryDnsShouldBeRunning = false

    /**
     * A start request. It stays true until startDns() succeeds, so a failed start is retried on
     * every following pass.
     */
    protected boolean m_needToStartDns = false
    /**
     * Error count at which the monitor raises a SEVERE alert and checks whether a local server
     * must be started.
     */
    protected final int THRESHOLD=3


    protected Logger getLogger(){
        return m_logger
    }

    protected String getRedundancyRole(){
        return "Secondary"
    }

    public void monitor() throws Exception {

        getLogger().warning("Starting ${getRedundancyRole()} DIP Name Server monitoring (this may indicate the DNS host was just restarted)")
        m_dnsManager = new ExternalProcessDnsManager(m_dipFactory,getRedundancyRole(),true)
        getLogger().fine("Cleaning up any potential local DNS processes...")
        try {
            // Clears leftover local name servers before monitoring begins. A failure here is only
            // logged, and the loop still starts.
            m_dnsManager.cleanupAllDipNameServers()
        } catch (Throwable t){
            getLogger().severe("DIP Name Server ${getRedundancyRole()} - Could not cleanup DNS processes using port 2506, please look at this")
        }

        // The monitor starts in the "stopped" state, so no local server is started until the error
        // threshold is reached.
        m_secondaryDnsShouldBeRunning   = false
        m_secondaryDnsShouldBeStopped   = true
        m_needToStartDns                = false

        // Kills the local name servers when the JVM exits, so none outlives the monitor.
        addShutdownHook {
            m_dnsManager.cleanupAllDipNameServers()
        }

        m_dipFactory.setDNSNode(m_secondaryNsHost)

        //Main loop
        while (!m_needToStopMonitoring){

            //query primary
            try {
                DnsQueryResult dqr = queryDns(m_primaryNsHost,8000L)
                switch (dqr.m_status){
                    case DnsStatusEnum.UNRESPONSIVE:
                    case DnsStatusEnum.UNREACHABLE:
                        logDnsWarningMessage(dqr.m_message)
                    break
                    case DnsStatusEnum.ERROR:
                        logDnsWarningMessage(dqr.m_message)
                    break
                    case DnsStatusEnum.NOMINAL:
                        getLogger().finest("Found ${dqr.m_publicationsCount} publications on primary name server. All is well.")
                        // A nominal primary clears the error count, so only errors with no nominal
                        // answer in between can reach THRESHOLD.
                        resetErrorCount()
                        m_secondaryDnsShouldBeStopped = true
                    break
                }
            } catch (Throwable t){
                    logDnsWarningMessage("Exception occurred while querying Primary DNS, please look at this",t)
            }

            //STOP
            if (m_dnsManager.isDnsProcessActive() && m_secondaryDnsShouldBeStopped){
                getLogger().warning("Primary DNS is fine, secondary DNS is now being stopped")
                try {
                    m_dnsManager.cleanupAllDipNameServers()
                } catch (Throwable t){
                    getLogger().severe("Secondary DNS : Could not cleanup DNS processes using port 2506")
                }
                resetErrorCount()
                m_secondaryDnsShouldBeStopped   = true
                m_secondaryDnsShouldBeRunning   = false
                m_needToStartDns                = false
            }

            //START
            if (m_needToStartDns){
                try {
                    // Any existing local process is cleared first, so a restart never leaves two
                    // servers on the port.
                    m_dnsManager.cleanupAllDipNameServers()
                } catch (Throwable t){
                    getLogger().log(Level.SEVERE,"Could not cleanup DNS processes using port 2506", t)
                }

                m_secondaryDnsShouldBeRunning   = true
                m_secondaryDnsShouldBeStopped   = false
                try {
                    m_dnsManager.startDns()
                    getLogger().finest("${getRedundancyRole()} DNS instance started successfully")
                    // This pause runs before the QUERY step, which checks the new process later in
                    // the same pass. If startDns() throws, m_needToStartDns stays true and the
                    // start is retried.
                    Thread.sleep(5000L)
                    m_needToStartDns = false
                    resetErrorCount()
                } catch (Throwable t){
                    logDnsWarningMessage("${getRedundancyRole()} Name Server cannot be started",t)
                }
            }

            //QUERY
            if (m_secondaryDnsShouldBeRunning){
                try {
                    if (!m_dnsManager.isDnsProcessActive()){
                        // A dead process asks for a restart right away, without waiting for the
                        // error threshold.
                        m_lastCauseForConcern = "Secondary DNS Process died unexpectedly"
                        logDnsWarningMessage(m_lastCauseForConcern)
                        m_needToStartDns = true
                    } else {
                        DnsQueryResult dqrSecondary = queryDns(m_secondaryNsHost)
                        switch (dqrSecondary.m_status){
                            case DnsStatusEnum.UNRESPONSIVE:
                            case DnsStatusEnum.UNREACHABLE:
                                logDnsWarningMessage(dqrSecondary.m_message)
                                m_needToStartDns = true
                            break
                            case DnsStatusEnum.ERROR:
                                logDnsWarningMessage(dqrSecondary.m_message)
                                m_needToStartDns = true
                            break
                            case DnsStatusEnum.NOMINAL:
                                getLogger().finest("Found ${dqrSecondary.m_publicationsCount} publication(s) on secondary DNS. All is well.")
                            break
                        }
                    }

                } catch (Throwable t){
                    logDnsWarningMessage("${getRedundancyRole()} Name Server cannot be reached",t)
                }
            }

            if (getErrorCount() >= THRESHOLD){

                Level logLevel = Level.SEVERE
                // Limits the number of SEVERE alerts per period. For example, with
                // m_maxEmailsInPeriod at 5, a sixth alert is logged at WARNING. The timestamp is
                // not updated for that alert, so the period still counts from the fifth.
                if (m_mailCount>=m_maxEmailsInPeriod){
                    getLogger().finest("${getRedundancyRole()} monitor already sent $m_mailCount emails for the period, logging this one silently")
                    logLevel = Level.WARNING
                }
                if (logLevel == Level.SEVERE){
                    m_maxEmailsLastSentAt = new Date().getTime(); m_mailCount++
                }


                getLogger().log(logLevel, "${getRedundancyRole()} Name Server registered $THRESHOLD errors or more.\n"+
                                          "Last cause for concern was : $m_lastCauseForConcern\n"+
                                          "Recent logs extract : \n\n....")

                resetErrorCount()
                m_lastCauseForConcern = null

                // A start is requested only when no local process is active. A running secondary
                // is not restarted here.
                if (!m_dnsManager.isDnsProcessActive()){
                    getLogger().severe("Primary Name Server is not operational - requesting a secondary NS to start up")
                    m_needToStartDns = true
                }
            } else {
                //pause only if we didn't log something
                Thread.sleep(m_sleepTime)
            }

            // Once the grace period has passed since the last SEVERE alert, the alert count resets
            // to zero.
            if (new Date().getTime() > m_maxEmailsLastSentAt + m_maxEmailsGracePeriod){
                m_mailCount = 0
            }
        }
    }

    public void configure(Properties props) {
        super.configure(props)
        // The local host defaults to localhost when the property is absent.
        m_secondaryNsHost = props.getProperty("local.dns.host", "localhost") // by default we assume local host is a DNS
        m_primaryNsHost = props.getProperty("primary.dns.host")
        // The primary host is required. Without it the process exits with status 1 before
        // monitoring starts.
        if (m_primaryNsHost == null){
            System.out.println("Please specify a primary hostname in your DIPNS monitor config")
            System.exit(1)
        }
    }

    public static void main(String... args) {
        SecondaryNSMonitor secondary = new SecondaryNSMonitor()
        secondary.configure(loadProperties())
        secondary.monitor()
    }

}
