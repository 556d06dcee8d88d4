/*
 * Checks PrimaryNSMonitor.queryDns against localhost in three states. A server with two registered
 * publications gives NOMINAL and a count of 2. No server gives ERROR with an explanatory message,
 * and a timeout argument of 1 gives UNRESPONSIVE.
 */
package cern.dip.nsmon

import cern.dip.Dip
import cern.dip.DipFactory
import org.junit.After
import org.junit.Test

class QueryDnsTest {

    PrimaryNSMonitor monitor = new PrimaryNSMonitor()
    /**
     * Non-publishing manager, so the only publications on the server are the two created in the
     * test.
     */
    ExternalProcessDnsManager manager = new ExternalProcessDnsManager(Dip.create(), "Test", false)

    @After
    void cleanup() { manager.cleanupAllDipNameServers() }

    @Test
    void nominalCountsTheRegisteredPublications() {
        manager.cleanupAllDipNameServers()
        manager.startDns()
        DipFactory factory = Dip.create("QueryDnsTest")
        factory.setDNSNode("localhost")
        def pubs = ["dip/one", "dip/two"].collect { factory.createDipPublication(it, new LocalErrorHandler()) }
        DnsQueryResult dqr
        // Keeps the last result, so the status check below uses the same query that saw both
        // publications.
        assert Wait.until(20000) { dqr = monitor.queryDns("localhost"); dqr.m_publicationsCount == 2 }
        assert dqr.m_status == DnsStatusEnum.NOMINAL
        pubs.each { factory.destroyDipPublication(it) }
    }

    @Test
    void errorWhenNoNameServerAnswers() {
        manager.cleanupAllDipNameServers()
        DnsQueryResult dqr = monitor.queryDns("localhost")
        assert dqr.m_status == DnsStatusEnum.ERROR
        assert dqr.m_message.contains("No DIP name server answers on localhost")
    }

    @Test
    void unresponsiveWhenTheScriptPrintsNothingInTime() {
        assert monitor.queryDns("localhost", 1).m_status == DnsStatusEnum.UNRESPONSIVE
    }
}
