/*
 * Wraps any failure while creating a keystore under error code 4412, with a fixed message and the
 * caught cause.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class KeystoreCreateException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeystoreCreateException.class);

	private static final long serialVersionUID = 1L;

	public KeystoreCreateException(Throwable cause) {
		super(4412, "Error while creating a Keystore", cause);
	}
}
