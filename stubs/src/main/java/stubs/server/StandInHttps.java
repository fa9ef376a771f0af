/*
 * The https side of the stand-in servers (stubs.server): the code's fixed https addresses stay as they are, and the
 * JVM's settings bring them here. One MockWebServer listens on this machine at the port https.proxyPort names (the
 * JVM's https proxy), answers CONNECT, then TLS with a certificate for the hosts it serves, which it writes into the
 * trust store that javax.net.ssl.trustStore names; each request goes to the stand-in of its Host.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StandInHttps {

    private static final MockResponse TUNNEL = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    private static HeldCertificate certificate;

    /** Starts serving each host's stand-in; the caller shuts the server down. */
    public static MockWebServer start(final Map<String, Dispatcher> hosts) throws Exception {
        HandshakeCertificates certificates = handshake(hosts); // before OkHttp first reads the trust store
        MockWebServer server = new MockWebServer();
        server.useHttps(certificates.sslSocketFactory(), true);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1)); // requests keep their Host header
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return TUNNEL;
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getMethod().equals("CONNECT")) {
                    return TUNNEL;
                }
                Dispatcher host = hosts.get(request.getHeader("Host").split(":")[0]);
                return host == null ? new MockResponse().setResponseCode(404) : host.dispatch(request);
            }
        });
        server.start(Integer.getInteger("https.proxyPort"));
        return server;
    }

    /** One certificate for the whole run, for the hosts of the first start (each start serves the same hosts). */
    private static synchronized HandshakeCertificates handshake(Map<String, Dispatcher> hosts) throws Exception {
        if (certificate == null) {
            HeldCertificate.Builder builder = new HeldCertificate.Builder();
            for (String host : hosts.keySet()) {
                builder.addSubjectAlternativeName(host);
            }
            certificate = builder.build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", certificate.certificate());
            try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
        }
        return new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    }

    /** The form fields of a POST request. */
    static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return fields;
    }

    static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
