package com.kd.kineticSurvey.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.kd.kineticSurvey.impl.SurveyLogger;

/**
 * Unzips a zip file into a directory; a failure is logged, and the files written so far stay.
 */
public class UnzipDir {

    /**
     * Never throws; any failure is only logged. Entry names are resolved under destDir, and
     * entries extracted before a failure stay on disk.
     */
    public static void unzipDir(String zipFilePath, String destDir) {
        File dest = new File(destDir);
        byte[] buffer = new byte[8192];
        try {
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
            try {
                for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                    File file = new File(dest, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // A zip may hold a file entry with no entry for its directory, so the parent
                    // is created here.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // read() returns -1 at the end of the current entry, not of the zip, so
                        // this copies one entry.
                        for (int n; (n = zis.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception e) {
            SurveyLogger.getLogger().error("Could not unzip " + zipFilePath + " into " + destDir + ": " + e, e);
        }
    }
}
