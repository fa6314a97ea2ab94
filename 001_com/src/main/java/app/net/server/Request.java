package app.net.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One request/response exchange on a connection: reads the request line and headers, lets the
 * server serve it and writes the reply. The body is read only by parseBody.
 */
public class Request implements ClientSession {
    private final WebServer server;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final String eventId;

    private Method method;
    private String uri;
    private final Map<String, String> parms = new HashMap<String, String>();
    private final Map<String, String> headers = new HashMap<String, String>();

    Request(WebServer server, InputStream inputStream, OutputStream outputStream, String eventId) {
        this.server = server;
        this.inputStream = new BufferedInputStream(inputStream);
        this.outputStream = outputStream;
        this.eventId = eventId;
    }

    @Override
    public void start() throws IOException {
        CaseStore response;
        try {
            String line = readLine();
            if (line == null) {
                // The client closed the connection without sending a request.
                return;
            }
            parseRequestLine(line);
            while ((line = readLine()) != null && line.length() > 0) {
                int p = line.indexOf(':');
                if (p >= 0) {
                    headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                }
            }
            response = server.serve(this);
        } catch (StatusException e) {
            response = new CaseStore(e.getStatus(), "text/plain; charset=UTF-8", e.getMessage());
        }
        response.send(outputStream);
    }

    @Override
    public String describe() {
        return eventId + " " + method + " " + uri;
    }

    private void parseRequestLine(String line) throws StatusException {
        StringTokenizer st = new StringTokenizer(line);
        if (!st.hasMoreTokens()) {
            throw new StatusException(ResponseStatus.BAD_REQUEST, "BAD REQUEST: Syntax error.");
        }
        String name = st.nextToken();
        try {
            method = Method.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new StatusException(ResponseStatus.BAD_REQUEST, "BAD REQUEST: Unknown method " + name, e);
        }
        if (!st.hasMoreTokens()) {
            throw new StatusException(ResponseStatus.BAD_REQUEST, "BAD REQUEST: Missing URI.");
        }
        String target = st.nextToken();
        int q = target.indexOf('?');
        if (q >= 0) {
            decodeParms(target.substring(q + 1), parms);
            target = target.substring(0, q);
        }
        uri = decode(target);
    }

    /**
     * Reads the body (Content-Length bytes). Urlencoded fields go into the parameter map, a body of
     * any other type is put whole under "postData" in the given map.
     */
    public void parseBody(Map<String, String> files) throws IOException, StatusException {
        long size = 0;
        String contentLength = headers.get("content-length");
        if (contentLength != null) {
            try {
                size = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                throw new StatusException(ResponseStatus.BAD_REQUEST, "BAD REQUEST: Content-Length " + contentLength, e);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (long i = 0; i < size; i++) {
            int c = inputStream.read();
            if (c == -1) {
                throw new EOFException("body shorter than Content-Length");
            }
            body.write(c);
        }
        String postData = body.toString("UTF-8");
        String contentType = headers.get("content-type");
        if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            decodeParms(postData, parms);
        } else if (postData.length() > 0) {
            files.put("postData", postData);
        }
    }

    private void decodeParms(String s, Map<String, String> p) throws StatusException {
        StringTokenizer st = new StringTokenizer(s, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            if (sep >= 0) {
                p.put(decode(e.substring(0, sep)).trim(), decode(e.substring(sep + 1)));
            } else {
                p.put(decode(e).trim(), "");
            }
        }
    }

    private String decode(String s) throws StatusException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new StatusException(ResponseStatus.BAD_REQUEST, "BAD REQUEST: Bad encoding " + s, e);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = inputStream.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    public Method getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getParms() {
        return parms;
    }
}
