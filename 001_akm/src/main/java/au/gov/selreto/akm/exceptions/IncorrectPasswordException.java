/*
 * Signals a wrong password. Its default code and message come from ExceptionMessages constants,
 * read once when the class initialises.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class IncorrectPasswordException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(IncorrectPasswordException.class);

    private static final long serialVersionUID = 1L;

	private static final String m_message = ExceptionMessages.INCORRECT_PASSWORD_EXCEPTION;
	
	private static final int m_code = ExceptionMessages.INCORRECT_PASSWORD_EXCEPTION_CODE;

	/**
	 * The public constructor always uses the default code and message. Subclasses in this package
	 * use the package-private constructor to supply their own.
	 */
	public IncorrectPasswordException(Throwable t) {
		super(m_code, m_message, t);
	}

	/**
	 * Needed for use by sub classes
	 */
	IncorrectPasswordException(int errCode, String message, Throwable t) {
		super(errCode, message, t);
	}
}
