package app.net.server;

/**
 * Checked exception that carries the response status to report, together with a message and an
 * optional cause.
 */
public final class StatusException extends Exception {
    private final ResponseStatus status;

    /**
     * @param status  status associated to the exception
     * @param message description of the status
     */
    public StatusException(ResponseStatus status, String message) {
        super(message);
        this.status = status;
    }

    public StatusException(ResponseStatus status, String message, Exception cause) {
        super(message, cause);
        this.status = status;
    }

    /**
     * @return status associated to exception
     */
    public ResponseStatus getStatus() {
        return status;
    }
}
