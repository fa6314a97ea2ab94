package app.net.server;

/**
 * Response status: code and reason phrase; the name is the reason phrase.
 */
public enum ResponseStatus implements NameProvider {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request");

    private final int code;
    private final String name;

    ResponseStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }
}
