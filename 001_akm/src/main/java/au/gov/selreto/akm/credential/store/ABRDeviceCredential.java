package au.gov.selreto.akm.credential.store;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Represents information about a device credential in an ABR Key Store.
 * 
 * A <code>ABRDeviceCredential</code> holds information about a device credential that the
 * <code>ABRKeyStore</code> gathers from storage.
 */
public class ABRDeviceCredential extends ABRCredential {
    private final Logger m_logger = LoggerFactory.getLogger(ABRDeviceCredential.class);

    private static final long serialVersionUID = 1L;

    ABRDeviceCredential(ABRCredentialImpl impl) {
        super(impl);
    }
    
	///Returns the name of the device.
	public String getDeviceName() {
		// The device name is stored in the name1 metadata field.
		return getMetaData().getName1();
	}
}
