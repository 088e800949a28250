package net.syrolix.common;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger_m = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Writes the given files into one zip file, each entry under its plain file name. Returns the
     * zip file, or null when a file can't be read or the zip can't be written.
     */
    public static File zipFiles(String zipFileName, String... fileNames) {
        File zipFile = new File(zipFileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String fileName : fileNames) {
                File file = new File(fileName);
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
            return zipFile;
        }
        catch (Exception e) {
            logger_m.error("Unable to write " + zipFileName + ": " + e);
            return null;
        }
    }
}
