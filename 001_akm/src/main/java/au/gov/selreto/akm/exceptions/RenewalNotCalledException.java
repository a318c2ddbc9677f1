/*
 * Keystore error with code 4421 that wraps the caught cause. Its message text is fixed and the
 * same for every instance.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class RenewalNotCalledException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyProtectionException.class);

	private static final long serialVersionUID = 1L;

	public RenewalNotCalledException(Throwable cause) {
		super(4421, "an exception occured during a key encryption/decryption operation: ", cause);
	}
}
