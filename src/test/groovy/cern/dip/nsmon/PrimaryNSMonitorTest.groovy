package cern.dip.nsmon

import org.junit.Test

class PrimaryNSMonitorTest {

    @Test
    void restartsTheNameServerKilledFromOutside() {
        PrimaryNSMonitor monitor = new PrimaryNSMonitor(m_sleepTime: 200)
        Thread loop = Thread.start { monitor.monitor() }
        try {
            assert Wait.until(30000) { monitor.queryDns("localhost").m_publicationsCount == 1 }
            Process first = monitor.m_dnsManager.m_dnsProcess
            "fuser -k -n tcp 2506".execute().waitFor()
            assert Wait.until(30000) {
                monitor.m_dnsManager.m_dnsProcess != first && monitor.queryDns("localhost").m_publicationsCount == 1
            }
        } finally {
            monitor.m_needToStopMonitoring = true
            loop.join(30000)
            monitor.m_dnsManager.cleanupAllDipNameServers()
        }
        assert !loop.alive
    }
}
