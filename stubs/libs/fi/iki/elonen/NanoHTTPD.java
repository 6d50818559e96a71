/*
 * A stand-in for NanoHTTPD 2.1 (fi.iki.elonen.NanoHTTPD), whose 2.1-era API is not served by any
 * repository here. Written from its callers (server.WebServer and ScormPlayerActivity): only the
 * members they call, plus a small server on plain java.net sockets underneath. One request per
 * connection (the reply carries "Connection: close"); the request body is read whole by its
 * Content-Length.
 */
package fi.iki.elonen;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class NanoHTTPD {

    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html";

    private static final int MAX_HEADER_SIZE = 8192;

    private final String mHostname;
    private final int mPort;
    private volatile ServerSocket mServerSocket;
    private volatile Thread mAcceptThread;

    public NanoHTTPD(String hostname, int port) {
        mHostname = hostname;
        mPort = port;
    }

    /**
     * Binds the socket (so a busy port throws here) and accepts connections on a daemon thread,
     * each served on its own thread.
     */
    public void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(mHostname != null
                ? new InetSocketAddress(mHostname, mPort) : new InetSocketAddress(mPort));
        mServerSocket = serverSocket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        // The accepted socket gets no read timeout, unlike NanoHTTPD, which sets a
                        // socket timeout on each connection; here a client that connects and then
                        // sends nothing keeps its connection thread blocked in the read.
                        final Socket socket = serverSocket.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "NanoHTTPD connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept: the loop condition decides
                    }
                }
            }
        }, "NanoHTTPD accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        mAcceptThread = acceptThread;
    }

    /**
     * Returns once the accept thread has ended, so that the port is free for the next start().
     */
    public void stop() {
        ServerSocket serverSocket = mServerSocket;
        Thread acceptThread = mAcceptThread;
        mServerSocket = null;
        mAcceptThread = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
                acceptThread.join(2000);
            } catch (IOException e) {
                // nothing left to release
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public abstract Response serve(IHTTPSession session);

    private void handle(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Response response;
            HTTPSession session = null;
            try {
                session = new HTTPSession(in);
                response = serve(session);
                if (response == null) {
                    response = new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                            "serve() returned no response");
                }
            } catch (ResponseException e) {
                response = new Response(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
            } catch (RuntimeException e) {
                response = new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                        "Server error: " + e);
            }
            response.send(out, session != null && session.getMethod() == Method.HEAD);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                // The socket is closed after a single reply, unlike NanoHTTPD, which keeps reading
                // further requests from the same connection until the client closes it.
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Like URLDecoder, but a '+' in a path stays a '+'; undecodable text is returned as it is.
     */
    private static String decodePercent(String text, boolean plusIsSpace) {
        try {
            // NanoHTTPD hands the path straight to URLDecoder, so a '+' in a path becomes a space
            // there; here the '+' is escaped as %2B first, so it decodes back to '+'.
            return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static void decodeParms(String text, Map<String, String> parms) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int sep = pair.indexOf('=');
            if (sep >= 0) {
                parms.put(decodePercent(pair.substring(0, sep), true).trim(),
                        decodePercent(pair.substring(sep + 1), true));
            } else {
                parms.put(decodePercent(pair, true).trim(), "");
            }
        }
    }

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS;

        /**
         * Returns null for a method this server does not know.
         */
        public static Method lookup(String method) {
            for (Method m : values()) {
                if (m.toString().equalsIgnoreCase(method)) {
                    return m;
                }
            }
            return null;
        }
    }

    public interface IHTTPSession {
        Method getMethod();

        /**
         * The query string's parameters, and after parseBody those of a form body.
         */
        Map<String, String> getParms();

        /**
         * A form body (application/x-www-form-urlencoded) goes into getParms(), URL-decoded; any
         * other non-empty body is put whole into files under "postData".
         */
        void parseBody(Map<String, String> files) throws IOException, ResponseException;

        /**
         * The request path, URL-decoded, without the query string.
         */
        String getUri();
    }

    private static final class HTTPSession implements IHTTPSession {
        private final Method mMethod;
        private final String mUri;
        private final Map<String, String> mParms = new HashMap<String, String>();
        private final Map<String, String> mHeaders = new HashMap<String, String>();
        private final byte[] mBody;

        HTTPSession(InputStream in) throws IOException, ResponseException {
            String[] lines = readHead(in).split("\r?\n");
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) {
                throw new ResponseException(Response.Status.BAD_REQUEST, "Bad request line");
            }
            mMethod = Method.lookup(requestLine[0]);
            if (mMethod == null) {
                throw new ResponseException(Response.Status.BAD_REQUEST,
                        "Unsupported method " + requestLine[0]);
            }
            String uri = requestLine[1];
            int query = uri.indexOf('?');
            if (query >= 0) {
                decodeParms(uri.substring(query + 1), mParms);
                uri = uri.substring(0, query);
            }
            mUri = decodePercent(uri, false);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    mHeaders.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
            }
            int length = 0;
            String contentLength = mHeaders.get("content-length");
            if (contentLength != null) {
                try {
                    length = Integer.parseInt(contentLength);
                } catch (NumberFormatException e) {
                    throw new ResponseException(Response.Status.BAD_REQUEST,
                            "Bad Content-Length " + contentLength);
                }
            }
            mBody = new byte[Math.max(length, 0)];
            int read = 0;
            while (read < mBody.length) {
                int n = in.read(mBody, read, mBody.length - read);
                if (n < 0) {
                    throw new ResponseException(Response.Status.BAD_REQUEST, "Body shorter than its Content-Length");
                }
                read += n;
            }
        }

        /**
         * The request line and headers, up to the empty line.
         */
        private static String readHead(InputStream in) throws IOException, ResponseException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int lineLength = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    if (lineLength == 0) {
                        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1).trim();
                    }
                    lineLength = 0;
                } else if (c != '\r') {
                    lineLength++;
                }
                head.write(c);
                if (head.size() > MAX_HEADER_SIZE) {
                    throw new ResponseException(Response.Status.BAD_REQUEST, "Header too large");
                }
            }
            throw new IOException("Connection closed before the end of the headers");
        }

        @Override
        public Method getMethod() {
            return mMethod;
        }

        @Override
        public Map<String, String> getParms() {
            return mParms;
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            String body = new String(mBody, StandardCharsets.UTF_8);
            String contentType = mHeaders.get("content-type");
            if (contentType != null && contentType.toLowerCase(Locale.US)
                    .startsWith("application/x-www-form-urlencoded")) {
                decodeParms(body, mParms);
            } else if (!body.isEmpty()) {
                // Only URL-encoded form bodies are parsed into parameters. A multipart/form-data
                // body, which NanoHTTPD splits into parameters and temporary files, lands here
                // whole under postData.
                files.put("postData", body);
            }
        }

        @Override
        public String getUri() {
            return mUri;
        }
    }

    public static final class ResponseException extends Exception {
        private final Response.Status mStatus;

        public ResponseException(Response.Status status, String message) {
            super(message);
            mStatus = status;
        }

        public Response.Status getStatus() {
            return mStatus;
        }
    }

    public static class Response {

        /**
         * Only five statuses are defined here, whereas NanoHTTPD's Status enum also has codes such
         * as 206, 301, 304, 401 and 405.
         */
        public enum Status {
            OK(200, "OK"),
            BAD_REQUEST(400, "Bad Request"),
            FORBIDDEN(403, "Forbidden"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int mRequestStatus;
            private final String mDescription;

            Status(int requestStatus, String description) {
                mRequestStatus = requestStatus;
                mDescription = description;
            }

            String getDescription() {
                return mRequestStatus + " " + mDescription;
            }
        }

        private final Status mStatus;
        private final String mMimeType;
        private final InputStream mData;
        private final long mLength;

        /**
         * 200, text/html.
         */
        public Response(String msg) {
            this(Status.OK, MIME_HTML, msg);
        }

        public Response(Status status, String mimeType, String txt) {
            byte[] bytes = txt != null ? txt.getBytes(StandardCharsets.UTF_8) : new byte[0];
            mStatus = status;
            mMimeType = mimeType;
            mData = new ByteArrayInputStream(bytes);
            mLength = bytes.length;
        }

        /**
         * The stream is sent to its end, then closed; the reply has no Content-Length.
         */
        public Response(Status status, String mimeType, InputStream data) {
            mStatus = status;
            mMimeType = mimeType;
            mData = data;
            mLength = -1;
        }

        private void send(OutputStream out, boolean headOnly) throws IOException {
            try {
                StringBuilder head = new StringBuilder();
                head.append("HTTP/1.1 ").append(mStatus.getDescription()).append("\r\n");
                if (mMimeType != null) {
                    head.append("Content-Type: ").append(mMimeType).append("\r\n");
                }
                if (mLength >= 0) {
                    head.append("Content-Length: ").append(mLength).append("\r\n");
                }
                head.append("Connection: close\r\n");
                head.append("\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                if (!headOnly && mData != null) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = mData.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.flush();
            } finally {
                if (mData != null) {
                    mData.close();
                }
            }
        }
    }
}
