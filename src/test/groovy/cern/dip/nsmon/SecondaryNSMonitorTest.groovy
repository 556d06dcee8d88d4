package cern.dip.nsmon

import org.junit.Test

class SecondaryNSMonitorTest {

    @Test
    void startsTheStandbyWhilePrimaryFailsAndStopsItWhenPrimaryAnswers() {
        SecondaryNSMonitor monitor = new SecondaryNSMonitor(m_sleepTime: 200, m_primaryNsHost: "primary.invalid")
        Thread loop = Thread.start { monitor.monitor() }
        try {
            assert Wait.until(30000) { monitor.m_dnsManager?.isDnsProcessActive() }
            assert monitor.queryDns("localhost").m_status == DnsStatusEnum.NOMINAL
            monitor.m_primaryNsHost = "localhost"
            assert Wait.until(30000) { !monitor.m_dnsManager.isDnsProcessActive() }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert !loop.alive
    }
}
