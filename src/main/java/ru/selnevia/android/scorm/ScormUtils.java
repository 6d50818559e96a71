package ru.selnevia.android.scorm;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import ru.selnevia.android.model.scorm.Manifest;
import ru.selnevia.android.util.LogUtils;

public class ScormUtils {
    private static final String TAG = LogUtils.makeLogTag("ScormUtils");

    public static final String IMSMANIFEST_XML = "imsmanifest.xml";

    /**
     * This method MUST be called from a background thread (use AsyncTask for this purpose)
     * @return Manifest or null if the manifest cannot be read or parsed
     */
    public static Manifest processScormManifestFile(final File manifestFile) {
        Serializer serializer = new Persister();
        Manifest manifest;
        FileInputStream in = null;
        try {
            in = new FileInputStream(manifestFile);
            manifest = serializer.read(
                    Manifest.class,
                    in, false
            );
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Cannot parse manifest file: " + manifestFile.getAbsolutePath());
            e.printStackTrace();
            // Any failure, a missing file included, is reported only as null; callers must check
            // for it.
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
        return manifest;
    }
}
