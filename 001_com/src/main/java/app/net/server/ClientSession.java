package app.net.server;

/**
 * Session for a single client; start may throw any exception.
 */
public interface ClientSession {
    void start() throws Exception;

    String describe();
}
