/*
 * Holds the settings for token renewal and network access: proxy details and credentials, SSL and
 * P7 mismatch flags, renewal timeout, lifetime in months, keystore salt and a renewal endpoint per
 * CA certificate ID. Construction needs software info set through setSoftwareInfo and an unexpired
 * SDK. The first instance fills a static endpoint map that all instances share. Settings start at
 * field defaults and change through setters or the preferences file, where only non-empty values
 * replace current ones.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.exceptions.ArgumentException;
import au.gov.selreto.akm.exceptions.NullReferenceException;
import au.gov.selreto.akm.exceptions.PreferencesFileException;
import au.gov.selreto.akm.exceptions.SDKExpiredException;
import au.gov.selreto.akm.utilities.Location;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Class representing properties for AKM processes
 */
public class ABRProperties {

    /**
     * Static and shared by all instances. The constructor throws NullReferenceException until
     * setSoftwareInfo has been called.
     */
    private static SoftwareInfo m_softwareinfo;
    private final Logger m_logger = LoggerFactory.getLogger(ABRProperties.class);

    // constants
    private static final int renewalExpireTimeMonths = 14; // NOTE: for token
                                                           // renewal only
    private static final int defaultRenewalTimeoutSeconds = 5;

    private boolean ignoreSSLErrors = false;
    private boolean ignoreMismatchedP7 = false;
    private String renewEndpointOverride = "";  // NOTE: for token renewal only
    /**
     * Seconds allowed for a renewal call; starts at five.
     */
    private int timeoutSeconds = defaultRenewalTimeoutSeconds; // NOTE: for token renewal only
    private boolean proxyEnabled = false;
    private String proxyHost = "";
    private int proxyPort = 8080;
    private String proxyType = "";
    private boolean authenticationProxy = false;
    private String authenticationProxyDomainName = "";
    private String proxyAuthenticationUserName = "";
    /**
     * Null until set through the setter or the preferences file.
     */
    private char[] proxyAuthenticationPassword;
    /**
     * Lifetime in months. Neither the setter nor the preferences loader sets it below fourteen.
     */
    private int expireTimeMonths = renewalExpireTimeMonths;
    public boolean usePortableMediaDevices = false;
    public String mobileAppData = "";
    /**
     * Public, and filled lazily by getKeyStoreSalt.
     */
    public byte[] keyStoreSalt;

    /** 
      Certificate ID of the production ABR CA. 
     */
    private final static String m_certIdProduction = "CN=Australian Business Register CA,OU=Certification Authority,O=Australian Business Register,C=AU";

    /** 
      Certificate ID of the test ABR CA. 
     */
    private final static String m_certIdTest = "CN=Test Australian Business Register CA,OU=Certification Authority,O=Australian Business Register,C=AU";

    /** Renewal endpoints keyed by certificate ID. */
    private static HashMap<String, String> m_renewalUris;


    /**
     * Instantiates a new AKM properties.
     *
     * @throws SDKExpiredException
     */
    public ABRProperties() throws SDKExpiredException,NullReferenceException {
        super();
        // Checked first, so missing software info is reported even when the SDK has expired.
        if (m_softwareinfo == null) {
            throw new NullReferenceException();
        }
        if (ABRInfo.getABRInfo().isSdkExpired()) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger,
                    "This SDK was released for test purposes only and has now expired");
            throw new SDKExpiredException(null);
        }
        // The first construction makes the shared map with the two default endpoints. Entries
        // added later through addRenewalUri stay for every instance.
        if (m_renewalUris == null) {
            m_renewalUris = new HashMap<String, String>();
            m_renewalUris.put(m_certIdProduction,
                    "https://www.auskey.selreto.gov.au/services/renew.aspx?pid=71");
            m_renewalUris.put(m_certIdTest,
                    "https://auskey.abr.acc.ato.gov.au/services/renew.aspx?pid=71");
        }

    }

    /**
     * @return a SoftwareInfo containing information concerning the software
     *         using the KLM
     */
    public static SoftwareInfo getSoftwareInfo() {
        return m_softwareinfo;
    }

    public static void setSoftwareInfo(String vendor, String product,
            String version, String platform) {
        // Replaces any earlier value for all instances, including ones already built.
        m_softwareinfo = new SoftwareInfo(vendor, product, version, platform);
    }

    /**
     * Returns the canonical path of the file loadFromDefaultPreferencesFile reads. Resolving the
     * canonical path can throw IOException.
     */
    public static String getDefaultPreferencesFile() throws IOException {
        return Location.getDefaultPreferencesLocation().getCanonicalPath();
    }

    public static String getDefaultPreferencesPath() throws IOException {
        return Location.getDefaultPreferencesPathLocation().getCanonicalPath();
    }

    /**
     * Switch the endpoint for a certificate based on its ID. This method does
     * NOT check that you are switching to a valid ABR endpoint.
     *
     * @param certId
     */
    public static void addRenewalUri(String certId, String uri) {
        // Static, and writes into the map that the first constructor call creates, so an instance
        // must have been built first. An existing entry for the same ID is replaced, and every
        // instance sees the change.
        m_renewalUris.put(certId, uri);
    }

    /**
     * Get an endpoint that has been set for a certificate's ID. If you have set
     * an override then this will always be returned
     *
     * @param certId
     */
    public String getRenewalUri(String certId) {
        // A non-empty override is returned for every certificate ID. Otherwise the shared map is
        // used, and an unknown ID gives null.
        if (renewEndpointOverride != null && !renewEndpointOverride.equals("")) {
            return renewEndpointOverride;
        } else {
            return m_renewalUris.get(certId);
        }
    }

    public String getRenewalOverrideUri() {
        return renewEndpointOverride;
    }

    /**
     * Only an exact match of the production endpoint string is refused. A value differing in case
     * or by a trailing character is accepted, and a null argument throws NullPointerException from
     * equals.
     */
    public void setRenewalOverrideUri(String renewEndpointOverride)
            throws ArgumentException {
        /* The override may not be set to the production endpoint. */
        if (renewEndpointOverride.equals("https://www.auskey.selreto.gov.au/services/renew.aspx?pid=71"))
            throw new ArgumentException("You are not allowed to set the RenewalOverrideUri to the production value");

        this.renewEndpointOverride = renewEndpointOverride;
    }

    /**
     * Fourteen months, the floor applied by setExpireTimeMonths and the preferences loader.
     */
    public static int getRenewalExpireTimeMonthsMinimum() {
        return renewalExpireTimeMonths;
    }

    public static String getRenewalTestUriPostfix() {
        return "/AUSkeyRenewalTestService/";
    }

    public int getRenewalExpireTimeMonths() {
        return expireTimeMonths;
    }

    public static String getDefaultKeyStorePath() {
        return Location.getDefaultKeystorePath();
    }

    public byte[] getKeyStoreSalt() {
        // The salt is made once per instance as 20 random bytes from SecureRandom, and the same
        // array is returned afterwards. Passing null to setKeyStoreSalt makes the next call
        // generate a fresh one.
        if(keyStoreSalt == null) {

            LoggingUtilities.log(LoggingUtilities.Level.INFO,m_logger,"No salt set, generating a new one");
            keyStoreSalt = new byte[20];  //160 bits
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(keyStoreSalt);
        }
        return this.keyStoreSalt;
    }

    void setKeyStoreSalt(byte[] salt) {
        this.keyStoreSalt = salt;
    }

    public int getExpireTimeMonths() {
        return expireTimeMonths;
    }

    public void setExpireTimeMonths(int expireTimeMonths) {
        // Raises smaller values to the minimum: 6 becomes 14, while 24 is kept.
        if (expireTimeMonths >= renewalExpireTimeMonths)
            this.expireTimeMonths = expireTimeMonths;
        else
            this.expireTimeMonths = renewalExpireTimeMonths;
    }

    public int getRenewalTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setRenewalTimeoutSeconds(int timeoutSeconds) {
        // Negative values are ignored and the previous timeout stays; zero is accepted.
        if (timeoutSeconds >= 0)
            this.timeoutSeconds = timeoutSeconds;
    }

    public boolean getSSLIgnoreCertificateErrors() {
        return ignoreSSLErrors;
    }

    public void setSSLIgnoreCertificateErrors(boolean ignoreSSLErrors) {
        this.ignoreSSLErrors = ignoreSSLErrors;
    }

    public boolean getIgnoreMismatchedP7() {
        return ignoreMismatchedP7;
    }

    public void setIgnoreMismatchedP7(boolean ignoreMismatchedP7) {
        this.ignoreMismatchedP7 = ignoreMismatchedP7;
    }

    public boolean getProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean getProxyAuthenticationEnabled() {
        return authenticationProxy;
    }

    public void setProxyAuthenticationEnabled(boolean authenticationProxy) {
        this.authenticationProxy = authenticationProxy;
    }

    public String getProxyAuthenticationDomainName() {
        return authenticationProxyDomainName;
    }

    public void setProxyAuthenticationDomainName(
            String authenticationProxyDomainName) {
        this.authenticationProxyDomainName = authenticationProxyDomainName;
    }

    public String getProxyAuthenticationUserName() {
        return proxyAuthenticationUserName;
    }

    public void setProxyAuthenticationUserName(String userName) {
        this.proxyAuthenticationUserName = userName;
    }

    public char[] getProxyAuthenticationPassword() {
        return proxyAuthenticationPassword;
    }

    public void setProxyAuthenticationPassword(char[] password) {
        this.proxyAuthenticationPassword = password;
    }

    /**
     * Overlays settings from the default preferences file. A value replaces the current field only
     * when the file gives a non-empty string, so absent settings keep their defaults or earlier
     * values. It relies on each config getter returning an empty string rather than null for an
     * unset entry. Only a missing file becomes PreferencesFileException.
     */
    public void loadFromDefaultPreferencesFile() throws PreferencesFileException {
        try {
            ABRConfig cfg = new ABRConfig();
            cfg.loadPrefs(new FileInputStream(Location.getDefaultPreferencesLocation()));

            if (!cfg.getAuthenticationProxy().equals("")) {
                // A flag changes only for "true" or "false" in any case. Other text, such as
                // "yes", leaves the current value.
                if (cfg.getAuthenticationProxy().toLowerCase().equals("true"))
                    this.authenticationProxy = true;
                if (cfg.getAuthenticationProxy().toLowerCase().equals("false"))
                    this.authenticationProxy = false;
            }

            if (!cfg.getExpireTimeMonths().equals("")) {
                try {
                    // Parsed values get the same floor as the setter, so "6" becomes 14. Text that
                    // does not parse, such as "ten", is ignored and the old value kept.
                    this.expireTimeMonths = Integer.parseInt(cfg.getExpireTimeMonths());
                    if (this.expireTimeMonths < renewalExpireTimeMonths)
                        this.expireTimeMonths = renewalExpireTimeMonths;
                } catch (NumberFormatException ignore) {
                }
            }

            if (!cfg.getProxyAuthenticationPassword().equals("")) {
                // The stored password is a char array taken from the config string.
                this.proxyAuthenticationPassword = cfg.getProxyAuthenticationPassword().toCharArray();
            }

            if (!cfg.getProxyAuthenticationUserName().equals(""))
                this.proxyAuthenticationUserName = cfg.getProxyAuthenticationUserName();

            if (!cfg.getProxyEnabled().equals("")) {
                if (cfg.getProxyEnabled().toLowerCase().equals("true"))
                    this.proxyEnabled = true;
                if (cfg.getProxyEnabled().toLowerCase().equals("false"))
                    this.proxyEnabled = false;
            }

            if (!cfg.getTimeoutSeconds().equals("")) {
                try {
                    // Any integer that parses is taken as it is.
                    this.timeoutSeconds = Integer.parseInt(cfg.getTimeoutSeconds());
                } catch (NumberFormatException ignore) {
                }
            }
            // A non-empty source becomes the renewal override, which getRenewalUri then returns
            // for every certificate ID.
            if (!cfg.getSource().equals(""))
                this.renewEndpointOverride = cfg.getSource();

            if (!cfg.getProxyHost().equals(""))
                this.proxyHost = cfg.getProxyHost();

            if (!cfg.getProxyPort().equals("")) {
                try {
                    // A port that fails to parse, such as "80a", leaves the current port, 8080 by
                    // default.
                    this.proxyPort = Integer.parseInt(cfg.getProxyPort());
                } catch (NumberFormatException ignore) {
                }
            }
            if (!cfg.getProxyType().equals(""))
                this.proxyType = cfg.getProxyType();

            if (!cfg.getProxyAuthenticationDomainName().equals(""))
                this.authenticationProxyDomainName = cfg.getProxyAuthenticationDomainName();

            if (!cfg.getMobileAppData().equals(""))
                this.mobileAppData = cfg.getMobileAppData();

            if (!cfg.getUsePortableMediaDevices().equals("")) {
                if (cfg.getUsePortableMediaDevices().toLowerCase().equals("true"))
                    this.usePortableMediaDevices = true;
                if (cfg.getUsePortableMediaDevices().toLowerCase().equals("false"))
                    this.usePortableMediaDevices = false;
            }

        } catch (FileNotFoundException e) {
            throw new PreferencesFileException(e);
        }
    }

}
