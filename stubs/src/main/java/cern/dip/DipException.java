/*
 * Stand-in for the DIP client library's exception.
 */
package cern.dip;

public class DipException extends Exception {

	public DipException(String message) {
		super(message);
	}
}
