/*
 * Checks the preconditions behind the credential jobs and shows that each failed call throws its
 * specific exception and leaves the store as it was. Stores and credentials come from Fixture,
 * which signs every request with Fixture.PASSWORD. Some tests reload the store from saved bytes
 * first, so that the modified flag shows whether a failed call changed anything. The validity test
 * moves the static match date forward and always resets it, because every credential in the
 * process reads it.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.selreto.akm.credential.store.filters.ValidFilter;
import au.gov.selreto.akm.exceptions.CannotReplaceCredentialException;
import au.gov.selreto.akm.exceptions.IncorrectPasswordException;
import au.gov.selreto.akm.exceptions.InvalidCredentialTypeException;
import au.gov.selreto.akm.exceptions.MismatchedP7Exception;
import au.gov.selreto.akm.exceptions.NoSuchAliasException;
import au.gov.selreto.akm.exceptions.PasswordPolicyException;
import au.gov.selreto.akm.exceptions.RenewalNotCalledException;
import au.gov.selreto.akm.stubs.CertificateAuthorityStub;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.util.Date;

import org.junit.Test;

/** The rules the credential jobs rest on and their error paths. */
public class CredentialRulesTest {

    /**
     * Meets the password policy but is not the store password, so failures come from the password
     * check and not from the policy.
     */
    private static final char[] WRONG = "Wr0ng-Password".toCharArray();

    @Test
    public void requestsCheckThePolicyThenTheStorePassword() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        try {
            // "lowercase1" has no uppercase letter, so the policy rejects it before a request is
            // made.
            store.createUserRequest("Jo", "Lee", "12345678901", "P1", "lowercase1".toCharArray(), Fixture.salt());
            fail("a password against the policy made a request");
        } catch (PasswordPolicyException expected) {
        }
        // Once the store holds a credential, the password given for a new request must match the
        // store password.
        Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        try {
            store.createDeviceRequest("Till", "12345678901", WRONG, Fixture.salt());
            fail("a wrong password made a request on a store that holds credentials");
        } catch (IncorrectPasswordException expected) {
        }
    }

    @Test
    public void addRefusesACertificateForOtherNamesAndAnUnknownType() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        byte[] salt = Fixture.salt();
        ABRCertificateRequest request = store.createUserRequest("Jo", "Lee", "12345678901", "P1", Fixture.PASSWORD, salt);
        CertificateAuthorityStub.Issued issued = Fixture.ca().issue(request.getRequest(), 1000);
        String p7c = Fixture.b64(issued.p7c);
        String key = Fixture.b64(request.getRequestKey());
        try {
            // The certificate was issued for Jo Lee, so a surname of Smith does not match it.
            store.add("U", "Jo", "Smith", "12345678901", p7c, "Lee", key, salt, new Date(), issued.sha1FingerPrint);
            fail("a certificate for other names was added");
        } catch (MismatchedP7Exception expected) {
        }
        try {
            store.add("X", "Jo", "Lee", "12345678901", p7c, "Lee", key, salt, new Date(), issued.sha1FingerPrint);
            fail("a credential of an unknown type was added");
        } catch (InvalidCredentialTypeException expected) {
        }
        // Neither refused add leaves anything behind in the store.
        assertEquals(0, store.count());

        store.getProperties().setIgnoreMismatchedP7(true);
        ABRCredential added = store.add("U", "Jo", "Smith", "99999999999", p7c, "Lee", key, salt, new Date(), issued.sha1FingerPrint);
        // With mismatches ignored, the ID takes the ABN passed to add (99999999999), while "P1" is
        // not an argument here and comes from the certificate, giving ABRP:99999999999_P1.
        assertEquals("ABRP:99999999999_P1", added.getId());
    }

    @Test
    public void addWorksInAProcessThatHasNotRegisteredTheProvider() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        byte[] salt = Fixture.salt();
        ABRCertificateRequest request = store.createUserRequest("Jo", "Lee", "12345678901", "P1", Fixture.PASSWORD, salt);
        CertificateAuthorityStub.Issued issued = Fixture.ca().issue(request.getRequest(), 1000);
        // Removes the provider registered as "AUSKEY", and the fresh store below must still add
        // and check a credential after that.
        Security.removeProvider("AUSKEY");

        ABRCredential added = new ABRKeyStore().add("U", "Jo", "Lee", "12345678901", Fixture.b64(issued.p7c), "Lee",
                Fixture.b64(request.getRequestKey()), salt, new Date(), issued.sha1FingerPrint);
        assertTrue(added.isIntegrityValid());
    }

    @Test
    public void unknownAliasesAreRefusedAndNothingIsDeleted() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        // Reloading from saved bytes clears the modified flag, so isModified at the end shows
        // whether the failed delete changed anything.
        store = new ABRKeyStore(new ByteArrayInputStream(KeyStoreFileTest.save(store)));
        try {
            store.getCredential("ABRP:00000000000_none");
            fail("an unknown alias was found");
        } catch (NoSuchAliasException expected) {
        }
        try {
            // One unknown alias makes the whole call fail, and the known alias is kept, as the
            // count below confirms.
            store.deleteCredentials(new String[] {jo.getId(), "ABRP:00000000000_none"});
            fail("an unknown alias was deleted");
        } catch (NoSuchAliasException expected) {
        }
        assertEquals(1, store.count());
        assertFalse(store.isModified());
    }

    @Test
    public void passwordChangeChecksTheOldPasswordAndThePolicy() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        try {
            store.changePassword(WRONG, "N3w-Password".toCharArray());
            fail("the password changed with a wrong old password");
        } catch (IncorrectPasswordException expected) {
        }
        try {
            // "nouppercase1" breaks the policy, and this check comes after the old password was
            // accepted.
            store.changePassword(Fixture.PASSWORD, "nouppercase1".toCharArray());
            fail("the password changed to one against the policy");
        } catch (PasswordPolicyException expected) {
        }
        try {
            store.checkIsCorrectPassword(WRONG, true);
            fail("a wrong password was accepted");
        } catch (IncorrectPasswordException expected) {
        }
        // Neither failed change replaced the original password.
        assertTrue(store.isCorrectPassword(Fixture.PASSWORD, true));
    }

    @Test
    public void signingNeedsTheRenewalCheckAndTheRightPassword() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        try {
            // sign throws until isReadyForRenewal has been called for the alias, whatever the
            // password.
            store.sign("challenge", jo.getId(), Fixture.PASSWORD);
            fail("signed before the renewal check");
        } catch (RenewalNotCalledException expected) {
        }
        store.isReadyForRenewal(jo.getId());
        try {
            store.sign("challenge", jo.getId(), WRONG);
            fail("signed with a wrong password");
        } catch (IncorrectPasswordException expected) {
        }
    }

    @Test
    public void copyRefusesAnExistingIdAndAWrongCredentialPassword() throws Exception {
        ABRKeyStore source = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(source, "Jo", "Lee", "12345678901", "P1", 1000);
        ABRKeyStore target = Fixture.newStore();
        try {
            // The third argument must open the credential being copied; the target store password
            // alone is not enough.
            target.add(Fixture.PASSWORD, jo, WRONG, false);
            fail("copied with a wrong credential password");
        } catch (IncorrectPasswordException expected) {
        }
        target.add(Fixture.PASSWORD, jo, Fixture.PASSWORD, false);
        try {
            // Copying the same ID again without allowReplace is refused.
            target.add(Fixture.PASSWORD, jo, Fixture.PASSWORD, false);
            fail("replaced a credential without allowReplace");
        } catch (CannotReplaceCredentialException expected) {
        }
        target.add(Fixture.PASSWORD, jo, Fixture.PASSWORD, true);
        // With allowReplace the copy overwrites the existing entry, so the count stays at 1.
        assertEquals(1, target.count());
    }

    @Test
    public void validityFollowsTheCredentialDates() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", 1000);
        // The static match date moves 2000 days ahead, past the 1000-day validity. The
        // multiplication is done in long (172,800,000,000 ms), since in int it would overflow.
        ABRCredential.m_matchDate = new Date(System.currentTimeMillis() + 2000L * 86400000L);
        try {
            assertTrue(jo.isExpired());
            assertFalse(store.isReadyForRenewal(jo.getId()));
            assertEquals(1, store.getCredentials(new ValidFilter(false), null).size());
            assertTrue(store.getCurrentCredentials().isEmpty());
        } finally {
            // The date is reset in finally because the field is static and shared by every
            // credential in the process.
            ABRCredential.m_matchDate = null;
        }
        // With the match date null again the same credential counts as current, so validity is
        // read at each call and not fixed when it is set.
        assertTrue(jo.isCurrent());
    }
}
