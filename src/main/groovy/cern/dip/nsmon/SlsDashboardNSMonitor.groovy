/*
 * Name-server monitor: monitor() passes each server in m_servers to the inherited queryDns in list
 * order, and the class gives its base class a role label and a logger.
 */
package cern.dip.nsmon

import java.util.logging.Logger

class SlsDashboardNSMonitor extends AbstractNSMonitor {

    Logger m_logger = Logger.getLogger(getClass().getName())
    /**
     * Host names checked by monitor(), with one queryDns call for each.
     */
    List m_servers = ["nameserver-a.example", "nameserver-b.example"]

    @Override
    void monitor() {
        m_servers.each {
            queryDns(it)
        }
    }

    @Override
    protected String getRedundancyRole() {
        return "SLS Dashboard Monitor"
    }

    @Override
    protected Logger getLogger() {
        return m_logger
    }

    static void main(String... args) {
        new SlsDashboardNSMonitor().monitor()
    }
}
