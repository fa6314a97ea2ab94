package app.net.server;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Factory for {@link ServerSocket} instances
 */
public interface ServerSocketFactory {
    /**
     * Create instance of {@link ServerSocket}
     *
     * @return new server socket
     * @throws IOException on socket creation
     */
    ServerSocket create() throws IOException;
}
