/*
 * Holds the provider authority and the contract for a scorms table: its content URI, its directory
 * MIME type and its column names. Scorms combines the _id and _count columns of BaseColumns with
 * the private column set.
 */
package ru.selnevia.android.storage.sqlite;

import android.net.Uri;
import android.provider.BaseColumns;

public class ScormContract {
    public static final String AUTHORITY = "ru.selnevia.android" + ".content";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + ScormContract.AUTHORITY);

    private interface ScormsColumns {
        String ORIGINAL_URL = "original_url";
        String FILE_PATH = "file_path";
        String TITLE = "title";
        String SCORM_STATUS = "scorm_status";
        String USED_TIME = "used_time";
        String ARCHIVED_TIME = "archived_time";
        String ACTIVATED_TIME = "activated_time";
    }

    public static class Scorms implements BaseColumns, ScormsColumns {
        protected static final String CONTENT_PATH = "scorms";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
        /**
         * Directory MIME type, e.g. vnd.android.cursor.dir/vnd.ru.selnevia.android.content.scorms.
         */
        protected static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;
    }
}
