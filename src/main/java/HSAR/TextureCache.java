/*
 * Reference-counted cache of native textures keyed by file path, backed by one shared
 * ImageTrackerWrapper that loads and unloads them. loadTextures reuses a cached texture by raising
 * its iCount, or loads a new one. releaseTextures lowers counts and unloads a texture at zero.
 * loadedNames mirrors the loaded paths so that releaseAll can unload them all at once.
 */
package HSAR;

import com.hsar.pub.NativeTexture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TextureCache {

	// jni library
	static {
		// Runs when the class initializes, so the library is present before the static tracker
		// makes any native call.
		System.loadLibrary("core_sdk");
	}

	private static HashMap<String, NativeTexture> textureMap = new HashMap<String, NativeTexture>();
	private static ImageTrackerWrapper tracker = new ImageTrackerWrapper();
	private static List<String> loadedNames = new ArrayList<String>();
	// Counts releaseAll calls, so a holder of loaded textures can tell they were unloaded.
	public static int releaseCount;

	/**
	 * 加载纹理
	 */
	public static Vector<NativeTexture> loadTextures(Vector<String> realpaths) {
		NativeTexture texture;
		Vector<NativeTexture> textures = new Vector<NativeTexture>();
		for (String realpath : realpaths) {
			if (textureMap.containsKey(realpath)) {
				texture = textureMap.get(realpath);
				texture.iCount++;
				textures.add(texture);
			} else {
				texture = new NativeTexture();
				System.out.println("11011 texture native start");
				boolean loaded = tracker.loadTextureByFilePath(realpath, texture);
				System.out.println("11011 texture native end");
				System.out.println("texture add once "+texture.mTextureID+" ");
				if (loaded) {
					texture.iCount = 1;
					textureMap.put(realpath, texture);
					textures.add(texture);
					loadedNames.add(realpath);
				} else {
					// A failed load ends the loop, and the method then returns null rather than
					// the textures gathered so far.
					textures = null;
					break;
				}
			}
		}
		return textures;
	}

	public static void releaseTextures(Vector<String> realpaths) {
		NativeTexture texture;
		// Walks the paths from last to first; a path missing from the map makes get return null,
		// and the resulting exception is printed and the loop moves on.
		for (int i=realpaths.size()-1; i>=0;--i) {
			String realpath = realpaths.get(i);
			try {
				texture = textureMap.get(realpath);
				texture.iCount--;
				// At zero the path leaves both the map and loadedNames and the native texture is
				// unloaded; a path listed twice is decremented twice.
				if (texture.iCount == 0) {
					textureMap.remove(realpath);
					tracker.unloadTextureByNativeTextureID(texture.mTextureID);
					loadedNames.remove(realpath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void releaseAll() {
		NativeTexture texture;

		if(null!= textureMap)
		{
			// Unloads every path in loadedNames whatever its iCount, then empties the list.
			for (int i=0; i<loadedNames.size(); i++) {
				String realpath = loadedNames.get(i);
				if(null!= realpath)
				{
					texture = textureMap.get(realpath);
					textureMap.remove(realpath);
					tracker.unloadTextureByNativeTextureID(texture.mTextureID);
				}
			}
			loadedNames.clear();
		}
		releaseCount++;

	}
}
