/*
 * Stand-in for the maker's libwrapper-main (the JNI side of its native UPnP AV stack), which
 * cannot be had. Each ControlPoint_Wrapper native that the app reaches is handed on to the static
 * method of upnp.ControlPointStack (stubs/java) that does the work; deviceid is ignored (the
 * renderer chosen with setMediaRenderer serves AVTransport, RenderingControl and
 * ConnectionManager, the server chosen with setMediaServer ContentDirectory). The natives the app
 * never reaches (mute, media info, the phone's own media server) fail with -1.
 */
#include <jni.h>

#define CP "Lcom/zennolor/avc/diga/musicstreaming/controlpoint/"
#define S "Ljava/lang/String;"
#define W(name) Java_com_zennolor_avc_diga_musicstreaming_controlpoint_ControlPoint_1Wrapper_##name

enum {
    START_UPNPD, STOP_UPNPD, START_SEARCH, STOP_SEARCH, GET_DEVICE_LIST, GET_FRIENDLY_NAME,
    SET_MEDIA_SERVER, SET_MEDIA_RENDERER, MSEARCH, BROWSE, GET_SYSTEM_UPDATE_ID,
    GET_PROTOCOL_INFO, SET_AVTRANSPORT_URI, GET_TRANSPORT_INFO, GET_POSITION_INFO, PLAY, PAUSE,
    STOP, SEEK, GET_VOLUME, SET_VOLUME, REG_SUBSCRIBE, UNREG_SUBSCRIBE, COUNT
};

static const char *const methods[COUNT][2] = {
    {"startUpnpd", "(" S ")I"},
    {"stopUpnpd", "()I"},
    {"startSearch", "(I)I"},
    {"stopSearch", "(I)V"},
    {"getDeviceList", "(I)I"},
    {"getFriendlyName", "(" S ")" S},
    {"setMediaServer", "(" S ")I"},
    {"setMediaRenderer", "(" S ")I"},
    {"msearch", "(" S ")I"},
    {"actionBrowse", "(" S S S S "II" S "Ljava/lang/Object;)I"},
    {"actionGetSystemUpdateID", "()J"},
    {"getProtocolInfo", "(" S CP "DmcProtocolInfoRes;)I"},
    {"actionSetAVTransportURI", "(" S S ")I"},
    {"actionGetTransportInfo", "(" CP "DmcTransportInfoRes;)I"},
    {"actionGetPositionInfo", "(Ljava/lang/Object;)I"},
    {"actionPlay", "(" S ")I"},
    {"actionPause", "()I"},
    {"actionStop", "()I"},
    {"actionSeek", "(" S S ")I"},
    {"actionGetVolume", "(" S ")I"},
    {"actionSetVolume", "(" S "I)I"},
    {"regSubscribe", "(" S S S ")I"},
    {"unRegSubscribe", "(" S S ")I"},
};

static jclass stack;
static jmethodID m[COUNT];

/* Runs in ControlPoint_Wrapper's static initializer, so FindClass uses its class loader. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass c;
    int i;

    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    c = (*env)->FindClass(env, "upnp/ControlPointStack");
    if (c == NULL)
        return JNI_ERR;
    stack = (*env)->NewGlobalRef(env, c);
    for (i = 0; i < COUNT; i++) {
        m[i] = (*env)->GetStaticMethodID(env, c, methods[i][0], methods[i][1]);
        if (m[i] == NULL)
            return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

#define INT(id, ...) return (*env)->CallStaticIntMethod(env, stack, m[id], ##__VA_ARGS__)
#define FAIL(name, ...) JNIEXPORT jint JNICALL W(name)(JNIEnv *env, jclass c, ##__VA_ARGS__) { return -1; }

/* Daemon and discovery (getDeviceList types: 0 renderer, 1 server) */
JNIEXPORT jint JNICALL W(startUpnpd)(JNIEnv *env, jclass c, jstring dir) { INT(START_UPNPD, dir); }
JNIEXPORT jint JNICALL W(stopUpnpd)(JNIEnv *env, jclass c) { INT(STOP_UPNPD); }
JNIEXPORT jint JNICALL W(startMsrchMediaServer)(JNIEnv *env, jclass c, jint i) { INT(START_SEARCH, 1); }
JNIEXPORT jint JNICALL W(startMsrchMediaRenderer)(JNIEnv *env, jclass c, jint i) { INT(START_SEARCH, 0); }
JNIEXPORT void JNICALL W(stopMsrchMediaServer)(JNIEnv *env, jclass c)
{
    (*env)->CallStaticVoidMethod(env, stack, m[STOP_SEARCH], 1);
}
JNIEXPORT void JNICALL W(stopMsrchMediaRenderer)(JNIEnv *env, jclass c)
{
    (*env)->CallStaticVoidMethod(env, stack, m[STOP_SEARCH], 0);
}
JNIEXPORT jint JNICALL W(getDeviceList)(JNIEnv *env, jclass c, jint type) { INT(GET_DEVICE_LIST, type); }
JNIEXPORT jstring JNICALL W(getFriendlyName)(JNIEnv *env, jclass c, jstring uuid)
{
    return (*env)->CallStaticObjectMethod(env, stack, m[GET_FRIENDLY_NAME], uuid);
}
JNIEXPORT jint JNICALL W(setMediaServer)(JNIEnv *env, jclass c, jstring uuid) { INT(SET_MEDIA_SERVER, uuid); }
JNIEXPORT jint JNICALL W(setMediaRenderer)(JNIEnv *env, jclass c, jstring uuid) { INT(SET_MEDIA_RENDERER, uuid); }
JNIEXPORT jint JNICALL W(msearch)(JNIEnv *env, jclass c, jstring uuid) { INT(MSEARCH, uuid); }

/* ContentDirectory: a null uuid is the server chosen with setMediaServer */
JNIEXPORT jint JNICALL W(actionBrowse)(JNIEnv *env, jclass c, jstring id, jstring flag,
        jstring filter, jint start, jint count, jstring sort, jobject res)
{
    INT(BROWSE, NULL, id, flag, filter, start, count, sort, res);
}
JNIEXPORT jint JNICALL W(actionBrowseFromUUID)(JNIEnv *env, jclass c, jstring uuid, jstring id,
        jstring flag, jstring filter, jint start, jint count, jstring sort, jobject res)
{
    if (uuid == NULL)
        return -1;
    INT(BROWSE, uuid, id, flag, filter, start, count, sort, res);
}
JNIEXPORT jlong JNICALL W(actionGetSystemUpdateID)(JNIEnv *env, jclass c)
{
    return (*env)->CallStaticLongMethod(env, stack, m[GET_SYSTEM_UPDATE_ID]);
}

/* ConnectionManager: a null uuid is the renderer chosen with setMediaRenderer */
JNIEXPORT jint JNICALL W(actionGetProtocolInfo)(JNIEnv *env, jclass c, jint d, jobject res) { INT(GET_PROTOCOL_INFO, NULL, res); }
JNIEXPORT jint JNICALL W(getMediaRendererProtocolInfo)(JNIEnv *env, jclass c, jstring uuid, jobject res)
{
    if (uuid == NULL)
        return -1;
    INT(GET_PROTOCOL_INFO, uuid, res);
}

/* AVTransport, InstanceID 0 */
JNIEXPORT jint JNICALL W(actionSetAVTransportURI)(JNIEnv *env, jclass c, jint d, jint i,
        jstring uri, jstring metadata)
{
    INT(SET_AVTRANSPORT_URI, uri, metadata);
}
JNIEXPORT jint JNICALL W(actionGetTransportInfo)(JNIEnv *env, jclass c, jint d, jlong i, jobject res) { INT(GET_TRANSPORT_INFO, res); }
JNIEXPORT jint JNICALL W(actionGetPositionInfo)(JNIEnv *env, jclass c, jint d, jlong i, jobject res) { INT(GET_POSITION_INFO, res); }
JNIEXPORT jint JNICALL W(actionPlay)(JNIEnv *env, jclass c, jint d, jint i, jstring speed) { INT(PLAY, speed); }
JNIEXPORT jint JNICALL W(actionPause)(JNIEnv *env, jclass c, jint d, jint i) { INT(PAUSE); }
JNIEXPORT jint JNICALL W(actionStop)(JNIEnv *env, jclass c, jint d, jint i) { INT(STOP); }
JNIEXPORT jint JNICALL W(actionSeek)(JNIEnv *env, jclass c, jint d, jint i, jstring unit, jstring target)
{
    INT(SEEK, unit, target);
}

/* RenderingControl */
JNIEXPORT jint JNICALL W(actionGetVolume)(JNIEnv *env, jclass c, jint d, jstring channel) { INT(GET_VOLUME, channel); }
JNIEXPORT jint JNICALL W(actionSetVolume)(JNIEnv *env, jclass c, jint d, jstring channel, jint v) { INT(SET_VOLUME, channel, v); }

/* GENA: events come back to notify_subscriber_callback under the name given here */
JNIEXPORT jint JNICALL W(regSubscribe)(JNIEnv *env, jclass c, jstring uuid, jstring service, jstring name)
{
    INT(REG_SUBSCRIBE, uuid, service, name);
}
JNIEXPORT jint JNICALL W(unRegSubscribe)(JNIEnv *env, jclass c, jstring uuid, jstring name) { INT(UNREG_SUBSCRIBE, uuid, name); }

/* Never reached by the app */
FAIL(actionGetMediaInfo, jint d, jlong i, jobject res)
FAIL(actionGetMute, jint d, jstring channel)
FAIL(actionSetMute, jint d, jstring channel, jint mute)
FAIL(checkSupportProtocol, jstring url, jstring protocol)
FAIL(initDMS, jstring uuid, jstring name, jstring dir)
FAIL(startServerDMS, jstring name, jstring manufacturer, jstring dir, jstring icon, jstring description)
FAIL(stopServerDMS)
FAIL(endDMS)
FAIL(deleteContentDMS)
FAIL(addContentDMS, jstring path, jstring folder, jstring dir, jobject detail, jobject res)
FAIL(getContentMetaDataDMS, jstring url, jobject res)
JNIEXPORT void JNICALL W(clearMSearchData)(JNIEnv *env, jclass c) { }
