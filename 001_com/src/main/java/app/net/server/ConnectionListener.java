package app.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

/**
 * Binds the server socket once, then accepts connections until the socket is closed, handing each
 * one to the server's async runner.
 */
public class ConnectionListener implements Runnable {
    IOException bindException;
    boolean bound;
    final WebServer server;

    private final int timeout;

    ConnectionListener(WebServer server,int timeout) {
        this.bound = false;
        this.server = server;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // run cannot throw checked exceptions, so a bind failure is stored in bindException, bound
        // stays false and no connection is accepted.
        try {
            server.myServerSocket.bind(server.hostname != null ?
                    new InetSocketAddress(server.hostname, server.myPort)
                    : new InetSocketAddress(server.myPort));
            this.bound = true;
        } catch (IOException e) {
            bindException = e;
            return;
        }
        do {
            try {
                final Socket finalAccept = server.myServerSocket.accept();
                // A timeout of zero or less leaves the socket's default read timeout in place.
                if (timeout > 0) {
                    finalAccept.setSoTimeout(timeout);
                }
                final InputStream inputStream = finalAccept.getInputStream();
                server.asyncRunner.execute(server.createClientHandler(finalAccept, inputStream));
            } catch (IOException e) {
                WebServer.LOG.log(Level.FINE, "Communication with the client broken", e);
            }
        } while (!server.myServerSocket.isClosed());
    }
}
