package app.net.server;

/**
 * Implemented by components that report a name for themselves.
 */
public interface NameProvider {
    /**
     * Get the name of implementation
     *
     * @return name
     */
    String getName();
}
