/*
 * Shows an application's steps with the library. It sets the software info, starts an empty store,
 * creates a user request with a random 20-byte salt and has an in-process CA issue it. It adds the
 * credential from the base64 P7C and request key, saves and reloads through FileLockHandler,
 * checks the password and signs a challenge. Finally it renews against a local renewal service and
 * saves and reloads again to print the new serial. The renewal service is stopped in finally, even
 * when a step throws.
 */
package au.gov.selreto.akm.example;

import au.gov.selreto.akm.credential.store.ABRCertificateRequest;
import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.akm.credential.store.ABRProperties;
import au.gov.selreto.akm.stubs.CertificateAuthorityStub;
import au.gov.selreto.akm.stubs.RenewalServiceStub;
import au.gov.selreto.akm.utilities.FileLockHandler;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

/**
 * What an application does with the library, against the certificate authority and renewal
 * service stand-ins from stubs/, started here in-process on the loopback address.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Turns library logging off so that only the numbered lines are printed.
        LoggingUtilities.disableLogging();
        char[] password = "Tr0ub4dor&3x".toCharArray();
        CertificateAuthorityStub ca = new CertificateAuthorityStub();
        RenewalServiceStub renewalService = new RenewalServiceStub(ca, false, 730);
        try {
            // Must come before new ABRKeyStore(), which throws NullReferenceException while no
            // software info is set.
            ABRProperties.setSoftwareInfo("Example Vendor", "Example Product", "1.0", "java");
            ABRKeyStore store = new ABRKeyStore();
            System.out.println("1. started version " + store.getVersion() + " for " + ABRProperties.getSoftwareInfo().product()
                    + ", " + store.count() + " credentials");

            // The same salt must be given both to createUserRequest and to add, so the added
            // credential matches the request key.
            byte[] salt = new byte[20];
            new SecureRandom().nextBytes(salt);
            ABRCertificateRequest request = store.createUserRequest("Jo", "Lee", "12345678901", "PERSON1", password, salt);
            // Issued for 200 days, so the credential is already inside its renewal window.
            CertificateAuthorityStub.Issued issued = ca.issue(request.getRequest(), 200);
            ABRCredential credential = store.add("U", "Jo", "Lee", "12345678901",
                    Base64.getEncoder().encodeToString(issued.p7c), "Lee Holdings Pty Ltd",
                    Base64.getEncoder().encodeToString(request.getRequestKey()), salt, new Date(), issued.sha1FingerPrint);
            String alias = credential.getId();
            System.out.println("2. added: alias " + alias + ", serial " + credential.getSerialNo()
                    + ", fingerprint " + credential.getSHA1FingerPrint());

            File file = new File(Files.createTempDirectory("keystore").toFile(), "keystore.xml");
            // Each lock is released before the next is taken, so the write is finished before the
            // file is read back.
            FileLockHandler lock = FileLockHandler.create(file, false);
            store.save(lock.getOutputStream());
            lock.release();
            lock = FileLockHandler.create(file, true);
            store = new ABRKeyStore(lock.getInputStream());
            lock.release();
            System.out.println("3. saved " + file.length() + " bytes to " + file + " and loaded " + store.count()
                    + " credential, password correct: " + store.isCorrectPassword(password, true));

            boolean due = store.isReadyForRenewal(alias);
            byte[] signature = store.sign("login-challenge-0001", alias, password);
            System.out.println("4. ready for renewal: " + due + ", signed challenge: " + signature.length + " bytes");

            // Renewal is sent to the local service. renew changes only the store in memory, so the
            // store is saved and reloaded again to show the renewed certificate on disk.
            store.getProperties().setRenewalOverrideUri(renewalService.getUri());
            boolean renewed = store.getCredential(alias).renew(password);
            lock = FileLockHandler.create(file, false);
            store.save(lock.getOutputStream());
            lock.release();
            lock = FileLockHandler.create(file, true);
            ABRCredential loaded = new ABRKeyStore(lock.getInputStream()).getCredential(alias);
            lock.release();
            System.out.println("5. renewed: " + renewed + ", saved credential now has serial " + loaded.getSerialNo()
                    + ", fingerprint " + loaded.getSHA1FingerPrint());
        } finally {
            renewalService.stop();
        }
    }
}
