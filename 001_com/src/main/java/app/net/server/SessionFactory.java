package app.net.server;

import java.io.IOException;

/**
 * Opens client sessions for an event id and can be stopped.
 */
public interface SessionFactory {

    void stop();

    /**
     * Open a new client session
     *
     * @return new client session
     */
    ClientSession openSession(String eventId) throws IOException;
}
