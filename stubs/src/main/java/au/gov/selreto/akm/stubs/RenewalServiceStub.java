/*
 * Every failure, from a missing element or bad Base64 up to a failed signature or CA check, comes
 * back as one 400 reply with code RNW0001; a failure with no message gets the description "null"
 * from String.valueOf.
 */
package au.gov.selreto.akm.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for the renewal service. It listens on the loopback address on an ephemeral port, over
 * http or over https with a self-signed server certificate made at start. It takes the renewal
 * request XML the library posts, checks the CMS signature over the PKCS#10 inside, that the
 * signer's certificate comes from the CA stand-in and is current, has the CA issue a certificate
 * for the PKCS#10 and answers the JSON the library reads; a request that fails a check gets the
 * error JSON.
 */
public class RenewalServiceStub {

    private final CertificateAuthorityStub m_ca;
    private final int m_validityDays;
    private final HttpServer m_server;
    private final String m_uri;

    public RenewalServiceStub(CertificateAuthorityStub ca, boolean https, int validityDays)
            throws IOException, GeneralSecurityException {
        m_ca = ca;
        m_validityDays = validityDays;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            m_server = server;
        } else {
            m_server = HttpServer.create(address, 0);
        }
        m_server.createContext("/", this::handle);
        m_server.start();
        m_uri = (https ? "https" : "http") + "://" + m_server.getAddress().getAddress().getHostAddress() + ":"
                + m_server.getAddress().getPort() + "/renew";
    }

    /** The address the library's renewal override is pointed at. */
    public String getUri() {
        return m_uri;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = "";
        JsonObject answer;
        int status = 200;
        try {
            Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getElementsByTagName("request").item(0);
            requestId = request.getAttribute("id");
            CMSSignedData signed = new CMSSignedData(Base64.decode(request.getElementsByTagName("cmsB64").item(0).getTextContent().trim()));
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            X509Certificate signerCertificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signerCertificate))) {
                throw new GeneralSecurityException("the request's signature does not verify");
            }
            if (!m_ca.issued(signerCertificate)) {
                throw new GeneralSecurityException("the signer's certificate was not issued by this CA");
            }
            signerCertificate.checkValidity();
            CertificateAuthorityStub.Issued issued = m_ca.issue((byte[]) signed.getSignedContent().getContent(), m_validityDays);
            answer = Json.createObjectBuilder().add("messageId", UUID.randomUUID().toString())
                    .add("clientRequestId", requestId)
                    .add("pkcs7", Base64.toBase64String(issued.p7c))
                    .add("serialNumber", issued.certificate.getSerialNumber().toString())
                    .add("sha1FingerPrint", issued.sha1FingerPrint).build();
        } catch (Exception e) {
            status = 400;
            answer = Json.createObjectBuilder().add("messageId", UUID.randomUUID().toString())
                    .add("clientRequestId", requestId)
                    .add("messages", Json.createArrayBuilder().add(Json.createObjectBuilder()
                            .add("code", "RNW0001").add("description", String.valueOf(e.getMessage()))
                            .add("parameter", "cmsB64").add("type", "Error"))).build();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext serverContext() throws GeneralSecurityException, IOException {
        KeyPair key = CertificateAuthorityStub.newKeyPair();
        X500Name name = new X500Name("CN=localhost");
        X509Certificate certificate = CertificateAuthorityStub.sign(name, name, key.getPublic(), key.getPrivate(), 30);
        char[] password = UUID.randomUUID().toString().toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", key.getPrivate(), password, new Certificate[] {certificate});
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }
}
