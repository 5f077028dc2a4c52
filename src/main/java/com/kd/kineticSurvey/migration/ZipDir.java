package com.kd.kineticSurvey.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of a directory, with their paths relative to that directory.
 */
public class ZipDir {

    /**
     * The zip file is opened before the directory is read, so a bad dir leaves an empty zip file
     * behind as well as throwing. Empty directories add no entries.
     */
    public static File zipDir(String zipFileName, String dir) throws IOException {
        File zipFile = new File(zipFileName);
        File source = new File(dir);
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            addDir(zos, source, "");
        } finally {
            zos.close();
        }
        return zipFile;
    }

    private static void addDir(ZipOutputStream zos, File dir, String path) throws IOException {
        // listFiles() returns null when dir is not a directory or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a directory: " + dir);
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            if (file.isDirectory()) {
                // Names use "/" on every platform, as the zip format requires. Example:
                // dir/a/b.txt becomes the entry a/b.txt.
                addDir(zos, file, path + file.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(path + file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    zos.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            zos.closeEntry();
        }
    }
}
