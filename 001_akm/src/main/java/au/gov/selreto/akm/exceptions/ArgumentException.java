package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Thrown when an invalid argument is passed to the API.
 */
public class ArgumentException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

	private static final long serialVersionUID = 1L;

	/**
	 * This always carries code 4430 and no cause. The message is the caller's own text.
	 */
	public ArgumentException(String message) {
		super(4430, message, null);
	}
}
