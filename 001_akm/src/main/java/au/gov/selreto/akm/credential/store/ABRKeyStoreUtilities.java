/*
 * Static helpers for keeping a previous key. One computes an HMAC integrity value over a key's
 * encrypted private key, its certificate chain as PKCS#7 data and its alias. The other works out
 * how long such a key is kept, with an optional system property that can only shorten that time.
 */
package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.cryptoOps.CryptoUtils;
import au.gov.selreto.akm.cryptoOps.EncryptedPrivateKeyContainer;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;

import org.abr.slf4j.Logger;
import org.abr.slf4j.LoggerFactory;

/**
 * Collection of key store utility methods.
 *
 */
final class ABRKeyStoreUtilities {

    private final static Logger m_logger = LoggerFactory.getLogger(ABRKeyStoreUtilities.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private ABRKeyStoreUtilities() {
    }

    /**
     * Calculate the integrity value for a previous key. Integrity is created as
     * an HMAC over a concatenation of the encrypted private key, the P7C of
     * the certificate chain and the key alias.
     */
    public static byte[] calculatePreviousKeyIntegrityValue(String alias,
            X509Certificate[] chain, EncryptedPrivateKeyContainer pek,
            byte[] salt) throws IOException, GeneralSecurityException,
                                IllegalArgumentException,
                                DatatypeConfigurationException {
        // A null salt gets its own message before the general check, which also rejects an empty
        // chain.
        if (salt == null)
            throw new IllegalArgumentException("salt is null");

        if (alias == null || chain == null || chain.length == 0 || pek == null
                || salt == null)
            throw new IllegalArgumentException(
                    "null or invalid parameter passed");

        /*
         * Create P7b by converting into pkcs7 sign data over the certificate
         * chain.
         */
        ByteArrayOutputStream ois = new ByteArrayOutputStream();
        // The HMAC input is the plain concatenation, in this order, of the encoded encrypted key,
        // the PKCS#7 encoding of the chain and the alias as UTF-8, with no lengths or separators.
        // Changing the order or encoding changes every value computed.
        ois.write(pek.getEncoded());
        ois.write(CryptoUtils.convertToP7CSignedData(chain));
        writeAsUTF8Bytes(ois,alias);
        
        return CryptoUtils.calculateHMac(ois.toByteArray(), salt);
    }

    static void writeAsUTF8Bytes(OutputStream os, String val)
            throws IOException {
        // Writes the raw UTF-8 bytes of the string; a null value throws NullPointerException.
        os.write(val.getBytes("UTF8"));
    }

    /**
     * Gets the previous key retain until date. The system property
     * previousKeyRetentionMinutes may shorten the default period.
     */
    public static Date getPreviousKeyRetainUntilDate() {
        // The default is ten calendar days from now.
        int hardCodedRetentionInDays = 10;
        GregorianCalendar retainUntil = new GregorianCalendar();
        retainUntil.add(Calendar.DATE, hardCodedRetentionInDays);
        Date retainUntilDate = retainUntil.getTime();

        String testRetentionInMinutes = System
                .getProperty("previousKeyRetentionMinutes");

        // An absent or empty property keeps the default. Example: "60" gives now plus 60 minutes,
        // earlier than the default, so it is returned. "20000" is about 13.9 days, later than the
        // default, so the default is used. "abc" fails to parse, is logged, and also yields the
        // default.
        if (testRetentionInMinutes != null
                && testRetentionInMinutes.length() > 0) {
            int retainMinutes = 0;
            try {
                retainMinutes = Integer.parseInt(testRetentionInMinutes);
            } catch (NumberFormatException e) {
                LoggingUtilities
                        .log(LoggingUtilities.Level.INFO,
                                m_logger,
                                "Value specified in test retain period couldn't be converted to an integer: "
                                        + testRetentionInMinutes, e);
                return retainUntilDate;
            }

            GregorianCalendar testRetainUntil = new GregorianCalendar();
            testRetainUntil.add(Calendar.MINUTE, retainMinutes);
            Date testRetainUntilDate = testRetainUntil.getTime();
            // A negative value gives a date in the past, which is before the default and so is
            // returned.
            if (testRetainUntilDate.after(retainUntilDate)) {
                LoggingUtilities
                        .log(LoggingUtilities.Level.INFO,
                                m_logger,
                                "Test previousKeyRetentionMinutes value cannot be after the default date, using the default date instead: "
                                        + retainUntilDate.toString());
                return retainUntilDate;
            } else {
                return testRetainUntilDate;
            }
        }

        return retainUntilDate;
    }
}
