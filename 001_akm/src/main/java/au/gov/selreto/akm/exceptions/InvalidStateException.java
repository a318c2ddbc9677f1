package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Thrown when an action is attempted that is invalid in the current state.
 */  
public class InvalidStateException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Every instance has code 4431. The caller supplies all the descriptive text.
	 */
	public InvalidStateException(String message, Throwable cause) {
		super(4431, message, cause);
	}
	
}
