/*
 * Signals a keystore load failure, taking its code and default message from ExceptionMessages.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class KeyStoreLoadException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyStoreLoadException.class);

	private static final long serialVersionUID = 1L;

	private static final String m_message = ExceptionMessages.KEYSTORE_LOAD_EXCEPTION;
	
	private static final int m_code = ExceptionMessages.KEYSTORE_LOAD_EXCEPTION_CODE;

	/**
	 * Delegates to the two-argument constructor, so a custom message still reports the same code.
	 */
	public KeyStoreLoadException(Throwable t) {
		this(m_message, t);
	}
	
	public KeyStoreLoadException(String message, Throwable t) {
		super(m_code, message, t);
	}
}
