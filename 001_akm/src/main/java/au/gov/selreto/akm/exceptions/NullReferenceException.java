/*
 * Reports, with error code 0 and no cause, that ABRProperties.setSoftwareInfo() must be called
 * before any other SDK call.
 */
package au.gov.selreto.akm.exceptions;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class NullReferenceException  extends KeyStoreException {

	private final Logger m_logger = LoggerFactory.getLogger(KeyProtectionException.class);

	private static final long serialVersionUID = 1L;

	public NullReferenceException() {
		super(0, "ABRProperties.setSoftwareInfo() must be the first call to the SDK: ", null);
	}
	
}
