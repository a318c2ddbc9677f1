/*
 * Unchecked error for a P7C that could not be read from a byte array. Unlike its neighbours, it
 * carries no numeric error code.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class LoadP7CFailedException extends RuntimeException {

	private final Logger m_logger = LoggerFactory.getLogger(LoadP7CFailedException.class);

	private static final long serialVersionUID = 1L;

	public LoadP7CFailedException(Throwable cause) {
		super("Failure to load the P7C from the byte array ", cause);
	}
}
