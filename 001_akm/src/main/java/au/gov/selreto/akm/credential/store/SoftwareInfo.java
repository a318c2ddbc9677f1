package au.gov.selreto.akm.credential.store;

import java.util.Date;

/**
 * A class for providing information about the organization, product, version and timestamp (used when the software was built)
 */
public class SoftwareInfo {

    /**
     * All four fields are set once in the constructor and never reassigned, so each accessor
     * returns the value given at construction, including null.
     */
    private String m_organisation;
    private String m_product;
    private String m_version;
    private String m_timestamp;

    /**
     * Constructor
     * @param organisation organisation name for the package
     * @param product product name for the package
     * @param version version string for the package (normally of the format X.Y.Z where X, Y, Z are integers)
     * @param timestamp timestamp string representing data & time the package was built
     */
    SoftwareInfo(String organisation, String product, String version, String timestamp) {
        m_organisation = organisation;
        m_product = product;
        m_version = version;
        m_timestamp = timestamp;
    }

    /**
     * Obtain the organisation name for the package
     * @return the organisation name for the package
     */
    public String organisation() {
        return m_organisation;
    }

    /**
     * Obtain the product name for the package
     * @return the product name for the package
     */
    public String product() {
        return m_product;
    }

    /**
     * Obtain the version string for the package (normally of the format X.Y.Z where X, Y, Z are integers)
     * @return the version string for the package
     */
    public String version() {
        return m_version;
    }

    /**
     * Obtain the timestamp string representing data & time the package was built
     * @return the timestamp string representing data & time the package was built
     */
    public String timestamp() {
        return m_timestamp;
    }

    /**
     * Obtain the version of the ABR Functional interface which was used to develop the ABR AKM library of the format X.Y.Z where X, Y, Z are integers)
     * @return the version of the ABR Functional interface which was used to develop the ABR AKM library
     */
    public String sdkVersionABI() {
    	// The SDK accessors read the shared ABRInfo on every call rather than values held by this
    	// object, so they can differ from the package fields.
    	return ABRInfo.getABRInfo().skdVersionAbi();
    }
    
    /**
     * Obtain the version file of the ABR Functional interface which was used to develop the ABR AKM library
     * @return the version file path of the ABR Functional interface which was used to develop the ABR AKM library
     */
    public String sdkVersionFile() {
    	return ABRInfo.getABRInfo().sdkVersionFile();
    }
    
    /**
     * Obtain the SDK name of the ABR Functional interface which was used to develop the ABR AKM library
     * @return the SDK name of the ABR Functional interface which was used to develop the ABR AKM library
     */
    public String sdkName() {
    	return ABRInfo.getABRInfo().skdName();
    }
    
    /**
     * Obtain the SDK expiry date of the ABR Functional interface which was used to develop the ABR AKM library
     * @return the SDK expiry date of the ABR Functional interface which was used to develop the ABR AKM library
     */
    public Date sdkExpiryDate() {
    	return ABRInfo.getABRInfo().sdkExpiryDate();
    }
    
    /**
     * Will return a string representation of the software info
     * 
     * @return string representation of the software info
     */
    public String toString()
    {
    	// The format is semicolon-separated Key=Value pairs followed by the ABRInfo text in square
    	// brackets. For example, "Organisation=A;Product=B;Version=1.2.3;Timestamp=T; [...]".
    	return 
    			new StringBuilder().
    			append("Organisation=").append(organisation()).append(";").
    			append("Product=").append(product()).append(";").
    			append("Version=").append(version()).append(";").
    			append("Timestamp=").append(timestamp()).append(";").
                append(" [").append(ABRInfo.getABRInfo()).append("]").
    			toString();
    }
}
