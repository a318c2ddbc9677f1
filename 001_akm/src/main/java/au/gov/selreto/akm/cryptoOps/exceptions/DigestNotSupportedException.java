/*
 * Signing failure raised when no digest OID is known for a signature OID; every instance passes
 * error code 4500 up the chain.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class DigestNotSupportedException extends SigningException 
{
	private final Logger m_logger = LoggerFactory.getLogger(DigestNotSupportedException.class);
	private static final long serialVersionUID = 1L;

	public DigestNotSupportedException(String message, Throwable cause)
	{
		super(4500, message, cause);
	}
}
