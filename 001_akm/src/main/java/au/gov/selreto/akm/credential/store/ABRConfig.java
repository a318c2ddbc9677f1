/*
 * Reads key store preferences from an XML stream and keeps them as strings for callers in this
 * package. loadPrefs hands the stream to a UtilXML document and finds the AbrPreferences element.
 * For each child whose id is "default", it copies attributes from that child and from its
 * PortableMediaDevice, KeystoreLocation and AbrRequester children into fields. Every field starts
 * as an empty string and is overwritten only when its attribute is present, so a getter returns ""
 * for any setting the file leaves out. No value is parsed, converted or range-checked here.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.utilities.UtilXML;

import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ABRConfig {

    private static final String m_NameSpace = "http://auth.selreto.gov.au/credential/xsd/KeyStoreConfig";

    /**
     * Holds the document given to loadPrefs. The fields are not reset between loads, so a second
     * loadPrefs keeps earlier values for any attribute the new file omits.
     */
    private UtilXML m_dom;

    /**
     * These two settings come from the attributes of the default preferences element itself and
     * are kept as raw attribute text.
     */
    private String expireTimeMonths;
    private String lastUsedCredential;
    /**
     * These two settings come from the PortableMediaDevice child of the default element.
     */
    private String usePortableMediaDevices;
    private String mobileAppData;
    /**
     * This setting comes from the KeystoreLocation child.
     */
    private String source;
    /**
     * This field and every field after it come from the AbrRequester child. Timing and port values
     * stay as text, such as "30", and the caller converts them.
     */
    private String shutdownDelaySeconds;
    private String timeoutSeconds;
    private String sendEndpoint;
    private String proxyEnabled;
    private String proxyHost;
    private String proxyPort;
    private String proxyType;
    private String authenticationProxy;
    /**
     * The proxy credentials are returned exactly as read from the config file.
     */
    private String proxyAuthenticationUserName;
    private String proxyAuthenticationPassword;
    private String proxyAuthenticationDomainName;

    /**
     * Every setting starts as "" rather than null, so getters never return null, even if loadPrefs
     * is never called or finds nothing.
     */
    ABRConfig() {
        m_dom = new UtilXML(m_NameSpace);
        expireTimeMonths = "";
        lastUsedCredential = "";
        usePortableMediaDevices = "";
        mobileAppData = "";
        source = "";
        shutdownDelaySeconds = "";
        timeoutSeconds = "";
        sendEndpoint = "";
        proxyEnabled = "";
        proxyHost = "";
        proxyPort = "";
        proxyType = "";
        authenticationProxy = "";
        proxyAuthenticationUserName = "";
        proxyAuthenticationPassword = "";
        proxyAuthenticationDomainName = "";
    }

    /**
     * Reads the stream in two nested passes over child nodes and copies each attribute it finds
     * into its field.
     */
    void loadPrefs(InputStream configInputStream) {
        m_dom.setDOM(configInputStream);
        // If no AbrPreferences node is found, the method returns and every field keeps its current
        // value.
        Element e = (Element)m_dom.findNode(null, "AbrPreferences");
        if (null != e) {
            NodeList nl = e.getChildNodes();
            // Only a child whose id attribute is exactly "default" is used. If several children
            // have that id, each one in turn overwrites the values set by the one before.
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);

                String id = m_dom.getString(n, "@id");
                if (null != id && id.equals("default")) {
                    // Each attribute is fetched twice, once to test for null and once to assign.
                    // An absent attribute leaves the field as it was, for example "" after
                    // construction.
                    if (null != m_dom.getString(n, "@expireTimeMonths")) {
                        expireTimeMonths = m_dom.getString(n, "@expireTimeMonths");
                    }
                    if (null != m_dom.getString(n, "@lastUsedCredential")) {
                        lastUsedCredential = m_dom.getString(n, "@lastUsedCredential");
                    }
                    NodeList nl2 = n.getChildNodes();
                    // Inner children are matched by exact, case-sensitive node name. Text nodes,
                    // whose name is "#text", and any other name match no branch and are skipped.
                    for (int j = 0; j < nl2.getLength(); j++) {

                        if (nl2.item(j).getNodeName().equals("PortableMediaDevice")) {
                            if (null != m_dom.getString(nl2.item(j), "@usePortableMediaDevices")) {
                                usePortableMediaDevices = m_dom.getString(nl2.item(j), "@usePortableMediaDevices");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@mobileAppData")) {
                                mobileAppData = m_dom.getString(nl2.item(j), "@mobileAppData");
                            }

                        }
                        else if (nl2.item(j).getNodeName().equals("KeystoreLocation")) {
                            if (null != m_dom.getString(nl2.item(j), "@source")) {
                                source = m_dom.getString(nl2.item(j), "@source");                            }

                        }
                        else if (nl2.item(j).getNodeName().equals("AbrSerializer")) {
                            // AbrSerializer settings are not read
                        }
                        else if (nl2.item(j).getNodeName().equals("AbrRequester")) {
                            // AbrRequester supplies the request timing, the send endpoint and
                            // every proxy setting.
                            if (null != m_dom.getString(nl2.item(j), "@shutdownDelaySeconds")) {
                                shutdownDelaySeconds = m_dom.getString(nl2.item(j), "@shutdownDelaySeconds");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@timeoutSeconds")) {
                                timeoutSeconds = m_dom.getString(nl2.item(j), "@timeoutSeconds");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@sendEndpoint")) {
                                sendEndpoint = m_dom.getString(nl2.item(j), "@sendEndpoint");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyEnabled")) {
                                proxyEnabled = m_dom.getString(nl2.item(j), "@proxyEnabled");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyHost")) {
                                proxyHost = m_dom.getString(nl2.item(j), "@proxyHost");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyPort")) {
                                proxyPort = m_dom.getString(nl2.item(j), "@proxyPort");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyType")) {
                                proxyType = m_dom.getString(nl2.item(j), "@proxyType");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@authenticationProxy")) {
                                authenticationProxy = m_dom.getString(nl2.item(j), "@authenticationProxy");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyAuthenticationUserName")) {
                                proxyAuthenticationUserName = m_dom.getString(nl2.item(j), "@proxyAuthenticationUserName");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyAuthenticationPassword")) {
                                proxyAuthenticationPassword = m_dom.getString(nl2.item(j), "@proxyAuthenticationPassword");
                            }
                            if (null != m_dom.getString(nl2.item(j), "@proxyAuthenticationDomainName")) {
                                proxyAuthenticationDomainName = m_dom.getString(nl2.item(j), "@proxyAuthenticationDomainName");
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Each getter returns the raw attribute text. For example, an expireTimeMonths of "12" comes
     * back as "12", and turning it into a number is up to the caller.
     */
    String getExpireTimeMonths() {
        return expireTimeMonths;
    }

    String getLastUsedCredential() {
        return lastUsedCredential;
    }

    String getUsePortableMediaDevices() {
        return usePortableMediaDevices;
    }

    String getMobileAppData() {
        return mobileAppData;
    }

    String getSource() {
        return source;
    }

    String getShutdownDelaySeconds() {
        return shutdownDelaySeconds;
    }

    String getTimeoutSeconds() {
        return timeoutSeconds;
    }

    String getSendEndpoint() {
        return sendEndpoint;
    }

    String getProxyEnabled() {
        return proxyEnabled;
    }

    String getProxyHost() {
        return proxyHost;
    }

    /**
     * The port stays a string. Converting it to an int, and handling "" or non-numeric text, is
     * left to the caller.
     */
    String getProxyPort() {
        return proxyPort;
    }

    String getProxyType() {
        return proxyType;
    }

    String getAuthenticationProxy() {
        return authenticationProxy;
    }

    String getProxyAuthenticationUserName() {
        return proxyAuthenticationUserName;
    }

    String getProxyAuthenticationPassword() {
        return proxyAuthenticationPassword;
    }

    String getProxyAuthenticationDomainName() {
        return proxyAuthenticationDomainName;
    }



}
