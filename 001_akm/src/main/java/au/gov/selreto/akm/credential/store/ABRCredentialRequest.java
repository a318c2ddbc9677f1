/*
 * Builds an auto-renewal request for an existing credential and turns the server's reply into a
 * renewed credential. The constructor asks the credential for renewal parameters protected by the
 * given password. getXML wraps the parameters' CMS message in a requests document. processResponse
 * then builds new metadata and a new ABRCredentialImpl from the returned chain and the request's
 * own encrypted private key. getRenewedCredential stays null if the reply reported an error or
 * processing failed.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CredentialRequestParameters;
import au.gov.selreto.akm.cryptoOps.CredentialRequestResponse;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.cryptoOps.P7C;
import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.exceptions.CertificateChainException;
import au.gov.selreto.akm.exceptions.InvalidP7CException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.bouncycastle.util.encoders.Hex;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

class ABRCredentialRequest {
    private final Logger m_logger = LoggerFactory.getLogger(ABRCredentialRequest.class);
    private final CredentialRequestParameters m_params;
    private final ABRCredential m_credential;
    /**
     * Set only by a successful processResponse; null otherwise.
     */
    private ABRCredential m_renewedCredential = null;

    /**
     * The parameters are created first, so if generateRenewalRequestParameters throws, no request
     * object exists.
     */
    public ABRCredentialRequest(ABRCredential credential, char[] passwordChars) throws InvalidP7CException, CertificateChainException, ABRUnhandledException {
        m_params = credential.generateRenewalRequestParameters(passwordChars);
        m_credential = credential;
    }

    /**
     * Returns false when the credential gave no parameters or the parameters report themselves
     * invalid.
     */
    boolean isValid() {
        return (m_params != null) && m_params.isValid();
    }

    /**
     * This is the same private key that processResponse attaches to the renewed credential.
     */
    EncryptedPrivateKeyContainer getRequestPrivateKey() {
        return m_params.getEncryptedPrivateKeyInfo();
    }

    public String getXML() {
        try {
            String requestXML="";
            // The output is an ns:requests root holding one request element with id and
            // credentialType attributes and a cmsB64 child. The CMS message is appended without
            // escaping.
            requestXML += "<ns:requests " + Xmlattr("xmlns:ns", "http://auth.sbr.gov.au/AutoRenew") + ">";
            requestXML += "<request" + XmlRequestAttributes(m_credential.getId(), m_credential.getCredentialType()) + ">";
            requestXML += "<cmsB64>" + m_params.getCMSMessage() + "</cmsB64>";
            // A notlegal block is added only when the credential's renewal URI contains the test
            // postfix. It carries the id, the chain in Base64, a legal name tagged with the
            // postfix, and the fingerprint.
            if (m_credential.getRenewalUri().contains(ABRProperties.getRenewalTestUriPostfix())) {
                // The SHA-1 fingerprint hex string is decoded to bytes and encoded again as
                // Base64, so the element carries Base64 text, not hex.
                String fingerprintHex = new String(org.abr.bouncycastle.util.encoders.Base64.encode(Hex.decode(m_credential.getSHA1FingerPrint())));
                requestXML += "<notlegal>";
                requestXML += Xmlelt("notlegal-id", m_credential.getId());
                requestXML += Xmlelt("notlegal-p7cB64", au.gov.selreto.akm.utilities.Base64.encodeToString(m_credential.getP7C().rawData()));
                requestXML += Xmlelt("notlegal-legalName", m_credential.getLegalName()+" (renewal by "+ABRProperties.getRenewalTestUriPostfix()+")");
                requestXML += Xmlelt("notlegal-fingerprint", fingerprintHex);
                requestXML += "</notlegal>";
            }
            requestXML += "</request>";
            requestXML += "</ns:requests>";
            return requestXML;
        }
        catch (Exception e) {
            // Any failure is logged and gives an empty string instead of an exception.
            LoggingUtilities.log(LoggingUtilities.Level.WARNING,
                    m_logger,
                    "Exception occurred creating XML request: "+e);
            return "";
        }
    }

    public void processResponse(CredentialRequestResponse response) {
        try {
            // An error reply leaves m_renewedCredential unchanged.
            if (!response.hasReturnedError()) {
                LoggingUtilities.log(LoggingUtilities.Level.WARNING,
                        m_logger,
                        "ABRCredentialRequest.processResponse - constructing renewed credential");
                CredentialMetaData oldMD = m_credential.getMetaData();
                String legalName = response.getLegalName();
                // A null or empty legal name in the reply falls back to the old one, so "" keeps
                // the previous organisation legal name.
                if (legalName == null || legalName.length()==0)
                    legalName = oldMD.getOrganisationLegalName();
                P7C p7c = new P7C(org.abr.bouncycastle.util.encoders.Base64.decode(response.getP7c()));
                // Alias, names, ABN, person ID, creation date, integrity value, type and salt are
                // carried over from the old metadata. The fingerprint comes from the reply, and
                // the serial number and validity dates come from the returned chain's certificate.
                CredentialMetaData md = new CredentialMetaData(oldMD.getAlias(),
                        oldMD.getName1(),
                        oldMD.getName2(),
                        oldMD.getOrganisationABN(),
                        legalName,
                        oldMD.getPersonID(),
                        oldMD.getCreationDate(),
                        org.abr.bouncycastle.util.encoders.Base64.decode(response.getFingerPrint()),
                        oldMD.getIntegrityValue(),
                        oldMD.getCredentialType(),
                        oldMD.getProtectionSalt(),
                        p7c.getX509Delegate().getSerialNumber(),
                        p7c.getX509Delegate().getNotBefore(),
                        p7c.getX509Delegate().getNotAfter());
                // Uses the constructor that skips all checks, so no integrity or name check runs
                // on the renewed credential. The new credential is tied to the old credential's
                // key store.
                ABRCredentialImpl impl = new ABRCredentialImpl(md,
                        p7c.copy(),
                        m_params.getEncryptedPrivateKeyInfo(),
                        m_credential.getKeyStoreReference());
                m_renewedCredential = new ABRCredential(impl);
            }
        }
        catch(Exception e) {
            // Exceptions, such as a bad Base64 chain, are logged and not rethrown. Callers detect
            // the failure by getRenewedCredential returning null.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "error occured in ABRCredentialRequest in processResponse: "+e);
        }
    }

    public ABRCredential getRenewedCredential() {
        return m_renewedCredential;
    }

    private static String XmlRequestAttributes(String credentialId, String credentialType) {
        String a="";
        a+=Xmlattr("id",credentialId);
        a+=Xmlattr("credentialType",credentialType);
        return a;
    }

    /**
     * Builds ' name="value"' with a leading space so attributes can be joined one after another.
     */
    private static String Xmlattr(String n, String v) {
        return " "+n+"=\""+xmlEscape(v)+"\"";
    }

    private static String Xmlelt(String n, String c) {
        return "<"+n+">"+xmlEscape(c)+"</"+n+">";
    }

    // Escapes XML markup characters in text and attribute values
    private static String xmlEscape(String s) {
        // A null value is written as the text null rather than failing.
        if (s == null)
            return "null";
        // & is replaced first so the ampersands added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
