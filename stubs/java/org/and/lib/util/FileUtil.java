// Stand-in for the and-lib file utilities.
package org.and.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Names of the files in dir ending with ext, without the extension; empty for a missing folder.
     */
    public static List<String> getFileNameForType(String dir, String ext) {
        List<String> names = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return names;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(ext)) {
                names.add(name.substring(0, name.length() - ext.length()));
            }
        }
        return names;
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void deleteDirectoryAll(String path) {
        deleteAll(new File(path));
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    public static String readSdcardFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
