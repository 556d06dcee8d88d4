/*
 * Checks that one SlsDashboardNSMonitor.monitor pass queries each server of m_servers once and in
 * list order, by capturing its log messages. A local server without publications is started first,
 * so localhost reports a count of 0.
 */
package cern.dip.nsmon

import cern.dip.Dip
import org.junit.Test

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class SlsDashboardNSMonitorTest {

    @Test
    void queriesEachServerOnceInListOrder() {
        ExternalProcessDnsManager manager = new ExternalProcessDnsManager(Dip.create(), "Test", false)
        SlsDashboardNSMonitor monitor = new SlsDashboardNSMonitor(m_servers: ["localhost", "nameserver.invalid"])
        List<String> messages = []
        Handler handler = new Handler() {
            void publish(LogRecord r) { messages << r.message }
            void flush() { }
            void close() { }
        }
        // FINEST lets the per-server debug messages reach the handler; resetting to null in
        // finally makes the logger inherit its level again.
        monitor.m_logger.level = Level.FINEST
        monitor.m_logger.addHandler(handler)
        try {
            manager.cleanupAllDipNameServers()
            manager.startDns()
            assert Wait.until(20000) { monitor.queryDns("localhost").m_status == DnsStatusEnum.NOMINAL }
            // Drops the messages from the readiness query above, so only the monitor pass is
            // checked.
            messages.clear()
            // Called on the test thread, so the assertions below run only after it returns.
            monitor.monitor()
            assert messages.findAll { it.startsWith("Querying DNS ") && it.endsWith("count..") } ==
                    ["Querying DNS localhost for its publications count..", "Querying DNS nameserver.invalid for its publications count.."]
            assert messages.contains("DNS localhost has 0 publication(s).")
        } finally {
            monitor.m_logger.removeHandler(handler)
            monitor.m_logger.level = null
            manager.cleanupAllDipNameServers()
        }
    }
}
