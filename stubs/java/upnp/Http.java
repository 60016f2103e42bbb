/*
 * Serves and sends one HTTP/1.1 request per connection, always writing CONNECTION: close instead
 * of keeping the connection open as HTTP/1.1 does by default. The status line's reason phrase is
 * OK for any status below 300 and Error for the rest, not the standard phrase for each code. A
 * request that has neither CONTENT-LENGTH nor chunked encoding is read with an empty body.
 */
package upnp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in code: the small HTTP/1.1 client and server, SOAP and XML helpers shared by the control
 * point replacement (ControlPointStack) and the device stand-ins (upnp.devices). One request per
 * connection; custom methods (SUBSCRIBE, UNSUBSCRIBE, NOTIFY) are allowed both ways.
 */
public final class Http {
    public static final int TIMEOUT_MS = 5000;

    private Http() {
    }

    /** A request as received, or a response as read back; header names are upper case. */
    public static final class Message {
        public String method;
        public String path;
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];
        public File file;
        public String type;

        public String header(String name) {
            return headers.get(name.toUpperCase(Locale.US));
        }

        public String text() {
            try {
                return new String(body, "UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public interface Handler {
        /** Returns the response; a null response is 404. */
        Message handle(Message request) throws Exception;
    }

    public static Message response(int status, String type, String body, String... headers) {
        Message m = new Message();
        m.status = status;
        m.type = type;
        m.body = body == null ? new byte[0] : utf8(body);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            m.headers.put(headers[i], headers[i + 1]);
        }
        return m;
    }

    /** Serves each connection on its own daemon thread until close(). */
    public static final class Server implements Runnable {
        private final ServerSocket socket;
        private final Handler handler;

        public Server(int port, Handler handler) throws IOException {
            this.socket = new ServerSocket();
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(port));
            this.handler = handler;
            daemon(this, "http-" + getPort());
        }

        public int getPort() {
            return socket.getLocalPort();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            while (!socket.isClosed()) {
                try {
                    final Socket s = socket.accept();
                    daemon(new Runnable() {
                        @Override
                        public void run() {
                            serve(s);
                        }
                    }, "http-conn");
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void serve(Socket s) {
            try {
                s.setSoTimeout(TIMEOUT_MS);
                InputStream in = s.getInputStream();
                String[] line = readLine(in).split(" ");
                Message req = readMessage(in, line.length < 3 ? "" : line[0]);
                req.method = line[0];
                req.path = line.length > 1 ? line[1] : "/";
                Message res;
                try {
                    res = handler.handle(req);
                } catch (Exception e) {
                    res = response(500, "text/plain", String.valueOf(e));
                }
                if (res == null) {
                    res = response(404, "text/plain", "not found");
                }
                write(s.getOutputStream(), res, "HEAD".equals(req.method));
            } catch (IOException e) {
                // the peer went away
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void write(OutputStream out, Message res, boolean head) throws IOException {
        long length = res.file != null ? res.file.length() : res.body.length;
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(res.status)
                .append(res.status < 300 ? " OK" : " Error").append("\r\n");
        if (res.type != null) {
            sb.append("CONTENT-TYPE: ").append(res.type).append("\r\n");
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("CONTENT-LENGTH: ").append(length).append("\r\nCONNECTION: close\r\n\r\n");
        out.write(utf8(sb.toString()));
        if (!head) {
            InputStream body = res.file != null ? new FileInputStream(res.file)
                    : new ByteArrayInputStream(res.body);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = body.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } finally {
                body.close();
            }
        }
        out.flush();
    }

    /** Sends one request and reads the whole answer; headers are name, value pairs. */
    public static Message request(String method, String url, byte[] body, String... headers)
            throws IOException {
        URL u = new URL(url);
        int port = u.getPort() < 0 ? 80 : u.getPort();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(u.getHost(), port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            StringBuilder sb = new StringBuilder(method).append(' ')
                    .append(u.getFile().isEmpty() ? "/" : u.getFile()).append(" HTTP/1.1\r\nHOST: ")
                    .append(u.getHost()).append(':').append(port).append("\r\n");
            for (int i = 0; i + 1 < headers.length; i += 2) {
                sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
            sb.append("CONTENT-LENGTH: ").append(body == null ? 0 : body.length)
                    .append("\r\nCONNECTION: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(utf8(sb.toString()));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            InputStream in = s.getInputStream();
            String[] status = readLine(in).split(" ");
            Message res = readMessage(in, "HEAD".equals(method) ? "HEAD" : "RESPONSE");
            res.status = Integer.parseInt(status[1]);
            return res;
        } finally {
            s.close();
        }
    }

    private static Message readMessage(InputStream in, String method) throws IOException {
        Message m = new Message();
        for (String h; !(h = readLine(in)).isEmpty();) {
            int c = h.indexOf(':');
            if (c > 0) {
                m.headers.put(h.substring(0, c).trim().toUpperCase(Locale.US), h.substring(c + 1).trim());
            }
        }
        String length = m.header("CONTENT-LENGTH");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("HEAD".equals(method)) {
            return m;
        } else if ("chunked".equalsIgnoreCase(m.header("TRANSFER-ENCODING"))) {
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                copy(in, body, n);
            }
        } else if (length != null) {
            copy(in, body, Integer.parseInt(length));
        } else if ("RESPONSE".equals(method)) {
            copy(in, body, Integer.MAX_VALUE);
        }
        m.body = body.toByteArray();
        return m;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        for (int r; n > 0 && (r = in.read(buf, 0, Math.min(n, buf.length))) > 0; n -= r) {
            out.write(buf, 0, r);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                if (line.size() == 0) {
                    throw new IOException("connection closed");
                }
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /** A single daemon thread of this name that runs scheduled work. */
    public static ScheduledExecutorService scheduler(final String name) {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    public static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This host's address on the route to the given host (no packet is sent). */
    public static String localAddressTo(String host) throws IOException {
        DatagramSocket s = new DatagramSocket();
        try {
            s.connect(InetAddress.getByName(host), 9);
            return s.getLocalAddress().getHostAddress();
        } finally {
            s.close();
        }
    }

    // ---------------------------------------------------------------- XML and SOAP

    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    public static String name(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** The first child element of e with this local name, or null. */
    public static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(name(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /** Local name to text of the children of the first element in a SOAP Body. */
    public static Map<String, String> soapArgs(Element action) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(name(n), n.getTextContent());
            }
        }
        return args;
    }

    public static Element soapAction(byte[] envelope) throws Exception {
        Element body = child(parse(envelope).getDocumentElement(), "Body");
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IOException("empty SOAP body");
    }

    /** A SOAP envelope holding u:name in the service's namespace; args are name, value pairs. */
    public static String envelope(String service, String name, String... args) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                .append(name).append(" xmlns:u=\"").append(service).append("\">");
        for (int i = 0; i + 1 < args.length; i += 2) {
            sb.append('<').append(args[i]).append('>').append(esc(args[i + 1]))
                    .append("</").append(args[i]).append('>');
        }
        return sb.append("</u:").append(name).append("></s:Body></s:Envelope>").toString();
    }
}
