/*
 * Signals a keystore write failure. Its code and default message come from ExceptionMessages.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class KeyStoreWriteException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyStoreWriteException.class);

	private static final long serialVersionUID = 1L;

	private static final String m_message = ExceptionMessages.KEYSTORE_WRITE_EXCEPTION;

	private static final int m_code = ExceptionMessages.KEYSTORE_WRITE_EXCEPTION_CODE;

	/**
	 * Chains to the message constructor, which always uses the default write code.
	 */
	public KeyStoreWriteException(Throwable t) {
		this(m_message, t);
	}

	public KeyStoreWriteException(String message, Throwable t) {
		super(m_code, message, t);
	}

	/**
	 * Protected so that subclasses can report their own code while still being caught as write
	 * failures.
	 */
	protected KeyStoreWriteException(int errCode, String message, Throwable t) {
		super(errCode, message, t);
	}
}
