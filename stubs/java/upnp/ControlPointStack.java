package upnp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcProtocolInfoRes;
import com.zennolor.avc.diga.musicstreaming.controlpoint.DmcTransportInfoRes;

/**
 * Stand-in for the maker's native UPnP AV stack: the Java half of the replacement for
 * libmainUpnpd/libwrapper-main (stubs/native). libwrapper-main hands each ControlPoint_Wrapper
 * native on to the static method of the same name here; the three callbacks go back through the
 * natives at the bottom, which libmainUpnpd implements.
 *
 * SSDP: unicast M-SEARCH to the system property upnp.search.address (host:port), by default the
 * standard 239.255.255.250:1900; answers come back to the searching socket. Devices found are
 * cached with their description (name, icons, services) until their max-age runs out or a search
 * for their uuid goes unanswered. SOAP actions go to the server chosen by setMediaServer
 * (ContentDirectory) or the renderer chosen by setMediaRenderer (the rest); GENA NOTIFY bodies
 * reach notify_subscriber_callback with the LastChange value as sent (escaped once).
 */
public final class ControlPointStack {
    static final String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /** getDeviceList numbering: 0 renderer, 1 server. */
    private static final String[] TYPES = {RENDERER, SERVER};
    private static final int SEARCH_INTERVAL_MS = 10000;
    private static final int SEARCH_WAIT_MS = 1500;
    private static final int SUBSCRIBE_SECONDS = 1800;
    private static final Pattern LAST_CHANGE = Pattern.compile(
            "<(?:\\w+:)?LastChange>(.*?)</(?:\\w+:)?LastChange>", Pattern.DOTALL);

    /** A device from its description. */
    static final class Dev {
        String udn;
        int type;
        String name;
        String icons;
        String location;
        long expires;
        /** service type to {controlURL, eventSubURL}, absolute */
        final Map<String, String[]> services = new HashMap<String, String[]>();
    }

    /** A GENA subscription, known to the callback server by its path. */
    static final class Sub {
        String name;
        String path;
        String eventUrl;
        String sid;
        TimerTask renew;
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
    private static final Map<String, Sub> subs = new HashMap<String, Sub>();
    private static final Thread[] searchers = new Thread[2];
    private static Dev server;
    private static Dev renderer;
    private static Http.Server callbackServer;
    private static Timer timer;
    private static int subCount;
    /** A trailing ssdpCallback is due (see trail). */
    private static boolean trailing;

    /**
     * Network work runs here: the callers include the UI thread, where a phone forbids sockets.
     */
    private static final ExecutorService NET = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "upnp-net");
            t.setDaemon(true);
            return t;
        }
    });

    private ControlPointStack() {
    }

    // ---------------------------------------------------------------- daemon and discovery

    static int startUpnpd(String dir) {
        synchronized (LOCK) {
            if (callbackServer != null) {
                return 0;
            }
            try {
                callbackServer = new Http.Server(0, new Http.Handler() {
                    @Override
                    public Http.Message handle(Http.Message req) {
                        return onNotify(req);
                    }
                });
            } catch (IOException e) {
                return -1;
            }
            timer = new Timer("upnp-renew", true);
            trailing = false;
            return 0;
        }
    }

    static int stopUpnpd() {
        List<Sub> old;
        synchronized (LOCK) {
            stopSearch(0);
            stopSearch(1);
            if (callbackServer == null) {
                return -1;
            }
            callbackServer.close();
            callbackServer = null;
            timer.cancel();
            old = new ArrayList<Sub>(subs.values());
            subs.clear();
            // a stopped stack knows no devices until they answer a search again
            devices.clear();
            server = null;
            renderer = null;
        }
        for (Sub s : old) {
            unsubscribe(s);
        }
        return 0;
    }

    static int startSearch(final int type) {
        synchronized (LOCK) {
            if (searchers[type] == null) {
                searchers[type] = Http.daemon(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            synchronized (LOCK) { // startSearch holds LOCK until it has set searchers
                                if (searchers[type] != Thread.currentThread()) {
                                    return;
                                }
                            }
                            search(TYPES[type], null);
                            try {
                                Thread.sleep(SEARCH_INTERVAL_MS);
                            } catch (InterruptedException e) {
                                // stopped
                            }
                        }
                    }
                }, "msearch-" + type);
            }
        }
        return 0;
    }

    static void stopSearch(int type) {
        synchronized (LOCK) {
            Thread t = searchers[type];
            searchers[type] = null;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /** Blocking search for one device; returns how many answered (0 = gone, dropped). */
    static int msearch(String uuid) {
        String udn = udn(uuid);
        int found = search(udn, udn);
        if (found == 0) {
            synchronized (LOCK) {
                devices.remove(udn.toLowerCase(Locale.US));
            }
        }
        return found;
    }

    static int getDeviceList(int type) {
        List<Dev> list = new ArrayList<Dev>();
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            for (Dev d : devices.values()) {
                if (d.type == type && d.expires > now) {
                    list.add(d);
                }
            }
        }
        for (Dev d : list) {
            deviceListCallback(d.udn, d.name, d.icons);
        }
        return list.size();
    }

    static String getFriendlyName(String uuid) {
        Dev d = device(uuid, -1);
        return d == null ? null : d.name;
    }

    static int setMediaServer(String uuid) {
        Dev d = device(uuid, 1);
        synchronized (LOCK) {
            server = d;
        }
        return d == null ? -1 : 0;
    }

    static int setMediaRenderer(String uuid) {
        Dev d = device(uuid, 0);
        synchronized (LOCK) {
            renderer = d;
        }
        return d == null ? -1 : 0;
    }

    private static String udn(String uuid) {
        return uuid.startsWith("uuid:") ? uuid : "uuid:" + uuid;
    }

    /** The cached device with this UDN (and type, unless -1), or null. */
    private static Dev device(String uuid, int type) {
        if (uuid == null || uuid.length() == 0) {
            return null;
        }
        synchronized (LOCK) {
            Dev d = devices.get(udn(uuid).toLowerCase(Locale.US));
            return d != null && (type < 0 || d.type == type) ? d : null;
        }
    }

    /**
     * Sends one M-SEARCH for st and handles the answers for SEARCH_WAIT_MS, or until the device
     * udn (if given) answered. Returns the number of devices that answered.
     */
    private static int search(String st, String udn) {
        String target = System.getProperty("upnp.search.address", "239.255.255.250:1900");
        int colon = target.lastIndexOf(':');
        List<String> answered = new ArrayList<String>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] msg = Http.utf8("M-SEARCH * HTTP/1.1\r\nHOST: " + target
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n");
            socket.send(new DatagramPacket(msg, msg.length,
                    InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            long end = System.currentTimeMillis() + SEARCH_WAIT_MS;
            byte[] buf = new byte[4096];
            for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                socket.setSoTimeout((int) left);
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String found = answer(new String(p.getData(), 0, p.getLength(), "UTF-8"));
                if (found != null && !answered.contains(found)) {
                    answered.add(found);
                    ssdpCallback(0, found);
                    if (found.equalsIgnoreCase(udn)) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // no network: nothing found
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        if (!answered.isEmpty()) {
            trail();
        }
        return answered.size();
    }

    /**
     * One more ssdpCallback 5.1 s after answers: the wrapper passes on at most one call each 5 s,
     * so answers that came within 5 s of an earlier call reach the device lists all the same.
     */
    private static void trail() {
        synchronized (LOCK) {
            if (trailing || callbackServer == null) {
                return;
            }
            trailing = true;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        trailing = false;
                    }
                    ssdpCallback(0, "");
                }
            }, 5100);
        }
    }

    /** Caches the device of one search answer; returns its UDN, or null if it is not ours. */
    private static String answer(String text) {
        Map<String, String> h = new HashMap<String, String>();
        for (String line : text.split("\r?\n")) {
            int c = line.indexOf(':');
            if (c > 0) {
                h.put(line.substring(0, c).trim().toUpperCase(Locale.US), line.substring(c + 1).trim());
            }
        }
        String usn = h.get("USN");
        String location = h.get("LOCATION");
        if (!text.startsWith("HTTP/1.1 200") || usn == null || location == null) {
            return null;
        }
        String udn = usn.split("::")[0];
        String key = udn.toLowerCase(Locale.US);
        long maxAge = 1800;
        Matcher m = Pattern.compile("max-age\\s*=\\s*(\\d+)").matcher(String.valueOf(h.get("CACHE-CONTROL")));
        if (m.find()) {
            maxAge = Long.parseLong(m.group(1));
        }
        Dev d;
        synchronized (LOCK) {
            d = devices.get(key);
        }
        if (d == null || !location.equals(d.location)) {
            d = describe(location, udn);
            if (d == null) {
                return null;
            }
        }
        d.expires = System.currentTimeMillis() + maxAge * 1000;
        synchronized (LOCK) {
            devices.put(key, d);
        }
        return d.udn;
    }

    /** Reads the device description; null unless udn is a MediaServer or MediaRenderer in it. */
    private static Dev describe(String location, String udn) {
        try {
            Http.Message res = Http.request("GET", location, null);
            if (res.status != 200) {
                return null;
            }
            Element root = Http.parse(res.body).getDocumentElement();
            String base = Http.text(root, "URLBase");
            URL baseUrl = new URL(base == null || base.length() == 0 ? location : base);
            NodeList list = root.getElementsByTagNameNS("*", "device");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                String type = Http.text(e, "deviceType");
                if (!udn.equalsIgnoreCase(Http.text(e, "UDN"))
                        || !(SERVER.equals(type) || RENDERER.equals(type))) {
                    continue;
                }
                Dev d = new Dev();
                d.udn = Http.text(e, "UDN");
                d.type = SERVER.equals(type) ? 1 : 0;
                d.name = Http.text(e, "friendlyName");
                d.location = location;
                StringBuilder icons = new StringBuilder();
                for (Node n = first(Http.child(e, "iconList")); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Element icon = (Element) n;
                        icons.append(Http.text(icon, "mimetype")).append(',')
                                .append(new URL(baseUrl, Http.text(icon, "url"))).append(',')
                                .append(number(Http.text(icon, "width"))).append(',')
                                .append(number(Http.text(icon, "height"))).append(',')
                                .append(number(Http.text(icon, "depth"))).append('\n');
                    }
                }
                d.icons = icons.length() == 0 ? null : icons.toString();
                for (Node n = first(Http.child(e, "serviceList")); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Element s = (Element) n;
                        d.services.put(Http.text(s, "serviceType"), new String[] {
                            new URL(baseUrl, Http.text(s, "controlURL")).toString(),
                            new URL(baseUrl, Http.text(s, "eventSubURL")).toString()});
                    }
                }
                return d;
            }
        } catch (Exception e) {
            // unreadable description: not listed
        }
        return null;
    }

    private static Node first(Element e) {
        return e == null ? null : e.getFirstChild();
    }

    private static String number(String s) {
        return s != null && s.matches("\\d+") ? s : "0";
    }

    // ---------------------------------------------------------------- SOAP actions

    /**
     * Invokes an action on the device's service; returns the out arguments, or null on any
     * failure (no device, no such service, an error answer).
     */
    private static Map<String, String> soap(Dev d, final String service, final String action,
            String... args) {
        final String[] urls = d == null ? null : d.services.get(service);
        if (urls == null) {
            return null;
        }
        final byte[] body = Http.utf8(Http.envelope(service, action, args));
        try {
            return NET.submit(new Callable<Map<String, String>>() {
                @Override
                public Map<String, String> call() throws Exception {
                    Http.Message res = Http.request("POST", urls[0], body,
                            "CONTENT-TYPE", "text/xml; charset=\"utf-8\"",
                            "SOAPACTION", "\"" + service + "#" + action + "\"");
                    return res.status == 200 ? Http.soapArgs(Http.soapAction(res.body)) : null;
                }
            }).get();
        } catch (Exception e) {
            return null;
        }
    }

    private static Dev server() {
        synchronized (LOCK) {
            return server;
        }
    }

    private static Dev renderer() {
        synchronized (LOCK) {
            return renderer;
        }
    }

    /** ContentDirectory Browse on the server uuid, or on the chosen server if uuid is null. */
    static int actionBrowse(String uuid, String objectId, String flag, String filter, int start,
            int count, String sort, Object res) {
        Map<String, String> out = soap(uuid == null ? server() : device(uuid, 1), CDS, "Browse",
                "ObjectID", objectId, "BrowseFlag", flag, "Filter", filter,
                "StartingIndex", String.valueOf(start), "RequestedCount", String.valueOf(count),
                "SortCriteria", sort);
        if (out == null || out.get("Result") == null) {
            return -1;
        }
        set(res, "mResult", out.get("Result"));
        set(res, "mNumberReturned", Integer.valueOf(out.get("NumberReturned").trim()));
        set(res, "mTotalMatches", Integer.valueOf(out.get("TotalMatches").trim()));
        set(res, "mUpdateID", Integer.valueOf(out.get("UpdateID").trim()));
        return 0;
    }

    static long actionGetSystemUpdateID() {
        Map<String, String> out = soap(server(), CDS, "GetSystemUpdateID");
        return out == null ? -1 : Long.parseLong(out.get("Id").trim());
    }

    /** ConnectionManager GetProtocolInfo on the renderer uuid, or on the chosen one if null. */
    static int getProtocolInfo(String uuid, DmcProtocolInfoRes res) {
        Map<String, String> out = soap(uuid == null ? renderer() : device(uuid, 0), CMS,
                "GetProtocolInfo");
        if (out == null) {
            return -1;
        }
        res.setSource(out.get("Source"));
        res.setSink(out.get("Sink"));
        return 0;
    }

    static int actionSetAVTransportURI(String uri, String metadata) {
        return soap(renderer(), AVT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", uri,
                "CurrentURIMetaData", metadata) == null ? -1 : 0;
    }

    static int actionGetTransportInfo(DmcTransportInfoRes res) {
        Map<String, String> out = soap(renderer(), AVT, "GetTransportInfo", "InstanceID", "0");
        if (out == null) {
            return -1;
        }
        res.setCurrentTransportState(out.get("CurrentTransportState"));
        res.setCurrentTransportStatus(out.get("CurrentTransportStatus"));
        res.setCurrentSpeed(out.get("CurrentSpeed"));
        return 0;
    }

    static int actionGetPositionInfo(Object res) {
        Map<String, String> out = soap(renderer(), AVT, "GetPositionInfo", "InstanceID", "0");
        if (out == null) {
            return -1;
        }
        for (Map.Entry<String, String> e : out.entrySet()) {
            set(res, e.getKey(), "Track".equals(e.getKey()) ? (Object) Integer.valueOf(e.getValue().trim())
                    : e.getValue());
        }
        return 0;
    }

    static int actionPlay(String speed) {
        return soap(renderer(), AVT, "Play", "InstanceID", "0", "Speed", speed) == null ? -1 : 0;
    }

    static int actionPause() {
        return soap(renderer(), AVT, "Pause", "InstanceID", "0") == null ? -1 : 0;
    }

    static int actionStop() {
        return soap(renderer(), AVT, "Stop", "InstanceID", "0") == null ? -1 : 0;
    }

    static int actionSeek(String unit, String target) {
        return soap(renderer(), AVT, "Seek", "InstanceID", "0", "Unit", unit, "Target", target)
                == null ? -1 : 0;
    }

    /** The volume itself (the renderers' range is taken to be 0..100), or -1. */
    static int actionGetVolume(String channel) {
        Map<String, String> out = soap(renderer(), RCS, "GetVolume", "InstanceID", "0",
                "Channel", channel);
        return out == null ? -1 : Integer.parseInt(out.get("CurrentVolume").trim());
    }

    static int actionSetVolume(String channel, int volume) {
        return soap(renderer(), RCS, "SetVolume", "InstanceID", "0", "Channel", channel,
                "DesiredVolume", String.valueOf(volume)) == null ? -1 : 0;
    }

    /** Sets a (private) field of a result object by name; names it lacks are skipped. */
    private static void set(Object res, String field, Object value) {
        try {
            Field f = res.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(res, value);
        } catch (NoSuchFieldException e) {
            // not kept by this result class
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- GENA

    /** Subscribes to the device's service; events come back under the name. */
    static int regSubscribe(String uuid, String serviceType, String name) {
        Dev d = device(uuid, -1);
        String[] urls = d == null ? null : d.services.get(serviceType);
        Sub s = new Sub();
        Sub old;
        synchronized (LOCK) {
            if (urls == null || callbackServer == null) {
                return -1;
            }
            s.name = name;
            s.path = "/" + name + "/" + (++subCount);
            s.eventUrl = urls[1];
            old = subs.put(name, s);
        }
        if (old != null) {
            cancel(old);
            unsubscribe(old);
        }
        if (!subscribe(s)) {
            synchronized (LOCK) {
                if (subs.get(name) == s) {
                    subs.remove(name);
                }
            }
            return -1;
        }
        return 0;
    }

    static int unRegSubscribe(String uuid, String name) {
        Sub s;
        synchronized (LOCK) {
            s = subs.remove(name);
        }
        if (s == null) {
            return -1;
        }
        cancel(s);
        return unsubscribe(s) ? 0 : -1;
    }

    /** SUBSCRIBE, or a renewal when s.sid is set; schedules the next renewal. */
    private static boolean subscribe(final Sub s) {
        try {
            Http.Message res;
            if (s.sid == null) {
                String host = new URL(s.eventUrl).getHost();
                int port;
                synchronized (LOCK) {
                    if (callbackServer == null) {
                        return false;
                    }
                    port = callbackServer.getPort();
                }
                res = request("SUBSCRIBE", s.eventUrl, "CALLBACK",
                        "<http://" + Http.localAddressTo(host) + ":" + port + s.path + ">",
                        "NT", "upnp:event", "TIMEOUT", "Second-" + SUBSCRIBE_SECONDS);
            } else {
                res = request("SUBSCRIBE", s.eventUrl, "SID", s.sid,
                        "TIMEOUT", "Second-" + SUBSCRIBE_SECONDS);
            }
            if (res.status != 200 || res.header("SID") == null) {
                return false;
            }
            s.sid = res.header("SID");
            long seconds = SUBSCRIBE_SECONDS;
            Matcher m = Pattern.compile("Second-(\\d+)").matcher(String.valueOf(res.header("TIMEOUT")));
            if (m.find()) {
                seconds = Long.parseLong(m.group(1));
            }
            synchronized (LOCK) {
                if (subs.get(s.name) != s) {
                    return false;
                }
                s.renew = new TimerTask() {
                    @Override
                    public void run() {
                        if (!subscribe(s)) {
                            s.sid = null;
                            subscribe(s);
                        }
                    }
                };
                timer.schedule(s.renew, seconds * 500);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void cancel(Sub s) {
        synchronized (LOCK) {
            if (s.renew != null) {
                s.renew.cancel();
            }
        }
    }

    private static boolean unsubscribe(Sub s) {
        try {
            return s.sid != null && request("UNSUBSCRIBE", s.eventUrl, "SID", s.sid).status == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static Http.Message request(final String method, final String url,
            final String... headers) throws Exception {
        return NET.submit(new Callable<Http.Message>() {
            @Override
            public Http.Message call() throws Exception {
                return Http.request(method, url, null, headers);
            }
        }).get();
    }

    /** A NOTIFY on the callback server: hands the LastChange value to the control point. */
    private static Http.Message onNotify(Http.Message req) {
        String name = null;
        synchronized (LOCK) {
            for (Sub s : subs.values()) {
                if (s.path.equals(req.path)) {
                    name = s.name;
                }
            }
        }
        if (!"NOTIFY".equals(req.method) || name == null) {
            return Http.response(412, null, null);
        }
        Matcher m = LAST_CHANGE.matcher(req.text());
        String message = m.find() ? m.group(1) : req.text();
        String seq = req.header("SEQ");
        notifyCallback(name, seq == null ? 0 : Integer.parseInt(seq.trim()), message, message.length());
        return Http.response(200, null, null);
    }

    // ---------------------------------------------------------------- callbacks (libmainUpnpd)

    private static native void ssdpCallback(int ssdpType, String uuid);

    private static native void deviceListCallback(String uuid, String friendlyName, String iconinfos);

    private static native void notifyCallback(String path, int eventKey, String message, int size);
}
