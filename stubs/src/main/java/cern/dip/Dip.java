/*
 * Stand-in for the DIP client library, which is not served: creates the factories that the
 * monitors and QueryPublicationCount use.
 */
package cern.dip;

public class Dip {

	public static DipFactory create() {
		return new DipFactory();
	}

	public static DipFactory create(String name) {
		return new DipFactory();
	}
}
