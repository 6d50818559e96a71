/*
 * Unpacks a saved course archive into app-private storage and reports whether the content is ready
 * to play. extractContent computes the content directory, skips the work when a non-empty
 * imsmanifest.xml is already there, and otherwise calls unpack, which walks the zip entries, drops
 * any entry that would land outside the target and copies the rest to disk. Every directory goes
 * through mkdirsOrThrow, so a stray file in the way is replaced and a failure surfaces as an
 * exception instead of a later write error.
 */
package ru.selnevia.android.scorm.storage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.scorm.ScormUtils;
import ru.selnevia.android.util.LogUtils;

class CourseExtractor {

    private static final String TAG = LogUtils.makeLogTag("ScormExtractor");
    private static final String SCORM_ROOT_DIRECTORY = "scorm_data";
    private static final String CONTENT_DIRECTORY = "content";

    private static final String HTML_CHARSET = "UTF-8";
    private static final String HTML_JS_SCORM_WRAPPER = "<script src=\"file:///android_asset/js/android-scorm-1.2.js\"></script>";

    private final Context mContext;
    private final RunningCourse mCourse;

    // TODO: implement course caching with database id as a cache key and unique instance for each file?

    CourseExtractor(@NonNull Context context, @NonNull RunningCourse course) {
        mContext = context;
        mCourse = course;
        // Extraction reads the archive straight from the stored file path, so a course without one
        // is rejected at construction time.
        if (TextUtils.isEmpty(mCourse.getFilePath())) {
            throw new UnsupportedOperationException("Scorm extractor does " +
                    "not support non-saved scorm files!");
        }
    }

    // Sub-directories for course content extracting has names as mCourse id in database
    public static File getDirectoryForExtracting(Context context, long scormDatabaseId) {
        // Context.getDir creates the private root when needed; for example, id 42 gives the
        // subdirectory 42 under scorm_data, created through mkdirsOrThrow.
        return mkdirsOrThrow(new File(context.getDir(SCORM_ROOT_DIRECTORY, Context.MODE_PRIVATE),
                String.valueOf(scormDatabaseId)));
    }

    /**
     * The content sits in a content subdirectory keyed by the parent course id, so every
     * RunningCourse with the same parent shares one extraction.
     */
    public File getContentDirectory() {
        return mkdirsOrThrow(
                new File(getDirectoryForExtracting(mContext, mCourse.getParentCourseId()),
                        CONTENT_DIRECTORY)
        );
    }

    /**
     * Returns the directory when it already exists as one; a plain file of that name is deleted
     * and replaced by a directory; any failed delete or mkdirs throws
     * UnsupportedOperationException rather than returning false.
     */
    private static File mkdirsOrThrow(final File dir) {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                if (!dir.delete() || !dir.mkdirs()) {
                    throw new UnsupportedOperationException(
                            "Cannot create directory: " + dir.getAbsolutePath()
                    );
                }
            }

        } else {
            if (!dir.mkdirs()) {
                throw new UnsupportedOperationException(
                        "Cannot create directory: " + dir.getAbsolutePath()
                );
            }
        }
        return dir;
    }

    public boolean extractContent() {
        File contentDirectory = getContentDirectory();
        boolean extractionSuccessful;
        File manifestFile = new File(contentDirectory, ScormUtils.IMSMANIFEST_XML);
        // getContentDirectory has just created the directory, so in practice this test depends on
        // the manifest being a non-empty regular file.
        if (contentDirectory.exists() && contentDirectory.isDirectory()
                && manifestFile.exists() && manifestFile.isFile() && manifestFile.length() > 0) {
            // Tricky assumption avoiding full scorm archive unpacking based on manifest existence
            LogUtils.LOGD(TAG, "Scorm file " + mCourse.getFilePath() + " was not extracted " +
                    "because manifest file in " + contentDirectory.getAbsolutePath() + " exists already.");
            extractionSuccessful = true;
        } else {
            boolean removeSuccessful;
            try {
                // unpack wraps IOExceptions in RuntimeException and mkdirsOrThrow throws
                // UnsupportedOperationException; both land in this catch and count as a failed
                // extraction.
                extractionSuccessful = unpack(contentDirectory);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Exception during unzipping", e);
                extractionSuccessful = false;
            }
            if (!extractionSuccessful) {
                // File.delete removes a directory only when it is empty, so once any entry has
                // been written this returns false and the log says NOT deleted.
                removeSuccessful = contentDirectory.delete();
                LogUtils.LOGE(TAG, "Extractor failed, content directory " + contentDirectory.getAbsolutePath() + " was" +
                        (removeSuccessful ? " " : " NOT ") + "deleted.");
            }
        }
        return extractionSuccessful;
    }

    private boolean unpack(final File targetDir) {
        LogUtils.LOGD(TAG, "Full unpacking requested; targetDir is " + targetDir);

        ZipFile zip = null;
        try {
            zip = new ZipFile(mCourse.getFilePath());

            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            ZipArchiveEntry entry;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                File entryDestination = new File(targetDir, entry.getName());
                // Canonical paths resolve .. segments, so an entry such as ../x resolves outside
                // the target and is skipped; an entry resolving to the target itself, like ./,
                // also fails because the prefix carries a trailing separator.
                if (!isInsideDirectory(targetDir, entryDestination)) {
                    LogUtils.LOGW(TAG, "Skipping zip entry outside of target directory: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    mkdirsOrThrow(entryDestination);
                } else {
                    // Parents are made explicitly because an archive may list a file without a
                    // separate entry for its folder.
                    mkdirsOrThrow(entryDestination.getParentFile());

                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(entryDestination);
                        // Both streams are closed in finally even when the copy throws, and that
                        // IOException then ends the whole unpack.
                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, "Exception on ZipFile closing", e);
                }
            }
        }
        return true;
    }

    // Guards against archive entries such as "../file" escaping the target directory
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // For example, with a target of /data/content, /data/content/a.html passes, while
        // /data/contentX/a.html fails because the separator is appended before the prefix test.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private boolean unpackOld(File targetDir) {
        int BUFFER_SIZE = 4096;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(mCourse.getFilePath());
            ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(
                    new BufferedInputStream(fileInputStream));
            ZipArchiveEntry zipEntry;
            int byteCount;
            byte[] buffer = new byte[BUFFER_SIZE];

            while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {

                if (zipEntry.isDirectory()) {
                    mkdirsOrThrow(new File(targetDir, new String(zipEntry.getName().getBytes("UTF-8"))));
                } else {
                    File entryPath = new File(targetDir,
                            new String(zipEntry.getName().getBytes("UTF-8")));
                    mkdirsOrThrow(entryPath.getParentFile());
                    FileOutputStream fileOutputStream = new FileOutputStream(entryPath);
                    while ((byteCount = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteCount);
                    }
                    fileOutputStream.close();
                    zipInputStream.close();
                }
            }
            zipInputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, "Exception on FileInputStream closing", e);
                }
            }
        }
        return true;
    }

    private boolean isHtml(final File file) {
        return file.getName().endsWith(".html") || file.getName().endsWith(".htm")
                || file.getName().endsWith(".xhtml");
    }
}
