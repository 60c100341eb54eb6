/*
 * Walks a file tree depth first and streams each file into a single zip, with entry paths rooted
 * at the given name.
 */
package com.valvivia.qpgame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a file or folder of a directory into a zip file beside it.
 */
public class ZipUtil {

    /**
     * Zips dir/name, a file or a folder with everything under it, into dir/zipName.
     */
    public static void zip(String name, String zipName, String dir) {
        File source = new File(dir, name);
        // A missing source returns before the zip file is created; a later IOException is only
        // printed, so callers can't tell whether the zip is complete.
        if (!source.exists()) {
            return;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, zipName)))) {
            add(out, source, name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void add(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // Folders get their own entry ending in "/" so that empty ones are kept; a folder logs
            // holding a.txt gives the entries logs/ and logs/a.txt.
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            // listFiles returns null when the folder can't be read, and its contents are then
            // skipped.
            if (children != null) {
                for (File child : children) {
                    add(out, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        out.closeEntry();
    }
}
