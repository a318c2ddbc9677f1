/*
 * Tests credential renewal. Each test starts a RenewalServiceStub over HTTP or HTTPS that issues
 * from Fixture.ca(), points the store at it with setRenewalOverrideUri, adds credentials that
 * expire in DUE_DAYS, renews them, then saves, reloads and checks the result with assertRenewed.
 * m_service and m_proxy live for one test and are stopped in @After, so a failed test leaves no
 * listener behind. Tests that change JVM-wide state, such as ABRProperties.addRenewalUri and the
 * global authenticator, restore it in finally.
 */
package au.gov.selreto.akm.credential.store;

import static au.gov.selreto.akm.credential.store.KeyStoreFileTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.selreto.akm.exceptions.ArgumentException;
import au.gov.selreto.akm.stubs.CertificateAuthorityStub;
import au.gov.selreto.akm.stubs.ProxyStub;
import au.gov.selreto.akm.stubs.RenewalServiceStub;

import java.io.ByteArrayInputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;

/** J12 and J13: renewal against the renewal service stand-in, directly and through a proxy. */
public class RenewalTest {

    /** Inside the renewal window, which starts at least 14 months before expiry. */
    private static final int DUE_DAYS = 200;

    /**
     * Set only by tests that start a service or proxy; they stay null otherwise, which is why
     * stopStandIns checks for null.
     */
    private RenewalServiceStub m_service;
    private ProxyStub m_proxy;

    @After
    public void stopStandIns() {
        if (m_service != null) m_service.stop();
        if (m_proxy != null) m_proxy.stop();
    }

    @Test
    public void renewedCredentialIsSavedInPlaceAndOpensWithTheSamePassword() throws Exception {
        ABRKeyStore store = storeUsing(false);
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);
        ABRCredential till = Fixture.addDevice(store, "Till", "12345678901", DUE_DAYS);

        // A credential expiring in 200 days is ready for renewal. Once it is renewed from the
        // service, its new certificate is no longer inside the window.
        assertTrue(store.isReadyForRenewal(jo.getId()));
        assertTrue(jo.renew(Fixture.PASSWORD));
        // Renewal changes the store only in memory, marked by isModified; the save below is what
        // makes it last.
        assertTrue(jo.isModified());
        assertFalse(store.isReadyForRenewal(jo.getId()));
        // This form of renew takes a connection the caller has already opened to the service
        // address.
        assertTrue(till.renew(Fixture.PASSWORD, new URL(m_service.getUri()).openConnection()));

        // The reload shows the new certificates were saved under the same aliases and that till is
        // still a device credential.
        ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(save(store)));
        assertRenewed(loaded, jo);
        assertRenewed(loaded, till);
        assertTrue(loaded.getCredential(till.getId()) instanceof ABRDeviceCredential);
    }

    @Test
    public void renewalRunsOverHttpsOnlyWhenCertificateErrorsAreIgnored() throws Exception {
        ABRKeyStore store = storeUsing(true);
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);
        ABRCredential al = Fixture.addUser(store, "Al", "Zhu", "12345678901", "P2", DUE_DAYS);

        // Over HTTPS, with certificate errors not ignored, renewal fails; jo's serial is then
        // unchanged after the reload.
        assertFalse(jo.renew(Fixture.PASSWORD));
        store.getProperties().setSSLIgnoreCertificateErrors(true);
        // Once certificate errors are ignored, tmpRenew, called with null as its second argument,
        // succeeds against the same service.
        assertTrue(al.tmpRenew(Fixture.PASSWORD, null));

        ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(save(store)));
        assertEquals(jo.getSerialNo(), loaded.getCredential(jo.getId()).getSerialNo());
        assertRenewed(loaded, al);
    }

    @Test
    public void twoStepRenewalTakesTheResponseTheCallerPosted() throws Exception {
        ABRKeyStore store = storeUsing(false);
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);

        // Two-step form: getRenewalRequest builds the request XML, a request element holding the
        // alias, the type "U" and a base64 CMS body. The caller posts it with post(), and
        // processResponse applies the answer.
        String request = jo.getRenewalRequest(Fixture.PASSWORD);
        assertTrue(request.contains("<request id=\"" + jo.getId() + "\" credentialType=\"U\"><cmsB64>"));
        assertTrue(jo.processResponse(post(request)));

        assertRenewed(new ABRKeyStore(new ByteArrayInputStream(save(store))), jo);
    }

    @Test
    public void refusedOrRepeatedRenewalsLeaveTheCredentialAsItWas() throws Exception {
        ABRKeyStore store = storeUsing(false);
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);
        ABRCredential al = Fixture.addUser(store, "Al", "Zhu", "12345678901", "P2", DUE_DAYS);
        byte[] before = save(store);

        String request = jo.getRenewalRequest(Fixture.PASSWORD);
        // 8 is the length of "<cmsB64>", so body points 400 characters into the base64 text; if
        // the tag started at index 60, body would be 468.
        int body = request.indexOf("<cmsB64>") + 8 + 400;
        // The character there is swapped between 'A' and 'B', so it always changes and corrupts
        // the signed CMS the service receives.
        String tampered = request.substring(0, body) + (request.charAt(body) == 'A' ? 'B' : 'A') + request.substring(body + 1);
        assertFalse(jo.processResponse(post(tampered)));
        // After the refused response, a direct renew of jo also fails, and jo keeps the serial and
        // fingerprint of the copy saved before.
        assertFalse(jo.renew(Fixture.PASSWORD));

        byte[] salt = Fixture.salt();
        ABRCertificateRequest request2 = store.createUserRequest("Bo", "Ng", "12345678901", "P3", Fixture.PASSWORD, salt);
        // This CA instance has its own key but the same subject name as Fixture.ca(), so Bo's
        // certificate names the expected issuer yet is not signed by it; its renewal fails and its
        // fingerprint is kept.
        CertificateAuthorityStub.Issued foreign = new CertificateAuthorityStub().issue(request2.getRequest(), DUE_DAYS);
        ABRCredential bo = store.add("U", "Bo", "Ng", "12345678901", Fixture.b64(foreign.p7c), "Legal Bo",
                Fixture.b64(request2.getRequestKey()), salt, new Date(), foreign.sha1FingerPrint);
        assertFalse(bo.renew(Fixture.PASSWORD));

        // al renews once. A second renew or tmpRenew on the already renewed credential returns
        // false.
        assertTrue(al.renew(Fixture.PASSWORD));
        assertFalse(al.renew(Fixture.PASSWORD));
        assertFalse(al.tmpRenew(Fixture.PASSWORD, null));

        ABRKeyStore loaded = new ABRKeyStore(new ByteArrayInputStream(save(store)));
        ABRKeyStore original = new ABRKeyStore(new ByteArrayInputStream(before));
        assertEquals(original.getCredential(jo.getId()).getSerialNo(), loaded.getCredential(jo.getId()).getSerialNo());
        assertEquals(original.getCredential(jo.getId()).getSHA1FingerPrint(), loaded.getCredential(jo.getId()).getSHA1FingerPrint());
        assertRenewed(loaded, al);
        assertEquals(foreign.sha1FingerPrint, loaded.getCredential(bo.getId()).getSHA1FingerPrint());

        try {
            // An override pointing at the production renewal address is refused with
            // ArgumentException.
            store.getProperties().setRenewalOverrideUri("https://www.auskey.selreto.gov.au/services/renew.aspx?pid=71");
            fail("the override took the production address");
        } catch (ArgumentException expected) {
        }
    }

    @Test
    public void renewalAddressAddedForTheIssuerHoldsForStoresMadeLater() throws Exception {
        ABRKeyStore store = Fixture.newStore();
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);
        // The issuer name is the key under which the renewal address is stored. addRenewalUri is
        // static and outlives this store, so the earlier address is put back in finally.
        String issuer = jo.getIssuerX500Principal().getName();
        String before = store.getProperties().getRenewalUri(issuer);
        ABRProperties.addRenewalUri(issuer, "http://localhost/added");
        try {
            // Making a new store after the address was added must not reset it, and jo then
            // reports the added address.
            Fixture.newStore();
            assertEquals("http://localhost/added", jo.getRenewalUri());
        } finally {
            ABRProperties.addRenewalUri(issuer, before);
        }
    }

    @Test(timeout = 20000)
    public void renewalGivesUpWhenTheServiceDoesNotAnswerInTime() throws Exception {
        // Port 0 picks a free port on loopback, and the backlog is 1. The socket never accepts or
        // replies, so renewal must give up after its 1-second timeout and return false; the
        // 20-second test timeout fails the test if it hangs instead.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ABRKeyStore store = Fixture.newStore();
            store.getProperties().setRenewalOverrideUri("http://" + silent.getInetAddress().getHostAddress() + ":"
                    + silent.getLocalPort() + "/renew");
            store.getProperties().setRenewalTimeoutSeconds(1);
            ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);

            assertFalse(jo.renew(Fixture.PASSWORD));
        }
    }

    @Test
    public void renewalPassesThroughTheAuthenticatingProxy() throws Exception {
        ABRKeyStore store = storeUsing(false);
        // The proxy accepts only "CORP\sam". With domain "CORP" and user "sam", useProxy makes the
        // library send exactly that name, domain and user joined by a backslash.
        m_proxy = new ProxyStub("CORP\\sam", "Pr0xy-pass");
        useProxy(store, "CORP", "Pr0xy-pass");
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);

        assertTrue(jo.renew(Fixture.PASSWORD));
        assertEquals("CORP\\sam", m_proxy.getUserNameReceived());
        assertRenewed(new ABRKeyStore(new ByteArrayInputStream(save(store))), jo);
    }

    @Test
    public void proxyRefusingTheCredentialsFailsTheRenewalUnlessACallbackAnswers() throws Exception {
        ABRKeyStore store = storeUsing(false);
        // The proxy wants plain "sam"; the empty domain sends that name (checked at 399), but the
        // wrong password makes jo's renewal fail.
        m_proxy = new ProxyStub("sam", "Pr0xy-pass");
        useProxy(store, "", "wrong");
        ABRCredential jo = Fixture.addUser(store, "Jo", "Lee", "12345678901", "P1", DUE_DAYS);
        ABRCredential al = Fixture.addUser(store, "Al", "Zhu", "12345678901", "P2", DUE_DAYS);

        assertFalse(jo.renew(Fixture.PASSWORD));
        assertEquals("sam", m_proxy.getUserNameReceived());

        // A one-element array lets the anonymous callback count how often it is asked while the
        // variable stays final.
        final int[] asked = {0};
        ABRAuthenticatorCallback callback = new ABRAuthenticatorCallback() {
            @Override
            protected boolean supportsAuthentication(String host, InetAddress addr, int port, String proto,
                    String prompt, String scheme, URL url, Authenticator.RequestorType type) {
                return type == Authenticator.RequestorType.PROXY;
            }

            @Override
            protected PasswordAuthentication getPasswordAuthentication(String host, InetAddress addr, int port,
                    String proto, String prompt, String scheme, URL url, Authenticator.RequestorType type) {
                asked[0]++;
                return new PasswordAuthentication("sam", "Pr0xy-pass".toCharArray());
            }
        };
        // The global authenticator is shared across the JVM, so the callback is removed in
        // finally; removeAuthenticator returns true only if it was registered.
        ABRGlobalAuthenticator.getGlobalSingleton().appendAuthenticator(callback);
        try {
            // After the configured wrong password is refused, the callback, which answers only
            // PROXY requests, supplies the right one, and al's renewal succeeds.
            assertTrue(al.renew(Fixture.PASSWORD));
            assertTrue(asked[0] > 0);
        } finally {
            assertTrue(ABRGlobalAuthenticator.getGlobalSingleton().removeAuthenticator(callback));
        }
    }

    private ABRKeyStore storeUsing(boolean https) throws Exception {
        m_service = new RenewalServiceStub(Fixture.ca(), https, 1000);
        ABRKeyStore store = Fixture.newStore();
        // The override sends every credential of this store to the local service, whatever its
        // issuer.
        store.getProperties().setRenewalOverrideUri(m_service.getUri());
        return store;
    }

    /** Renewal goes through the proxy stand-in as user "sam" of the domain given. */
    private void useProxy(ABRKeyStore store, String domain, String password) {
        ABRProperties properties = store.getProperties();
        properties.setProxyEnabled(true);
        properties.setProxyHost(m_proxy.getHost());
        properties.setProxyPort(m_proxy.getPort());
        properties.setProxyAuthenticationEnabled(true);
        properties.setProxyAuthenticationDomainName(domain);
        properties.setProxyAuthenticationUserName("sam");
        properties.setProxyAuthenticationPassword(password.toCharArray());
    }

    /** The loaded credential holds a new certificate from the CA under the old alias. */
    private static void assertRenewed(ABRKeyStore loaded, ABRCredential old) throws Exception {
        // The renewed serial must differ from the old one and match the certificate's own serial
        // number.
        ABRCredential renewed = loaded.getCredential(old.getId());
        assertNotEquals(old.getSerialNo(), renewed.getSerialNo());
        assertEquals(renewed.getUserCertificate().getSerialNumber().toString(), renewed.getSerialNo());
        // The fingerprint is recomputed as the lower-case hex SHA-1 of the encoded certificate,
        // and it must differ from the old fingerprint while the subject stays the same.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(renewed.getUserCertificate().getEncoded())),
                renewed.getSHA1FingerPrint());
        assertNotEquals(old.getSHA1FingerPrint(), renewed.getSHA1FingerPrint());
        assertEquals(old.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        assertTrue(renewed.isIntegrityValid());
        assertFalse(loaded.isReadyForRenewal(renewed.getId()));
        // The renewed credential must still sign with Fixture.PASSWORD, so renewal keeps the
        // password it opens with.
        CredentialJobsTest.verifySignature(loaded.sign("renewed", renewed.getId(), Fixture.PASSWORD), "renewed", renewed);
    }

    private byte[] post(String request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(m_service.getUri()).openConnection();
        // setDoOutput turns the request into a POST carrying the request XML.
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        // For status 400 and above, getInputStream throws, so the error stream is read instead,
        // and a refusal body still reaches processResponse.
        return (connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
    }
}
