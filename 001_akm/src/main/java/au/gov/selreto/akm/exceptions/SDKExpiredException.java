/*
 * Reports under code 4498 that a test-only build of the API has expired, wrapping the cause that
 * was caught.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class SDKExpiredException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyProtectionException.class);

	private static final long serialVersionUID = 1L;

	public SDKExpiredException(Throwable cause) {
		super(4498, "This is a test only version of this API that has expired: ", cause);
	}
	
}
