/*
 * Stand-in for the DIP client library: remembers the name server node and creates browsers and
 * publications that talk to the stand-in name server there (DipNameServer, TCP port 2506).
 */
package cern.dip;

public class DipFactory {

	static final int NAME_SERVER_PORT = 2506;

	private String dnsNode = "localhost";

	public void setDNSNode(String host) {
		dnsNode = host;
	}

	public DipBrowser createDipBrowser() {
		return new DipBrowser(dnsNode);
	}

	public DipPublication createDipPublication(String name, DipPublicationErrorHandler handler) {
		return new DipPublication(name, dnsNode, handler);
	}

	public void destroyDipPublication(DipPublication pub) {
		pub.destroy();
	}
}
