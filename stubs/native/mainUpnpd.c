/*
 * Stand-in for the maker's libmainUpnpd (its native UPnP AV stack), which cannot be had.
 * The stack's work is done in Java by upnp.ControlPointStack (stubs/java); this library is its
 * native half: it delivers the stack's three callbacks to ControlPoint_Wrapper's private static
 * ssdp_callback, device_list_callback and notify_subscriber_callback.
 * ControlPoint_Wrapper loads this library first, then libwrapper-main.
 */
#include <jni.h>

static jclass wrapper;
static jmethodID ssdp, device_list, notify_subscriber;

/* Runs in ControlPoint_Wrapper's static initializer, so FindClass uses its class loader. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass c;

    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    c = (*env)->FindClass(env, "com/zennolor/avc/diga/musicstreaming/controlpoint/ControlPoint_Wrapper");
    if (c == NULL)
        return JNI_ERR;
    wrapper = (*env)->NewGlobalRef(env, c);
    ssdp = (*env)->GetStaticMethodID(env, c, "ssdp_callback", "(ILjava/lang/String;)V");
    device_list = (*env)->GetStaticMethodID(env, c, "device_list_callback",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    notify_subscriber = (*env)->GetStaticMethodID(env, c, "notify_subscriber_callback",
            "(Ljava/lang/String;ILjava/lang/String;I)V");
    if (ssdp == NULL || device_list == NULL || notify_subscriber == NULL)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* The callers are Java threads of the stack, already attached; exceptions stay pending for them. */
JNIEXPORT void JNICALL Java_upnp_ControlPointStack_ssdpCallback(JNIEnv *env, jclass c,
        jint type, jstring uuid)
{
    (*env)->CallStaticVoidMethod(env, wrapper, ssdp, type, uuid);
}

JNIEXPORT void JNICALL Java_upnp_ControlPointStack_deviceListCallback(JNIEnv *env, jclass c,
        jstring uuid, jstring name, jstring icons)
{
    (*env)->CallStaticVoidMethod(env, wrapper, device_list, uuid, name, icons);
}

JNIEXPORT void JNICALL Java_upnp_ControlPointStack_notifyCallback(JNIEnv *env, jclass c,
        jstring path, jint key, jstring message, jint size)
{
    (*env)->CallStaticVoidMethod(env, wrapper, notify_subscriber, path, key, message, size);
}
