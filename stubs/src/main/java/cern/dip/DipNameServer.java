/*
 * Stand-in for the DIP name server, which is not served: listens on TCP port 2506, keeps each name
 * that a publisher registered ("REGISTER name") while that publisher's connection stays open, and
 * answers "BROWSE pattern" with the kept names that match the glob pattern, one a line.
 * Started by ./startDipNameServer.sh.
 */
package cern.dip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DipNameServer {

	private static final List<String> names = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(DipFactory.NAME_SERVER_PORT)) {
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		}
	}

	private static void serve(Socket client) {
		String registered = null;
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
			String request = in.readLine();
			if (request == null) {
				return;
			}
			if (request.startsWith("REGISTER ")) {
				registered = request.substring("REGISTER ".length());
				synchronized (names) {
					names.add(registered);
				}
				out.println("OK");
				while (in.read() >= 0) {
				}
			}
			else if (request.startsWith("BROWSE ")) {
				Pattern glob = Pattern.compile(("\\Q" + request.substring("BROWSE ".length()) + "\\E")
						.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
				synchronized (names) {
					for (String name : names) {
						if (glob.matcher(name).matches()) {
							out.println(name);
						}
					}
				}
			}
		}
		catch (IOException e) {
			// the client went away
		}
		finally {
			if (registered != null) {
				synchronized (names) {
					names.remove(registered);
				}
			}
		}
	}
}
