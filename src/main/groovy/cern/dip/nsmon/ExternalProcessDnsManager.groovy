/*
 * Runs the DIP name server of this node as an external process (./startDipNameServer.sh) and,
 * when asked to publish, registers one publication dip/<role> with it through the monitor's factory.
 */
package cern.dip.nsmon

import cern.dip.DipFactory
import cern.dip.DipPublication

class ExternalProcessDnsManager implements IDnsManager {

    /**
     * Used only to create and destroy the optional publication; the process itself is started
     * without it.
     */
    DipFactory m_dipFactory
    String m_redundancyRole
    /**
     * When false, startDns only launches the process and m_publication stays null.
     */
    boolean m_publish
    Process m_dnsProcess
    DipPublication m_publication

    ExternalProcessDnsManager(DipFactory factory, String redundancyRole, boolean publish) {
        m_dipFactory = factory
        m_redundancyRole = redundancyRole
        m_publish = publish
    }

    /**
     * Launches the script from the working directory with stderr merged into stdout and both
     * discarded, so no pipe fills up. The dip/<role> publication is created right after the start,
     * without waiting for the server to come up.
     */
    void startDns() throws Exception {
        m_dnsProcess = new ProcessBuilder("./startDipNameServer.sh")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        if (m_publish) {
            m_publication = m_dipFactory.createDipPublication("dip/" + m_redundancyRole, new LocalErrorHandler())
        }
    }

    /**
     * Removes the publication before killing the process. It then waits for the process to end, so
     * isDnsProcessActive reads false on return. A repeated call skips the publication and only
     * waits on the dead process.
     */
    void stopDns() throws Exception {
        if (m_publication != null) {
            m_dipFactory.destroyDipPublication(m_publication)
            m_publication = null
        }
        if (m_dnsProcess != null) {
            m_dnsProcess.destroy()
            m_dnsProcess.waitFor()
        }
    }

    boolean isDnsProcessActive() {
        return m_dnsProcess != null && m_dnsProcess.isAlive()
    }

    /**
     * Throws IllegalThreadStateException while the process still runs; before any startDns,
     * m_dnsProcess is null and the call fails.
     */
    int getDnsProcessExitValue() throws IllegalThreadStateException {
        return m_dnsProcess.exitValue()
    }

    /**
     * After stopping its own server, runs fuser to kill whatever still holds TCP port 2506 and
     * waits for it, so servers started elsewhere are removed too.
     */
    void cleanupAllDipNameServers() throws Exception {
        stopDns()
        new ProcessBuilder("fuser", "-k", "-n", "tcp", "2506").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
    }
}
