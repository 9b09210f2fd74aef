/* Stand-in for the maker's tracking engine (core_sdk): texture ids for image files, no GL upload. */
#include <jni.h>
#include <stdio.h>

static int next_texture_id;

JNIEXPORT jboolean JNICALL
Java_HSAR_ImageTrackerWrapper_loadTextureByFilePath(JNIEnv *env, jobject self, jstring realPath, jobject nativeTexture)
{
    const char *path;
    FILE *f;
    jclass cls;

    path = (*env)->GetStringUTFChars(env, realPath, NULL);
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, realPath, path);
    if (f == NULL)
        return JNI_FALSE;
    fclose(f);
    cls = (*env)->GetObjectClass(env, nativeTexture);
    (*env)->SetIntField(env, nativeTexture, (*env)->GetFieldID(env, cls, "mTextureID", "I"), ++next_texture_id);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_HSAR_ImageTrackerWrapper_unloadTextureByNativeTextureID(JNIEnv *env, jobject self, jint textureID)
{
    return textureID > 0 ? JNI_TRUE : JNI_FALSE;
}
