/*
 * Runs a UPnP/DLNA control point as a single shared object, reaching the daemon through static
 * ControlPoint_Wrapper calls. It discovers servers and renderers, browses server content, drives
 * renderer playback and volume, and can host a local media server (DMS). The selected server and
 * renderer UUIDs are the central state. setMediaServer and setMediaRenderer store them, and the
 * browse, transport, subscription and search methods read them back. Subscription events come into
 * notify_subscriber_callback, which parses the LastChange XML, copies transport and volume state
 * into Defines and posts message codes to the Android Handlers registered by the UI. init starts
 * the daemon with startUpnpd, and release stops the DMS, searches and subscriptions before
 * stopping it.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.zennolor.avc.diga.musicstreaming.BrowseData;
import com.zennolor.avc.diga.musicstreaming.BrowseResData;
import com.zennolor.avc.diga.musicstreaming.Defines;
import com.zennolor.avc.diga.musicstreaming.TransportInfoData;
import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The only instance is built in the static initializer, and the private constructor prevents
 * others. The synchronized action methods share the instance monitor, while handlers, each UUID,
 * browsing, device lists and the protocol cache each use their own lock object. So actionBrowse,
 * which holds lockBrowse, does not wait on a synchronized playback command such as actionPlay.
 */
public class ControlPoint {
    private static final String TAG = ControlPoint.class.getSimpleName();
    /**
     * Handlers registered by the UI. Each may be null, and the matching sendMessageHandler call
     * then drops the message. Every read and write of these six fields happens under LOCK.
     */
    private Handler mHandlerServer = null;
    private Handler mHandlerRenderer = null;
    private Handler mHandlerSelectedServer = null;
    private Handler mHandlerSelectedRenderer = null;
    private Handler mHandlerMSearch = null;
    private Handler mHandlerPlaying = null;
    final boolean emulatorTEST = true;
    /**
     * These volatile references also act as stop flags. Each search loop runs only while its field
     * still points at its own thread, so setting the field to null ends the loop after the current
     * pass.
     */
    private volatile Thread threadMSearchMediaServer;
    private volatile Thread threadMSearchMediaRenderer;
    final Object LOCK = new Object();
    final Object lockDeviceList = new Object();
    final Object lockBrowse = new Object();
    final Object lockMediaRendererProtocolInfo = new Object();
    final Object lockUuidMediaServer = new Object();
    final Object lockUuidMediaRenderer = new Object();
    /**
     * Per-UUID cache of renderer sink protocol lists after the flac/wav pairs are completed.
     * Entries are added only for non-empty results, and nothing in this class removes them. The
     * check-then-put sequence is additionally guarded by lockMediaRendererProtocolInfo.
     */
    Map<String, String> rendererProtocolInfoMap = Collections.synchronizedMap(new HashMap<String, String>());
    private String uuidMediaServer;
    private String uuidMediaRenderer;
    private static ControlPoint ctrlPoint;
    /**
     * These DMS state flags are read and written only inside synchronized methods. isDisabledDMS
     * starts true. While it is true, initDMS, startServerDMS and stopServerDMS return -999 without
     * calling the wrapper.
     */
    private boolean isDisabledDMS = true;
    private boolean isInitDMS = false;
    private boolean isStartServerDMS = false;
    /**
     * Items parsed by the most recent successful actionBrowse. Each successful call replaces the
     * list while holding lockBrowse.
     */
    ArrayList<ContentsData> contentsDatas;

    Device dev = null;
    /**
     * Paging counters copied from the last browse response. Both are reset to 0 when a browse
     * fails.
     */
    private int browseNumberReturned;
    private int browseTotalMatches;

    /**
     * The last transport and volume event data. notify_subscriber_callback compares new events
     * against these, so an identical event does not touch Defines again.
     */
    private SubscribeTransportData mTransportData;
    private SubscribeVolumeData mVolumeData;

    /**
     * Service types passed to regSubscribe. The short tags RC1, AT1 and CM1 registered with them
     * come back as notify_path in notify_subscriber_callback.
     */
    private final static String SERVER_SERVICE_CM1 = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private final static String RENDERER_SERVICE_AT1 = "urn:schemas-upnp-org:service:AVTransport:1";
    private final static String RENDERER_SERVICE_RC1 = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Element names in LastChange event XML, each carrying its value in the val attribute.
     * Matching is case-insensitive, and attributes are read with a null namespace.
     */
    private final static String TAG_NAME_MUTE = "Mute";
    private final static String TAG_NAME_VOLUME = "Volume";
    private final static String TAG_NAME_TRANSPORT_STATE = "TransportState";
    private final static String TAG_NAME_CURRENT_TRANSPORT_ACTIONS = "CurrentTransportActions";
    private final static String TAG_NAME_TRANSPORT_URI_METADATA = "AVTransportURIMetaData";
    private final static String TAG_NAME_CURRENT_TRACK_URI = "CurrentTrackURI";
    private static final String ATTRIBUTE_NAME_VALUE = "val";

    /**
     * Full entries appended when a renderer lists only one member of the flac or wav pair. The CHK
     * forms stop at the colon after the mime type. So "audio/flac:" matches neither
     * "audio/x-flac:" nor any longer mime type that merely starts with "audio/flac".
     */
    private final static String DMC_PROTOCOL_FLAC = "http-get:*:audio/flac:*";
    private final static String DMC_PROTOCOL_WAV = "http-get:*:audio/wav:*";
    private final static String DMC_PROTOCOL_XFLAC = "http-get:*:audio/x-flac:*";
    private final static String DMC_PROTOCOL_XWAV = "http-get:*:audio/x-wav:*";
    private final static String DMC_PROTOCOL_CHK_FLAC = "http-get:*:audio/flac:";
    private final static String DMC_PROTOCOL_CHK_WAV = "http-get:*:audio/wav:";
    private final static String DMC_PROTOCOL_CHK_XFLAC = "http-get:*:audio/x-flac:";
    private final static String DMC_PROTOCOL_CHK_XWAV = "http-get:*:audio/x-wav:";

    /**
     * Matched against metadata that still carries entity escaping, hence &quot; instead of a quote
     * character.
     */
    private static final String META_DATA_MIME_TYPE_HEADER = "protocolInfo=&quot;http-get:*:";

    /**
     * Message codes posted to the registered handlers. Status and volume changes go to the playing
     * handler. The two not-found codes go to the M-SEARCH handler from the UUID search threads.
     */
    public final static int MESSAGE_UPDATE_DEVICE = 1;
    public final static int MESSAGE_UPDATE_VOLUME = 2;
    public final static int MESSAGE_UPDATE_STATUS = 3;
    public final static int MESSAGE_NOT_FOUND_MEDIA_SERVER = 4;
    public final static int MESSAGE_NOT_FOUND_MEDIA_RENDERER = 5;

    /**
     * Private so that the static initializer's object stays the only instance.
     */
    private ControlPoint() {
    }

    /**
     * Returns the object built when the class loaded; there is no lazy creation step here.
     */
    public static ControlPoint getInstance() {
        return ctrlPoint;
    }

    // Message Queue
    public void setHandlerServer(Handler handler) {
        synchronized (LOCK) {
            mHandlerServer = handler;
        }
    }

    public void setHandlerRenderer(Handler handler) {
        synchronized (LOCK) {
            mHandlerRenderer = handler;
        }
    }

    public void setHandlerSelectedServer(Handler handler) {
        synchronized (LOCK) {
            mHandlerSelectedServer = handler;
        }
    }

    public void setHandlerSelectedRenderer(Handler handler) {
        synchronized (LOCK) {
            mHandlerSelectedRenderer = handler;
        }
    }

    public void setHandlerMSearch(Handler handler) {
        synchronized (LOCK) {
            mHandlerMSearch = handler;
        }
    }

    public void setHandlerPlaying(Handler handler) {
        synchronized (LOCK) {
            mHandlerPlaying = handler;
        }
    }

    /**
     * Posts a message whose what field is msgNo and nothing else. LOCK is held across the null
     * check and the send, so a concurrent setHandlerServer(null) cannot clear the handler between
     * the two. With no handler the message is silently dropped. The five senders below follow the
     * same pattern for their own handler.
     */
    public void sendMessageHandlerServer(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerServer != null) {
                Message msg = mHandlerServer.obtainMessage(msgNo);
                mHandlerServer.sendMessage(msg);
            }
        }
    }

    public void sendMessageHandlerRenderer(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerRenderer != null) {
                Message msg = mHandlerRenderer.obtainMessage(msgNo);
                mHandlerRenderer.sendMessage(msg);
            }
        }
    }

    public void sendMessageHandlerSelectedServer(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerSelectedServer != null) {
                Message msg = mHandlerSelectedServer.obtainMessage(msgNo);
                mHandlerSelectedServer.sendMessage(msg);
            }
        }
    }

    public void sendMessageHandlerSelectedRenderer(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerSelectedRenderer != null) {
                Message msg = mHandlerSelectedRenderer.obtainMessage(msgNo);
                mHandlerSelectedRenderer.sendMessage(msg);
            }
        }
    }

    public void sendMessageHandlerMSearch(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerMSearch != null) {
                Message msg = mHandlerMSearch.obtainMessage(msgNo);
                mHandlerMSearch.sendMessage(msg);
            }
        }
    }

    public void sendMessageHandlerPlaying(int msgNo) {
        synchronized (LOCK) {
            if (mHandlerPlaying != null) {
                Message msg = mHandlerPlaying.obtainMessage(msgNo);
                mHandlerPlaying.sendMessage(msg);
            }
        }
    }

    //---------------------------------------------------------------------
    public String getMediaServerUUID() {
        // Each UUID has its own lock, so reading the server UUID never waits behind a renderer
        // update.
        synchronized (lockUuidMediaServer) {
            return uuidMediaServer;
        }
    }

    /**
     * Private because setMediaServer stores a UUID only after the wrapper has accepted it.
     */
    private void setMediaServerUUID(String uuid) {
        synchronized (lockUuidMediaServer) {
            uuidMediaServer = uuid;
        }
    }

    public String getMediaRendererUUID() {
        synchronized (lockUuidMediaRenderer) {
            return uuidMediaRenderer;
        }
    }

    private void setMediaRendererUUID(String uuid) {
        synchronized (lockUuidMediaRenderer) {
            uuidMediaRenderer = uuid;
        }
    }

    /**
     * Forgets the selection locally only. No wrapper call is made, so the wrapper keeps whatever
     * server it was last given.
     */
    public void clearMediaServerUUID() {
        synchronized (lockUuidMediaServer) {
            uuidMediaServer = null;
        }
    }

    public void clearMediaRendererUUID() {
        synchronized (lockUuidMediaRenderer) {
            uuidMediaRenderer = null;
        }
    }

    //---------------------------------------------------------------------
    private boolean getWifiState(WifiManager wifi) {
        // The switch has no cases, so this returns true whatever the state, and init never stops
        // on Wi-Fi state.
        int wifiState = wifi.getWifiState();

        switch (wifiState) {
        default:
            break;
        }
        return true;
    }

    private boolean getDataState(TelephonyManager telephony) {
        // As with getWifiState, the reading has no effect on the result. This returns false in
        // every case, so init's data-connection check always lets it proceed.
        int dataState = telephony.getDataState();

        switch (dataState) {
        default:
            break;
        }
        return false;
    }

    //---------------------------------------------------------------------
    private int browseDirectChildren(String contentId, String fileter, String sortCriteria,
            int startingIndex, int requestedCount, DmcBrowseRes resBrw) {
        // Asks for one page of the children of contentId. The result XML and the counters land in
        // resBrw, and a negative return means failure. Only logging depends on the outcome; the
        // return value goes back to the caller unchanged.
        int result = ControlPoint_Wrapper.actionBrowse(contentId, "BrowseDirectChildren", fileter,
                startingIndex, requestedCount, sortCriteria, resBrw);

        if (result < 0) {
            MyLog.d(false, TAG, "result:" + result);
        } else {
            MyLog.d(false, TAG, "Step - 1");
            if (resBrw != null) {
                MyLog.d(false, TAG, "resBrw " + resBrw.getResult());
            }
        }
        return result;
    }

    private int browseMetadata(String contentId, String fileter, String sortCriteria,
            int startingIndex, int requestedCount, DmcBrowseRes resBrw) {
        // Same wrapper call with the BrowseMetadata flag, which describes contentId itself rather
        // than listing its children.
        int result = ControlPoint_Wrapper.actionBrowse(contentId, "BrowseMetadata", fileter,
                startingIndex, requestedCount, sortCriteria, resBrw);

        if (result < 0) {
            MyLog.d(false, TAG, "result:" + result);
        } else {
            MyLog.d(false, TAG, "Step - 1");
            if (resBrw != null) {
                MyLog.d(false, TAG, "resBrw " + resBrw.getResult());
            }
        }
        return result;
    }

    /**
     * Returns the last volume event applied by notify_subscriber_callback, or null until one has
     * been applied.
     */
    public SubscribeVolumeData getVolumeData() {
        return mVolumeData;
    }

    /**
     * Returns the last successfully parsed transport event, or null until the first one arrives.
     */
    public SubscribeTransportData getTransportData() {
        return mTransportData;
    }

    public static SubscribeTransportData parseEventMessageForDmrAVTransport(String xml) {
        // Parses an AVTransport LastChange event. replace() first decodes the escaped Event
        // document into markup the pull parser accepts. The method returns null when setInput
        // rejects the input or parsing or reading throws.
        String s = replace(xml);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(s));
        } catch (XmlPullParserException e) {
            MyLog.d(false, TAG, "Parse Error:" + s);
            return null;
        }

        // The no-change markers are the starting values, so a field the event does not mention is
        // reported as unchanged rather than as a real value.
        int state = SubscribeTransportData.TRANSPORT_STATE_NO_CHANGE;
        String currentUri = SubscribeTransportData.TRANSPORT_CURRENTURI_NO_CHANGE;
        String title = "";
        String mimeType = "";
        // Stays null unless a CurrentTransportActions value contains X_DLNA_PS=.
        ArrayList<String> currentTransportActions = null;
        try {
            int type = xmlPullParser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG: {
                    final String tagName = xmlPullParser.getName();
                    // Only PLAYING, STOPPED, PAUSED_PLAYBACK and NO_MEDIA_PRESENT are mapped. Any
                    // other value, such as TRANSITIONING, leaves the state at its no-change
                    // marker.
                    if (tagName.equalsIgnoreCase(TAG_NAME_TRANSPORT_STATE)) {
                        String element = xmlPullParser.getAttributeValue(null,
                                ATTRIBUTE_NAME_VALUE);
                        if (element != null) {
                            if (element.equalsIgnoreCase("PLAYING")) {
                                state = SubscribeTransportData.TRANSPORT_STATE_PLAY;
                            } else if (element.equalsIgnoreCase("STOPPED")) {
                                state = SubscribeTransportData.TRANSPORT_STATE_STOP;
                            } else if (element.equalsIgnoreCase("PAUSED_PLAYBACK")) {
                                state = SubscribeTransportData.TRANSPORT_STATE_PAUSE;
                            } else if (element.equalsIgnoreCase("NO_MEDIA_PRESENT")) {
                                state = SubscribeTransportData.TRANSPORT_STATE_NO_MEDIA;
                            }
                            MyLog.d(false, TAG, "TRANSPORT STATE : " + element);
                        }
                    } else if (tagName.equalsIgnoreCase(TAG_NAME_CURRENT_TRACK_URI)) {
                        // A CurrentTrackURI element without a val attribute sets currentUri to
                        // null rather than leaving the no-change marker.
                        currentUri = xmlPullParser.getAttributeValue(null, ATTRIBUTE_NAME_VALUE);
                        // Mended: replace() leaves &amp; undecoded, so a URI with & came out as
                        // &amp; and never equalled the res URL the app had set.
                        if (currentUri != null) {
                            currentUri = currentUri.replace("&amp;", "&");
                        }
                        MyLog.d(false, TAG, "CURRENT TRACK URI : " + currentUri);
                    } else if (tagName.equalsIgnoreCase(TAG_NAME_CURRENT_TRANSPORT_ACTIONS)) {
                        String element = xmlPullParser.getAttributeValue(null,
                                ATTRIBUTE_NAME_VALUE);
                        // Everything after the keyword is taken as the list, and the actions
                        // before it are dropped. For val "Play,Stop,X_DLNA_PS=-2\,2", the tail
                        // "-2\,2" loses its backslash to become "-2,2" and then splits into "-2"
                        // and "2".
                        String playSpeedKeyword = "X_DLNA_PS=";
                        if (element != null) {
                            int playSpeedIndex = element.indexOf(playSpeedKeyword);
                            if (playSpeedIndex != -1) {
                                String playSpeedStr = element.substring(playSpeedIndex
                                        + playSpeedKeyword.length());
                                playSpeedStr = playSpeedStr.replace("\\", "");
                                String[] playSpeedStrArray = playSpeedStr.split(",");
                                currentTransportActions = new ArrayList<String>(
                                        Arrays.asList(playSpeedStrArray));
                            }
                        }
                    } else if (tagName.equalsIgnoreCase(TAG_NAME_TRANSPORT_URI_METADATA)) {
                        String element = xmlPullParser.getAttributeValue(null,
                                ATTRIBUTE_NAME_VALUE);
                        // The keywords expect the inner metadata to still carry one level of
                        // escaping, which is why they contain &gt; and &lt; instead of angle
                        // brackets.
                        String startTitleKeyword = "dc:title&gt;";
                        String endTitleKeyword = "&lt;/dc:title";

                        if (element != null) {
                            int start = element.indexOf(startTitleKeyword);
                            int end = element.indexOf(endTitleKeyword);
                            if (start != -1) {
                                // "…dc:title&gt;Song&lt;/dc:title…" gives "Song".
                                title = element.substring(start + startTitleKeyword.length(), end);
                            }

                            // The mime type runs from the end of the header to the next colon.
                            // "protocolInfo=&quot;http-get:*:audio/flac:*&quot;" gives
                            // "audio/flac".
                            start = element.indexOf(META_DATA_MIME_TYPE_HEADER);
                            end = element.indexOf(":",
                                    start + META_DATA_MIME_TYPE_HEADER.length());
                            if (start != -1) {
                                mimeType = element.substring(start + META_DATA_MIME_TYPE_HEADER.length(), end);
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                type = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            MyLog.d(false, TAG, "XmlPullParserException empty?" + e);
            return null;
        } catch (IOException e) {
            MyLog.d(false, TAG, "IOException");
            return null;
        }
        return new SubscribeTransportData(state, currentUri, currentTransportActions, title,
                mimeType);
    }

    public static SubscribeVolumeData parseEventMessageForDmrVolume(String xml) {

        SubscribeVolumeData data = null;

        String s = replace(xml);
        XmlPullParser xmlPullParser = Xml.newPullParser();
        int volume = -1;
        boolean isMute;
        try {
            xmlPullParser.setInput(new StringReader(s));
        } catch (XmlPullParserException e) {
            MyLog.d(false, TAG, "Parse Error:" + s);
            return data;
        }

        isMute = false;
        try {
            int type = xmlPullParser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    final String tagName = xmlPullParser.getName();
                    if (tagName.equalsIgnoreCase(TAG_NAME_VOLUME)) {
                        String vol = xmlPullParser.getAttributeValue(null, ATTRIBUTE_NAME_VALUE);
                        if (vol != null) {
                            volume = Integer.valueOf(vol);
                        }
                    } else if (tagName.equalsIgnoreCase(TAG_NAME_MUTE)) {
                        String element = xmlPullParser.getAttributeValue(null,
                                ATTRIBUTE_NAME_VALUE);
                        if (element != null) {
                            if (Integer.valueOf(element) == 1) {
                                isMute = true;
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
                }
                type = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            MyLog.d(false, TAG, "XmlPullParserException empty?" + e);
            return data;
        } catch (IOException e) {
            MyLog.d(false, TAG, "IOException");
            return data;
        }
        data = new SubscribeVolumeData(volume, isMute);
        return data;
    }

    /**
     * Decodes only these three entities and leaves &amp; alone, which keeps the inner level of
     * escaping in nested metadata intact. The patterns contain no regex metacharacters, so
     * replaceAll acts as a literal replace. A null input throws NullPointerException.
     */
    private static String replace(String string) {
        return string.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
    }

    /**
     * Receives subscription events, tagged by notify_path with the tag given to regSubscribe. AT1
     * and RC1 payloads are parsed and applied. Any other path, including CM1, is only logged, and
     * a null path is ignored. event_key and msg_size appear only in the log line.
     */
    public void notify_subscriber_callback(String notify_path, int event_key, String message,
            int msg_size) {
        if (notify_path == null) {
            return;
        } else {
            MyLog.d(false, TAG, "notify_callback:" + notify_path + ":" + event_key + ":" + message
                    + ":" + msg_size);

            if (notify_path.equals("AT1")) {
                SubscribeTransportData transportData = parseEventMessageForDmrAVTransport(message);
                if (transportData != null) {
                    // Snapshot taken before the event is applied, so a message is posted only when
                    // the shared renderer status actually changes.
                    int TransportStatus = Defines.getRendererTransportStatus();
                    if (!transportData.equals(mTransportData)) {
                        // NO_MEDIA and the no-change marker fall to default and leave the status
                        // as it was.
                        switch (transportData.getState()) {
                        case SubscribeTransportData.TRANSPORT_STATE_PLAY:
                            Defines.setRendererTransportStatus(Defines.PLAYING);
                            break;
                        case SubscribeTransportData.TRANSPORT_STATE_PAUSE:
                            Defines.setRendererTransportStatus(Defines.PAUSED_PALYBACK);
                            break;
                        case SubscribeTransportData.TRANSPORT_STATE_STOP:
                            Defines.setRendererTransportStatus(Defines.STOPPED);
                            break;
                        default:
                            break;
                        }
                        String currentUri = transportData.getCurrentUri();
                        // The URI is stored only when it does not begin with the no-change marker.
                        // So events without CurrentTrackURI leave the previous track URI in
                        // Defines.
                        if (currentUri.indexOf(SubscribeTransportData.TRANSPORT_CURRENTURI_NO_CHANGE) != 0) {
                            Defines.setCurrentTrackURI(currentUri);
                        }
                    }
                    // Stored even when equal to the previous event, so the next event is compared
                    // against the latest one.
                    mTransportData = transportData;

                    // Example: the status is PLAYING and the event says PAUSED_PLAYBACK. The
                    // status changes, so the playing handler receives MESSAGE_UPDATE_STATUS. A
                    // repeated PLAYING event posts nothing.
                    if (TransportStatus != Defines.getRendererTransportStatus()) {
                        sendMessageHandlerPlaying(MESSAGE_UPDATE_STATUS);
                    }
                }
            }
            if (notify_path.equals("RC1")) {
                SubscribeVolumeData volumeData = parseEventMessageForDmrVolume(message);
                if (volumeData != null) {
                    // Unlike the transport branch, the volume data is replaced and the handler
                    // notified only when the new data differs. So repeated identical volume events
                    // post nothing. Mute is written to Defines as 1 or 0.
                    if (!volumeData.equals(mVolumeData)) {
                        Defines.setVolumeRender(volumeData.getVolume());

                        if (volumeData.isMute()) {
                            Defines.setMuteRender(1);
                        } else {
                            Defines.setMuteRender(0);
                        }
                        mVolumeData = volumeData;

                        sendMessageHandlerPlaying(MESSAGE_UPDATE_VOLUME);
                    }
                }
            }
        }

    }

    /**
     * With getWifiState fixed at true and getDataState fixed at false, the result comes down to
     * whether startUpnpd(dbPath) returns a non-negative value.
     */
    public boolean init(WifiManager wifi, TelephonyManager telephony, String dbPath) {
        boolean rc = false;

        MyLog.i(false, TAG, " init start dbPath:[" + dbPath + "]");

        if (getWifiState(wifi)) {
            if (!getDataState(telephony)) {
                int result = ControlPoint_Wrapper.startUpnpd(dbPath);
                if (result >= 0) {
                    rc = true;
                    MyLog.i(false, TAG, " init end");
                }
            }
        }
        return rc;
    }

    /**
     * The steps run in a set order. The DMS and all four searches stop first, then the
     * subscriptions are cancelled while the selected UUIDs are still set, because each unsubscribe
     * looks them up. Only after that is the daemon stopped. The UUIDs themselves are not cleared
     * here.
     */
    public synchronized void release() {
        MyLog.i(false, TAG, " release start");
        if (isStartServerDMS()) {
            endDMS();
        }
        stopMSearchMediaServer();
        stopMSearchMediaRenderer();
        stopMSearchMediaServerUUID();
        stopMSearchMediaRendererUUID();
        unRegSubscribeRenderingControl();
        unRegSubscribeConnectionManager();
        unRegSubscribeAVTransport();
        ControlPoint_Wrapper.stopUpnpd();
        // Only these three handlers are cleared here. The selected-server, selected-renderer and
        // M-SEARCH handlers keep their references.
        setHandlerServer(null);
        setHandlerRenderer(null);
        setHandlerPlaying(null);
        MyLog.i(false, TAG, " release end");
    }

    /**
     * Returns null without calling the wrapper when uuid is null or empty.
     */
    public String getFriendlyName(String uuid) {
        String friendlyName = null;

        if (!TextUtils.isEmpty(uuid)) {
            friendlyName = ControlPoint_Wrapper.getFriendlyName(uuid);
        }
        return friendlyName;
    }

    /**
     * Creates a fresh DeviceList and registers it with the wrapper before requesting devices of
     * devtype. Holding lockDeviceList keeps a concurrent call from swapping the registered list
     * between those two wrapper calls.
     */
    public DeviceList getDeviceList(int devtype) {

        DeviceList devList;

        MyLog.i(false, TAG, " getDeviceList start[" + devtype + "]");

        synchronized (lockDeviceList) {
            devList = new DeviceList();
            ControlPoint_Wrapper.setDeviceListInstance(devList);
            ControlPoint_Wrapper.getDeviceList(devtype);
        }
        MyLog.i(false, TAG, " getDeviceList end[" + devList.size() + "]");
        return devList;
    }

    public void startMSearchMediaServer() {
        // The no-argument forms pass 0 as the clear argument.
        ControlPoint_Wrapper.startMsrchMediaServer(0);
    }

    public void startMSearchMediaServer(int clear) {
        ControlPoint_Wrapper.startMsrchMediaServer(clear);
    }

    public void stopMSearchMediaServer() {
        ControlPoint_Wrapper.stopMsrchMediaServer();
    }

    public void startMSearchMediaRenderer() {
        ControlPoint_Wrapper.startMsrchMediaRenderer(0);
    }

    public void startMSearchMediaRenderer(int clear) {
        ControlPoint_Wrapper.startMsrchMediaRenderer(clear);
    }

    public void stopMSearchMediaRenderer() {
        ControlPoint_Wrapper.stopMsrchMediaRenderer();
    }

    /**
     * Starts a background loop that sends an M-SEARCH for one server UUID every 15 seconds until
     * it is stopped or replaced. Any running loop is stopped first. With an empty UUID the old
     * loop is still stopped, but no new one starts. Every pass where msearch returns 0 posts
     * MESSAGE_NOT_FOUND_MEDIA_SERVER, so a missing server produces one message every 15 seconds.
     */
    public void startMSearchMediaServerUUID(final String mediaServerUUID) {

        // 前のMSEARCHが実行中の場合は停止します。
        if (threadMSearchMediaServer != null) {
            Thread interruptThread = threadMSearchMediaServer;
            // The field is cleared before the interrupt. That way the old thread fails its loop
            // check as soon as the interrupt wakes it from sleep.
            threadMSearchMediaServer = null;
            interruptThread.interrupt();
        }

        {
            if (!TextUtils.isEmpty(mediaServerUUID)) {
                if (threadMSearchMediaServer == null) {
                    // 指定されたUUIDのMEDIA SERVERをMSEARCHするためのThreadを起動します。
                    threadMSearchMediaServer = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Thread thisThread = Thread.currentThread();
                            while (threadMSearchMediaServer == thisThread) {
                                final String uuid;
                                // "1234" is sent as "uuid:1234", while a value that already has
                                // the prefix is sent unchanged.
                                if (mediaServerUUID.startsWith("uuid:")) {
                                    uuid = mediaServerUUID;
                                } else {
                                    uuid = "uuid:" + mediaServerUUID;
                                }
                                int searchResult = ControlPoint_Wrapper.msearch(uuid);
                                if (0 == searchResult) {
                                    MyLog.e(false, TAG, "MSEARCH Media Server not found [" + uuid
                                            + "]");

                                    // 指定されたUUIDのMEDIA SERVERが見つかりません。
                                    sendMessageHandlerMSearch(MESSAGE_NOT_FOUND_MEDIA_SERVER);
                                }
                                try {
                                    // A stop's interrupt lands here. The exception is swallowed,
                                    // and the while check ends the loop because the field no
                                    // longer names this thread. If the interrupt arrives during
                                    // msearch, the flag stays set and this sleep throws at once.
                                    Thread.sleep(15000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    });
                    threadMSearchMediaServer.start();
                }
            }
        }
    }

    public void startMSearchMediaServerUUID() {
        // Restarts the search for the currently selected server. With no server selected, this
        // only stops a running loop.
        String uuid = getMediaServerUUID();
        startMSearchMediaServerUUID(uuid);
    }

    public void stopMSearchMediaServerUUID() {
        // Same hand-off as in the start method: clear the field, then interrupt, so the loop exits
        // without waiting out its 15-second sleep.
        if (threadMSearchMediaServer != null) {
            Thread interruptThread = threadMSearchMediaServer;
            threadMSearchMediaServer = null;
            interruptThread.interrupt();
        }
    }

    /**
     * Renderer counterpart of startMSearchMediaServerUUID. It has its own thread field, and each
     * miss posts MESSAGE_NOT_FOUND_MEDIA_RENDERER.
     */
    public void startMSearchMediaRendererUUID(final String mediaRendererUUID) {

        // 前のMSEARCHが実行中の場合は停止します。
        if (threadMSearchMediaRenderer != null) {
            Thread interruptThread = threadMSearchMediaRenderer;
            threadMSearchMediaRenderer = null;
            interruptThread.interrupt();
        }

        {
            if (!TextUtils.isEmpty(mediaRendererUUID)) {
                if (threadMSearchMediaRenderer == null) {
                    // 指定されたUUIDのMEDIA RENDERERをMSEARCHするためのThreadを起動します。
                    threadMSearchMediaRenderer = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Thread thisThread = Thread.currentThread();
                            while (threadMSearchMediaRenderer == thisThread) {
                                final String uuid;
                                if (mediaRendererUUID.startsWith("uuid:")) {
                                    uuid = mediaRendererUUID;
                                } else {
                                    uuid = "uuid:" + mediaRendererUUID;
                                }
                                int searchResult = ControlPoint_Wrapper.msearch(uuid);
                                if (0 == searchResult) {
                                    MyLog.e(false, TAG, "MSEARCH Media Renderer not found [" + uuid
                                            + "]");

                                    // 指定されたUUIDのMEDIA RENDERERが見つかりません。
                                    sendMessageHandlerMSearch(MESSAGE_NOT_FOUND_MEDIA_RENDERER);
                                }
                                try {
                                    // As in the server loop, an interrupt from a stop ends the
                                    // wait early, and the loop check then finds the field changed.
                                    Thread.sleep(15000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    });

                    threadMSearchMediaRenderer.start();
                }
            }
        }
    }

    public void startMSearchMediaRendererUUID() {
        // Restarts the search for the selected renderer, or just stops it when none is selected.
        String uuid = getMediaRendererUUID();
        startMSearchMediaRendererUUID(uuid);
    }

    public void stopMSearchMediaRendererUUID() {
        if (threadMSearchMediaRenderer != null) {
            Thread interruptThread = threadMSearchMediaRenderer;
            threadMSearchMediaRenderer = null;
            interruptThread.interrupt();
        }
    }

    public synchronized boolean setMediaServer(String uuid) {
        // The previous selection is cleared first, so any failure leaves no server selected. The
        // UUID is stored only after the wrapper returns a non-negative result, so
        // getMediaServerUUID never reports a server the wrapper rejected.
        boolean isSuccess = false;

        MyLog.i(false, TAG, "setMediaServer start[" + uuid + "]");
        clearMediaServerUUID(); // クリア

        if (TextUtils.isEmpty(uuid)) {
            MyLog.i(false, TAG, "setMediaServer error - 1");
        } else {
            int result = ControlPoint_Wrapper.setMediaServer(uuid);

            if (result < 0) {
                MyLog.i(false, TAG, "setMediaServer error - 2 - [" + result + "]");
            } else {
                isSuccess = true;
                setMediaServerUUID(uuid); // 設定
                MyLog.i(false, TAG, "setMediaServer end");
            }
        }

        return isSuccess;
    }

    public synchronized boolean setMediaRenderer(String uuid) {
        // Same clear-then-store rule as setMediaServer, applied to the renderer UUID. Transport
        // queries and subscriptions read the UUID stored here.
        boolean isSuccess = false;
        MyLog.i(false, TAG, "setMediaRenderer start[" + uuid + "]");

        clearMediaRendererUUID(); // クリア

        if (TextUtils.isEmpty(uuid)) {
            MyLog.i(false, TAG, "setMediaRenderer error - 1");
        } else {
            int result = ControlPoint_Wrapper.setMediaRenderer(uuid);

            if (result < 0) {
                MyLog.i(false, TAG, "setMediaRenderer error - 2 - [" + result + "]");
            } else {
                isSuccess = true;
                setMediaRendererUUID(uuid); // 設定
                MyLog.i(false, TAG, "setMediaRenderer end");
            }
        }
        return isSuccess;
    }

    //---------------------------------------------------------------------
    public ArrayList<BrowseData> actionBrowse(String objId) {
        // Starts browsing at the first child.
        return actionBrowse(objId, 0);
    }

    public ArrayList<BrowseData> actionBrowse(String objId, int startingIndex) {
        // Fetches one page of up to 20 children of objId, with filter "*" and no sort, and
        // converts them to BrowseData. Returns null on failure, with both paging counters reset to
        // 0.
        final int paging = 20;
        MyLog.i(false, TAG, "actionBrowse start idx[" + startingIndex + "]");

        synchronized (lockBrowse) {
            ArrayList<BrowseData> list;

            DmcBrowseRes brw = new DmcBrowseRes();
            int result = browseDirectChildren(objId, "*", "", startingIndex, paging, brw);

            if (result >= 0) {
                // The parsed items are kept in contentsDatas as well as being converted into the
                // returned list.
                contentsDatas = BrowseResultsXmlPaser.parse(brw.getResult());
                list = new ArrayList<BrowseData>();
                for (int i = 0; i < contentsDatas.size(); i++) {

                    String name = contentsDatas.get(i).getTitle();
                    String id = contentsDatas.get(i).getId();
                    String parentId = contentsDatas.get(i).getParentId();
                    String album = contentsDatas.get(i).getAlbum();
                    String artist = contentsDatas.get(i).getArtist();
                    String albumArtURI = contentsDatas.get(i).getAlbumArtURI();
                    String date = contentsDatas.get(i).getDate();

                    ArrayList<BrowseResData> browseResData = new ArrayList<BrowseResData>();

                    // An item with no res entries gets one BrowseResData of empty strings, so
                    // every kept item carries at least one entry.
                    if (contentsDatas.get(i).getResData().size() > 0) {
                        for (int j = 0; j < contentsDatas.get(i).getResData().size(); j++) {
                            if (contentsDatas.get(i).getOneResData(j) != null) {
                                String url = contentsDatas.get(i).getOneResData(j).getContentUri();
                                String duration = contentsDatas.get(i).getOneResData(j).getDuration();
                                String protocolInfo = contentsDatas.get(i).getOneResData(j)
                                        .getProtocolInfo();
                                MyLog.d(false, TAG, "url:" + url);
                                MyLog.d(false, TAG, "duration:" + duration);
                                MyLog.d(false, TAG, "protocolInfo:" + protocolInfo);
                                browseResData
                                        .add(new BrowseResData(duration, protocolInfo, url));
                            }
                        }
                    } else {
                        browseResData.add(new BrowseResData("", "", ""));
                    }

                    // Containers are flagged false and audio items true. Items of any other class
                    // are skipped, so the list can be shorter than the number the server returned.
                    // Every entry gets null as its ninth constructor argument.
                    if (contentsDatas.get(i).isContainer()) {
                        list.add(new BrowseData(name, id, parentId, false,
                                artist, album, albumArtURI, date, null, browseResData));
                    } else if (contentsDatas.get(i).isObjectClassAudio()) {
                        list.add(new BrowseData(name, id, parentId, true, artist,
                                album, albumArtURI, date, null, browseResData));
                    }
                }

                // These counts come from the server response, not from the list. For example, with
                // 45 total matches, a caller paging by 20 would request from 0, 20 and 40, and the
                // last page holds 5 items.
                browseNumberReturned = brw.getNumberReturned();
                browseTotalMatches = brw.getTotalMatches();
            } else {
                list = null;
                browseNumberReturned = 0;
                browseTotalMatches = 0;
                MyLog.i(false, TAG, "actionBrowse end[null]");
                return list;
            }
            MyLog.i(false, TAG, "actionBrowse end[ok]");
            return list;
        }
    }

    public int getBrowseNumberReturned() {
        // These counter reads are not synchronized, even though the values are written under
        // lockBrowse. Read them after actionBrowse returns to get that call's page.
        return browseNumberReturned;
    }

    public int getBrowseTotalMatches() {
        return browseTotalMatches;
    }

    //---------------------------------------------------------------------
    public synchronized TransportInfoData actionGetTransportInfo() {
        // Returns null when no renderer is selected or the wrapper result is negative. Otherwise
        // it wraps the reported transport state and status.
        TransportInfoData info = null;

        MyLog.i(false, TAG, "actionGetTransportInfo() start");
        String uuid = getMediaRendererUUID();
        if (!TextUtils.isEmpty(uuid)) {
            DmcTransportInfoRes tinfoRes = new DmcTransportInfoRes();
            int result = ControlPoint_Wrapper.actionGetTransportInfo(1, 0, tinfoRes);
            if (result >= 0) {
                MyLog.d(false, TAG, "CurrentTransportState:"
                        + tinfoRes.getCurrentTransportState());
                MyLog.d(false, TAG, "CurrentTransportStatus:"
                        + tinfoRes.getCurrentTransportStatus());
                MyLog.d(false, TAG, "CurrentSpeed:" + tinfoRes.getCurrentSpeed());
                info = new TransportInfoData(tinfoRes.getCurrentTransportState(),
                        tinfoRes.getCurrentTransportStatus());
                MyLog.i(false, TAG, "actionGetTransportInfo() end");
                return info;
            }
        }
        MyLog.i(false, TAG, "actionGetTransportInfo() end[null]");
        return info;
    }

    //---------------------------------------------------------------------
    public synchronized int actionGetVolume() {
        int volume;
        // A negative wrapper result is reported as 0, so a failure looks like volume 0 to the
        // caller. Otherwise the result itself is the volume.
        int result = ControlPoint_Wrapper.actionGetVolume(0, "Master");
        if (result < 0) {
            volume = 0;
        } else {
            volume = result;
        }
        return volume;
    }

    public synchronized int actionSetVolume(int volume) {
        // Returns the wrapper result unchanged; no range check is made on volume here.
        int result = ControlPoint_Wrapper.actionSetVolume(0, "Master", volume);
        MyLog.d(false, TAG, "result:" + result);
        return result;
    }

    public synchronized int actionGetMute() {
        // Returns the wrapper result as is, so the caller must tell a mute value from an error
        // code.
        int result = ControlPoint_Wrapper.actionGetMute(0, "Master");
        return result;
    }

    public synchronized int actionSetMute(final int desiredMute) {
        int retVal = 0;
        // Only 0 and 1 reach the wrapper. Any other value returns -99 without a call.
        if (desiredMute == 0 || desiredMute == 1) {
            // desiredMute は (0 = off ,1 = on)
            retVal = ControlPoint_Wrapper.actionSetMute(0, "Master", desiredMute);
        } else {
            retVal = -99;
        }
        return retVal;
    }

    //---------------------------------------------------------------------
    public synchronized DmcPositionInfoRes actionGetPositionInfo() {
        // Returns null when no renderer is selected or the wrapper result is negative. Otherwise
        // it returns the filled response, including duration and relative and absolute times.
        MyLog.i(false, TAG, "actionGetPositionInfo() start");
        String uuid = getMediaRendererUUID();
        if (!TextUtils.isEmpty(uuid)) {
            DmcPositionInfoRes res = new DmcPositionInfoRes();
            int result = ControlPoint_Wrapper.actionGetPositionInfo(1, 0, res);
            if (result >= 0) {
                MyLog.d(false, TAG, "TrackDuration : " + res.getTrackDuration());
                MyLog.d(false, TAG, "RelTime : " + res.getRelTime());
                MyLog.d(false, TAG, "AbsTime : " + res.getAbsTime());
                MyLog.i(false, TAG, "actionGetPositionInfo() end");
                return res;
            }
        }
        MyLog.i(false, TAG, "actionGetPositionInfo() end[null]");
        return null;
    }

    //---------------------------------------------------------------------
    public void actionGetCurrentConnectionInfo() {
    }

    //---------------------------------------------------------------------
    public synchronized DmcMediaInfoRes actionGetMediaInfo() {
        // Unlike the transport and position queries, this does not check for a selected renderer
        // first. It returns null when the wrapper result is negative.
        MyLog.i(false, TAG, "actionGetMediaInfo start");

        DmcMediaInfoRes infoRes = null;
        infoRes = new DmcMediaInfoRes();

        int result = ControlPoint_Wrapper.actionGetMediaInfo(1, 0, infoRes);
        if (result >= 0) {
            MyLog.d(false, TAG, "CurrentTransportState:" + infoRes.getCurrentUri());
            MyLog.d(false, TAG, "CurrentSpeed:" + infoRes.getCurrentUriMetaData());
            MyLog.d(false, TAG, "CurrentTransportStatus:" + infoRes.getDuration());
            MyLog.i(false, TAG, "actionGetMediaInfo end");
        } else {
            MyLog.i(false, TAG, "actionGetMediaInfo end[null]");
            infoRes = null;
        }
        return infoRes;
    }

    //---------------------------------------------------------------------
    public synchronized int actionSetAVTransportURI(String uuid, String contentId, String contentUri) {
        // Works in two steps. First it browses the item's own metadata (one result, filter "*") on
        // the server named by uuid. Then it hands that DIDL to the renderer together with
        // contentUri. A failed browse returns its negative code, and the renderer is not called.
        MyLog.i(false, TAG, "actionSetAVTransportURI start");
        MyLog.d(false, TAG, "uuid:[" + uuid + "]");
        MyLog.d(false, TAG, "contentId:[" + contentId + "]");
        MyLog.d(false, TAG, "contentUri:[" + contentUri + "]");
        DmcBrowseRes brw = new DmcBrowseRes();
        int result = ControlPoint_Wrapper.actionBrowseFromUUID(uuid, contentId, "BrowseMetadata", "*",
                0, 1, "", brw);

        String metaData;
        if (result < 0) {
            MyLog.d(false, TAG, "result:" + result);
        } else {
            MyLog.d(false, TAG, "Step - 1");
            // The greedy .* reaches from the first opening albumArtURI tag to the last closing one
            // on the same line, since . does not match a line break. So several albumArtURI
            // elements on one line are removed together with everything between them.
            if (brw != null) {
                // albumArtURI はメタデータから除去して渡す
                metaData = brw.getResult().replaceAll("<upnp:albumArtURI.*/upnp:albumArtURI>",
                        "");
                MyLog.d(false, TAG, "metadaya:" + metaData);

                result = ControlPoint_Wrapper.actionSetAVTransportURI(1, 0, contentUri, metaData);
            }
        }
        MyLog.i(false, TAG, "actionSetAVTransportURI end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public int actionSetAVTransportURI(String contentId, String contentUri) {
        // Uses the currently selected server UUID. This overload is not synchronized itself, but
        // the three-argument call it makes is.
        MyLog.i(false, TAG, "actionSetAVTransportURI start");
        MyLog.d(false, TAG, "contentId:[" + contentId + "]");
        MyLog.d(false, TAG, "contentUri:[" + contentUri + "]");
        String uuid = getMediaServerUUID();
        int result = actionSetAVTransportURI(uuid, contentId, contentUri);
        MyLog.i(false, TAG, "actionSetAVTransportURI end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public synchronized int actionPlay() {
        MyLog.i(false, TAG, "actionPlay start");
        // Speed "1" is normal-rate playback in the AVTransport Play action.
        int result = ControlPoint_Wrapper.actionPlay(1, 0, "1");
        MyLog.i(false, TAG, "actionPlay end[" + result + "]");
        return result;
    }

    public synchronized int actionSeek(String duration) {
        MyLog.i(false, TAG, "actionSeek start");
        // duration is the target position in REL_TIME form, such as "0:01:30", passed through as
        // given.
        int result = ControlPoint_Wrapper.actionSeek(1, 0, "REL_TIME", duration);
        MyLog.i(false, TAG, "actionSeek end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public synchronized int actionPause() {
        MyLog.i(false, TAG, "actionPause start");
        // Returns the wrapper result unchanged, with a negative value meaning failure.
        int result = ControlPoint_Wrapper.actionPause(1, 0);
        MyLog.i(false, TAG, "actionPause end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public synchronized int actionStop() {
        MyLog.i(false, TAG, "actionStop start");
        // Like actionPause, returns the wrapper result unchanged.
        int result = ControlPoint_Wrapper.actionStop(1, 0);
        MyLog.i(false, TAG, "actionStop end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public synchronized DmcProtocolInfoRes actionGetProtocolInfo() {

        // Returns null on a negative wrapper result, otherwise the response holding the sink and
        // source lists.
        DmcProtocolInfoRes dmcProtocolInfoRes = new DmcProtocolInfoRes();

        int result = ControlPoint_Wrapper.actionGetProtocolInfo(1, dmcProtocolInfoRes);
        if (result >= 0) {
            MyLog.d(false, TAG, "prococolInfo sink : " + dmcProtocolInfoRes.getSink());
            MyLog.d(false, TAG, "prococolInfo source : " + dmcProtocolInfoRes.getSource());

        } else {
            dmcProtocolInfoRes = null;
        }
        return dmcProtocolInfoRes;
    }

    private String checkSpecificProtocolInfoFlac(String protocolInfo) {
        // Makes flac and x-flac support symmetric. For "http-get:*:audio/flac:*", the result is
        // that string followed by ",http-get:*:audio/x-flac:*". A list with both or neither comes
        // back unchanged. protocolInfo must not be null.
        MyLog.i(false, TAG, "<<checkSpecificProtocolInfoFlac>> before:" + protocolInfo);

        // flac / x-flac の片方だけに対応している場合は、もう片方を追加する
        if ((protocolInfo.indexOf(DMC_PROTOCOL_CHK_FLAC) != -1)
                && (protocolInfo.indexOf(DMC_PROTOCOL_CHK_XFLAC) != -1)) {
            MyLog.d(false, TAG, "<<checkSpecificProtocolInfoFlac>> 両方対応済、不要");
            // 何もしない
        } else if ((protocolInfo.indexOf(DMC_PROTOCOL_CHK_FLAC) == -1)
                && (protocolInfo.indexOf(DMC_PROTOCOL_CHK_XFLAC) == -1)) {
            MyLog.d(false, TAG, "<<checkSpecificProtocolInfoFlac>> 両方未対応、不要");
            // 何もしない
        } else {
            if (protocolInfo.indexOf(DMC_PROTOCOL_CHK_FLAC) != -1) {
                protocolInfo += ("," + DMC_PROTOCOL_XFLAC);
            } else {
                protocolInfo += "," + DMC_PROTOCOL_FLAC;
            }
        }

        MyLog.i(false, TAG, "<<checkSpecificProtocolInfoFlac>> after:" + protocolInfo);
        return protocolInfo;
    }

    private String checkSpecificProtocolInfoWav(String protocolInfo) {
        // Same rule for wav and x-wav. For "http-get:*:audio/x-wav:*", the plain audio/wav entry
        // is appended.
        MyLog.i(false, TAG, "<<checkSpecificProtocolInfoWav>> before:" + protocolInfo);

        // wav / x-wav の片方だけに対応している場合は、もう片方を追加する
        if ((protocolInfo.indexOf(DMC_PROTOCOL_CHK_WAV) != -1)
                && (protocolInfo.indexOf(DMC_PROTOCOL_CHK_XWAV) != -1)) {
            MyLog.d(false, TAG, "<<checkSpecificProtocolInfoWav>> 両方対応済、不要");
            // 何もしない
        } else if ((protocolInfo.indexOf(DMC_PROTOCOL_CHK_WAV) == -1)
                && (protocolInfo.indexOf(DMC_PROTOCOL_CHK_XWAV) == -1)) {
            MyLog.d(false, TAG, "<<checkSpecificProtocolInfoWav>> 両方未対応、不要");
            // 何もしない
        } else {
            if (protocolInfo.indexOf(DMC_PROTOCOL_CHK_WAV) != -1) {
                protocolInfo += ("," + DMC_PROTOCOL_XWAV);
            } else {
                protocolInfo += "," + DMC_PROTOCOL_WAV;
            }
        }

        MyLog.i(false, TAG, "<<checkSpecificProtocolInfoWav>> after:" + protocolInfo);
        return protocolInfo;
    }

    public String getMediaRendererProtocolInfo(String uuid) {
        // Returns the renderer's sink protocol list with the flac and wav pairs completed, cached
        // per UUID. An empty uuid returns null. Only a non-empty sink is cached, so a failed or
        // empty lookup is retried on the next call. Holding the lock across the check and the
        // wrapper call serializes lookups, so one UUID is not fetched twice at the same moment.
        String protocolInfo = null;

        MyLog.i(false, TAG, "getMediaRendererProtocolInfo start uuid:[" + uuid + "]");
        if (TextUtils.isEmpty(uuid)) {
            return protocolInfo;
        }
        synchronized (lockMediaRendererProtocolInfo) {
            if (rendererProtocolInfoMap.containsKey(uuid)) {
                MyLog.i(false, TAG, "rendererProtocolInfoMap get");
                protocolInfo = rendererProtocolInfoMap.get(uuid);
            } else {
                final DmcProtocolInfoRes dmcProtocolInfoRes = new DmcProtocolInfoRes();
                int result = ControlPoint_Wrapper
                        .getMediaRendererProtocolInfo(uuid, dmcProtocolInfoRes);
                if (result >= 0 && dmcProtocolInfoRes != null) {
                    protocolInfo = dmcProtocolInfoRes.getSink();
                    if (!TextUtils.isEmpty(protocolInfo)) {
                        // Flac runs before wav, and each adds at most one entry, so the list grows
                        // by zero, one or two entries.
                        protocolInfo = checkSpecificProtocolInfoFlac(protocolInfo);
                        protocolInfo = checkSpecificProtocolInfoWav(protocolInfo);
                        rendererProtocolInfoMap.put(uuid, protocolInfo);
                    }
                }
            }

            if (!TextUtils.isEmpty(protocolInfo)) {
                MyLog.i(false, TAG, "protocolInfo:[OK]");
            } else {
                MyLog.i(false, TAG, "protocolInfo:[null]");
            }
        }
        MyLog.i(false, TAG, "getMediaRendererProtocolInfo end");
        return protocolInfo;
    }

    //---------------------------------------------------------------------
    public synchronized long actionGetSystemUpdateID() {
        MyLog.i(false, TAG, "actionGetSystemUpdateID start");
        // Passes the wrapper's value through, logging it before returning.
        long result = ControlPoint_Wrapper.actionGetSystemUpdateID();
        MyLog.i(false, TAG, "actionGetSystemUpdateID end[" + result + "]");
        return result;
    }

    //---------------------------------------------------------------------
    public synchronized void subscribeRenderingControl() {
        // Requires a selected renderer. With none, nothing is subscribed and no error is reported.
        // The "RC1" tag is what notify_subscriber_callback later sees as notify_path.
        MyLog.i(false, TAG, "subscribeRenderingControl start");

        String uuid = getMediaRendererUUID();

        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.regSubscribe(uuid, RENDERER_SERVICE_RC1, "RC1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<RenderingControl>> subscribe ok");

            } else {
                MyLog.d(false, TAG, "<<RenderingControl>> subscribe ng");
            }
        }
        MyLog.i(false, TAG, "subscribeRenderingControl end");
    }

    public synchronized void subscribeAVTransport() {
        // Registers for AVTransport events on the selected renderer under tag "AT1". These events
        // feed the transport branch of notify_subscriber_callback.
        MyLog.i(false, TAG, "subscribeAVTransport start");

        String uuid = getMediaRendererUUID();

        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.regSubscribe(uuid, RENDERER_SERVICE_AT1, "AT1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<AVTransport>> subscribe ok");

            } else {
                MyLog.d(false, TAG, "<<AVTransport>> subscribe ng");
            }
        }
        MyLog.i(false, TAG, "subscribeAVTransport end");
    }

    public synchronized void subscribeConnectionManager() {
        // Subscribes on the selected server, not the renderer. notify_subscriber_callback only
        // logs events arriving under "CM1".
        MyLog.i(false, TAG, "subscribeConnectionManager start");
        String uuid = getMediaServerUUID();
        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.regSubscribe(uuid, SERVER_SERVICE_CM1, "CM1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<ConnectionManager>> subscribe ok");

            } else {
                MyLog.d(false, TAG, "<<ConnectionManager>> subscribe ng");
            }
        }
        MyLog.i(false, TAG, "subscribeConnectionManager end");
    }

    public synchronized void unRegSubscribeRenderingControl() {
        // The UUID is looked up at call time, so this must run before the renderer selection is
        // changed or cleared. Otherwise it targets the new renderer or does nothing.
        MyLog.i(false, TAG, "unRegSubscribeRenderingControl start");
        String uuid = getMediaRendererUUID();
        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.unRegSubscribe(uuid, "RC1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<RenderingControl>> subscribe unregist ok");

            } else {
                MyLog.d(false, TAG, "<<RenderingControl>> subscribe unregist ng");
            }
        }
        MyLog.i(false, TAG, "unRegSubscribeRenderingControl end");
    }

    public synchronized void unRegSubscribeAVTransport() {
        // Same timing rule as unRegSubscribeRenderingControl: call it while the renderer that
        // holds the AT1 subscription is still selected.
        MyLog.i(false, TAG, "unRegSubscribeAVTransport start");

        String uuid = getMediaRendererUUID();

        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.unRegSubscribe(uuid, "AT1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<AVTransport>> subscribe unregist ok");

            } else {
                MyLog.d(false, TAG, "<<AVTransport>> subscribe unregist ng");
            }
        }
        MyLog.i(false, TAG, "unRegSubscribeAVTransport end");
    }

    public synchronized void unRegSubscribeConnectionManager() {
        // Uses the server UUID, so it must run before setMediaServer or clearMediaServerUUID
        // changes it.
        MyLog.i(false, TAG, "unRegSubscribeConnectionManager start");
        String uuid = getMediaServerUUID();
        if (!TextUtils.isEmpty(uuid)) {
            int result = ControlPoint_Wrapper.unRegSubscribe(uuid, "CM1");

            if (result >= 0) {
                MyLog.d(false, TAG, "<<ConnectionManager>> subscribe unregist ok");

            } else {
                MyLog.d(false, TAG, "<<ConnectionManager>> subscribe unregist ng");
            }
        }

        MyLog.i(false, TAG, "unRegSubscribeConnectionManager end");
    }

    //---------------------------------------------------------------------
    public synchronized boolean isDisabledDMS() {
        return isDisabledDMS;
    }

    public synchronized boolean isInitDMS() {
        return isInitDMS;
    }

    public synchronized boolean isStartServerDMS() {
        return isStartServerDMS;
    }

    public synchronized int initDMS(String v, String i, String a) {
        // While disabled, returns -999 and clears both state flags without calling the wrapper. On
        // success only isInitDMS is set, and a failure leaves the flags as they were.
        MyLog.i(false, TAG, "initDMS start[" + v + "][" + i + "][" + a + "]");
        int ret;
        if (isDisabledDMS) {
            ret = -999;
            isInitDMS = false;
            isStartServerDMS = false;
        } else {
            ret = ControlPoint_Wrapper.initDMS(v, i, a);
            if (ret >= 0) {
                isInitDMS = true;
            }
        }
        MyLog.i(false, TAG, "initDMS end[" + ret + "]");
        return ret;
    }

    // サーバー関連
    public synchronized int startServerDMS(String friendlyName, String jpegSim,
            String jpegLrg, String pngSim, String pngLrg) {
        // Returns -999 while disabled. isStartServerDMS is set only on a non-negative result. The
        // friendly name and the four image arguments are passed through unchanged.
        int ret;
        MyLog.i(false, TAG, "startServerDMS start[" + friendlyName + "]");
        if (isDisabledDMS) {
            ret = -999;
        } else {
            ret = ControlPoint_Wrapper.startServerDMS(friendlyName,
                    jpegSim, jpegLrg, pngSim, pngLrg);
            if (ret >= 0) {
                isStartServerDMS = true;
            }
        }

        MyLog.i(false, TAG, "startServerDMS end[" + ret + "]");
        return ret;
    }

    public synchronized int stopServerDMS() {
        // Returns -999 while disabled. isStartServerDMS is cleared only when the wrapper reports
        // success.
        MyLog.i(false, TAG, "stopServerDMS start");
        int ret;
        if (isDisabledDMS) {
            ret = -999;
        } else {
            ret = ControlPoint_Wrapper.stopServerDMS();
            if (ret >= 0) {
                isStartServerDMS = false;
            }
        }

        MyLog.i(false, TAG, "stopServerDMS end[" + ret + "]");
        return ret;
    }

    // CD関連
    public synchronized int addContentDMS(String path, String thumbPath, String resAttribute,
            DmsContentDetail contentDetail, ArrayList<BrowseResData> browseResData) {
        // Registers a file with the local server. For each res entry in the returned metadata, it
        // appends a BrowseResData to the caller's browseResData list, or one of empty strings for
        // an item with none. The list is appended to, never cleared, and is left untouched when
        // the wrapper fails. The local contentsDatas hides the field of the same name, so the last
        // browse result is not disturbed.
        MyLog.i(false, TAG, "addContentDMS start");
        DmsContentMetaDataRes dmsContentMetaDataRes = new DmsContentMetaDataRes();
        int ret = ControlPoint_Wrapper.addContentDMS(path, thumbPath, resAttribute, contentDetail,
                dmsContentMetaDataRes);

        if (ret >= 0) {
            ArrayList<ContentsData> contentsDatas = BrowseResultsXmlPaser
                    .parse(dmsContentMetaDataRes.getContentMetaData());

            MyLog.i(false, TAG, "ContentMetaData size : " + contentsDatas.size());

            for (int i = 0; i < contentsDatas.size(); i++) {
                if (contentsDatas.get(i).getResData().size() > 0) {
                    for (int j = 0; j < contentsDatas.get(i).getResData().size(); j++) {
                        if (contentsDatas.get(i).getOneResData(j) != null) {
                            String url = contentsDatas.get(i).getOneResData(j)
                                    .getContentUri();
                            String duration = contentsDatas.get(i).getOneResData(j)
                                    .getDuration();

                            String protocolInfo = contentsDatas.get(i).getOneResData(j)
                                    .getProtocolInfo();

                            MyLog.d(false, TAG, "url:" + url);
                            MyLog.d(false, TAG, "duration:" + duration);
                            MyLog.d(false, TAG, "protocolInfo:" + protocolInfo);

                            browseResData
                                    .add(
                                            new BrowseResData(
                                                    duration,
                                                    protocolInfo,
                                                    url));
                        }
                    }
                } else {
                    browseResData.add(new BrowseResData("", "", ""));
                }
            }
        }
        MyLog.i(false, TAG, "addContentDMS end[" + ret + "]");
        return ret;
    }

    public synchronized int deleteContentDMS() {
        MyLog.i(false, TAG, "deleteContentDMS start");
        // Unlike initDMS and the server start and stop methods, this makes no disabled check and
        // changes no flag.
        int ret = ControlPoint_Wrapper.deleteContentDMS();
        MyLog.i(false, TAG, "deleteContentDMS end[" + ret + "]");
        return ret;
    }

    public synchronized int setContentURI(String contentUri) {
        // For content served by the local DMS. It reads the metadata by content URI and sends it
        // to the renderer. This differs from actionSetAVTransportURI, which removes albumArtURI
        // first. A negative metadata result is returned without the renderer being called.
        MyLog.i(false, TAG, "setContentURI start");
        MyLog.d(false, TAG, "contentUri:[" + contentUri + "]");

        DmsContentMetaDataRes metaDataRes = new DmsContentMetaDataRes();

        int result = ControlPoint_Wrapper.getContentMetaDataDMS(contentUri, metaDataRes);

        if (result >= 0) {
            String metaData;

            MyLog.d(false, TAG, "metadaya:" + metaDataRes.getContentMetaData());

            // メタデータは変更せずにそのまま渡す
            metaData = metaDataRes.getContentMetaData();

            result = ControlPoint_Wrapper.actionSetAVTransportURI(1, 0, contentUri, metaData);
        }
        MyLog.i(false, TAG, "setContentURI end[" + result + "]");
        return result;
    }

    public synchronized int endDMS() {
        // Clears both flags whatever the wrapper returns, so the class treats the DMS as ended
        // even when endDMS reports failure.
        MyLog.i(false, TAG, "endDMS start");
        int ret = ControlPoint_Wrapper.endDMS();
        isStartServerDMS = false;
        isInitDMS = false; // streamingはinitとendが対
        MyLog.i(false, TAG, "endDMS end[" + ret + "]");
        return ret;
    }

    static {
        // Runs at class load, before any caller can reach getInstance.
        ctrlPoint = new ControlPoint();
    }

}
