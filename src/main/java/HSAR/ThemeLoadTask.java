/*
 * Runs on the thread started by ThemeLoader.preload. For each theme directory that exists, it pins
 * and queues that directory's images: 6.png and 7.png from loading, and 1.png to 10.png from
 * success. It then loads them all in one loadThemes call, so the pinned images stay cached.
 */
package HSAR;

import java.io.File;
import java.util.Vector;

class ThemeLoadTask implements Runnable {

	@Override
	public void run() {
		/// preload general themes
		Vector<String> realpaths = new Vector<String>();
		
		/// loading 
		{
			String dirPath = "sdcard/oppoar/theme/loading";
			File file = new File(dirPath);
			if (file.exists()) {
				ThemeLoader.pinnedPaths.add(dirPath+"/6.png");
				ThemeLoader.pinnedPaths.add(dirPath+"/7.png");
				realpaths.add(dirPath+"/6.png");
				realpaths.add(dirPath+"/7.png");
			}
		}
		
		/// success
		{
			String dirPath = "sdcard/oppoar/theme/success";
			File file = new File(dirPath);
			if (file.exists()) {
				for (int i=1; i<=10; ++i) {
					ThemeLoader.pinnedPaths.add(dirPath+"/"+i+".png");
					realpaths.add(dirPath+"/"+i+".png");
				}
			}
		}
		
		ThemeLoader.loadThemes(realpaths);
	}
}
