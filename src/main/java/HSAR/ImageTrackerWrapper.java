/*
 * Java side of a native image tracker. Most methods are native: they take image buffer addresses,
 * sizes and group types, and either return results directly or fill a passed object such as
 * FeatureResult, ContourResult or NativeTexture. The ...Wrapper methods call their native
 * counterparts, and a few also update Java state: isGroupLoaded marks which target groups are
 * loaded, indexed by the GROUP_TYPE constants, and bTrackerRunning is toggled by startTracker and
 * stopTracker. The native methods need the core_sdk library loaded before they are called, and
 * TextureCache loads it in its static initializer.
 */
package HSAR;

import com.hsar.pub.NativeTexture;

import org.opencv.core.Mat;

/**
 * Java wrapper of image tracker / 识别跟踪库的java封装
 */
public class ImageTrackerWrapper {

	/* image data format */
	public static final int IMAGE_DATA_TYPE_RGBA 	= 0;

	/* group type */
	public static final int GROUP_TYPE_TEMP 		= 0;
	/**
	 * Group type values 0 to 2 also serve as indexes into isGroupLoaded, so a new type would need
	 * that array enlarged.
	 */
	public static final int GROUP_TYPE_PRIVATE 		= 1;
	public static final int GROUP_TYPE_PUBLIC 		= 2;
	
	public native float[] onSurfaceChanged(int width, int height, int screenWidth, int screenHeight);

	//Image Processing
	public native boolean preProcessing(long addrRgba, long addrGray, int imgDataType, float ratio_h, float ratio_w, int displayOrientation, boolean isLandscape);

	public native String loadTargetFromImage(long addrRgba, long addrGray, long addrYuv, int width, int height, int groupType);

	/**
	 * @return	true if init success
	 */
	public boolean initImageTrackerWrapper(String dataSetFileNameOnSdcard, String userRelativeDirName, int imgDataType, int windowSize, int featureRadius, int nPyramids) {
		// mark all groups as loaded
		for (int i=0; i<isGroupLoaded.length;++i) {
			// Every group flag is set before the native init runs, so the flags read as loaded
			// whatever initImageTracker returns.
			isGroupLoaded[i] = true;
		}
		return initImageTracker(dataSetFileNameOnSdcard, userRelativeDirName, imgDataType, windowSize, featureRadius, nPyramids);
	}
	public native boolean initImageTracker(String dataSetFileNameOnSdcard, String userRelativeDirName, int imgDataType, int windowSize, int featureRadius, int nPyramids);

	// start tracker
	public boolean startTracker() {
		// Only the Java flag changes and no native call happens, so this returns true in every
		// case.
		bTrackerRunning = true;
		return true;
	}

	// stop tracker
	public void stopTracker() {
		bTrackerRunning = false;
	}

	/**
	 * Length 3 matches GROUP_TYPE_TEMP, GROUP_TYPE_PRIVATE and GROUP_TYPE_PUBLIC; a group type
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException in unloadTargetsFromDirWrapper.
	 */
	public boolean isGroupLoaded[] = new boolean[3];//ID is same as group type

	public float[] onSurfaceChangedWrapper(int width, int height, int screenWidth, int screenHeight) {
		return onSurfaceChanged(width, height, screenWidth, screenHeight);
	}

	public native boolean getFeaturesOfImage(long addrRgba, long addrGray, long addrYuv, int imgDataType, int displayOrientation, FeatureResult resultJ);
	/**
	 * resultJ is handed to the native call for filling; its xs and ys arrays hold at most
	 * FeatureResult.MAX_POINTS (100) entries.
	 */
	public boolean getFeaturesOfImageWrapper(long addrRgba, long addrGray, long addrYuv, int imgDataType, int displayOrientation, FeatureResult resultJ) {
		return getFeaturesOfImage(addrRgba, addrGray, addrYuv, imgDataType, displayOrientation, resultJ);
	}


	/**
	 * @return	the name of image loaded
	 */
	public String loadTargetFromImageWrapper(long addrRgba, long addrGray, long addrYuv, int imgDataType, int displayOrientation, int groupType) {
		return loadTargetFromImage(addrRgba, addrGray, addrYuv, imgDataType, displayOrientation, groupType);
	}

	//load target from key file path
	public native boolean loadTargetFromKeyFilePath(String targetTrackFileNameOnSdcard);
	public boolean loadTargetFromKeyFilePathWrapper(String targetTrackFileNameOnSdcard) {
		return loadTargetFromKeyFilePath(targetTrackFileNameOnSdcard);
	}

	/**
	 * @return true on success
	 */
	public native boolean loadTargetsFromDir(String targetsDirNameOnSdcard, int groupType);
	public boolean loadTargetsFromDirWrapper(String targetsDirNameOnSdcard, int groupType) {
		return loadTargetsFromDir(targetsDirNameOnSdcard, groupType);
	}
	public native boolean unloadTargetsFromDir(String targetsDirNameOnSdcard, int groupType);
	public boolean unloadTargetsFromDirWrapper(String targetsDirNameOnSdcard, int groupType) {
		// The flag is cleared before the native unload runs, so it stays false whatever that call
		// returns.
		isGroupLoaded[groupType] = false;
		return unloadTargetsFromDir("", groupType);
	}
	public native boolean updateTargetsFromDir(String targetsDirNameOnSdcard, int groupType);
	public boolean updateTargetsFromDirWrapper(String targetsDirNameOnSdcard, int groupType) {
		return updateTargetsFromDir("", groupType);
	}
	public native boolean specifyTargetDirs(int[] types);
	public boolean specifyTargetDirsWrapper(int[] types) {
		return specifyTargetDirs(types);
	}
	public native boolean specifyTargetIDs(String[] ids);
	public boolean specifyTargetIDsWrapper(String[] ids) {
		return specifyTargetIDs(ids);
	}

	public native String[] getLoadedTargetNames(int groupType);
	
	//get contour
	public native boolean getContourInImage(long addrRgba, long addrGray, long addrYuv, int imgDataType, int displayOrientation, ContourResult contourResult);

	//get pose with screen rectangle
	public native float[] getPoseOfScreenRectangle(float[] contourPixels, int matwidth, int matheight, int glsurfaceWidth, int glsurfaceHeight);
	public float[] getPoseOfScreenRectangleWrapper(float[] contourPixels, int matwidth, int matheight, int glsurfaceWidth, int glsurfaceHeight) {
		return getPoseOfScreenRectangle(contourPixels, matwidth, matheight, glsurfaceWidth, glsurfaceHeight);
	}
	//!< Load texture from image data
	public native boolean loadTextureByImageData(byte[] data, int width, int height, int imgDataType, NativeTexture nativeTexture);

	public native boolean loadTextureByFilePath(String realPath, NativeTexture nativeTexture);

	public native boolean unloadTextureByNativeTextureID(int textureID);
	
	//switch user data relative folder name
	public native boolean switchUserDir(String relativeDirNameOnSdcard);
	
	public native boolean setFeaturesBorder(int featureMatchBorder, int tipThreshold, int trackBorder, int trackInterval);
	
	//get SDK Version of native
	public native String  getVersion();
	
	//!<公有函数－工具函数： 获得窗口并保存
	public native boolean takeOpenGLESScreenShoot(int xPos, int yPos, int width, int height, String realPath);
	
	// status
	boolean bTrackerRunning;
	
	// mem buffer
	public Mat mRgba, mGraySubmat, mYuv;
}
