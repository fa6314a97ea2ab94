package app.net.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * The response: status, MIME type, body and headers. Headers are kept in a CaseInsensitiveMap, which
 * mirrors each one under its lower-cased name in lowerCaseKeys.
 */
public class CaseStore {
    private final ResponseStatus status;
    private final String mimeType;
    private final byte[] data;

    final Map<String, String> lowerCaseKeys = new HashMap<String, String>();
    private final CaseInsensitiveMap header = new CaseInsensitiveMap(this);

    public CaseStore(ResponseStatus status, String mimeType, String txt) {
        this.status = status;
        this.mimeType = mimeType;
        try {
            this.data = txt == null ? new byte[0] : txt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void addHeader(String name, String value) {
        this.header.put(name, value);
    }

    /**
     * One reply per connection: the headers, Connection: close, Content-Length in bytes, the body.
     */
    void send(OutputStream outputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(status.getCode()).append(' ').append(status.getName()).append("\r\n");
        if (mimeType != null && lowerCaseKeys.get("content-type") == null) {
            sb.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        for (Object key : header.keySet()) {
            sb.append(key).append(": ").append(header.get(key)).append("\r\n");
        }
        if (lowerCaseKeys.get("connection") == null) {
            sb.append("Connection: close\r\n");
        }
        sb.append("Content-Length: ").append(data.length).append("\r\n\r\n");

        OutputStream out = new BufferedOutputStream(outputStream);
        out.write(sb.toString().getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }
}
