/*
 * Controls a name-server process: starting, stopping, checking liveness and exit value, and
 * cleanup.
 */
package cern.dip.nsmon;

public interface IDnsManager {

	void startDns() throws Exception;
	void stopDns() throws Exception;
	boolean isDnsProcessActive();
	int getDnsProcessExitValue() throws IllegalThreadStateException;
	void cleanupAllDipNameServers() throws Exception;
}
