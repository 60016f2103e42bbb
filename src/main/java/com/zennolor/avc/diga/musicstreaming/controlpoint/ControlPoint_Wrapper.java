/*
 * Bridges Java to the native UPnP libraries that are loaded when the class is first used. The
 * static native methods start and stop the daemon, run searches, call actions on the selected
 * media server or renderer, and run a local media server. The private static callbacks have no
 * Java caller here; they take events as plain strings and ints. They pass those events on to the
 * ControlPoint singleton, or build Device objects into the shared DeviceList. All state is static:
 * the DeviceList set through setDeviceListInstance and the time of the last SSDP broadcast.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import android.os.Handler;
import android.text.TextUtils;

import com.zennolor.avc.diga.musicstreaming.util.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ControlPoint_Wrapper {
    private static final boolean D = false;

    private static Handler mHandlerServer = null;
    private static Handler mHandlerRenderer = null;
    private static Handler mHandlerPlaying = null;

    private static DeviceList mDevlist = null;

    /**
     * Time in milliseconds of the last broadcast of MESSAGE_UPDATE_DEVICE. It starts at 0, so the
     * first SSDP callback always passes the 5-second check.
     */
    private static long ssdpTime = 0;

	static {
        // Both libraries load in this order when the class initializes, before any native method
        // here can run. An UnsatisfiedLinkError from either load leaves the class unusable.
        System.loadLibrary("mainUpnpd");
        System.loadLibrary("wrapper-main");
    }

    /**
     * Every member is static, so instances are never needed.
     */
    private ControlPoint_Wrapper() {
    }

    /**
     * The throttled broadcast and the selected-device check are separate. Even when the broadcast
     * is skipped, a callback for the selected server or renderer still notifies that handler.
     * Example: with ssdpTime 10000, a call at 14000 gives a difference of 4000 and is skipped,
     * while a call at 15001 broadcasts and sets ssdpTime to 15001.
     */
    private static void ssdp_callback(int ssdpType, String uuid) {
        MyLog.d(D, "ssdp_callback", "ssdpType:" + ssdpType + " uuid:" + uuid);

        long time = System.currentTimeMillis();
        // Notify the server and renderer handlers at most once every 5 seconds
        if (time - ssdpTime > 5000) {
            ssdpTime = time;
            ControlPoint.getInstance().sendMessageHandlerServer(ControlPoint.MESSAGE_UPDATE_DEVICE);
            ControlPoint.getInstance().sendMessageHandlerRenderer(ControlPoint.MESSAGE_UPDATE_DEVICE);
        }
        if (!TextUtils.isEmpty(uuid)) {
            String mediaServerUUID = ControlPoint.getInstance().getMediaServerUUID();
            String mediaRendererUUID = ControlPoint.getInstance().getMediaRendererUUID();
            String checkuuid;

            // The prefix check is case-sensitive, so "1234" becomes "uuid:1234", "uuid:1234" is
            // kept, and "UUID:1234" becomes "uuid:UUID:1234". The stored UUIDs must carry the
            // "uuid:" prefix to match, although the comparison that follows ignores case.
            if (uuid.indexOf("uuid:") == 0) {
                checkuuid = uuid;
            } else {
                checkuuid = "uuid:" + uuid;
            }

            // Server and renderer are checked independently, so a UUID that matches both sends a
            // message to both handlers.
            if (!TextUtils.isEmpty(mediaServerUUID) && checkuuid.equalsIgnoreCase(mediaServerUUID)) {
                MyLog.d(D, "ssdp_callback", "mediaServerUUID:[" + mediaServerUUID + "]");
                ControlPoint.getInstance().sendMessageHandlerSelectedServer(ControlPoint.MESSAGE_UPDATE_DEVICE);
            }
            if (!TextUtils.isEmpty(mediaRendererUUID) && checkuuid.equalsIgnoreCase(mediaRendererUUID)) {
                MyLog.d(D, "ssdp_callback", "mediaRendererUUID:[" + mediaRendererUUID + "]");
                ControlPoint.getInstance().sendMessageHandlerSelectedRenderer(ControlPoint.MESSAGE_UPDATE_DEVICE);
            }
        }
    }

    /**
     * Passes all four values unchanged to the ControlPoint singleton; msg_size is not checked
     * against the message length here.
     */
    private static void notify_subscriber_callback(String notify_path, int event_key, String message, int msg_size) {
        MyLog.d(D, "notify_subscriber_callback",
                "notify_callback:" + notify_path + ":" + event_key + ":" + message + ":" + msg_size);
        ControlPoint.getInstance().notify_subscriber_callback(notify_path, event_key, message, msg_size);
    }

    /**
     * Builds one new Device per call and appends it without looking for an existing entry, so a
     * UUID reported twice appears twice in the list.
     */
    private static void device_list_callback(String uuid, String friendlyName, String iconinfos) {
        MyLog.d(D, "device_list_callback", "uuid:" + uuid);
        MyLog.d(D, "device_list_callback", "friendlyName:" + friendlyName);

        if (iconinfos != null) {
            MyLog.d(D, "device_list_callback", "iconinfos:" + iconinfos);
        } else {
            MyLog.d(D, "device_list_callback", "iconinfos:null");
        }

        Device dev = new Device();
        dev.setUDN(uuid);
        dev.setFriendlyName(friendlyName);

        if (iconinfos != null) {
            String[] strAry;
            BufferedReader reader = new BufferedReader(new StringReader(iconinfos));
            String str;
            try {
                // Each line: mimetype,url,width,height,depth
                while ((str = reader.readLine()) != null) {
                    strAry = str.split(",");
                    // Lines that do not split into exactly five fields are dropped silently. For
                    // example, a URL containing a comma gives six fields and loses that icon.
                    if (strAry.length == 5) {
                        Icon icon = new Icon();
                        MyLog.d(D, "device_list_callback", "strAry.length:" + strAry.length);
                        icon.setMimeType(strAry[0]);
                        MyLog.d(D, "device_list_callback", "url:" + strAry[1] + " indexOf:" + strAry[1].indexOf("//")
                                + " lastIndexOf:" + strAry[1].lastIndexOf("//"));
                        // Collapse a duplicated "//" in the path into a single "/"
                        if (strAry[1].indexOf("//") != strAry[1].lastIndexOf("//")) {
                            String url = strAry[1].substring(0, strAry[1].lastIndexOf("//"))
                                    + strAry[1].substring(strAry[1].lastIndexOf("//") + 1);
                            icon.setUrl(url);
                        } else {
                            icon.setUrl(strAry[1]);
                        }
                        // A non-numeric width, height or depth throws NumberFormatException, which
                        // the IOException handler does not catch. The exception leaves the method,
                        // and the device is not added.
                        icon.setWidth(Integer.valueOf(strAry[2]));
                        icon.setHeight(Integer.valueOf(strAry[3]));
                        icon.setDepth(Integer.valueOf(strAry[4]));
                        dev.addIcon(icon);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Throws NullPointerException if setDeviceListInstance has not been called with a list
        // before the first device callback.
        mDevlist.add(dev);
    }

    /**
     * Replaces the list that later device callbacks append to; entries already in the old list
     * stay there.
     */
    public static void setDeviceListInstance(DeviceList devlist) {
        mDevlist = devlist;
    }

    /**
     * These natives return an int status. Those that take a Dmc or Dms result object pass it to
     * native code, and the caller reads the results through the object's getters.
     */
    public static native int startUpnpd(String localAddr);

    public static native int stopUpnpd();

    public static native int startMsrchMediaServer(int interval);

    public static native void stopMsrchMediaServer();

    public static native int startMsrchMediaRenderer(int interval);

    public static native void stopMsrchMediaRenderer();

    public static native int getDeviceList(int device_type_num);

    public static native String getFriendlyName(String uuid);

    public static native int setMediaServer(String uuid);

    public static native int setMediaRenderer(String uuid);

    // ContentDirectory
    public static native int actionBrowse(String objectId, String browseFlag, String filter,
            int startingIndex, int requestedCount, String sortCriteria,
            DmcBrowseRes res);

    // ContentDirectory
    public static native int actionBrowseFromUUID(String uuid, String objectId, String browseFlag, String filter,
            int startingIndex, int requestedCount, String sortCriteria,
            DmcBrowseRes res);

    /**
     * Unlike the other actions, this one returns a long, with no result object.
     */
    public static native long actionGetSystemUpdateID();

    // ConnectionManager
    public static native int actionGetProtocolInfo(int deviceid, DmcProtocolInfoRes res);

    // AVTransport
    public static native int actionSetAVTransportURI(int deviceid, int instanceid,
            String currenturi, String currenturimetadata);

    // AVTransport
    public static native int actionGetTransportInfo(int deviceid, long instanceid,
            DmcTransportInfoRes res);

    // RenderingControl
    public static native int actionGetVolume(int deviceid, String channel);

    // AVTransport
    public static native int actionGetMediaInfo(int deviceid, long instanceid,
            DmcMediaInfoRes res);

    // AVTransport
    public static native int actionGetPositionInfo(int deviceid, long instanceid,
            DmcPositionInfoRes res);

    // RenderingControl
    public static native int actionSetVolume(int deviceid, String channel, int desiredvolume);

    // RenderingControl
    public static native int actionGetMute(int deviceid, String channel);

    // RenderingControl
    public static native int actionSetMute(int deviceid, String channel, int desiredmute);

    // AVTransport
    public static native int actionPlay(int deviceid, int instanceID, String speed);

    // AVTransport
    public static native int actionPause(int deviceid, int instanceID);

    // AVTransport
    public static native int actionStop(int deviceid, int instanceID);

    // AVTransport
    public static native int actionSeek(int deviceid, int instanceID, String unit, String target);

    // ConnectionManager
    public static native int getMediaRendererProtocolInfo(String uuid, DmcProtocolInfoRes res);

    public static native int regSubscribe(String uuid, String path, String url);

    public static native int unRegSubscribe(String uuid, String path);

    public static native int msearch(String uuid_str);

    public static native void clearMSearchData();

    // ControlPoint_Wrapper DMS
    public static native int deleteContentDMS();

    public static native int endDMS();

    // ControlPoint_Wrapper DMS
    public static native int startServerDMS(String friendlyname, String manufacturer, String contentDir,
            String iconFilePath, String deviceDescriptionFilePath);

    // ControlPoint_Wrapper DMS
    public static native int stopServerDMS();

    // ControlPoint_Wrapper DMS
    public static native int addContentDMS(String filePath, String foldername, String configDirPath,
            DmsContentDetail details, DmsContentMetaDataRes metaDataRes);

    // ControlPoint_Wrapper DMS
    public static native int getContentMetaDataDMS(String urlfilename, DmsContentMetaDataRes metaDataRes);

    // DMS
    public static native int initDMS(String uuid, String friendlyname, String dbpath);

    public static native int checkSupportProtocol(String checkUrl, String checkUrlProtocol);

}
