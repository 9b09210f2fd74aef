/*
 * Reference-counted cache of ThemeTexture objects keyed by path and loaded through the
 * AssetManager given to init. init must run first: it stores the manager and then starts a
 * ThemeLoadTask thread that pins and loads common theme images. loadThemes and releaseThemes are
 * synchronized on the class, so the preload thread and other callers never run them at the same
 * time.
 */
package HSAR;

import android.content.res.AssetManager;

import com.cysavan.graphics.theme.ThemeTexture;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class ThemeLoader {
	
	private static HashMap<String, ThemeTexture> themeCache = new HashMap<String, ThemeTexture>();
	private static AssetManager assetManager;
	
	/**
	 * 
	 * @param assetManager	asset manager used for loading
	 */
	public static void init(AssetManager assetManager) {
		ThemeLoader.assetManager = assetManager;
		preload();
	}

	/**
	 * Load textures
	 * @return Succeeded texture list
	 */
	public static synchronized Vector<ThemeTexture> loadThemes(Vector<String> realpaths) {
		ThemeTexture texture;
		Vector<ThemeTexture> textures = new Vector<ThemeTexture>();
		for (String realpath : realpaths) {
			if (themeCache.containsKey(realpath)) {
				texture = themeCache.get(realpath);
				texture.refCount++;
				textures.add(texture);
			} else {
				texture = ThemeTexture.load(realpath, assetManager);
				if (texture != null) {
					texture.refCount = 1;
					themeCache.put(realpath, texture);
					textures.add(texture);
				} else {
					// A failed load stops the loop, and only the textures gathered before it are
					// returned.
					break;
				}
			}
		}
		return textures;
	}
	
	public static synchronized void releaseThemes(Vector<String> realpaths) {
		ThemeTexture texture;
		for (String realpath : realpaths) {
			try {
				// Pinned paths never lose references, so they stay in themeCache; an unknown path
				// throws inside the try, and the exception is printed.
				if (!pinnedPaths.contains(realpath)) {
					texture = themeCache.get(realpath);
					texture.refCount--;
					if (texture.refCount == 0) {
						themeCache.remove(realpath);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A synchronized set, because the preload thread adds to it while other threads read it in
	 * releaseThemes.
	 */
	static Set<String> pinnedPaths = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Launch preload task
	 */
	public static void preload() {
		Thread thread = new Thread(new ThemeLoadTask());
		thread.start();
	}
}
