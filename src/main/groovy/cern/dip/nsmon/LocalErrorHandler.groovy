/*
 * Logs each DIP publication update failure passed to handleException as a WARNING, with the
 * exception attached.
 */
package cern.dip.nsmon

import cern.dip.DipException
import cern.dip.DipPublication
import cern.dip.DipPublicationErrorHandler

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Local error handler: logs publications that could not be updated.
 *
 */
class LocalErrorHandler implements DipPublicationErrorHandler {
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    Logger m_logger = Logger.getLogger(getClass().getName())

    @Override
    void handleException(DipPublication pub, DipException e) {
        this.m_logger.log(Level.WARNING, "Publication '"+pub+"' could not be updated", e)
    }
}
