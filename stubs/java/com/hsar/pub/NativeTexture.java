// Stand-in for the tracking engine's texture record, filled by the core_sdk library.
package com.hsar.pub;

public class NativeTexture {
    public int iCount;
    public int mTextureID;
}
