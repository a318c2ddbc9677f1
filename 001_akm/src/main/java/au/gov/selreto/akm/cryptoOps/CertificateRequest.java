/*
 * Holds a PKCS#10 certification request together with the encrypted private key and public key
 * that belong to it, and can check the request's signature. Instances are built only from within
 * this package. The getters return the stored objects themselves, so callers share them with this
 * holder.
 */
package au.gov.selreto.akm.cryptoOps;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;
import org.abr.bouncycastle.operator.ContentVerifierProvider;
import org.abr.bouncycastle.operator.OperatorCreationException;
import org.abr.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.abr.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.abr.bouncycastle.pkcs.PKCSException;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

public class CertificateRequest {

    private final Logger m_logger = LoggerFactory.getLogger(CertificateRequest.class);

    PKCS10CertificationRequest m_p10CertRequest = null;
    EncryptedPrivateKeyContainer m_encryptedPrivateKey = null;
    PublicKey m_publicKey = null;

    // A certificate request consists of a public key and a Distinguished Name
    // The request is signed by the corresponding private key

    CertificateRequest(PKCS10CertificationRequest p10CertRequest, EncryptedPrivateKeyContainer encryptedPrivateKey, PublicKey publicKey) {

        m_p10CertRequest = p10CertRequest;
        m_encryptedPrivateKey = encryptedPrivateKey;
        m_publicKey = publicKey;

    }


    public PKCS10CertificationRequest getPKCS10CertificationRequest() {
        return m_p10CertRequest;
    }

    public EncryptedPrivateKeyContainer getEncryptedPrivateKeyInfo() {
        return m_encryptedPrivateKey;
    }

    public boolean verify() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, OperatorCreationException, PKCSException {
        // Verifies against the separately stored public key, not the key embedded in the request,
        // so a mismatched pair cannot pass; a new provider instance is built on each call and is
        // not registered globally.
        ContentVerifierProvider contentVerifierProvider = new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(m_publicKey);
        return m_p10CertRequest.isSignatureValid(contentVerifierProvider);
    }

}
