/*
 * Checks TextureCache's reference counting of native textures loaded by image path, with empty
 * image files created in the app's files dir. Loading a path that is already loaded returns the
 * same NativeTexture and raises its count. releaseTextures lowers counts and unloads a texture at
 * zero. releaseAll drops everything, so a later load gets a new texture id.
 */
package HSAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hsar.pub.NativeTexture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureCacheTest {
    private String sticker;
    private String frame;

    @Before
    public void setUp() throws Exception {
        // The cache is static, so it is emptied before each test; otherwise textures from an
        // earlier test would raise the counts asserted here.
        TextureCache.releaseAll();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        sticker = new File(dir, "sticker.png").getPath();
        frame = new File(dir, "frame.png").getPath();
        new FileOutputStream(sticker).close();
        new FileOutputStream(frame).close();
    }

    private static Vector<String> paths(String... paths) {
        return new Vector<String>(Arrays.asList(paths));
    }

    private static NativeTexture load(String path) {
        return TextureCache.loadTextures(paths(path)).get(0);
    }

    // Two stickers with one image share one native texture until the screen releases them all.
    @Test
    public void sharedTextureIsCountedAndReleasedByReleaseAll() {
        NativeTexture first = load(sticker);
        assertTrue(first.mTextureID > 0);
        assertSame(first, load(sticker));
        assertEquals(2, first.iCount);

        TextureCache.releaseAll();
        NativeTexture again = load(sticker);
        assertNotEquals(first.mTextureID, again.mTextureID);
        assertEquals(1, again.iCount);
    }

    @Test
    public void releaseDecrementsAndUnloadsAtZero() {
        // In one call of sticker, frame, sticker, the repeated path returns the first object, so
        // its count is 2, and the frame gets its own id.
        Vector<NativeTexture> textures = TextureCache.loadTextures(paths(sticker, frame, sticker));
        NativeTexture texture = textures.get(0);
        assertSame(texture, textures.get(2));
        assertNotEquals(texture.mTextureID, textures.get(1).mTextureID);
        assertEquals(2, texture.iCount);

        TextureCache.releaseTextures(paths(sticker));
        assertEquals(1, texture.iCount);
        assertSame(texture, load(sticker));
        // Releasing the path twice from count 1 leaves 0, not -1, and the unknown path is ignored.
        TextureCache.releaseTextures(paths(sticker, sticker, "unknown.png"));
        assertEquals(0, texture.iCount);
        // Once unloaded at zero, the same path loads as a new texture with a different id.
        assertNotEquals(texture.mTextureID, load(sticker).mTextureID);
        assertSame(textures.get(1), load(frame));

        // A missing image gets no native texture, and the load reports it.
        assertNull(TextureCache.loadTextures(paths(new File(sticker).getParent() + "/missing.png")));
    }
}
