/*
 * Stand-in for the DIP client library: told when a publication can no longer be updated.
 */
package cern.dip;

public interface DipPublicationErrorHandler {

	void handleException(DipPublication pub, DipException e);
}
