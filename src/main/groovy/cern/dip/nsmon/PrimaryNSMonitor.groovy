/*
 * Supervises a Name Server process on this node. It clears leftover processes and starts one, then
 * loops, querying it until monitoring is told to stop. On each pass it either finds the process
 * dead, which forces the error count to the threshold, logs query warnings, or resets the count on
 * a nominal answer. Reaching the threshold logs a report, stops the process and flags a restart
 * for the next pass. SEVERE reports are capped per grace period; beyond the cap they drop to
 * WARNING. configure must run before monitor so that the queried host is set.
 */
package cern.dip.nsmon

import java.util.logging.Level
import java.util.logging.Logger

// Should run on the same node as primary DIP Name Server.
class PrimaryNSMonitor extends AbstractNSMonitor {

    Logger m_logger = Logger.getLogger(PrimaryNSMonitor.getName())

    protected Logger getLogger() { m_logger }
    protected String getRedundancyRole() { return "Primary" }

    /**
     * Set true at startup and after any threshold breach. It is cleared only once startDns
     * succeeds and the five-second settle passes, so a failed start is retried on the next pass.
     */
    boolean m_needToStartDns = false
    String m_dnsHost = "localhost"

    void monitor() throws Exception {
        getLogger().warning("Starting " + getRedundancyRole() + " DIP Name Server monitoring (this may indicate the DNS host was just restarted)")
        m_dnsManager = new ExternalProcessDnsManager(m_dipFactory, getRedundancyRole(), true)

        getLogger().fine("Cleaning up any potential DNS processes...")
        try { m_dnsManager.cleanupAllDipNameServers() }
        catch (Throwable t) { getLogger().severe("Could not cleanup DNS processes using port 2506") }

        // Leaves the actual start to the loop, so startup failures take the same retry and warning
        // path as later ones.
        m_needToStartDns = true

        // ensure stop DNS when this NS Monitor stops
        addShutdownHook { m_dnsManager.stopDns() }

        m_dipFactory.setDNSNode(m_dnsHost)

        while (!m_needToStopMonitoring) {

            // generally first run or after error
            if (m_needToStartDns) {
                try {
                    try { m_dnsManager.cleanupAllDipNameServers() }
                    catch (Throwable t) { getLogger().log(Level.SEVERE, "Could not cleanup DNS processes using port 2506", t) }

                    m_dnsManager.startDns()
                    // Gives the new process time to come up before the first query runs against
                    // it.
                    Thread.sleep(5000L)

                    resetErrorCount()
                    m_needToStartDns = false
                }
                catch (Throwable t) { logDnsWarningMessage(getRedundancyRole() + " Name Server cannot be started", t) }
            }

            // ready to go, if we are still here
            try {
                if (!m_dnsManager.isDnsProcessActive()) {
                    m_lastCauseForConcern = getRedundancyRole() + " DNS Process died unexpectedly"
                    getLogger().warning(m_lastCauseForConcern)
                    // A dead process jumps straight to the threshold, so this same pass stops it
                    // and schedules a restart instead of waiting for errors to build up.
                    setErrorCount(THRESHOLD)
                }
                else {
                    DnsQueryResult dqr = queryDns(m_dnsHost)

                    switch (dqr.m_status) {
                        case DnsStatusEnum.UNRESPONSIVE:
                        case DnsStatusEnum.UNREACHABLE:
                            logDnsWarningMessage(dqr.m_message)
                            break

                        case DnsStatusEnum.ERROR:
                            logDnsWarningMessage(dqr.m_message)
                            break

                        case DnsStatusEnum.NOMINAL:
                            getLogger().finest("Found " + dqr.m_publicationsCount + " publication(s). All is well.")
                            resetErrorCount()
                            break
                    }
                }
            }
            catch (Throwable t) { logDnsWarningMessage(getRedundancyRole() + " Name Server cannot be reached", t) }

            if (getErrorCount() >= THRESHOLD) {
                Level logLevel = Level.SEVERE

                // With a limit of n and a count starting at zero, n SEVERE reports go out
                // before later ones drop to WARNING.
                if (m_mailCount >= m_maxEmailsInPeriod) {
                    getLogger().finest(getRedundancyRole() + " monitor already sent " + m_mailCount + " emails for the period, logging this one silently")
                    logLevel = Level.WARNING
                }

                if (logLevel == Level.SEVERE) {
                    m_maxEmailsLastSentAt = new Date().getTime()
                    m_mailCount++
                }

                getLogger().log(logLevel, getRedundancyRole() + " Name Server registered " + THRESHOLD + " errors or more.\n" +
                        "Last cause for concern was : " + m_lastCauseForConcern +
                        "\nRecent logs extract : \n\n....")
                // Stopping the process and resetting the count keeps the coming restart from
                // tripping the threshold again at once.
                m_dnsManager.stopDns()
                resetErrorCount()
                m_lastCauseForConcern = null
                m_needToStartDns = true
            }
            else {
                // There is no sleep after a breach, so the restart happens on the very next pass.
                Thread.sleep(m_sleepTime)
            }

            // The counter clears only after the grace period has passed since the last SEVERE
            // report. For example, with the last report at t and a period of g, any report after
            // t+g starts a fresh count.
            if (new Date().getTime() > m_maxEmailsLastSentAt + m_maxEmailsGracePeriod) m_mailCount = 0
        }
    }


    void configure(Properties props) {
        super.configure(props)
        // Falls back to localhost when the property is absent.
        m_dnsHost = props.getProperty("local.dns.host", "localhost")
    }

    static void main(String... args) {
        def primary = new PrimaryNSMonitor()
        primary.configure(loadProperties())
        primary.monitor()
    }
}
