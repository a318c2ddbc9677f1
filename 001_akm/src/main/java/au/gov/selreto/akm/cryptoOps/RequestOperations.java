package au.gov.selreto.akm.cryptoOps;

import au.gov.selreto.akm.exceptions.ABRUnhandledException;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;

import org.abr.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.abr.bouncycastle.asn1.DERIA5String;
import org.abr.bouncycastle.asn1.DERPrintableString;
import org.abr.bouncycastle.asn1.DERUTF8String;
import org.abr.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.abr.bouncycastle.asn1.x500.RDN;
import org.abr.bouncycastle.asn1.x500.X500Name;
import org.abr.bouncycastle.asn1.x500.style.BCStyle;
import org.abr.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.abr.bouncycastle.jce.provider.BouncyCastleProvider;
import org.abr.bouncycastle.operator.ContentSigner;
import org.abr.bouncycastle.operator.OperatorCreationException;
import org.abr.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.abr.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.abr.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.abr.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * RequestOperations is the class responsible for:
 * <p>
 * (1) Provisioning a new PKCS#10 (CSR) request (based on a generated X500Name and a generated RSA key pair).
 * <p>
 * (2) Provision the encrypted private key provisioned in (1).
 * <p>
 * All static.
 * </p>
 */
public class RequestOperations {
    /**
     * Internal logger
     */
    private static final Logger m_logger = LoggerFactory.getLogger(RequestOperations.class);

    /**
     * Private method serves as a 'template' for public p10 request methods which
     * generate different request types (user and device). A key
     * pair and a CSR are generated. The nominated password is used to encrypt
     * the private key.
     *
     * @param x500Name A previously-generated X500Name pertaining to the desired subject's details
     * @param desc     value placed in the request's 1.2.36.1.333.1 extension
     * @param pwdkdf   An object containing the password provisioned (part of the input to the
     *                 key derivation function)
     * @param iv       byte array passed on to the private key encryption
     * @param mapper   the PKCS#5v2 mapper
     * @return CertificateRequest containing the PKCS#10 object and the encrypted private key
     * @throws ABRUnhandledException Thrown in case of unexpected JCE/BC issues
     */
    private static CertificateRequest generateP10Request(X500Name x500Name, String desc, PWDKDF pwdkdf,
            byte[] iv, PBEMapper mapper)
            throws ABRUnhandledException {

        CertificateRequest p;
        KeyPair pair;

        try {
            // Security.addProvider ignores a provider name that is already registered, so calling
            // this again is harmless.
            Security.addProvider(new BouncyCastleProvider());
            pair = CryptoUtils.generateKeyPair();

            /*
             * Check that the P10 signature algorithm is available from the provider and
             * accepts the generated private key.
             */
            Signature signature = Signature.getInstance(mapper.getP10SignatureAlg(), "AUSKEY");
            signature.initSign(pair.getPrivate());

            /*
             * Create the ASN.1 object which identifies the fields present
             * in the Extensions section of an X.509. The extension used here
             * is not one of the usual ones, so its OID is given explicitly.
             */
            ExtensionsGenerator xGenerator = new ExtensionsGenerator();
            DERIA5String data = new DERIA5String(desc);
            // The extension is marked non-critical, so a CA that does not recognise this OID may
            // ignore it rather than reject the request.
            xGenerator.addExtension(new ASN1ObjectIdentifier("1.2.36.1.333.1"), false, data);

            /*
             * Add the extension to the attributes 'bit' of the CSR.
             */
            PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name, pair.getPublic());
            // The extension goes into the pkcs-9 extensionRequest attribute, which is how a CSR
            // asks for certificate extensions.
            p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, xGenerator.generate());

            /*
             * Sign the request with the private key of the generated pair
             */
            ContentSigner signer = new JcaContentSignerBuilder(mapper.getSignatureAlg()).build(pair.getPrivate());
            PKCS10CertificationRequest p10 = p10Builder.build(signer);
            // The private key is encrypted only after the CSR is built, so a signing failure never
            // leaves an encrypted key behind.
            p = new CertificateRequest(p10, CryptoUtils.encryptPrivateKey(
                    pair.getPrivate(), pwdkdf, iv, mapper), pair.getPublic());

        } catch (NoSuchProviderException e) {
            throw new ABRUnhandledException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new ABRUnhandledException(e);
        } catch (InvalidKeyException e) {
            throw new ABRUnhandledException(e);
        } catch (IOException e) {
            throw new ABRUnhandledException(e);
        } catch (OperatorCreationException e) {
            throw new ABRUnhandledException(e);
        }

        // p is always assigned when reached, because every checked failure above throws.
        return p;
    }

    /**
     * Method generates a registration PKCS#10 request as a certificate request (i.e. contains a public key & X500
     * information) and an encrypted private key.
     *
     * @param givenName    (Required) X.509 DName given name
     * @param surName      (Required) X.509 DName surname
     * @param organisation (Required) X.509 DName organisation
     * @param type         X.509 DName qualifier
     * @param pwdkdf       An object containing the password provisioned (part of the input to the
     *                     key derivation function)
     * @param iv           byte array passed on to the private key encryption
     * @param mapper       The PKCS#5v2 mapper
     * @return CertificateRequest (containing the CSR and encrypted private key), or null on error.
     */
    public static CertificateRequest generateUserP10Request(String givenName, String surName,
            String organisation, String type, PWDKDF pwdkdf, byte[] iv, PBEMapper mapper) {

        final X500Name x500Name = X500NameUser(givenName, surName, organisation, type);

        try {
            // The organisation is also used as the extension text.
            return generateP10Request(x500Name, organisation, pwdkdf, iv, mapper);
        } catch (ABRUnhandledException e) {
            // Only the cause is logged; callers must check for a null result.
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger,
                    "RequestOperations - generateUserP10Request, error occurred: " + e.getCause());
        }
        return null;

    } // end generateUserP10Request

    /**
     * Method generates a PKCS#10 request as a certificate request (i.e. contains a public key & X500
     * information) and an encrypted private key.
     *
     * @param commonName   (Required) X.509 DName common name
     * @param organisation (Required) X.509 DName organisation
     * @param pwdkdf       An object containing the password provisioned (part of the input to the
     *                     key derivation function)
     * @param iv           byte array passed on to the private key encryption
     * @param mapper       The PKCS#5v2 mapper
     * @return CertificateRequest (containing the CSR and encrypted private key), or null on error.
     */
    public static CertificateRequest generateDeviceP10Request(String commonName, String organisation,
            PWDKDF pwdkdf, byte[] iv, PBEMapper mapper) {

        X500Name x500Name = X500NameDevice(commonName, organisation);

        try {
            return generateP10Request(x500Name, organisation, pwdkdf, iv, mapper);
        } catch (ABRUnhandledException e) {
            LoggingUtilities.log(LoggingUtilities.Level.ERROR, m_logger,
                    "RequestOperations - generateDeviceP10Request, error occurred: " + e.getCause());
        }
        return null;
    } // end generateDeviceP10Request

    /**
     * Method generates an X.509 DName for insertion into a user PKCS#10 request.
     *
     * @param givenName    given name, part of the 'common name' field
     * @param surname      surname, part of the 'common name' field
     * @param organisation X.509 DName 'organisation' field
     * @param type         X.509 DName qualifier field
     * @return X500Name object ready for insertion into PKCS#10 request.
     */
    private static X500Name X500NameUser(String givenName, String surname,
            String organisation, String type) {
        // Given name and surname are joined with one space; e.g. "Jo" and "Lee" give CN "Jo Lee".
        RDN cn = new RDN(BCStyle.CN, new DERUTF8String(givenName + " " + surname));
        // A PrintableString allows only a limited character set, so a type holding other
        // characters may fail when encoded.
        RDN dnq = new RDN(BCStyle.DN_QUALIFIER, new DERPrintableString(type));
        RDN org = new RDN(BCStyle.O, new DERUTF8String(organisation));
        RDN c = new RDN(BCStyle.C, new DERPrintableString("AU"));
        // The RDN order here is the order the name is encoded in: CN, dnQualifier, O, C.
        RDN[] rdns = {cn, dnq, org, c};
        X500Name x500Name = new X500Name(rdns);
        return x500Name;
    }

    /**
     * Method generates an X.509 DName for insertion into a device PKCS#10 request.
     *
     * @param commonName   X.509 DName 'common name' field
     * @param organisation X.509 DName 'organisation' field
     * @return X500Name object ready for insertion into PKCS#10 request.
     */
    private static X500Name X500NameDevice(String commonName, String organisation) {
        RDN cn = new RDN(BCStyle.CN, new DERUTF8String(commonName));
        RDN org = new RDN(BCStyle.O, new DERUTF8String(organisation));
        RDN c = new RDN(BCStyle.C, new DERPrintableString("AU"));
        // Device names have no dnQualifier, only CN, O and C.
        RDN[] rdns = {cn, org, c};
        X500Name x500Name = new X500Name(rdns);
        return x500Name;
    }
} // end RequestOperations
