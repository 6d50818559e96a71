/*
 * A stand-in for the LMS that the app talks to: a small working HTTP server, written from the app's
 * ApiService callers (SyncAdapter, DownloadScormFileCommand, SendCourseResultsCommand) and the reply
 * codes in ApiErrorCodes. It is not the real LMS; it serves just what ApiService calls, all by POST:
 *
 *   /pwt/courselist.html  (no fields)                  -> a Library XML (model/Library, Company,
 *                                                          RemoteCourse): one Course per course folder
 *   /pwt/data_course.html (login, password, course_code) -> the course folder zipped, or ERROR=2/3/4
 *   /pwt/data.html        (login, password, data)        -> ERROR=2/3, or keeps data and ERROR=0
 *
 * Each folder under the courses directory is a SCORM package as files (imsmanifest.xml at its root).
 * A Course's id is the package's first organization identifier (the key ScormFinder matches on), its
 * code the folder name (what DownloadScormFileCommand sends as course_code), its name the
 * organization title. The password travels as plain text, as the app sends it.
 * Error replies are the plain text "ERROR=n" with status 200 and no line end, as ApiErrorUtils reads
 * them.
 *
 * Run alone: java stubs/lms/java/lms/LmsServer.java PORT COURSES_DIR [LOGIN PASSWORD]
 * (PORT 0 picks a free port). It listens on 127.0.0.1 only.
 */
package lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LmsServer {

    public static final String DEFAULT_LOGIN = "student";
    public static final String DEFAULT_PASSWORD = "secret";

    static final String ALL_OK = "ERROR=0";
    static final String BAD_LOGIN = "ERROR=2";
    static final String BAD_PASSWORD = "ERROR=3";
    static final String EMPTY_OR_INVALID_COURSE_CODE = "ERROR=4";

    private final File mCoursesDir;
    private final String mLogin;
    private final String mPassword;
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;
    private int mPort;

    public LmsServer(File coursesDir, String login, String password) {
        mCoursesDir = coursesDir;
        mLogin = login;
        mPassword = password;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: java stubs/lms/java/lms/LmsServer.java PORT COURSES_DIR [LOGIN PASSWORD]");
            System.exit(2);
        }
        String login = args.length == 4 ? args[2] : DEFAULT_LOGIN;
        String password = args.length == 4 ? args[3] : DEFAULT_PASSWORD;
        LmsServer server = new LmsServer(new File(args[1]), login, password);
        server.start(Integer.parseInt(args[0]));
        System.out.println("LMS stand-in at http://127.0.0.1:" + server.getPort()
                + "  login: " + login + "  password: " + password);
        for (Course course : server.courses()) {
            System.out.println("  course code=" + course.code + " id=" + course.id + " name=" + course.name);
        }
    }

    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mPort = mServer.getAddress().getPort();
    }

    public int getPort() {
        return mPort;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The data fields received by /pwt/data.html with a good login and password, in order. */
    public List<String> receivedResults() {
        synchronized (mResults) {
            return new ArrayList<>(mResults);
        }
    }

    // ======== requests ========

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String outcome;
        try {
            if (!"POST".equals(method)) {
                outcome = reply(exchange, 405, "text/plain", bytes("POST only"));
            } else {
                Map<String, String> form = readForm(exchange);
                switch (path) {
                    case "/pwt/courselist.html":
                        outcome = reply(exchange, 200, "application/xml; charset=UTF-8", bytes(libraryXml()));
                        break;
                    case "/pwt/data_course.html":
                        outcome = coursePackage(exchange, form);
                        break;
                    case "/pwt/data.html":
                        outcome = courseResults(exchange, form);
                        break;
                    default:
                        outcome = reply(exchange, 404, "text/plain", bytes("Not found"));
                }
            }
        } catch (Exception e) {
            outcome = reply(exchange, 500, "text/plain", bytes(String.valueOf(e)));
        }
        System.out.println(method + " " + path + " -> " + outcome);
    }

    private String coursePackage(HttpExchange exchange, Map<String, String> form) throws IOException {
        String error = checkAccount(form);
        if (error != null) {
            return reply(exchange, 200, "text/plain", bytes(error));
        }
        String code = form.get("course_code");
        Course course = null;
        for (Course next : courses()) {
            if (next.code.equals(code)) {
                course = next;
            }
        }
        if (course == null) {
            return reply(exchange, 200, "text/plain", bytes(EMPTY_OR_INVALID_COURSE_CODE)) + " (course_code=" + code + ")";
        }
        return reply(exchange, 200, "application/zip", zip(course.folder)) + " (course_code=" + code + ")";
    }

    private String courseResults(HttpExchange exchange, Map<String, String> form) throws IOException {
        String error = checkAccount(form);
        if (error != null) {
            return reply(exchange, 200, "text/plain", bytes(error));
        }
        String data = form.get("data");
        mResults.add(data == null ? "" : data);
        return reply(exchange, 200, "text/plain", bytes(ALL_OK)) + " (kept result #" + mResults.size() + ")";
    }

    /** Null when login and password match, else the error reply. */
    private String checkAccount(Map<String, String> form) {
        if (!mLogin.equals(form.get("login"))) {
            return BAD_LOGIN;
        }
        if (!mPassword.equals(form.get("password"))) {
            return BAD_PASSWORD;
        }
        return null;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        String shown = contentType.startsWith("text/plain") ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes";
        return status + " " + contentType + " " + shown;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ======== courses ========

    static final class Course {
        final File folder;
        final String code;
        final String id;
        final String name;

        Course(File folder, String code, String id, String name) {
            this.folder = folder;
            this.code = code;
            this.id = id;
            this.name = name;
        }
    }

    /** Each folder holding a readable imsmanifest.xml, by folder name; read afresh on each call. */
    List<Course> courses() {
        List<Course> courses = new ArrayList<>();
        File[] folders = mCoursesDir.listFiles(File::isDirectory);
        if (folders == null) {
            return courses;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File manifest = new File(folder, "imsmanifest.xml");
            if (!manifest.isFile()) {
                continue;
            }
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest);
                Element organizations = firstChild(document.getDocumentElement(), "organizations");
                Element organization = organizations == null ? null : firstChild(organizations, "organization");
                if (organization == null || organization.getAttribute("identifier").isEmpty()) {
                    System.out.println("Skipping " + folder + ": no organization identifier in imsmanifest.xml");
                    continue;
                }
                Element title = firstChild(organization, "title");
                String name = title == null ? folder.getName() : title.getTextContent().trim();
                courses.add(new Course(folder, folder.getName(), organization.getAttribute("identifier"), name));
            } catch (Exception e) {
                System.out.println("Skipping " + folder + ": " + e);
            }
        }
        return courses;
    }

    private static Element firstChild(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(localName(node.getNodeName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String localName(String qualifiedName) {
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }

    /** Library > Company > Course elements, every RemoteCourse attribute present (all are required). */
    String libraryXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<Library>\n");
        xml.append("  <Company code=\"LMS-STAND-IN\" name=\"LMS stand-in\">\n");
        for (Course course : courses()) {
            xml.append("    <Course id=\"").append(escape(course.id))
                    .append("\" code=\"").append(escape(course.code))
                    .append("\" name=\"").append(escape(course.name))
                    .append("\" MaxScore=\"100\" PassScore=\"80\" CloseCompletedCourse=\"false\"")
                    .append(" width=\"800\" height=\"600\"/>\n");
        }
        xml.append("  </Company>\n");
        xml.append("</Library>\n");
        return xml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The folder's files zipped with paths relative to it, so imsmanifest.xml sits at the zip root. */
    static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File directory, String prefix) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addToZip(zip, file, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
