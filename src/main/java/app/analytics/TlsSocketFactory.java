/*
 * Wraps the default TLS context's socket factory: each socket creation is passed to the delegate,
 * and the result is then limited to TLSv1.1 and TLSv1.2. Cipher suites pass through unchanged.
 * NetworkManager installs it in Volley's HurlStack below API 21.
 */
package app.analytics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory{

    public SSLSocketFactory delegate;

    public TlsSocketFactory ()
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source select the platform defaults.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws
            IOException {
        return enableTls(delegate.createSocket(s,host,port,autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localhost, int localPort)
            throws IOException {
        return enableTls(delegate.createSocket(host, port, localhost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableTls(delegate.createSocket(host, port, localAddress, localPort));
    }

    /**
     * setEnabledProtocols replaces the enabled list, so only these two versions remain; a null or
     * non-SSL socket is returned untouched.
     */
    public final Socket enableTls(Socket s) {
        if(s != null && s instanceof SSLSocket)
            ((SSLSocket)s).setEnabledProtocols(new String[] {
                    "TLSv1.1", "TLSv1.2" });
        return s;
    }

}
