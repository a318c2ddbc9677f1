/*
 * Reports an invalid P7C under error code 4410.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class InvalidP7CException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(InvalidP7CException.class);

	private static final long serialVersionUID = 1L;

	/**
	 * cause must be non-null, because its message is appended to the fixed text.
	 */
	public InvalidP7CException(Throwable cause) {
		super(4410, "The given P7c is not valid: " + cause.getMessage(), cause);
	}
}
