package app.net.server;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory implements ServerSocketFactory {
    private SSLServerSocketFactory socketFactory;
    private String[] protocols;

    public SecureServerSocketFactory(SSLServerSocketFactory socketFactory, String[] protocols) {
        this.socketFactory = socketFactory;
        this.protocols = protocols;
    }

    @Override
    public ServerSocket create() throws IOException {
        SSLServerSocket ss = null;
        // The no-argument factory call returns an unbound socket, so the caller still has to bind
        // it.
        ss = (SSLServerSocket)this.socketFactory.createServerSocket();
        // A null protocol list enables every protocol the provider supports.
        if (this.protocols != null) {
            ss.setEnabledProtocols(this.protocols);
        } else {
            ss.setEnabledProtocols(ss.getSupportedProtocols());
        }

        // Runs as the server side, and never requests or requires client certificates.
        ss.setUseClientMode(false);
        ss.setWantClientAuth(false);
        ss.setNeedClientAuth(false);
        return ss;
    }
}
