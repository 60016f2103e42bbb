/*
 * Answers AVTransport, RenderingControl and ConnectionManager actions under the object lock. Each
 * action updates the shared transport and volume fields and calls changed(), after which state()
 * builds the LastChange XML sent to subscribers. A task on the clock executor stops playback when
 * the track ends.
 */
package upnp.devices;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import upnp.Http;

/**
 * Device stand-in (not the maker's devices): a plain UPnP MediaRenderer:1 that plays nothing.
 * AVTransport keeps the transport state and a position clock (the track length comes from the
 * res duration in the metadata of SetAVTransportURI; at its end the transport stops),
 * RenderingControl a Master volume 0..100, ConnectionManager lists the audio it accepts. Every
 * change is evented to subscribers as LastChange.
 */
public class Renderer extends Device {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String SINK = "http-get:*:audio/mpeg:*,http-get:*:audio/wav:*,"
            + "http-get:*:audio/x-wav:*,http-get:*:audio/mp4:*,http-get:*:audio/ogg:*,"
            + "http-get:*:audio/flac:*";
    private static final Pattern DURATION = Pattern.compile("duration=\"([0-9:.]+)\"");

    private final ScheduledExecutorService clock = Http.scheduler("renderer-clock");
    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long duration;
    private long position;
    private long since;
    /** Bumped by every transport change, so that a stale end-of-track timer does nothing. */
    private int generation;
    private int volume = 20;

    public Renderer(String name) throws IOException {
        super(name, "urn:schemas-upnp-org:device:MediaRenderer:1", AVT, RCS, CMS);
    }

    /** The transport state, e.g. "PLAYING". */
    public synchronized String getState() {
        return state;
    }

    public synchronized int getVolume() {
        return volume;
    }

    @Override
    public void close() {
        super.close();
        clock.shutdownNow();
    }

    @Override
    synchronized String[] action(String service, String action, Map<String, String> in, String base)
            throws Fault {
        // The InstanceID argument is never read. Standard actions such as GetMute, GetMediaInfo,
        // GetTransportSettings, GetDeviceCapabilities and GetCurrentConnectionIDs fall through to
        // fault 401 in this stub, whereas the UPnP service templates define them as required.
        if (action.equals("GetProtocolInfo")) {
            return new String[] {"Source", "", "Sink", SINK};
        } else if (action.equals("GetVolume")) {
            return new String[] {"CurrentVolume", String.valueOf(volume)};
        } else if (action.equals("SetVolume")) {
            volume = Math.max(0, Math.min(100, Integer.parseInt(in.get("DesiredVolume").trim())));
            changed(RCS);
        } else if (action.equals("GetTransportInfo")) {
            return new String[] {"CurrentTransportState", state, "CurrentTransportStatus", "OK",
                "CurrentSpeed", "1"};
        } else if (action.equals("GetPositionInfo")) {
            String rel = time(position());
            return new String[] {"Track", uri.length() == 0 ? "0" : "1", "TrackDuration", time(duration),
                "TrackMetaData", metadata, "TrackURI", uri, "RelTime", rel, "AbsTime", rel,
                "RelCount", "2147483647", "AbsCount", "2147483647"};
        } else if (action.equals("SetAVTransportURI")) {
            uri = in.get("CurrentURI");
            metadata = in.get("CurrentURIMetaData");
            Matcher m = DURATION.matcher(metadata == null ? "" : metadata);
            duration = m.find() ? millis(m.group(1)) : 0;
            transport("STOPPED", 0, true);
        } else if (action.equals("Play")) {
            if (uri.length() == 0) {
                throw new Fault(701, "Transition not available");
            }
            // The Speed argument of Play is ignored, so the position clock always advances at
            // normal speed.
            transport("PLAYING", position(), false);
        } else if (action.equals("Pause")) {
            if (!state.equals("PLAYING")) {
                throw new Fault(701, "Transition not available");
            }
            transport("PAUSED_PLAYBACK", position(), false);
        } else if (action.equals("Stop")) {
            transport(uri.length() == 0 ? "NO_MEDIA_PRESENT" : "STOPPED", 0, false);
        } else if (action.equals("Seek")) {
            String unit = in.get("Unit");
            long target = millis(in.get("Target"));
            if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
                throw new Fault(710, "Seek mode not supported");
            } else if (target < 0 || (duration > 0 && target > duration)) {
                throw new Fault(711, "Illegal seek target");
            }
            transport(state, target, false);
        } else {
            throw new Fault(401, "Invalid Action");
        }
        return new String[0];
    }

    /**
     * Moves to state at position ms, evented if the state changes (or event is set); while
     * playing, the track's end stops the transport.
     */
    private void transport(String newState, long at, boolean event) {
        boolean change = event || !newState.equals(state);
        state = newState;
        position = at;
        since = System.currentTimeMillis();
        final int gen = ++generation;
        if (state.equals("PLAYING") && duration > 0) {
            clock.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (Renderer.this) {
                        if (gen == generation) {
                            transport("STOPPED", 0, false);
                        }
                    }
                }
            }, duration - at, TimeUnit.MILLISECONDS);
        }
        if (change) {
            changed(AVT);
        }
    }

    private long position() {
        long p = position + (state.equals("PLAYING") ? System.currentTimeMillis() - since : 0);
        return duration > 0 ? Math.min(p, duration) : p;
    }

    private static String time(long ms) {
        return String.format(Locale.US, "%d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60);
    }

    /** H:MM:SS[.fff] to ms, or -1. */
    private static long millis(String t) {
        String[] p = t == null ? new String[0] : t.trim().split(":");
        if (p.length != 3) {
            return -1;
        }
        try {
            return Long.parseLong(p[0]) * 3600000 + Long.parseLong(p[1]) * 60000
                    + Math.round(Double.parseDouble(p[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    synchronized String[] state(String service) {
        String event;
        if (service.equals(AVT)) {
            event = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                    + "<TransportState val=\"" + state + "\"/><TransportStatus val=\"OK\"/>"
                    + "<AVTransportURI val=\"" + Http.esc(uri) + "\"/><CurrentTrackURI val=\""
                    + Http.esc(uri) + "\"/><AVTransportURIMetaData val=\"" + Http.esc(metadata)
                    + "\"/><CurrentTrackDuration val=\"" + time(duration) + "\"/>"
                    + "<CurrentTransportActions val=\"Play,Stop,Pause,Seek\"/></InstanceID></Event>";
        } else if (service.equals(RCS)) {
            // Mute is always evented as 0 and no SetMute action is handled, unlike the UPnP
            // RenderingControl service, which defines mute control.
            event = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Mute channel=\"Master\" val=\"0\"/><Volume channel=\"Master\" val=\"" + volume
                    + "\"/></InstanceID></Event>";
        } else {
            return new String[] {"SinkProtocolInfo", SINK};
        }
        return new String[] {"LastChange", event};
    }
}
