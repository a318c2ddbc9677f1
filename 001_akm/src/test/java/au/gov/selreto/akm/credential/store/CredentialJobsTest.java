package au.gov.selreto.akm.credential.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.gov.selreto.akm.credential.store.filters.ABNFilter;
import au.gov.selreto.akm.credential.store.filters.AliasFilter;
import au.gov.selreto.akm.credential.store.filters.CompositeFilter;
import au.gov.selreto.akm.credential.store.filters.CredentialTypeFilter;
import au.gov.selreto.akm.credential.store.filters.Filter;
import au.gov.selreto.akm.credential.store.filters.LegalNameFilter;
import au.gov.selreto.akm.credential.store.filters.Name1Filter;
import au.gov.selreto.akm.credential.store.filters.Name2Filter;
import au.gov.selreto.akm.credential.store.filters.PersonIDFilter;
import au.gov.selreto.akm.credential.store.filters.Sha1FingerPrintFilter;
import au.gov.selreto.akm.credential.store.filters.ValidFilter;
import au.gov.selreto.akm.credential.store.sorters.ABNSorter;
import au.gov.selreto.akm.credential.store.sorters.CompositeSorter;
import au.gov.selreto.akm.credential.store.sorters.LegalNameSorter;
import au.gov.selreto.akm.credential.store.sorters.Name1Sorter;
import au.gov.selreto.akm.credential.store.sorters.Name2Sorter;
import au.gov.selreto.akm.credential.store.sorters.Sorter;
import au.gov.selreto.akm.credential.store.sorters.Sorter.SortOrder;
import au.gov.selreto.akm.cryptoOps.signing.Signature;
import au.gov.selreto.akm.cryptoOps.signing.SigningOperations;
import au.gov.selreto.akm.stubs.CertificateAuthorityStub;
import au.gov.selreto.akm.utilities.LoggingUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;

/** J2 to J9 and J15: requests, add, list, passwords, signing, copy, delete and logging. */
public class CredentialJobsTest {

    /**
     * A second password that meets the store policy, used as the new password after a change and
     * as the source password when copying.
     */
    private static final char[] OTHER_PASSWORD = "An0ther-Secret".toCharArray();

    @Test
    public void userRequestIsASignedPkcs10ForTheNamesWithAnEncryptedKey() throws Exception {
        ABRCertificateRequest request = Fixture.newStore().createUserRequest("Jo", "Lee", "12345678901", "PID42",
                Fixture.PASSWORD, Fixture.salt());

        JcaPKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequest(request.getRequest());
        // The subject is checked attribute by attribute in order: the full name, the person ID,
        // the ABN as the organisation and the country.
        assertEquals(Arrays.asList("CN=Jo Lee", "DN=PID42", "O=12345678901", "C=AU"), rdns(p10));
        // The request signature must verify with the request's own public key, which shows the
        // request was signed with the matching private key.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getPublicKey())));
        assertEquals(2048, ((RSAPublicKey) p10.getPublicKey()).getModulus().bitLength());
        // The request key is an encrypted PKCS#8 structure, and its algorithm name shows which
        // password-based cipher protects it.
        assertEquals("PBEWithSHA1AndDESede", new EncryptedPrivateKeyInfo(request.getRequestKey()).getAlgName());
    }

    @Test
    public void deviceRequestNamesTheDeviceAndOrganisation() throws Exception {
        ABRCertificateRequest request = Fixture.newStore().createDeviceRequest("Till 1", "12345678901",
                Fixture.PASSWORD, Fixture.salt());

        JcaPKCS10CertificationRequest p10 = new JcaPKCS10CertificationRequest(request.getRequest());
        assertEquals(Arrays.asList("CN=Till 1", "O=12345678901", "C=AU"), rdns(p10));
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getPublicKey())));
        // Constructing EncryptedPrivateKeyInfo throws if the bytes are not a valid encrypted key,
        // so this line is the assertion itself.
        new EncryptedPrivateKeyInfo(request.getRequestKey());
    }

    @Test
    public void addedCredentialsReadBackWhatWasIssued() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        byte[] salt = Fixture.salt();
        ABRCertificateRequest request = store.createUserRequest("Jo", "Lee", "12345678901", "PID42",
                Fixture.PASSWORD, salt);
        CertificateAuthorityStub.Issued issued = Fixture.ca().issue(request.getRequest(), 1000);

        ABRCredential user = store.add("U", "Jo", "Lee", "12345678901", Fixture.b64(issued.p7c), "Lee Holdings",
                Fixture.b64(request.getRequestKey()), salt, new Date(), issued.sha1FingerPrint);
        ABRCredential device = Fixture.addDevice(store, "Till 1", "12345678901", 1000);

        // A user ID is "ABRP:" plus the ABN, "_" and the person ID; a device ID below is "ABRD:"
        // plus the ABN, "_" and the device name.
        assertEquals("ABRP:12345678901_PID42", user.getId());
        assertTrue(user instanceof ABRUserCredential);
        assertEquals("12345678901", user.getABN());
        assertEquals("Lee Holdings", user.getLegalName());
        assertEquals("PID42", user.getPersonID());
        assertEquals(issued.certificate, user.getUserCertificate());
        assertEquals(issued.certificate.getSerialNumber().toString(), user.getSerialNo());
        assertEquals(issued.sha1FingerPrint, user.getSHA1FingerPrint());
        // The salt passed to add is the same one used to encrypt the request key, so it must be
        // stored unchanged for the key to open later.
        assertArrayEquals(salt, user.getProtectionSalt());
        assertTrue(user.isIntegrityValid());
        assertTrue(user.toString().contains("IsIntegrityValid=true"));
        assertEquals("ABRD:12345678901_Till 1", device.getId());
        assertEquals("Till 1", ((ABRDeviceCredential) device).getDeviceName());
        assertTrue(device.isIntegrityValid());
        assertEquals(2, store.count());
        // Adding changes the store in memory, so it reports changes that have not been saved yet.
        assertTrue(store.isModified());
    }

    @Test
    public void listsFiltersAndSortsCredentials() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "22222222222", "P1", 1000);
        ABRCredential al = Fixture.addUser(store, "Al", "Zhu", "11111111111", "P2", 1000);
        ABRCredential bo = Fixture.addUser(store, "Bo", "Ng", "22222222222", "P3", 1000);
        ABRCredential till = Fixture.addDevice(store, "Till", "33333333333", 1000);

        // Two users share ABN 22222222222, and sorting ascending by first name puts Bo before Jo.
        assertEquals(Arrays.asList(bo, jo), store.getCredentials(new ABNFilter("22222222222"), new Name1Sorter(SortOrder.ASC)));
        assertEquals(Arrays.asList(al), store.getCredentials(new AliasFilter(al.getId()), null));
        // Fixture gives every credential the legal name "Legal " followed by its first name, so
        // the device is found as "Legal Till".
        assertEquals(Arrays.asList(till), store.getCredentials(new LegalNameFilter("Legal Till"), null));
        assertEquals(Arrays.asList(till), store.getCredentials(new Name1Filter("Till"), null));
        assertEquals(Arrays.asList(jo), store.getCredentials(new Name2Filter("Lee"), null));
        assertEquals(Arrays.asList(bo), store.getCredentials(new PersonIDFilter("P3"), null));
        assertEquals(Arrays.asList(jo), store.getCredentials(new Sha1FingerPrintFilter(jo.getSHA1FingerPrint()), null));
        assertEquals(Arrays.asList(till), store.getCredentials(new CredentialTypeFilter("D"), null));
        // All four certificates run for 1000 days from issue, so all four count as valid.
        assertEquals(4, store.getCredentials(new ValidFilter(true), null).size());
        // The composite filter keeps only entries that pass every filter: the ABN matches Jo and
        // Bo, and the surname then narrows that to Jo.
        assertEquals(Arrays.asList(jo), store.getCredentials(new CompositeFilter(Arrays.<Filter>asList(
                new ABNFilter("22222222222"), new Name2Filter("Lee"))), null));

        // Sorting by ABN ascending gives 111… for Al, then 222… for Jo and Bo, then 333… for Till;
        // inside the 222… group, first name descending puts Jo ahead of Bo.
        assertEquals(Arrays.asList(al, jo, bo, till), store.getCredentials(null, new CompositeSorter(
                Arrays.<Sorter>asList(new ABNSorter(SortOrder.ASC), new Name1Sorter(SortOrder.DEC)))));
        // The legal names sorted descending are Legal Till, Legal Jo, Legal Bo, Legal Al.
        assertEquals(Arrays.asList(till, jo, bo, al), store.getCredentials(null, new LegalNameSorter(SortOrder.DEC)));
        assertEquals(Arrays.asList(al, bo, jo, till), store.getCredentials(null, new Name1Sorter(SortOrder.ASC)));
        // Surnames sorted descending are Zhu, Ng, Lee and then the device's empty second name,
        // which gives Al, Bo, Jo, Till.
        assertEquals(Arrays.asList(al, bo, jo, till), store.getCredentials(null, new Name2Sorter(SortOrder.DEC)));

        assertEquals(3, store.getUserCredentials().size());
        assertEquals(Arrays.asList(till), store.getDeviceCredentials());
        // None of the credentials has expired, so the current lists match the full user and device
        // lists.
        assertEquals(3, store.getCurrentUserCredentials().size());
        assertEquals(Arrays.asList(till), store.getCurrentDeviceCredentials());
        assertEquals(4, store.getCurrentCredentials().size());
        assertEquals(jo, store.getCredential(jo.getId()));
    }

    @Test
    public void changedPasswordOpensEveryCredentialAndTheOldOneNone() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        ABRCredential till = Fixture.addDevice(store, "Till", "12345678901", 1000);
        assertTrue(store.isCorrectPassword(Fixture.PASSWORD, true));
        assertTrue(store.doesPasswordMatchPolicy(OTHER_PASSWORD));
        // "short" fails the policy even though An0ther-Secret passes; the policy text is only
        // checked to be non-empty.
        assertFalse(store.doesPasswordMatchPolicy("short".toCharArray()));
        assertFalse(store.getPasswordPolicy().isEmpty());

        // After the change every credential must open with the new password and none with the old
        // one; the loop below checks this.
        store.changePassword(Fixture.PASSWORD, OTHER_PASSWORD);

        assertTrue(store.isModified());
        assertTrue(store.isCorrectPassword(OTHER_PASSWORD, true));
        store.checkIsCorrectPassword(OTHER_PASSWORD, true);
        for (ABRCredential credential : store.getCredentials()) {
            assertTrue(credential.isCorrectpassword(OTHER_PASSWORD));
            assertFalse(credential.isCorrectpassword(Fixture.PASSWORD));
        }
        // sign refuses to run until isReadyForRenewal has been called for the alias, so the call
        // is made here and its result is ignored.
        store.isReadyForRenewal(till.getId());
        verifySignature(store.sign("after change", till.getId(), OTHER_PASSWORD), "after change", till);
    }

    @Test
    public void signedChallengeIsCmsOverTheChallengeVerifiableWithTheCertificate() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);

        // A credential newly issued for 1000 days is not yet ready for renewal, but the call still
        // satisfies the check that sign requires.
        assertFalse(store.isReadyForRenewal(jo.getId()));
        byte[] signed = store.sign("challenge-8d1f", jo.getId(), Fixture.PASSWORD);

        String text = new String(signed, StandardCharsets.UTF_8);
        // The signed output is MIME text: a header block, a blank line, and then the Base64 CMS
        // body that verifySignature reads.
        assertTrue(text.startsWith("\r\nContent-Type: application/pkcs7-mime;"));
        verifySignature(signed, "challenge-8d1f", jo);
        // Passing false yields a detached signature, which is confirmed by the signed content
        // coming back as null.
        Signature detached = SigningOperations.signForAutoRenewal(new byte[] {1, 2}, false, jo.getP7C(),
                jo.getPrivateKey(Fixture.PASSWORD), store.getPBEMapper());
        assertNull(new CMSSignedData(detached.getEncoded()).getSignedContent());
    }

    @Test
    public void copiedCredentialOpensWithTheTargetPasswordAndSigns() throws Exception {
        ABRKeyStore source = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(source, "Jo", "Lee", "12345678901", "P1", 1000);
        // The source password changes first, so the copy has to open the credential with a
        // password different from the target's.
        source.changePassword(Fixture.PASSWORD, OTHER_PASSWORD);
        // Reads the credential again from the store so the copy starts from its state after the
        // password change.
        jo = source.getCredential(jo.getId());
        ABRKeyStore target = Fixture.newStore();
        Fixture.addDevice(target, "Till", "12345678901", 1000);

        // The arguments are the target store password, the credential to copy, the password that
        // opens that credential, and whether an existing ID may be replaced.
        ABRCredential copy = target.add(Fixture.PASSWORD, jo, OTHER_PASSWORD, false);

        assertEquals(jo.getId(), copy.getId());
        assertTrue(target.isModified());
        assertTrue(target.isCorrectPassword(Fixture.PASSWORD, true));
        // The copy is re-protected under the target store password, and the source credential
        // keeps its own password.
        assertFalse(copy.isCorrectpassword(OTHER_PASSWORD));
        assertTrue(jo.isCorrectpassword(OTHER_PASSWORD));
        assertEquals(1, source.count());
        target.isReadyForRenewal(copy.getId());
        // The copy holds the same certificate as the source, so its signature verifies against the
        // source credential's certificate.
        verifySignature(target.sign("copied", copy.getId(), Fixture.PASSWORD), "copied", jo);
    }

    @Test
    public void deletesTheNamedCredentials() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential a = Fixture.addUser(store, "A", "One", "11111111111", "P1", 1000);
        ABRCredential b = Fixture.addUser(store, "B", "Two", "11111111111", "P2", 1000);
        ABRCredential c = Fixture.addUser(store, "C", "Three", "11111111111", "P3", 1000);
        ABRCredential d = Fixture.addDevice(store, "D", "11111111111", 1000);
        ABRCredential e = Fixture.addDevice(store, "E", "11111111111", 1000);
        // Saving and reloading gives a store with no unsaved changes, so the modified flag below
        // comes only from the deletes.
        store = new ABRKeyStore(new ByteArrayInputStream(KeyStoreFileTest.save(store)));
        assertFalse(store.isModified());

        assertTrue(store.delete(a.getId()));
        assertTrue(store.isModified());
        // Deleting an ID that is already gone returns false and does not throw.
        assertFalse(store.delete(a.getId()));
        // The list form ignores an unknown alias and still deletes B, while deleteCredentials with
        // an unknown alias throws and deletes nothing.
        assertTrue(store.delete(Arrays.asList(b.getId(), "no such alias")));
        assertTrue(store.delete(c));
        store.deleteCredentials(new String[] {d.getId()});
        assertEquals(Arrays.asList(e), store.getCredentials());

        store.clear();
        assertEquals(0, store.count());
        Fixture.addUser(store, "F", "Four", "11111111111", "P4", 1000);
        // delete() with no arguments empties the store, just as clear did above.
        store.delete();
        assertEquals(0, store.count());
    }

    @Test
    public void loggingStopsAndComesBack() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        PrintStream stderr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Captures stderr because the logger writes there; autoflush makes every message visible
        // at once.
        System.setErr(new PrintStream(captured, true));
        try {
            LoggingUtilities.disableLogging();
            store.getVersion();
            // With logging disabled, getVersion writes nothing at all.
            assertEquals("", captured.toString());

            LoggingUtilities.enableLogging();
            store.getVersion();
            // When run from tests there is no implementation version, so getVersion logs this
            // message once logging is enabled again.
            assertTrue(captured.toString().contains("Implementation version not available."));
        } finally {
            // Logging is switched back on in finally, because the switch applies to the whole
            // process and later tests depend on it.
            LoggingUtilities.enableLogging();
            System.setErr(stderr);
        }
    }

    static void verifySignature(byte[] signed, String challenge, ABRCredential credential) throws Exception {
        String text = new String(signed, StandardCharsets.UTF_8);
        // The CMS body starts after the first blank line; the +4 skips the CRLF CRLF pair that
        // separates it from the header.
        String body = text.substring(text.indexOf("\r\n\r\n") + 4);
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(body));
        // The signature must encapsulate exactly the UTF-8 bytes of the challenge.
        assertArrayEquals(challenge.getBytes(StandardCharsets.UTF_8), (byte[]) cms.getSignedContent().getContent());
        // Only the first signer is checked, because a credential's signature has a single signer.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(credential.getUserCertificate())));
    }

    private static List<String> rdns(JcaPKCS10CertificationRequest p10) {
        List<String> names = new ArrayList<String>();
        for (RDN rdn : p10.getSubject().getRDNs()) {
            // Each RDN contributes only its first attribute, named the way BCStyle displays it,
            // such as "CN=Jo Lee".
            names.add(BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType()) + "="
                    + IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        return names;
    }
}
