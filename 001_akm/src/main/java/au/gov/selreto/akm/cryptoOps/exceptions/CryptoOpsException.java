/*
 * Base exception for the crypto operations: each instance carries a numeric error code, a message
 * and a cause, all handed up to ABRException.
 */
package au.gov.selreto.akm.cryptoOps.exceptions;

import au.gov.selreto.akm.exceptions.ABRException;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CryptoOpsException extends ABRException
{
	private final Logger m_logger = LoggerFactory.getLogger(CryptoOpsException.class);
	private static final long serialVersionUID = 1L;
	
	public CryptoOpsException(int errorCode, String message, Throwable cause)
	{
		super(errorCode, message, cause);
	}
}
