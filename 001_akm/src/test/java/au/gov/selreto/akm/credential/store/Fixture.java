package au.gov.selreto.akm.credential.store;

import au.gov.selreto.akm.stubs.CertificateAuthorityStub;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

/** Stores holding credentials that the CA stand-in issued, made as an application makes them. */
final class Fixture {

    /**
     * Meets the store password policy; every request and credential that the fixture makes is
     * protected with it.
     */
    static final char[] PASSWORD = "Tr0ub4dor&3x".toCharArray();

    private static CertificateAuthorityStub s_ca;

    private Fixture() {}

    static synchronized CertificateAuthorityStub ca() throws Exception {
        // Created on first use and reused afterwards; synchronized so that tests running in
        // parallel share one CA.
        if (s_ca == null) s_ca = new CertificateAuthorityStub();
        return s_ca;
    }

    static ABRKeyStore newStore() throws Exception {
        // Software details are set before every store is created.
        ABRProperties.setSoftwareInfo("Acme Pty Ltd", "Ledger", "2.1.0", "linux");
        return new ABRKeyStore();
    }

    static byte[] salt() {
        // A 20-byte random salt; the same salt has to go to both the request and the add call.
        byte[] salt = new byte[20];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /** A user credential issued for validityDays, added under the store password. */
    static ABRCredential addUser(ABRKeyStore store, String given, String surname, String abn, String personId,
            int validityDays) throws Exception {
        byte[] salt = salt();
        ABRCertificateRequest request = store.createUserRequest(given, surname, abn, personId, PASSWORD, salt);
        CertificateAuthorityStub.Issued issued = ca().issue(request.getRequest(), validityDays);
        // The legal name is "Legal " plus the first name, which the legal-name filter and sorter
        // tests depend on.
        return store.add("U", given, surname, abn, b64(issued.p7c), "Legal " + given, b64(request.getRequestKey()),
                salt, new Date(), issued.sha1FingerPrint);
    }

    /** A device credential issued for validityDays; a device has no second name. */
    static ABRCredential addDevice(ABRKeyStore store, String deviceName, String abn, int validityDays) throws Exception {
        byte[] salt = salt();
        ABRCertificateRequest request = store.createDeviceRequest(deviceName, abn, PASSWORD, salt);
        CertificateAuthorityStub.Issued issued = ca().issue(request.getRequest(), validityDays);
        // The device's second name is empty, so it sorts last when second names are sorted
        // descending.
        return store.add("D", deviceName, "", abn, b64(issued.p7c), "Legal " + deviceName, b64(request.getRequestKey()),
                salt, new Date(), issued.sha1FingerPrint);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
