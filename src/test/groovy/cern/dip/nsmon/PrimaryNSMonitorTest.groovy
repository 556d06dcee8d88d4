/*
 * Runs PrimaryNSMonitor.monitor on a background thread with a 200 ms sleep time. One test checks
 * that the local name server is recreated after being killed from outside. The other checks that
 * error reports are throttled when the configured host cannot be reached. Each test stops the loop
 * through m_needToStopMonitoring, joins the thread and clears port 2506 in finally.
 */
package cern.dip.nsmon

import org.junit.Test

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class PrimaryNSMonitorTest {

    @Test
    void restartsTheNameServerKilledFromOutside() {
        PrimaryNSMonitor monitor = new PrimaryNSMonitor(m_sleepTime: 200)
        Thread loop = Thread.start { monitor.monitor() }
        try {
            // One publication means the monitor's own server is up and its publication is
            // registered.
            assert Wait.until(30000) { monitor.queryDns("localhost").m_publicationsCount == 1 }
            Process first = monitor.m_dnsManager.m_dnsProcess
            "fuser -k -n tcp 2506".execute().waitFor()
            assert Wait.until(30000) {
                // A different Process object shows the monitor started a new server rather than
                // finding the old one.
                monitor.m_dnsManager.m_dnsProcess != first && monitor.queryDns("localhost").m_publicationsCount == 1
            }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert !loop.alive
    }

    @Test
    void sendsNoMoreSevereReportsThanMaxEmailsInPeriod() {
        // A .invalid host never resolves, so every query fails. With at most 1 email per 3600000
        // ms, the first 'registered 3 errors' report is expected at SEVERE and the next at
        // WARNING.
        PrimaryNSMonitor monitor = new PrimaryNSMonitor(m_sleepTime: 200, m_dnsHost: "nameserver.invalid",
                m_maxEmailsInPeriod: 1, m_maxEmailsGracePeriod: 3600000)
        List<Level> reports = [].asSynchronized()
        Handler handler = new Handler() {
            void publish(LogRecord r) { if (r.message.contains("registered 3 errors")) reports << r.level }
            void flush() { }
            void close() { }
        }
        monitor.m_logger.addHandler(handler)
        Thread loop = Thread.start { monitor.monitor() }
        try {
            assert Wait.until(60000) { reports.size() >= 2 }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            monitor.m_logger.removeHandler(handler)
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert reports[0..1] == [Level.SEVERE, Level.WARNING]
    }
}
