/*
 * Carries any unexpected lower-layer failure as an ABRException with code 4499 and a fixed
 * message, keeping the original throwable as its cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Wraps an unexpected failure from a lower layer (JCE, IO, parsing); the cause holds it.
 */
public class ABRUnhandledException extends ABRException {

	private final Logger m_logger = LoggerFactory.getLogger(ABRUnhandledException.class);

	private static final long serialVersionUID = 1L;

	public ABRUnhandledException(Throwable cause) {
		super(4499, "an unhandled exception occurred: ", cause);
	}
}
