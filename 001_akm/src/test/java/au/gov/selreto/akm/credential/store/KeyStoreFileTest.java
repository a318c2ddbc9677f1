/*
 * Round-trips an ABRKeyStore through its saved XML form: a store built with the Fixture helpers is
 * written to bytes by save(), rebuilt through the stream constructor, and each credential is
 * compared field by field and then used to sign. Other tests edit the saved XML to check that
 * loading refuses it, point user.home at a temporary folder to read a preferences file, and write
 * and read the store through FileLockHandler, including against a lock held by a child JVM running
 * LockHolder. save() is package-visible because RenewalTest imports it, while assertLoadFails
 * searches an exception's whole cause chain for a message.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.selreto.akm.exceptions.KeyStoreLoadException;
import au.gov.selreto.akm.exceptions.PreferencesFileException;
import au.gov.selreto.akm.utilities.FileLockHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J10, J11 and J14: saving and loading the keystore, preferences, and the file lock. */
public class KeyStoreFileTest {

    /**
     * The password the store is changed to in the second test; Fixture.PASSWORD remains the one
     * every credential is created with.
     */
    private static final char[] NEW_PASSWORD = "N3w-Passphrase".toCharArray();

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so keystore and
     * preferences files never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedStoreLoadsWithTheSameCredentialsThatOpenAndSign() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        ABRCredential till = Fixture.addDevice(store, "Till", "12345678901", 1000);

        // The reloaded store is built only from the saved bytes, so every field checked below must
        // have survived the XML form.
        ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(save(store)));

        assertEquals(2, loaded.count());
        for (ABRCredential saved : new ABRCredential[] {jo, till}) {
            ABRCredential back = loaded.getCredential(saved.getId());
            assertEquals(saved.getClass(), back.getClass());
            assertEquals(saved.getABN(), back.getABN());
            assertEquals(saved.getLegalName(), back.getLegalName());
            assertEquals(saved.getPersonID(), back.getPersonID());
            assertEquals(saved.getSerialNo(), back.getSerialNo());
            assertEquals(saved.getSHA1FingerPrint(), back.getSHA1FingerPrint());
            // Creation dates are compared in whole seconds: the test treats milliseconds as not
            // kept through a save and load.
            assertEquals(saved.getCreationDate().getTime() / 1000, back.getCreationDate().getTime() / 1000);
            assertEquals(saved.getNotAfter(), back.getNotAfter());
            assertTrue(back.isIntegrityValid());
            assertTrue(back.isCurrent());
            // The result is not asserted; the call only has to complete without throwing on a
            // reloaded credential.
            loaded.isReadyForRenewal(back.getId());
            // Signing with the reloaded key and checking the signature against the credential as
            // first saved shows the encrypted private key came back usable under Fixture.PASSWORD.
            CredentialJobsTest.verifySignature(loaded.sign("loaded", back.getId(), Fixture.PASSWORD), "loaded", saved);
        }
        assertEquals("Lee", ((ABRUserCredential) loaded.getCredential(jo.getId())).getFamilyName());
        assertEquals("Till", ((ABRDeviceCredential) loaded.getCredential(till.getId())).getDeviceName());
        assertArrayEquals(store.getSalt(), loaded.getSalt());
    }

    @Test
    public void storeSavedAfterAPasswordChangeOrWithAPbeStringLoads() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        // The password is changed before saving, so the file must hold keys under NEW_PASSWORD;
        // the load then accepts the new password and rejects the old one.
        store.changePassword(Fixture.PASSWORD, NEW_PASSWORD);
        ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(save(store)), new ABRProperties());
        assertTrue(loaded.isCorrectPassword(NEW_PASSWORD, true));
        assertFalse(loaded.isCorrectPassword(Fixture.PASSWORD, true));

        ABRKeyStore pbe2 = Fixture.newStore();
        // Setting the PBE string before the credential is added makes that credential use it
        // (isPbe2 is true), and the string is written into the file and read back unchanged.
        pbe2.getPBEMapper().setPBEString("sha256/aes256");
        ABRCredential al = Fixture.addUser(pbe2, "Al", "Zhu", "12345678901", "P2", 1000);
        assertTrue(al.isPbe2());
        loaded = new ABRKeyStore(new ByteArrayInputStream(save(pbe2)));
        assertEquals("sha256/aes256", loaded.getPBEMapper().getPBEString());
        loaded.isReadyForRenewal(al.getId());
        CredentialJobsTest.verifySignature(loaded.sign("pbes2", al.getId(), Fixture.PASSWORD), "pbes2", al);
        // jo, taken from the first store, still answers to the new password in memory after that
        // store has been saved twice.
        assertTrue(jo.isCorrectpassword(NEW_PASSWORD));
        assertTrue(new String(save(store), StandardCharsets.UTF_8)
                .contains("xmlns=\"http://auth.selreto.gov.au/credential/xsd/SBRCredentialStore\""));
    }

    @Test
    public void loadRefusesAnEditedFieldAForbiddenNameAndInputThatIsNoKeystore() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        String xml = new String(save(store), StandardCharsets.UTF_8);

        // Changing one field without recomputing the integrity value must make the load fail with
        // a message mentioning that value.
        String edited = xml.replace("<legalName>Legal Jo</legalName>", "<legalName>Someone Else</legalName>");
        assertLoadFails(edited.getBytes(StandardCharsets.UTF_8), "integrity value");
        // m_ignoreIntegrityCheck is a static flag shared by every ABRKeyStore in the JVM, so it is
        // reset in finally; if it were left true, later tests would load edited files.
        ABRKeyStore.m_ignoreIntegrityCheck = true;
        try {
            ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(edited.getBytes(StandardCharsets.UTF_8)));
            assertEquals("Someone Else", loaded.getCredentials().get(0).getLegalName());
        } finally {
            ABRKeyStore.m_ignoreIntegrityCheck = false;
        }

        // This edit also breaks the integrity value, but somewhere in the cause chain the failure
        // must name the forbidden characters in Name2.
        assertLoadFails(xml.replace("<name2>Lee</name2>", "<name2>Lee (x)</name2>").getBytes(StandardCharsets.UTF_8),
                "invalid characters in the keystore field Name2");
        // Bytes that are not XML, and a null stream, must both raise KeyStoreLoadException; any
        // other exception type fails the test.
        assertLoadFails("not a keystore".getBytes(StandardCharsets.UTF_8), "XML could not be read");
        try {
            new ABRKeyStore((InputStream) null);
            fail("a null stream loaded");
        } catch (KeyStoreLoadException expected) {
        }
    }

    @Test
    public void preferencesFileSetsTheRenewalAndProxySettings() throws Exception {
        // The test relies on the default preferences path being derived from user.home. That is a
        // JVM-wide property, so the old value is put back in finally.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        try {
            ABRProperties properties = Fixture.newStore().getProperties();
            try {
                // With no preferences file under the new home yet, loading must throw
                // PreferencesFileException.
                properties.loadFromDefaultPreferencesFile();
                fail("preferences loaded without a file");
            } catch (PreferencesFileException expected) {
            }

            File preferences = new File(ABRProperties.getDefaultPreferencesFile());
            // The parent folders do not exist under a fresh home, so they are created before the
            // file is written.
            preferences.getParentFile().mkdirs();
            Files.write(preferences.toPath(), ("<AbrPreferences>"
                    + "<Preferences id=\"other\" expireTimeMonths=\"40\"/>"
                    + "<Preferences id=\"default\" expireTimeMonths=\"20\">"
                    + "<AbrRequester timeoutSeconds=\"9\" proxyEnabled=\"TRUE\" proxyHost=\"proxy.example\""
                    + " proxyPort=\"not a port\" authenticationProxy=\"true\" proxyAuthenticationUserName=\"sam\""
                    + " proxyAuthenticationPassword=\"s3cret\" proxyAuthenticationDomainName=\"CORP\"/>"
                    + "<KeystoreLocation source=\"http://localhost:1/renew\"/>"
                    + "</Preferences></AbrPreferences>").getBytes(StandardCharsets.UTF_8));
            properties.loadFromDefaultPreferencesFile();

            // Only the Preferences element with id "default" is applied: its 20 is taken, and the
            // 40 of the "other" element is ignored.
            assertEquals(20, properties.getExpireTimeMonths());
            assertEquals(9, properties.getRenewalTimeoutSeconds());
            // proxyEnabled is written as "TRUE" in upper case and still reads as true.
            assertTrue(properties.getProxyEnabled());
            assertEquals("proxy.example", properties.getProxyHost());
            // proxyPort is "not a port", which is not a number, so the port falls back to 8080.
            assertEquals(8080, properties.getProxyPort());
            assertTrue(properties.getProxyAuthenticationEnabled());
            assertEquals("sam", properties.getProxyAuthenticationUserName());
            assertArrayEquals("s3cret".toCharArray(), properties.getProxyAuthenticationPassword());
            assertEquals("CORP", properties.getProxyAuthenticationDomainName());
            // The KeystoreLocation source becomes the renewal address whatever issuer is asked
            // for.
            assertEquals("http://localhost:1/renew", properties.getRenewalUri("any issuer"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void lockedFileTakesTheStoreOutAndBack() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        ABRCredential till = Fixture.addDevice(store, "Till", "12345678901", 1000);
        File file = folder.newFile("keystore.xml");
        // The second argument selects the mode: false is paired with getOutputStream for writing,
        // true with getInputStream for reading. release() must return true for each lock.
        FileLockHandler writer = FileLockHandler.create(file, false);
        store.save(writer.getOutputStream());
        assertTrue(writer.release());

        // After till is deleted, the store is saved again over the same file, this time with the
        // timed form of create; one credential on reload shows the second save replaced the first.
        store.delete(till.getId());
        writer = FileLockHandler.create(file, false, 5, TimeUnit.SECONDS);
        store.save(writer.getOutputStream());
        assertTrue(writer.release());
        FileLockHandler reader = FileLockHandler.create(file, true);
        ABRKeyStore loaded = new ABRKeyStore(reader.getInputStream());
        assertTrue(reader.release());

        assertEquals(1, loaded.count());
        assertTrue(loaded.getCredential(jo.getId()).isCorrectpassword(Fixture.PASSWORD));
    }

    @Test
    public void lockHeldByAnotherProcessTimesOut() throws Exception {
        File file = folder.newFile("keystore.xml");
        // A second JVM, using the same java command and classpath, runs LockHolder. A FileChannel
        // lock is held for the whole JVM, and an overlapping lock taken inside one JVM throws
        // OverlappingFileLockException instead of waiting, so only another process tests the
        // timeout.
        Process holder = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
                System.getProperty("java.class.path"), LockHolder.class.getName(), file.getPath()).start();
        try {
            // Reading the "locked" line blocks until the child really holds the lock, so the timed
            // attempt cannot race its start-up.
            assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            // Waiting only 300 ms for a lock that the child holds for 60 s must end in
            // TimeoutException.
            FileLockHandler.create(file, false, 300, TimeUnit.MILLISECONDS);
            fail("a lock held by another process was taken");
        } catch (TimeoutException expected) {
        } finally {
            holder.destroy();
        }
        // Waiting for the child to exit lets the operating system drop its lock, so the final
        // create succeeds well within 5 seconds.
        holder.waitFor();
        assertTrue(FileLockHandler.create(file, false, 5, TimeUnit.SECONDS).release());
    }

    /** Holds an exclusive lock on the file named until it is stopped. */
    public static class LockHolder {
        /**
         * Locks the whole file exclusively, announces this on stdout and then sleeps 60 s, far
         * longer than the parent waits; the parent ends it with destroy().
         */
        public static void main(String[] args) throws Exception {
            RandomAccessFile file = new RandomAccessFile(args[0], "rw");
            file.getChannel().lock();
            System.out.println("locked");
            System.out.flush();
            Thread.sleep(60000);
        }
    }

    /**
     * The whole store is written to memory and returned as bytes; RenewalTest uses this as well.
     */
    static byte[] save(ABRKeyStore store) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.save(out);
        return out.toByteArray();
    }

    /**
     * The messages of the exception and of each of its causes are joined, so the reason may sit in
     * any wrapped cause, and the joined text is shown if the check fails.
     */
    private static void assertLoadFails(byte[] file, String reason) throws Exception {
        try {
            new ABRKeyStore(new ByteArrayInputStream(file));
            fail("loaded although " + reason);
        } catch (KeyStoreLoadException expected) {
            String causes = "";
            for (Throwable t = expected; t != null; t = t.getCause()) causes += t.getMessage();
            assertTrue(causes, causes.contains(reason));
        }
    }
}
