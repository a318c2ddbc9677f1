/*
 * Crypto-operation failure for the PBE mapper: the two-argument constructor fixes error code 4503,
 * while the three-argument one lets callers choose the code.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class PBEMapperException extends CryptoOpsException 
{
	private final Logger m_logger = LoggerFactory.getLogger(SigningException.class);
	private static final long serialVersionUID = 1L;

	public PBEMapperException(String message, Throwable cause)
	{
		super(4503, message, cause);
	}

	public PBEMapperException(int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
