/*
 * Exercises ExternalProcessDnsManager against the real startDipNameServer.sh script and port 2506.
 * The tests cover starting and stopping the process, cleanup killing a stray server, and the
 * warning logged when the server behind a publication dies. Each test first calls
 * cleanupAllDipNameServers and the @After method repeats it, so no server survives from one test
 * into the next.
 */
package cern.dip.nsmon

import cern.dip.Dip
import cern.dip.DipFactory
import org.junit.After
import org.junit.Test

import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class ExternalProcessDnsManagerTest {

    DipFactory factory = Dip.create("ExternalProcessDnsManagerTest")
    /**
     * Publishing manager with role Test, so its publication is named dip/Test.
     */
    ExternalProcessDnsManager manager = new ExternalProcessDnsManager(factory, "Test", true)

    @After
    void cleanup() { manager.cleanupAllDipNameServers() }

    @Test
    void startsAndStopsTheNameServerProcess() {
        manager.cleanupAllDipNameServers()
        manager.startDns()
        assert manager.isDnsProcessActive()
        try {
            manager.getDnsProcessExitValue()
            assert false, "exit value of a running process"
        } catch (IllegalThreadStateException expected) { }
        manager.stopDns()
        assert !manager.isDnsProcessActive()
        // A process ended through stopDns is expected to report 143 here.
        assert manager.getDnsProcessExitValue() == 143
    }

    @Test
    void cleanupKillsAStrayNameServer() {
        manager.cleanupAllDipNameServers()
        // Started directly rather than through the manager, so only the port-based kill in cleanup
        // can stop it.
        Process stray = "./startDipNameServer.sh".execute()
        // Waits until the stray answers queries, so the kill below hits a running server.
        assert Wait.until(20000) { new PrimaryNSMonitor().queryDns("localhost").m_status == DnsStatusEnum.NOMINAL }
        manager.cleanupAllDipNameServers()
        assert stray.waitFor(10, TimeUnit.SECONDS)
    }

    @Test
    void publicationLossIsLoggedAsWarningNamingIt() {
        List<LogRecord> records = [].asSynchronized()
        Handler handler = new Handler() {
            void publish(LogRecord r) { records << r }
            void flush() { }
            void close() { }
        }
        Logger logger = Logger.getLogger(LocalErrorHandler.name)
        logger.addHandler(handler)
        try {
            manager.cleanupAllDipNameServers()
            // Points the factory at the local server, so the publication created in startDns
            // registers there and the count can reach 1.
            factory.setDNSNode("localhost")
            manager.startDns()
            assert Wait.until(20000) { new PrimaryNSMonitor().queryDns("localhost").m_publicationsCount == 1 }
            // Kills the server without stopDns, leaving the publication in place so its
            // LocalErrorHandler reports the loss.
            manager.m_dnsProcess.destroy()
            assert Wait.until(10000) { records }
            assert records[0].level == Level.WARNING
            assert records[0].message == "Publication 'dip/Test' could not be updated"
        } finally {
            logger.removeHandler(handler)
        }
    }
}
