package cern.dip.nsmon;

import cern.dip.Dip;
import cern.dip.DipBrowser;
import cern.dip.DipFactory;

public class QueryPublicationCount
{
	public static void main(String[] args)
	{
		try {
			// Get command-line arguments
			String dnsHostname = "localhost";
			
			// The first argument replaces the localhost DNS node.
			if( args.length > 0 ) {
				dnsHostname = args[0];
			}
			
			// Create a DipBrowser to query for publications
			DipFactory df = Dip.create();
			df.setDNSNode(dnsHostname);
			DipBrowser db = df.createDipBrowser();
			
			// Query for publications in the DNS and get the count
			String[] publications = db.getPublications("dip/*");
			
			// A null list goes to the -1 failure output.
			if( publications == null )
			  throw new IllegalArgumentException("DIP Browser returned a null list of publications");
			
			// Notify the parent process of the result
			System.out.println(publications.length);
			
			// Allow 200msec for this info to be picked up by the calling process
			Thread.sleep(200);
		}
		catch( Throwable t ) {
			// Any failure prints -1, a tab and the message, which may be null.
			System.out.println("-1\t" + t.getMessage());
		}
	}
}
