/*
 * Wraps a failure while building the public certificate chain under error code 4405.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CertificateChainException extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(CertificateChainException.class);

	private static final long serialVersionUID = 1L;
	
	/**
	 * e must be non-null, because its message is read and appended to the fixed text. A null
	 * message appends the word null.
	 */
	public CertificateChainException(Throwable e) {
		super(4405, "There was an exception while trying to generate the public certificate chain: " + e.getMessage(), e);
	}

}
