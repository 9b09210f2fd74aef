/* Stand-in for the maker's tracking engine (trackingProcessor): reports the last box it was given as the tracked object. */
#include <jni.h>

static int have_rect;
static int rect_x, rect_y, rect_w, rect_h;

JNIEXPORT void JNICALL
Java_com_cysavan_color_core_TrackerWrapper_trackerInit(JNIEnv *env, jobject self, jstring uri)
{
    /* after init nothing is tracked until a box is given */
    have_rect = 0;
}

JNIEXPORT void JNICALL
Java_com_cysavan_color_core_TrackerWrapper_trackerProcessFrame(JNIEnv *env, jobject self, jint width,
        jlong matAddr, jint orientation, jobjectArray expectedPos)
{
    jobject r;
    jclass cls;
    int x, y, w, h;

    if ((*env)->GetArrayLength(env, expectedPos) == 0)
        return;
    r = (*env)->GetObjectArrayElement(env, expectedPos, 0);
    if (r == NULL)
        return;
    cls = (*env)->GetObjectClass(env, r);
    x = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "x", "I"));
    y = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "y", "I"));
    w = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "width", "I"));
    h = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, cls, "height", "I"));
    if (w > 0 && h > 0) {
        rect_x = x;
        rect_y = y;
        rect_w = w;
        rect_h = h;
        have_rect = 1;
    }
}

static jfloatArray floats4(JNIEnv *env, float a, float b, float c, float d)
{
    jfloat v[4];
    jfloatArray arr = (*env)->NewFloatArray(env, 4);

    v[0] = a;
    v[1] = b;
    v[2] = c;
    v[3] = d;
    (*env)->SetFloatArrayRegion(env, arr, 0, 4, v);
    return arr;
}

JNIEXPORT void JNICALL
Java_com_cysavan_color_core_TrackerWrapper_trackerGetTrackingResult(JNIEnv *env, jobject self, jobjectArray result)
{
    jclass resultCls, compCls;
    jobject res, comp = NULL;
    float l, t, r, b;

    resultCls = (*env)->FindClass(env, "com/cysavan/color/data/TrackingResultType");
    res = (*env)->GetObjectArrayElement(env, result, 0);
    if (res == NULL) {
        res = (*env)->NewObject(env, resultCls, (*env)->GetMethodID(env, resultCls, "<init>", "()V"));
        (*env)->SetObjectArrayElement(env, result, 0, res);
    }

    if (have_rect) {
        /* corners clockwise from top-left, so points 0 and 2 are opposite */
        l = (float) rect_x;
        t = (float) rect_y;
        r = (float) (rect_x + rect_w);
        b = (float) (rect_y + rect_h);
        compCls = (*env)->FindClass(env, "com/cysavan/color/data/Component");
        comp = (*env)->NewObject(env, compCls, (*env)->GetMethodID(env, compCls, "<init>", "()V"));
        (*env)->SetObjectField(env, comp, (*env)->GetFieldID(env, compCls, "contour_x", "[F"), floats4(env, l, r, r, l));
        (*env)->SetObjectField(env, comp, (*env)->GetFieldID(env, compCls, "contour_y", "[F"), floats4(env, t, t, b, b));
    }
    /* m_status: TRACKING_SUCCEED (0) with a box, TRACKING_LOST (1) without */
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, resultCls, "m_status", "I"), have_rect ? 0 : 1);
    (*env)->SetObjectField(env, res, (*env)->GetFieldID(env, resultCls, "m_self", "Lcom/cysavan/color/data/Component;"), comp);
}
