package upnp.devices;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import upnp.Http;

/**
 * Device stand-in (not the maker's devices): a plain UPnP MediaServer:1 serving the audio files of
 * one folder. ContentDirectory Browse gives its folders as containers and its audio files as
 * items (object ids are paths relative to the folder, the folder itself is "0"), paged by
 * StartingIndex/RequestedCount. Title, artist and album come from the layout
 * Artist/Album/NN Title.ext, the duration from WAV headers; files are served at /media/path.
 */
public class MediaServer extends Device {
    static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String[][] TYPES = {{"mp3", "audio/mpeg"}, {"wav", "audio/wav"},
        {"m4a", "audio/mp4"}, {"ogg", "audio/ogg"}, {"flac", "audio/flac"}};
    private static final Pattern TRACK = Pattern.compile("(\\d+)[ ._-]+(.+)");

    private final File root;

    public MediaServer(String name, File folder) throws IOException {
        super(name, "urn:schemas-upnp-org:device:MediaServer:1", CDS, CMS);
        root = folder.getCanonicalFile();
    }

    @Override
    String[] action(String service, String action, Map<String, String> in, String base)
            throws Fault {
        if (service.equals(CMS) && action.equals("GetProtocolInfo")) {
            StringBuilder source = new StringBuilder();
            for (String[] t : TYPES) {
                source.append(source.length() == 0 ? "" : ",").append("http-get:*:").append(t[1]).append(":*");
            }
            return new String[] {"Source", source.toString(), "Sink", ""};
        } else if (action.equals("GetSystemUpdateID")) {
            // The id stays 1 even when files in the folder change, as does UpdateID in Browse,
            // where a ContentDirectory raises SystemUpdateID on every change to its content.
            return new String[] {"Id", "1"};
        } else if (!action.equals("Browse")) {
            throw new Fault(401, "Invalid Action");
        }
        File f = file(in.get("ObjectID"));
        if (f == null) {
            throw new Fault(701, "No such object");
        }
        List<File> page = new ArrayList<File>();
        int total = 1;
        // Filter and SortCriteria are never read: every entry carries all of its properties and
        // keeps the folders-then-files order by name, whatever sort was asked for.
        if ("BrowseMetadata".equals(in.get("BrowseFlag"))) {
            page.add(f);
        } else {
            List<File> all = children(f);
            int start = Integer.parseInt(in.get("StartingIndex").trim());
            int count = Integer.parseInt(in.get("RequestedCount").trim());
            total = all.size();
            int end = count == 0 ? total : Math.min(total, start + count);
            page.addAll(all.subList(Math.min(start, end), end));
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite"
                + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (File e : page) {
            entry(didl, e, base);
        }
        didl.append("</DIDL-Lite>");
        return new String[] {"Result", didl.toString(), "NumberReturned", String.valueOf(page.size()),
            "TotalMatches", String.valueOf(total), "UpdateID", "1"};
    }

    /** The file or folder of an object id, or null. */
    private File file(String id) {
        try {
            File f = "0".equals(id) ? root : new File(root, id).getCanonicalFile();
            return f.equals(root) || (f.getPath().startsWith(root.getPath() + File.separator)
                    && (f.isDirectory() || mime(f) != null)) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String id(File f) {
        return f.equals(root) ? "0" : f.getPath().substring(root.getPath().length() + 1)
                .replace(File.separatorChar, '/');
    }

    /** Folders first, then audio files, each by name. */
    private static List<File> children(File dir) {
        List<File> dirs = new ArrayList<File>();
        List<File> files = new ArrayList<File>();
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File f : list) {
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (mime(f) != null) {
                    files.add(f);
                }
            }
        }
        dirs.addAll(files);
        return dirs;
    }

    private static String mime(File f) {
        String n = f.getName().toLowerCase(Locale.US);
        for (String[] t : TYPES) {
            if (n.endsWith("." + t[0])) {
                return t[1];
            }
        }
        return null;
    }

    private void entry(StringBuilder didl, File f, String base) {
        String attrs = " id=\"" + Http.esc(id(f)) + "\" parentID=\""
                + (f.equals(root) ? "-1" : Http.esc(id(f.getParentFile()))) + "\" restricted=\"1\"";
        if (f.isDirectory()) {
            didl.append("<container").append(attrs).append(" childCount=\"").append(children(f).size())
                    .append("\"><dc:title>").append(Http.esc(f.equals(root) ? name : f.getName()))
                    .append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
            return;
        }
        String title = f.getName().substring(0, f.getName().lastIndexOf('.'));
        Matcher m = TRACK.matcher(title);
        didl.append("<item").append(attrs).append("><dc:title>").append(Http.esc(m.matches() ? m.group(2) : title))
                .append("</dc:title>");
        File album = f.getParentFile();
        if (!album.equals(root)) {
            if (!album.getParentFile().equals(root)) {
                didl.append("<upnp:artist>").append(Http.esc(album.getParentFile().getName())).append("</upnp:artist>");
            }
            didl.append("<upnp:album>").append(Http.esc(album.getName())).append("</upnp:album>");
        }
        if (m.matches()) {
            didl.append("<upnp:originalTrackNumber>").append(Integer.parseInt(m.group(1)))
                    .append("</upnp:originalTrackNumber>");
        }
        didl.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:")
                .append(mime(f)).append(":*\" size=\"").append(f.length()).append('"');
        long ms = wavMillis(f);
        if (ms >= 0) {
            didl.append(" duration=\"").append(String.format(Locale.US, "%d:%02d:%02d.%03d",
                    ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000)).append('"');
        }
        StringBuilder url = new StringBuilder(base).append("/media");
        try {
            for (String part : id(f).split("/")) {
                url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        didl.append('>').append(Http.esc(url.toString())).append("</res></item>");
    }

    /** The length of a WAV file from its fmt and data chunks, or -1. */
    private static long wavMillis(File f) {
        if (!f.getName().toLowerCase(Locale.US).endsWith(".wav")) {
            return -1;
        }
        try {
            RandomAccessFile in = new RandomAccessFile(f, "r");
            try {
                in.seek(12);
                long byteRate = 0;
                while (in.getFilePointer() + 8 <= in.length()) {
                    byte[] id = new byte[4];
                    in.readFully(id);
                    long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    long next = in.getFilePointer() + size + (size & 1);
                    String chunk = new String(id, "US-ASCII");
                    if (chunk.equals("fmt ")) {
                        in.skipBytes(8);
                        byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    } else if (chunk.equals("data") && byteRate > 0) {
                        return size * 1000 / byteRate;
                    }
                    in.seek(next);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // not a readable WAV
        }
        return -1;
    }

    @Override
    String[] state(String service) {
        // ConnectionManager has no evented variables here, so its subscribers get an empty
        // propertyset, where a UPnP ConnectionManager events SourceProtocolInfo, SinkProtocolInfo
        // and CurrentConnectionIDs.
        return service.equals(CDS) ? new String[] {"SystemUpdateID", "1"} : new String[0];
    }

    @Override
    Http.Message serve(Http.Message req) throws IOException {
        if (!req.path.startsWith("/media/")) {
            return null;
        }
        File f = file(URLDecoder.decode(req.path.substring(7).replace("+", "%2B"), "UTF-8"));
        if (f == null || f.isDirectory()) {
            return null;
        }
        Http.Message res = Http.response(200, mime(f), null);
        res.file = f;
        return res;
    }
}
