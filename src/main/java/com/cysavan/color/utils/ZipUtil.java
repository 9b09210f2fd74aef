/*
 * Extracts the entries of a zip archive in stream order into destDir, checking each entry's
 * resolved path before writing it. The result is reported only through the callback: onSuccess
 * with destDir after the last entry, or onFailure with a message for an escaping entry or any
 * exception.
 */
package com.cysavan.color.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an archive into a folder; an entry that would land outside the folder stops it.
 */
public class ZipUtil {

    public abstract static class Callback {
        public abstract void onSuccess(String destDir);

        public abstract void onFailure(String error);
    }

    public static void unzip(String zip, String destDir, Callback callback) {
        try {
            File dest = new File(destDir);
            // The separator is part of the prefix so that a sibling folder such as destDir-old
            // does not pass as lying inside destDir.
            String prefix = dest.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
            try {
                ZipEntry entry;
                byte[] buf = new byte[8192];
                while ((entry = in.getNextEntry()) != null) {
                    File file = new File(dest, entry.getName());
                    // Canonical paths resolve .. and links, so an entry named ../x resolves
                    // outside the prefix; extraction stops there, and entries already written stay
                    // on disk.
                    if (!file.getCanonicalPath().startsWith(prefix)) {
                        callback.onFailure("entry outside " + destDir + ": " + entry.getName());
                        return;
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // An archive may list a file without listing its folders, so the parent is
                    // created here.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int n;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            callback.onFailure(String.valueOf(e));
            return;
        }
        // Reached only when every entry was written; each failure path calls onFailure and returns
        // before this.
        callback.onSuccess(destDir);
    }
}
