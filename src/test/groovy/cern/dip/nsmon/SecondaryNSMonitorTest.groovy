/*
 * Runs SecondaryNSMonitor.monitor on a background thread with a primary host under .invalid, which
 * never answers, so the monitor brings up its local standby server. One test then points
 * m_primaryNsHost at localhost, where the standby itself answers, and expects the standby to stop.
 * The other kills the standby through port 2506 and expects a new process to replace it.
 */
package cern.dip.nsmon

import org.junit.Test

class SecondaryNSMonitorTest {

    @Test
    void startsTheStandbyWhilePrimaryFailsAndStopsItWhenPrimaryAnswers() {
        SecondaryNSMonitor monitor = new SecondaryNSMonitor(m_sleepTime: 200, m_primaryNsHost: "primary.invalid")
        Thread loop = Thread.start { monitor.monitor() }
        try {
            assert Wait.until(30000) {
                // The null-safe call covers the time before the monitor has created its manager.
                monitor.m_dnsManager?.isDnsProcessActive() && monitor.queryDns("localhost").m_status == DnsStatusEnum.NOMINAL
            }
            monitor.m_primaryNsHost = "localhost"
            assert Wait.until(30000) { !monitor.m_dnsManager.isDnsProcessActive() }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            // Kills anything left on port 2506 even when an assertion above failed.
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert !loop.alive
    }

    @Test
    void restartsTheStandbyKilledFromOutside() {
        SecondaryNSMonitor monitor = new SecondaryNSMonitor(m_sleepTime: 200, m_primaryNsHost: "primary.invalid")
        Thread loop = Thread.start { monitor.monitor() }
        try {
            assert Wait.until(30000) {
                monitor.m_dnsManager?.isDnsProcessActive() && monitor.queryDns("localhost").m_status == DnsStatusEnum.NOMINAL
            }
            Process first = monitor.m_dnsManager.m_dnsProcess
            "fuser -k -n tcp 2506".execute().waitFor()
            assert Wait.until(30000) {
                monitor.m_dnsManager.m_dnsProcess != first && monitor.queryDns("localhost").m_status == DnsStatusEnum.NOMINAL
            }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert !loop.alive
    }
}
