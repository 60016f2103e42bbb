package upnp.devices;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.w3c.dom.Element;

import upnp.Http;

/**
 * Device stand-in (not the maker's devices): the common part of the plain UPnP devices in this
 * package, each on its own HTTP port. It serves /description.xml (UDN stable per type and name,
 * friendlyName, one generated PNG icon, the services), SOAP control at /Service/control and GENA
 * at /Service/event, and sends each subscriber a NOTIFY with the service's state on subscribing
 * and on every changed() call. Subscribers and the subclasses' state share the device's lock.
 */
public abstract class Device implements Http.Handler {
    public final String name;
    public final String type;
    public final String udn;
    private final String[] services;
    private final Http.Server http;
    private final byte[] icon;
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private final ScheduledExecutorService events = Http.scheduler("gena-notify");

    /** A SOAP error answer. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static final class Subscriber {
        String service;
        String sid;
        String callback;
        long expires;
        int seq;
    }

    protected Device(String name, String type, String... services) throws IOException {
        this.name = name;
        this.type = type;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(Http.utf8(type + "/" + name));
        this.services = services;
        this.icon = png(48, name.hashCode());
        this.http = new Http.Server(0, this);
    }

    public int getPort() {
        return http.getPort();
    }

    public void close() {
        http.close();
        events.shutdownNow();
    }

    /** Search targets this device answers to. */
    List<String> targets() {
        List<String> t = new ArrayList<String>();
        Collections.addAll(t, "upnp:rootdevice", udn, type);
        Collections.addAll(t, services);
        return t;
    }

    /** Runs an action; returns its out arguments as name, value pairs. */
    abstract String[] action(String service, String action, Map<String, String> in, String base)
            throws Fault;

    /** The evented variables of a service, as name, value pairs. */
    abstract String[] state(String service);

    /** Any other request; null is 404. */
    Http.Message serve(Http.Message req) throws IOException {
        return null;
    }

    private static String shortName(String service) {
        return service.split(":")[3];
    }

    @Override
    public Http.Message handle(Http.Message req) throws Exception {
        if (req.path.equals("/description.xml")) {
            return Http.response(200, "text/xml; charset=\"utf-8\"", description());
        } else if (req.path.equals("/icon.png")) {
            Http.Message res = Http.response(200, "image/png", null);
            res.body = icon;
            return res;
        }
        for (String s : services) {
            if (req.path.equals("/" + shortName(s) + "/control") && "POST".equals(req.method)) {
                Element a = Http.soapAction(req.body);
                String name = Http.name(a);
                try {
                    String[] out = action(s, name, Http.soapArgs(a), "http://" + req.header("HOST"));
                    return Http.response(200, "text/xml; charset=\"utf-8\"",
                            Http.envelope(s, name + "Response", out), "EXT", "");
                } catch (Fault f) {
                    return Http.response(500, "text/xml; charset=\"utf-8\"", fault(f));
                }
            } else if (req.path.equals("/" + shortName(s) + "/event")) {
                return gena(s, req);
            }
        }
        return serve(req);
    }

    private String description() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
                + "<minor>0</minor></specVersion><device><deviceType>").append(type)
                .append("</deviceType><friendlyName>").append(Http.esc(name))
                .append("</friendlyName><manufacturer>upnp stand-ins</manufacturer>"
                        + "<modelName>").append(getClass().getSimpleName()).append("</modelName><UDN>")
                .append(udn).append("</UDN><iconList><icon><mimetype>image/png</mimetype><width>48"
                        + "</width><height>48</height><depth>24</depth><url>/icon.png</url></icon>"
                        + "</iconList><serviceList>");
        for (String s : services) {
            String n = shortName(s);
            // Each service advertises an SCPDURL of /Name/scpd.xml, but handle never matches that
            // path and serve returns null here, so the request gets 404, where a UPnP device
            // returns the service description at that URL.
            sb.append("<service><serviceType>").append(s).append("</serviceType><serviceId>"
                    + "urn:upnp-org:serviceId:").append(n).append("</serviceId><SCPDURL>/").append(n)
                    .append("/scpd.xml</SCPDURL><controlURL>/").append(n)
                    .append("/control</controlURL><eventSubURL>/").append(n)
                    .append("/event</eventSubURL></service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }

    private static String fault(Fault f) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code
                + "</errorCode><errorDescription>" + Http.esc(f.getMessage())
                + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    // ---------------------------------------------------------------- GENA

    private Http.Message gena(String service, Http.Message req) {
        String sid = req.header("SID");
        String callback = req.header("CALLBACK");
        synchronized (this) {
            Subscriber sub = null;
            // The lookup ignores expires, so an expired subscription stays in the list and can
            // still be renewed or cancelled by its SID, where under UPnP an expired SID no longer
            // exists and a renewal gets 412.
            for (Subscriber s : subscribers) {
                if (s.sid.equals(sid) && s.service.equals(service)) {
                    sub = s;
                }
            }
            // A SUBSCRIBE that carries both a known SID and an NT or CALLBACK header fails this
            // test and is then renewed below with 200, where UPnP device architecture answers such
            // a request with 400 Bad Request.
            if ("SUBSCRIBE".equals(req.method) && sid == null && callback != null
                    && "upnp:event".equals(req.header("NT"))) {
                sub = new Subscriber();
                sub.service = service;
                sub.sid = "uuid:" + UUID.randomUUID();
                sub.callback = callback.substring(callback.indexOf('<') + 1, callback.indexOf('>'));
                subscribers.add(sub);
                send(sub, state(service), 0);
            } else if (sub == null) {
                return Http.response(412, null, null);
            } else if ("UNSUBSCRIBE".equals(req.method)) {
                subscribers.remove(sub);
                return Http.response(200, null, null);
            } else if (!"SUBSCRIBE".equals(req.method)) {
                return Http.response(405, null, null);
            }
            sub.expires = System.currentTimeMillis() + 1800 * 1000L;
            return Http.response(200, null, null, "SID", sub.sid, "TIMEOUT", "Second-1800");
        }
    }

    /**
     * Sends the service's state to its subscribers 0.2 s later, as a device moderates LastChange,
     * so the action's answer comes first; call it after each change.
     */
    void changed(String service) {
        String[] state = state(service);
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Subscriber s : subscribers) {
                if (s.service.equals(service) && s.expires > now) {
                    send(s, state, 200);
                }
            }
        }
    }

    /** Queues one NOTIFY, to leave after delay ms; they leave in order, one at a time. */
    private void send(Subscriber s, String[] state, long delay) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (int i = 0; i + 1 < state.length; i += 2) {
            sb.append("<e:property><").append(state[i]).append('>').append(Http.esc(state[i + 1]))
                    .append("</").append(state[i]).append("></e:property>");
        }
        final byte[] body = Http.utf8(sb.append("</e:propertyset>").toString());
        final String url = s.callback;
        final String[] headers = {"CONTENT-TYPE", "text/xml; charset=\"utf-8\"", "NT", "upnp:event",
            "NTS", "upnp:propchange", "SID", s.sid, "SEQ", String.valueOf(s.seq++)};
        events.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Http.request("NOTIFY", url, body, headers);
                } catch (IOException e) {
                    // the subscriber is gone
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- icon

    /** A size x size PNG of one colour. */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(data, "IHDR", ihdr.toByteArray());
        chunk(data, "IDAT", z.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
