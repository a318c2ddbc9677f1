/*
 * Builds an auto-renewal request. The existing certificate's encrypted private key is decrypted
 * and passed with the existing P7C to signForAutoRenewal, which signs the DER bytes of the new
 * PKCS#10 request. The signed result is kept as Base64 text. createRequest must run before
 * getCMSMessage or isValid report anything useful, because until it succeeds the message is null.
 */
package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.security.PrivateKey;

import org.abr.bouncycastle.util.encoders.Base64;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CredentialRequestParameters {

    private final Logger m_logger = LoggerFactory.getLogger(CredentialRequestParameters.class);

    private final P7C m_p7cSignedData;
    private final EncryptedPrivateKeyContainer m_protectedPrivatekeyInfo;
    private final CertificateRequest m_req;
    private final char [] m_password;
    private final byte[] m_salt;
    private final byte[] m_storeSalt;
    /**
     * Null until createRequest succeeds, and stays null after any failure, which is what isValid
     * relies on.
     */
    private String m_request = null;


    public CredentialRequestParameters(P7C p7cSignedData, EncryptedPrivateKeyContainer protectedPrivatekeyInfo, CertificateRequest req, char [] password, byte[] salt, byte[] storeSalt) {
        m_p7cSignedData = p7cSignedData;
        m_protectedPrivatekeyInfo = protectedPrivatekeyInfo;
        m_req = req;
        m_password = password;
        m_salt = salt;
        m_storeSalt = storeSalt;
    }

    public void createRequest(PBEMapper pbeMapper) {

        try {
            // decrypt private key of existing certificate
            PrivateKey oldPrivateKey = CryptoUtils.decryptPrivateKey(m_protectedPrivatekeyInfo, m_password, m_salt, m_storeSalt, pbeMapper);

            byte[] p10 = SigningOperations.signForAutoRenewal(m_req.getPKCS10CertificationRequest().getEncoded(), true, m_p7cSignedData, oldPrivateKey, pbeMapper).getEncoded();
            byte[] base64Encoded = Base64.encode(p10);

            m_request = new String(base64Encoded).intern();

        } catch(Exception ex) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger, "CredentialRequestParameters constructor, error occurred: " + ex, ex);
        }
    }

    /**
     * Returns the new request's encrypted key, not m_protectedPrivatekeyInfo, which belongs to the
     * certificate being renewed.
     */
    public EncryptedPrivateKeyContainer getEncryptedPrivateKeyInfo() {
        return m_req.getEncryptedPrivateKeyInfo();
    }


    public String getCMSMessage() {
        return m_request;
    }


    public boolean isValid() {
        return m_req.getEncryptedPrivateKeyInfo() != null && m_request != null;
    }

}
