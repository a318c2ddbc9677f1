package au.gov.selreto.akm.credential.store;

import java.util.Calendar;
import java.util.Date;

class ABRInfo {

    private static Package m_keystorePackage = ABRInfo.class.getPackage();
    
    /**
     * Both version fields come from the same package manifest entry and are null when the manifest
     * has none.
     */
    final String m_sdkFileVersion = m_keystorePackage.getImplementationVersion();
    
    final String m_sdkVersionAbi = m_keystorePackage.getImplementationVersion();
    
    final String m_sdkName = m_keystorePackage.getName();
    
    
    /** Expiry date of the sdk. Set to null if this SDK never expires. */
     static Date ExpiryDate = null;
    
    /** singleton instance of this class */
    private static ABRInfo App;
    
    /**
     * Separator placed after every field in toString.
     */
    static final String Seperator = ";";
    
    static ABRInfo getABRInfo() {
        
        // Created lazily on first use. setABRInfo can replace it, and that replacement is returned
        // from then on.
        if (App == null) {
            
            App = new ABRInfo();
            
            return App;
            
        }
        
        return App;
        
    }
    
    /** this allows for mocking of the return of this class 
     *  and it is use for testing purposes
     * @param info
     */
    static void setABRInfo(ABRInfo info) {
        
        // ExpiryDate is static and set only by the constructor, so a mock that is not built
        // through it leaves the last computed expiry in place.
        App = info;
        
    }
    
    
    /*
     * Sets the sdk expiry date; a year of 0 means no expiry.
     */
    private ABRInfo() {
        final int YEAR = 0;
        final int MONTH = 7;
        final int DAY = 1;
        
        // Every construction resets the shared static expiry.
        ExpiryDate = null;
            
        if (YEAR > 0) {
            Calendar cal = Calendar.getInstance();
            // YEAR is an offset from 2000, and MONTH is 1-based while Calendar months are 0-based.
            // For example, MONTH 7 becomes index 6. Calendar.set leaves the time of day at
            // construction time.
            cal.set(YEAR + 2000, MONTH - 1, DAY);
            // The SDK expires the day before the given date, so DAY 1 ends on the last day of the
            // preceding month.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            ExpiryDate = cal.getTime();
            
        }
    }
    
    /**
     * This gets the SDK version as an ABI compatible number in {@link String}
     * format.
     *
     * @return
     *      An ABI compatible SDK version.
     */
    String skdVersionAbi() {
        return m_sdkVersionAbi;
    }
    
    
    /**
     * This gets the SDK version file number in {@link String} format.
     *
     * @return
     *      SDK version file number in {@link String} format.
     */
    String sdkVersionFile() {
        return m_sdkFileVersion;
    }
    
    /**
     * This gets the SDK name.
     *
     * @return
     *      SDK name.
     */
    String skdName() {
        return m_sdkName;
    }
    
    
    /**
     * This gets the SDK expiry date in a {@link Date} object.
     *
     * @return
     *      {@link Date} object if there is an SDK expiry date, null otherwise.
     */
    Date sdkExpiryDate() {
        
        return ExpiryDate;
        
    }
    
    /**
     * This tells you if the SDK is expired or not.
     *
     * @return
     *      true if the SDK has expired, false otherwise.
     */
    boolean isSdkExpired() {
        
        if (ExpiryDate == null) {
        
            return false;
            
        }
        
        else {
        
            //Uses the credential match date if set, otherwise the current date.
            Date workingDate = (ABRCredential.m_matchDate == null ? new Date() : ABRCredential.m_matchDate);
        
            // This is strictly after, so it is not expired until the stored instant, time of day
            // included, has passed.
            return workingDate.after(ExpiryDate);
            
        }
        
    }
    
    /**
     * This returns a description of this class.
     *
     * @return
     *      The description.
     */
    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder();
        
        builder.append("SdkName=").append(skdName()).append(Seperator);
        
        builder.append("SdkVersionAbi=").append(skdVersionAbi()).append(Seperator);
        
        builder.append("SdkVersionFile=").append(sdkVersionFile()).append(Seperator);
        
        // A null expiry is appended as the text "null", giving for example "SdkExpiryDate=null;".
        builder.append("SdkExpiryDate=").append(sdkExpiryDate()).append(Seperator);
        
        return builder.toString();
        
    }
} //end class ABRInfo
