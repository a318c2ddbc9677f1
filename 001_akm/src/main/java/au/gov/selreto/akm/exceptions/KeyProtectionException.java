/*
 * Wraps a failure during key encryption or decryption in error code 4411, keeping a fixed message
 * and the caught cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class KeyProtectionException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyProtectionException.class);

	private static final long serialVersionUID = 1L;

	public KeyProtectionException(Throwable cause) {
		super(4411, "an exception occured during a key encryption/decryption operation: ", cause);
	}
}
