/*
 * Signing failure raised when a requested packaging format has no factory; every instance carries
 * the fixed error code 4501 with its message and cause.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PackagingFormatNotImplementedException extends SigningException 
{
	private final Logger m_logger = LoggerFactory.getLogger(PackagingFormatNotImplementedException.class);
	private static final long serialVersionUID = 1L;

	public PackagingFormatNotImplementedException(String message, Throwable cause)
	{
		super(4501, message, cause);
	}
}
