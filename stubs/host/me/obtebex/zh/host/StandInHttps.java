// Shared by the stand-in hosts (asset host, telemetry collector): an HTTPS server on the loopback
// address that a host name resolves to through the hosts setting (-Djdk.net.hosts.file), with the
// build's stand-in certificate (-Dgx.tls.keystore), which the trust-store setting lets clients trust.
package me.obtebex.zh.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHttps {
    private StandInHttps() {}

    /** An HTTPS server, not yet started, for {@code hostName} on {@code port}. */
    public static HttpsServer open(String hostName, int port) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("gx.tls.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(hostName), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-" + hostName);
            t.setDaemon(true);
            return t;
        }));
        return server;
    }
}
