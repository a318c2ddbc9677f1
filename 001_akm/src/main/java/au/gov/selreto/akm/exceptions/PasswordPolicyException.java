/*
 * Signals a password that breaks the password policy, using code and message constants from
 * ExceptionMessages.
 */
package au.gov.selreto.akm.exceptions;

import au.gov.selreto.akm.properties.ExceptionMessages;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PasswordPolicyException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(PasswordPolicyException.class);

	private static final long serialVersionUID = 1L;

	private static final String m_message = ExceptionMessages.PASSWORD_POLICY_EXCEPTION;

	private static final int m_code = ExceptionMessages.PASSWORD_POLICY_EXCEPTION_CODE;

	/**
	 * Both values are static, so every instance reports the same text and only the cause varies.
	 */
	public PasswordPolicyException(Throwable cause) {
		super(m_code, m_message, cause);
	}
}
