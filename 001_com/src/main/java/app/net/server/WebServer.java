package app.net.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small HTTP server: one request per connection, answered with Connection: close. Subclasses
 * answer requests in serve.
 */
public abstract class WebServer {
    static final Logger LOG = Logger.getLogger(WebServer.class.getName());

    final String hostname;
    final int myPort;
    ServerSocket myServerSocket;

    /**
     * Runs each connection's handler on its own daemon thread.
     */
    final Executor asyncRunner = new Executor() {
        @Override
        public void execute(Runnable handler) {
            Thread t = new Thread(handler);
            t.setDaemon(true);
            t.setName("WebServer Request Processor");
            t.start();
        }
    };

    private ServerSocketFactory serverSocketFactory = new ServerSocketFactory() {
        @Override
        public ServerSocket create() throws IOException {
            return new ServerSocket();
        }
    };

    private Thread myThread;

    public WebServer(int port) {
        this.hostname = null;
        this.myPort = port;
    }

    /**
     * Sets the factory for the server socket, e.g. a SecureServerSocketFactory; call before start.
     */
    public void setServerSocketFactory(ServerSocketFactory serverSocketFactory) {
        this.serverSocketFactory = serverSocketFactory;
    }

    /**
     * Starts listening on a thread with the given daemon flag and returns once the socket is bound.
     *
     * @param timeout read timeout of the accepted sockets in milliseconds
     * @throws IOException when the socket cannot be created or bound
     */
    public void start(int timeout, boolean daemon) throws IOException {
        this.myServerSocket = this.serverSocketFactory.create();
        this.myServerSocket.setReuseAddress(true);

        ConnectionListener listener = new ConnectionListener(this, timeout);
        this.myThread = new Thread(listener);
        this.myThread.setDaemon(daemon);
        this.myThread.setName("WebServer Main Listener");
        this.myThread.start();
        while (!listener.bound && listener.bindException == null && this.myThread.isAlive()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        if (listener.bindException != null) {
            throw listener.bindException;
        }
    }

    public void stop() {
        try {
            this.myServerSocket.close();
            if (this.myThread != null) {
                this.myThread.join();
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could not stop the server", e);
        }
    }

    protected ClientHandler createClientHandler(Socket finalAccept, InputStream inputStream) {
        return new ClientHandler(finalAccept, inputStream);
    }

    public abstract CaseStore serve(Request request);

    /**
     * Status 200, UTF-8 text; the Content-Length counts the bytes.
     */
    public CaseStore newFixedLengthResponse(String msg) {
        return new CaseStore(ResponseStatus.OK, "text/html; charset=UTF-8", msg);
    }

    /**
     * Handles one accepted connection: one session, then the socket is closed.
     */
    public class ClientHandler implements Runnable, SessionFactory {
        private final Socket acceptSocket;
        private final InputStream inputStream;

        ClientHandler(Socket acceptSocket, InputStream inputStream) {
            this.acceptSocket = acceptSocket;
            this.inputStream = inputStream;
        }

        @Override
        public ClientSession openSession(String eventId) throws IOException {
            return new Request(WebServer.this, inputStream, acceptSocket.getOutputStream(), eventId);
        }

        @Override
        public void run() {
            try {
                ClientSession session = openSession(String.valueOf(acceptSocket.getRemoteSocketAddress()));
                session.start();
                LOG.log(Level.FINE, "Served " + session.describe());
            } catch (Exception e) {
                LOG.log(Level.FINE, "Communication with the client broken", e);
            } finally {
                stop();
            }
        }

        @Override
        public void stop() {
            try {
                acceptSocket.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Could not close the client socket", e);
            }
        }
    }
}
