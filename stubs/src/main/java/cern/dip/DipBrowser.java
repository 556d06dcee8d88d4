/*
 * Stand-in for the DIP client library: asks the name server of its node for the registered names
 * that match a glob pattern.
 */
package cern.dip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DipBrowser {

	private final String dnsNode;

	DipBrowser(String dnsNode) {
		this.dnsNode = dnsNode;
	}

	public String[] getPublications(String pattern) throws DipException {
		try (Socket socket = new Socket(dnsNode, DipFactory.NAME_SERVER_PORT)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out.println("BROWSE " + pattern);
			List<String> names = new ArrayList<>();
			for (String line; (line = in.readLine()) != null; ) {
				names.add(line);
			}
			return names.toArray(new String[0]);
		}
		catch (IOException e) {
			throw new DipException("No DIP name server answers on " + dnsNode + ":" + DipFactory.NAME_SERVER_PORT + " (" + e + ")");
		}
	}
}
