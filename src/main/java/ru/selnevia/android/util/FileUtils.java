package ru.selnevia.android.util;

import android.content.Context;
import android.os.Environment;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: reading and writing text, copying assets and streams, the folders that hold
 * course archives.
 */
public final class FileUtils {

    private static final String TAG = LogUtils.makeLogTag("FileUtils");

    // Downloaded course archives are kept here (the storage scan looks here for *.zip too).
    private static final String COURSES_TEMP_DIRECTORY = "courses_temp";
    private static final String ARCHIVE_EXTENSION = ".zip";

    private FileUtils() {
        // Private constructor
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     * @return the text, or null when the stream cannot be read
     */
    public static String contentOfFile(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Read errors become null; the stream is closed whether or not the read succeeds.
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot read a stream", e);
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes the text as UTF-8 to directoryPath/fileName, creating the directory when needed.
     */
    public static void writeStringToFile(String content, String fileName, String directoryPath) throws IOException {
        if (content == null) {
            // A null text fails the call instead of producing an empty file.
            throw new IOException("Nothing to write into " + fileName);
        }
        org.apache.commons.io.FileUtils.writeStringToFile(new File(directoryPath, fileName), content,
                StandardCharsets.UTF_8);
    }

    /**
     * Copies an asset into directoryPath under the same name.
     * @return false when the asset cannot be read or the copy cannot be written
     */
    public static boolean copyFileFromAssets(Context context, String assetName, String directoryPath) {
        try {
            // saveFileFromStream closes the asset stream itself.
            return saveFileFromStream(context.getAssets().open(assetName), directoryPath, assetName);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot open asset " + assetName, e);
            return false;
        }
    }

    public static File coursesTempDirectory(Context context) {
        File directory = new File(context.getFilesDir(), COURSES_TEMP_DIRECTORY);
        // A failed mkdirs is only logged. Callers still get the File, and writes into it will fail
        // later.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LogUtils.LOGW(TAG, "Cannot create directory " + directory.getAbsolutePath());
        }
        return directory;
    }

    public static File externalDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The archive file of the course with this code (it may not exist yet).
     */
    public static File courseArchive(Context context, String code) {
        // The code becomes the file name: "ab12" maps to courses_temp/ab12.zip.
        return new File(coursesTempDirectory(context), code + ARCHIVE_EXTENSION);
    }

    public static boolean deleteFile(File file) {
        // A null or missing file gives false.
        return file != null && file.delete();
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(File directory) {
        // Never throws. It returns false for null or when deletion fails, and also deletes plain
        // files.
        return org.apache.commons.io.FileUtils.deleteQuietly(directory);
    }

    /**
     * Copies the stream into directory/fileName and closes the stream.
     * @return false for a null stream or when reading or writing fails
     */
    public static boolean saveFileFromStream(InputStream inputStream, String directory, String fileName) {
        if (inputStream == null) {
            return false;
        }
        OutputStream out = null;
        try {
            File dir = new File(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LogUtils.LOGE(TAG, "Cannot create directory " + directory);
                return false;
            }
            // Overwrites an existing file of the same name.
            out = new FileOutputStream(new File(dir, fileName));
            IOUtils.copy(inputStream, out);
            // An explicit close reports a failed final write as false. Nulling it stops the
            // finally block from closing it a second time.
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot save " + fileName + " into " + directory, e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(inputStream);
        }
    }
}
