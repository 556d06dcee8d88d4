/*
 * Stand-in for the DIP client library: registers its name with the name server of its node and
 * holds that registration over an open connection while it exists. Until the name server accepts
 * it, it retries quietly; when an accepted registration is lost, it tells its handler, then retries.
 */
package cern.dip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DipPublication {

	private static final long RETRY_DELAY_MS = 500;

	private final String name;
	private final String dnsNode;
	private final DipPublicationErrorHandler handler;
	private volatile boolean destroyed = false;
	private volatile Socket socket;

	DipPublication(String name, String dnsNode, DipPublicationErrorHandler handler) {
		this.name = name;
		this.dnsNode = dnsNode;
		this.handler = handler;
		Thread registration = new Thread(this::holdRegistration, "DipPublication " + name);
		registration.setDaemon(true);
		registration.start();
	}

	private void holdRegistration() {
		while (!destroyed) {
			boolean accepted = false;
			try (Socket s = new Socket(dnsNode, DipFactory.NAME_SERVER_PORT)) {
				socket = s;
				if (destroyed) {
					return;
				}
				new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8).println("REGISTER " + name);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				accepted = "OK".equals(in.readLine());
				// The name stays registered until the name server closes the connection.
				while (accepted && in.read() >= 0) {
				}
			}
			catch (IOException e) {
				// not accepted or lost: handled below
			}
			if (accepted && !destroyed) {
				handler.handleException(this, new DipException("Registration of " + name + " with the DIP name server on " + dnsNode + " was lost"));
			}
			try {
				Thread.sleep(RETRY_DELAY_MS);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}

	void destroy() {
		destroyed = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			}
			catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
