/*
 * Makes a PKCS12 key pair with the JDK's keytool, starts the traffic manager with -https using it,
 * and fetches a route over TLS while trusting only that key. A second instance on plain HTTP then
 * forwards to the first using the same store as its trust store. The forward succeeds when the
 * first instance is reached by IP and fails when it is reached by host name. Each WtmProcess is
 * stopped in a finally block, so its process and directory are removed even when an assertion
 * fails.
 */
package uk.co.alrotro.wtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * -https with a key made by keytool, named by the javax.net.ssl.keyStore properties.
 */
public class HttpsTest {

    @Test(timeout = 90000)
    public void servesOverTlsWithKeytoolKey() throws Exception {
        WtmProcess wtm = new WtmProcess();
        try {
            File keyStore = new File(wtm.dir, "wtm.p12");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wtm", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            // The output is drained before waitFor so keytool cannot block on a full pipe, and
            // exit status 0 means the store was written.
            WtmProcess.readAll(p.getInputStream());
            assertEquals(0, p.waitFor());

            wtm.write("conf/https_routes.txt", "^/ -> text:secure\n");
            // The relative wtm.p12 path resolves against the process's working directory, which is
            // where keytool wrote the file.
            wtm.start("https", "-Djavax.net.ssl.keyStore=wtm.p12", "-Djavax.net.ssl.keyStorePassword=secret");

            // The same store serves as the client's trust store, so only this self-signed
            // certificate is trusted.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                trusted.load(in, "secret".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            // With null key managers the client presents no certificate of its own.
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + wtm.port + "/").openConnection();
            conn.setSSLSocketFactory(context.getSocketFactory());
            try (InputStream in = conn.getInputStream()) {
                assertEquals("secure", new String(WtmProcess.readAll(in), "UTF-8"));
            }
            assertEquals(Arrays.asList("WTM"), conn.getHeaderFields().get("Server"));

            // forwarded to over TLS: the key names 127.0.0.1, so a node reached as localhost is refused
            WtmProcess proxy = new WtmProcess();
            try {
                proxy.write("conf/http_routes.txt", "^/ip -> https://127.0.0.1:" + wtm.port + "\n^/name -> https://localhost:" + wtm.port + "\n");
                proxy.start("http", "-Djavax.net.ssl.trustStore=" + keyStore.getPath(), "-Djavax.net.ssl.trustStorePassword=secret");
                assertEquals("secure", WtmProcess.body(proxy.get("/ip")));
                // The name localhost does not match the certificate's IP entry, so the proxy's TLS
                // connection fails and it answers 500.
                assertTrue(proxy.get("/name").startsWith("HTTP/1.0 500"));
            } finally {
                proxy.stop();
            }
        } finally {
            wtm.stop();
        }
    }
}
