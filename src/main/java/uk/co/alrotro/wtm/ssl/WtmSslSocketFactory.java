package uk.co.alrotro.wtm.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509KeyManager;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * Creates SSL server sockets with the context, protocols and ciphers of {@link Settings}.
 * <p>
 * The keys come from the key store named by the standard system properties
 * javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and (optionally)
 * javax.net.ssl.keyStoreType. The certificate alias selects the key: null for any key,
 * "sni" for the key that suits the host name the client asks for, otherwise the
 * key of that alias. The PKIX key manager prefers the key whose certificate names the
 * host that the client asks for.
 */
public class WtmSslSocketFactory {
    private static final Logger log = Logger.getLogger(WtmSslSocketFactory.class.getName());

    private WtmSslSocketFactory() {
    }

    public static ServerSocket createServerSocket(String alias, int port, int backlog, InetAddress addr) throws IOException, GeneralSecurityException {
        String keyStoreFile = System.getProperty("javax.net.ssl.keyStore");
        if (keyStoreFile == null) {
            throw new IOException("No key store for SSL, set javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword");
        }
        String password = System.getProperty("javax.net.ssl.keyStorePassword", "");
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        boolean fixedAlias = alias != null && !"sni".equals(alias);
        // SunX509 knows keys by their key store alias; PKIX renames them but weighs the host name.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(fixedAlias ? "SunX509" : "PKIX");
        kmf.init(keyStore, password.toCharArray());
        KeyManager[] keyManagers = kmf.getKeyManagers();
        if (fixedAlias) {
            keyManagers = new KeyManager[] { new AliasKeyManager((X509KeyManager) keyManagers[0], alias) };
        }

        SSLContext context = SSLContext.getInstance(Settings.SSL_CONTEXT);
        context.init(keyManagers, null, null);

        SSLServerSocket serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        serverSocket.setEnabledProtocols(Settings.getSslProtocols());
        serverSocket.setEnabledCipherSuites(Settings.getSslCiphers());
        serverSocket.setReuseAddress(true);
        InetSocketAddress localSocketAddress = new InetSocketAddress(addr, port);
        log.info("Binding SSL to " + localSocketAddress + " with key store " + keyStoreFile);
        serverSocket.bind(localSocketAddress, backlog);
        return serverSocket;
    }

    /**
     * Serves the key of one alias.
     */
    private static class AliasKeyManager implements X509KeyManager {
        private final X509KeyManager keyManager;
        private final String alias;

        AliasKeyManager(X509KeyManager keyManager, String alias) {
            this.keyManager = keyManager;
            this.alias = alias;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return keyManager.getServerAliases(keyType, issuers);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return keyManager.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return keyManager.getPrivateKey(alias);
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return keyManager.getClientAliases(keyType, issuers);
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return keyManager.chooseClientAlias(keyType, issuers, socket);
        }
    }
}
