/*
 * Holds one name-server query outcome: either a status with a message, or a publication count with
 * NOMINAL status.
 */
package cern.dip.nsmon;

public class DnsQueryResult {

	DnsStatusEnum m_status;
	String m_message;
	int m_publicationsCount;
	
	public DnsQueryResult(DnsStatusEnum status, String message) {
		m_status = status;
		m_message = message;
		// Failure results report zero publications.
		m_publicationsCount = 0;
	}
	
	public DnsQueryResult(int publicationsCount) {
		m_status = DnsStatusEnum.NOMINAL;
		m_message = "";
		m_publicationsCount = publicationsCount;
 	}
}
