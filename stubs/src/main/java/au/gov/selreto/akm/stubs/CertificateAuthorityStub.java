/*
 * Creates a 2048-bit RSA key and a self-signed certificate valid for 3650 days when constructed,
 * then turns PKCS#10 requests whose signature verifies into SHA256withRSA certificates. Each
 * certificate has a random serial from 1 to 2^64 and starts one minute in the past. Issued wraps
 * the certificate and then the CA certificate in a certificates-only CMS SignedData encoded as a
 * P7C, with the certificate's hex SHA-1. Every instance makes its own key under the same subject
 * name, so issued() tells instances apart by signature, not by name.
 */
package au.gov.selreto.akm.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the certificate authority that issues the library's certificates. It makes a
 * test CA when it starts (an RSA key and a self-signed certificate whose subject is the test CA
 * id the library looks renewal addresses up by) and turns PKCS#10 requests into certificate
 * chains (P7C) of the issued certificate and the CA certificate.
 */
public class CertificateAuthorityStub {

    private final KeyPair m_key;
    private final X509Certificate m_certificate;

    public CertificateAuthorityStub() throws GeneralSecurityException, IOException {
        Security.addProvider(new BouncyCastleProvider());
        m_key = newKeyPair();
        // Encoded C first and CN last, so that X500Principal.getName() on the issued certificates'
        // issuer prints the test CA id the library keys renewal addresses by, CN first.
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "AU")
                .addRDN(BCStyle.O, "Australian Business Register").addRDN(BCStyle.OU, "Certification Authority")
                .addRDN(BCStyle.CN, "Test Australian Business Register CA").build();
        m_certificate = sign(name, name, m_key.getPublic(), m_key.getPrivate(), 3650);
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Issues a certificate for the encoded PKCS#10 request, valid from now for the given days;
     * a request whose signature does not verify is refused.
     */
    public Issued issue(byte[] request, int validityDays) throws GeneralSecurityException, IOException {
        JcaPKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequest(request).setProvider("BC");
        try {
            if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(p10.getPublicKey()))) {
                throw new GeneralSecurityException("the request's signature does not verify");
            }
        } catch (OperatorCreationException | PKCSException e) {
            throw new GeneralSecurityException("the request's signature could not be checked", e);
        }
        X500Name issuer = X500Name.getInstance(m_certificate.getSubjectX500Principal().getEncoded());
        return new Issued(sign(issuer, p10.getSubject(), p10.getPublicKey(), m_key.getPrivate(), validityDays), m_certificate);
    }

    /** True when this CA signed the certificate. */
    public boolean issued(X509Certificate certificate) {
        try {
            certificate.verify(m_key.getPublic(), "BC");
            return certificate.getIssuerX500Principal().equals(m_certificate.getSubjectX500Principal());
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs a certificate for key with signer, valid from a minute ago for the given days. */
    static X509Certificate sign(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer, int validityDays)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        try {
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()).add(BigInteger.ONE),
                    new Date(now - 60000L), new Date(now + validityDays * 86400000L), subject, key)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(signer));
            return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** An issued certificate with its chain as a P7C and its hex SHA-1 fingerprint. */
    public static class Issued {
        public final X509Certificate certificate;
        public final byte[] p7c;
        public final String sha1FingerPrint;

        Issued(X509Certificate certificate, X509Certificate caCertificate) throws GeneralSecurityException, IOException {
            this.certificate = certificate;
            // A certificates-only SignedData; the set keeps the issued certificate first.
            ASN1EncodableVector chain = new ASN1EncodableVector();
            chain.add(org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));
            chain.add(org.bouncycastle.asn1.x509.Certificate.getInstance(caCertificate.getEncoded()));
            SignedData signedData = new SignedData(new DERSet(), new ContentInfo(CMSObjectIdentifiers.data, null),
                    new DLSet(chain), null, new DERSet());
            this.p7c = new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded();
            this.sha1FingerPrint = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        }
    }
}
