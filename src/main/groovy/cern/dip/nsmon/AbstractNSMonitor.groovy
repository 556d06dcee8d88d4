/*
 * Shared base for name-server monitors, where subclasses supply the logger, the redundancy role
 * and the monitor loop. Configuration is loaded from the file named by the dipns.config system
 * property and sets the sleep time and email throttling. queryDns runs a shell script against one
 * name server and turns its tab-separated output into a DnsQueryResult. An error counter is shared
 * with subclasses: logDnsWarningMessage records the latest message and increments it, and
 * subclasses read, reset or set it.
 */
package cern.dip.nsmon

import cern.dip.Dip
import cern.dip.DipFactory

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Common code between the DipName Server Monitoring
 *
 */
public abstract class AbstractNSMonitor {

	private int m_errorCount
	int THRESHOLD = 3
	
	String m_lastCauseForConcern

	boolean m_needToStopMonitoring = false

	/**
	 * Pause between checks in milliseconds; configure overrides it and stops the process for
	 * values under 2000.
	 */
	long m_sleepTime = 30000

	/**
	* Unique factory id based on current time in millis and redundancy constant
	*/
   DipFactory m_dipFactory = Dip.create(this.getRedundancyRole()+"NSMonitor"+new Date().time)

	public abstract void monitor() throws Exception
	
	protected abstract Logger getLogger()
	
	protected abstract String getRedundancyRole()
	
	protected void configure(Properties props) {
		// A missing property falls back to 30000, while a non-numeric value throws
		// NumberFormatException.
		m_sleepTime = Long.parseLong(props.getProperty("monitor.sleeptime", "30000"))
		if(m_sleepTime < 2000) {
			println("Sleep Time cannot be less than 2 seconds (2000ms)")
			System.exit(1)
		}

		// Once configure runs, the property default of 10 replaces the field default of 4.
		m_maxEmailsInPeriod = Integer.parseInt(props.getProperty("monitor.maxemails.in.period", "10"))

		m_maxEmailsGracePeriod = Long.parseLong(props.getProperty("monitor.maxemails.graceperiod", "1800000"))
	}
	
	protected static final Properties loadProperties() {
		def props = new Properties()

		// A missing property ends the JVM instead of throwing.
		if(System.getProperty("dipns.config") == null ) {
			println "Please specify the location of the DIPNS config file (-Ddipns.config=)"
			System.exit(1)
		}

		println "Loading Config Properties from '"+System.getProperty("dipns.config")+"'"
		def propsIn = new FileInputStream(System.getProperty("dipns.config"))
		try {
			props.load(propsIn)
		}
		catch(IOException ioe) {
			println("Could not load DIPNS config")
			ioe.printStackTrace()
			System.exit(1)
		}
		finally {
			propsIn.close()
		}
		
		return props
	}

	/**
	* @return How many errors have been counted
	*/
	protected final int getErrorCount() {
		return m_errorCount
	}

	/**
	* Increases the Error Count
	*/
	protected final void increaseErrorCount() {
		m_errorCount++
	}

	/**
	* Resets the Error Count
	*/
	protected final void resetErrorCount() {
		m_errorCount = 0
	}

	/**
	* Sets the Error Count
	*/
	protected final void setErrorCount(int newValue) {
		m_errorCount = newValue
	}
	
	/**
	 * Logs a Warning Message about the DNS
	 */
	protected final void logDnsWarningMessage(String msg, Throwable t = null) {
		// Only the most recent message is kept.
		m_lastCauseForConcern = msg
		
		if(t == null) {
			getLogger().warning(m_lastCauseForConcern)
		}
		else {
			getLogger().log(Level.WARNING, m_lastCauseForConcern, t)
		}
		
		// Every warning counts as one error, just like increaseErrorCount.
		m_errorCount++
	}
	
	protected final DnsQueryResult queryDns(String hostname, long timeout = 5000) {
		getLogger().finest("Querying DNS $hostname for its publications count..")
    	String queryProcessCmd = "./queryDnsPublicationCount.sh "+hostname
    	getLogger().finest("Querying DNS with $queryProcessCmd")
		
    	def outputSb = new StringBuffer()
    	def errorSb = new StringBuffer()
		Process testDns = queryProcessCmd.execute()
		
		getLogger().finest("started DNS query call at "+System.currentTimeMillis())
		try {
			def readers = [testDns.consumeProcessOutputStream(outputSb), testDns.consumeProcessErrorStream(errorSb)]
			// The script is killed if it runs longer than timeout milliseconds (5000 by default).
			testDns.waitForOrKill(timeout)
			// Let the readers copy all of the script's output before the streams are closed.
			readers*.join()
		}
		catch(Throwable t) {
			getLogger().log(Level.WARNING, "Exception while waiting DNS query process to return ", t)
		}
		finally {
			try {
				testDns.out.close()
				testDns.err.close()
				testDns.in.close()
				testDns.destroy()
			}
			catch(Throwable t) { //cleanup failures are only logged
				getLogger().log(Level.WARNING, "Exception while cleaning up DNS query process", t)
			}
		}

		getLogger().finest("stopped DNS query call at "+System.currentTimeMillis())
		// Empty stdout, whether from a timeout or a silent script, is reported as UNRESPONSIVE.
		if(outputSb.size() < 1) { 
			return new DnsQueryResult(DnsStatusEnum.UNRESPONSIVE, "Name Server $hostname does not respond quickly enough. Considered wrong.")
		}

		try {
			// Output is a count, optionally followed by a tab and a message. For example, "-1\tno
			// link" gives ERROR with "no link", and "42\n" trims to 42.
			String[] lineResult = outputSb.toString().split("\t")
			Integer result = Integer.parseInt(lineResult[0].trim())

			if(result == -1) {
				return new DnsQueryResult(DnsStatusEnum.ERROR, "Querying Name Server $hostname publication count returned an error : "+(lineResult.length > 1 ? lineResult[1] : "Unknown error"))
			}

			getLogger().finest("DNS $hostname has $result publication(s).")
			return new DnsQueryResult(result)
		}
		catch(NumberFormatException nfe) {
			return new DnsQueryResult(DnsStatusEnum.ERROR, "Querying Publication Count for '$hostname' did not return an integer result, please look at this.")
		}
	}

	/**
	* Maximum emails to send in period
	*/
	int m_maxEmailsInPeriod = 4
	
	long m_maxEmailsLastSentAt = 0
	/**
	 * 30 * 60 * 1000 = 1800000 ms; configure reads monitor.maxemails.graceperiod with that same
	 * default.
	 */
	long m_maxEmailsGracePeriod = 30 * 60 * 1000 // 30 minutes in millis
	int m_mailCount = 0
	
	IDnsManager m_dnsManager
}
