/*
 * Answers the player's HTTP requests on a fixed loopback address and port. serve logs each request
 * unless quiet and offers it to aiccResponse, which subclasses override. Otherwise serveFile
 * strips leading slashes and resolves the path canonically against root. A path ending outside
 * root gets 403, a missing file or a directory gets 404, an I/O failure gets 500, and anything
 * else is streamed with a content type chosen from the file extension.
 */
package ru.selnevia.android.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

import ru.selnevia.android.util.LogUtils;

/**
 * Local server for the player: serves the files under root on 127.0.0.1:4261 (the address
 * ScormPlayer loads). Each request is first offered to {@link #aiccResponse}; only a null answer
 * falls through to the files.
 */
public class WebServer extends NanoHTTPD {

    private static final String TAG = LogUtils.makeLogTag("WebServer");

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 4261;

    private final File mRoot;
    /**
     * When true, serve writes no log line per request.
     */
    private final boolean mQuiet;

    public WebServer(File root, boolean quiet) {
        super(HOST, PORT);
        mRoot = root;
        mQuiet = quiet;
    }

    /**
     * Override to answer AICC requests; null lets the request be served from the files.
     */
    public NanoHTTPD.Response aiccResponse(NanoHTTPD.IHTTPSession session) {
        // The base answer, so without an override every request is served from the files.
        return null;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!mQuiet) {
            LogUtils.LOGD(TAG, session.getMethod() + " " + session.getUri());
        }
        // Any non-null response from the override is returned as it is, error responses included.
        Response response = aiccResponse(session);
        return response != null ? response : serveFile(session.getUri());
    }

    private Response serveFile(String uri) {
        // The uri arrives URL-decoded; the player loads "//launcher.html", so leading slashes
        // are dropped.
        String path = uri.replaceFirst("^/+", "");
        try {
            // Canonical paths resolve "..", "." and symbolic links, so the check below compares
            // where the file really lies.
            String root = mRoot.getCanonicalPath();
            File file = new File(mRoot, path).getCanonicalFile();
            // Appending the separator stops a sibling such as "/data/course2/x" from matching root
            // "/data/course". The root path itself passes here and then gets 404 from the isFile
            // check.
            if (!file.getPath().equals(root) && !file.getPath().startsWith(root + File.separator)) {
                return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
            }
            if (!file.isFile()) {
                return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
            }
            // The open stream is handed to the Response unread; the body is taken from it when the
            // response is sent.
            return new Response(Response.Status.OK, mimeType(file.getName()), new FileInputStream(file));
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot serve " + uri, e);
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read " + uri);
        }
    }

    private static String mimeType(String fileName) {
        // Takes the text after the last dot, lower-cased with Locale.US so that "INDEX.HTML" maps
        // to text/html on any device locale. A name with no dot, or one ending in a dot, gives ""
        // and falls to octet-stream, and "a.tar.gz" gives "gz".
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            case "json":
                return "application/json";
            case "xml":
                return "text/xml";
            case "mp3":
                return "audio/mpeg";
            case "mp4":
                return "video/mp4";
            case "swf":
                return "application/x-shockwave-flash";
            default:
                return "application/octet-stream";
        }
    }
}
