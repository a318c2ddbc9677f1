/*
 * Only the Content-Type request header is passed to the target, and none of the target's response
 * headers come back, whereas an ordinary HTTP proxy passes other end-to-end headers through in
 * both directions.
 */
package au.gov.selreto.akm.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for an HTTP proxy that asks for credentials. It listens on the loopback address on an
 * ephemeral port, answers 407 with a Basic challenge until a request carries the user name and
 * password it was started with, then forwards the request to its absolute URI and relays the
 * status and body. It remembers the user name it was last given.
 */
public class ProxyStub {

    private final String m_credentials;
    private final HttpServer m_server;
    private volatile String m_userNameReceived = null;

    public ProxyStub(String userName, String password) throws IOException {
        m_credentials = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public String getHost() {
        return m_server.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    /** The user name of the last credentials received, null before any. */
    public String getUserNameReceived() {
        return m_userNameReceived;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String given = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        if (given != null && given.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(given.substring(6)), StandardCharsets.UTF_8);
            m_userNameReceived = pair.substring(0, Math.max(pair.indexOf(':'), 0));
        }
        if (!m_credentials.equals(given)) {
            exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
            return;
        }
        HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        target.setRequestMethod(exchange.getRequestMethod());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) target.setRequestProperty("Content-Type", type);
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (request.length > 0) {
            target.setDoOutput(true);
            try (OutputStream out = target.getOutputStream()) {
                out.write(request);
            }
        }
        int status = target.getResponseCode();
        InputStream in = status >= 400 ? target.getErrorStream() : target.getInputStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
