package ru.selnevia.android.model.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import ru.selnevia.android.util.LogUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Key/value store for one lesson's runtime data, one row per (lesson_id, data_key) pair, reached
 * only through the content provider at CONTENT_URI.
 */
public class LessonData implements Serializable, BaseColumns {

    //region Identifiers

    public static final String TABLE_NAME = "lesson_data";
    public static final String CONTENT_PATH = "lessondata";
    private static final String TAG = LogUtils.makeLogTag("LessonData");

    //endregion

    //region ContentProvider

    public static final String AUTHORITY = "ru.selnevia.android" + ".content";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + CONTENT_PATH;
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

    //endregion

    //region Keys

    public static final String LESSON_ID_KEY    = "lesson_id";
    public static final String DATA_KEY_KEY     = "data_key";
    public static final String DATA_OBJECT_KEY  = "data_object";

    //endregion

    //region Fields

    private long mLessonId;
    private String mDataKey;
    private String mDataObject;

    //endregion

    //region Getters Setters

    public String getDataObject() {
        return mDataObject;
    }

    public void setDataObject(String dataObject) {
        mDataObject = dataObject;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public void setDataKey(String dataKey) {
        mDataKey = dataKey;
    }

    public long getLessonId() {
        return mLessonId;
    }

    public void setLessonId(long lessonId) {
        mLessonId = lessonId;
    }

    //endregion

    //region Methods

    public static void Save(@NonNull Context context, long lessonId, String key, String value) {

        ContentResolver resolver = context.getContentResolver();

        // Looks up an existing row for this lesson and key so the write below updates it in place
        // rather than adding a duplicate pair.
        Cursor cursor = resolver.query(CONTENT_URI, new String[] {_ID}, LESSON_ID_KEY + " = ? " + " AND " + DATA_KEY_KEY + " = ?", new String[] {String.valueOf(lessonId),key}, null);

        // Stays 0 when the query returns null, finds no row or lacks the _ID column; 0 then means
        // "insert".
        long rowId = 0;

        if (cursor != null) {
            // Query has completed
            if(cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndex(_ID);
                if (idCol > -1) {
                    rowId = cursor.getLong(idCol);
                }
            }
            cursor.close();
        }

        ContentValues cv = new ContentValues();
        cv.put(LESSON_ID_KEY, lessonId);
        cv.put(DATA_KEY_KEY, key);
        cv.put(DATA_OBJECT_KEY, value);

        // Call content resolver to update row, or add one if none exists
        if (rowId > 0) {
            resolver.update(CONTENT_URI, cv, _ID + " = ? ", new String[]{String.valueOf(rowId)});
        }
        else {
            resolver.insert(CONTENT_URI, cv);
        }

    }

    /**
     * Answers a data-model key for one lesson. "_children" keys return fixed lists, "_count" keys
     * count distinct indexed entries, and any other key returns its stored value or "" when
     * nothing is stored.
     */
    public static String getValue(@NonNull Context context, long lessonId, String key) {

        String rvalue = "";

        Cursor cursor;

        // A null key throws NullPointerException here, because switching on a String calls
        // hashCode on it.
        switch (key) {

            case "cmi.interactions._children":
                /*
                    id - Взаимодействие, идентификатор которого находится в id взаимодействия.
                    type - Взаимодействие, идентификатор типа которого равен Type взаимодействия.
                    timestamp - Взаимодействие, метка времени которого находится в timestamp взаимодействия.
                    correct_responses - Взаимодействие, полученный идентификатор которого находится в correct_responses.n.pattern, а полученный результат в correct_responses_n.pattern. correct_responses_ результат должен быть хорошо отформатированным (согласно правилам характеристики правильный_ ответ, определенным для типа взаимодействия) дважды, один случай использования normal_color, а другой случай использования correct_response_tex.
                    weighting - Взаимодействие, весовпод которым находится в weighting взаимодействия.
                    learner_response - Результат ученика для этого взаимодействия, который должен быть хорошо сформулирован (согласно правилам характеристики learner_response, определенным для Тип взаимодействия) и находится в learner_response взаимодействия.
                    result - Взаимодействие, полученное правильное или неправильное значение определяется result взаимодействия.
                    latency - Задержка для попытки находится в latency взаимодействия.
                    description - Описание взаимодействия в description взаимодействия
                    objectives - Любые задачи, удовлетворяемые взаимодействием, задачи, идентификаторы которых находятся в objectives.n.id.
                 */
                rvalue = "id,type,timestamp,correct_responses,weighting,learner_response,result,latency,description,objectives";
                break;

            case "cmi.objectives._children":
                /*
                    id - Задача, идентификатор которой находится в id задачи.
                    type - Задачи, идентификатор которой находится в type задачи.
                    objectives - Любые задачи, удовлетворяемые взаимодействием, задачи, идентификаторы которых находятся в objectives.n.id.
                    timestamp - Взаимодействие, метка времени которого находится в timestamp взаимодействия.
                    correct_responses - Взаимодействие, полученный идентификатор которого находится в correct_responses.n.pattern, а полученный результат в correct_responses_n.pattern. correct_responses_ результат должен быть хорошо отформатированным (согласно правилам характеристики правильный_ ответ, определенным для типа взаимодействия) дважды, один случай использования normal_color, а другой случай использования correct_response_tex.
                    weighting - Взаимодействие, весовпод которым находится в weighting взаимодействия.
                    learner_response - Результат ученика для этого взаимодействия, который должен быть хорошо сформулирован (согласно правилам характеристики learner_response, определенным для Тип взаимодействия) и находится в learner_response взаимодействия.
                    result - Взаимодействие, полученное правильное или неправильное значение определяется result взаимодействия.
                    latency - Задержка для попытки находится в latency взаимодействия.
                    description - Описание взаимодействия в description взаимодействия
                 */
                rvalue = "id,type,objectives,timestamp,correct_responses,weighting,learner_response,result,latency,description";
                break;

            case "cmi.interactions._count":
                cursor = context.getContentResolver().query(CONTENT_URI, new String[] {_ID,DATA_KEY_KEY,},
                        LESSON_ID_KEY + " = ?  AND " + DATA_KEY_KEY + " LIKE 'cmi.interactions.%'",
                        new String[] {String.valueOf(lessonId)}, null);

                // The count stays "0" if the provider returns no cursor.
                rvalue = "0";

                if (cursor != null) {
                    // Query has completed
                    Set<String> rows = new HashSet<>();
                    if (cursor.moveToFirst()) {
                        int keyCol = cursor.getColumnIndexOrThrow(DATA_KEY_KEY);

                        while (!cursor.isAfterLast()) {
                            String key_val = cursor.getString(keyCol);

                            // Cuts each key at its third dot to group rows by entry, e.g.
                            // "cmi.interactions.3.id" becomes "cmi.interactions.3", so several
                            // fields of entry 3 count once.
                            int endPosition = StringUtils.ordinalIndexOf(key_val, ".", 3);

                            // A key with fewer than three dots makes ordinalIndexOf return a
                            // negative index, assuming it follows the usual indexOf convention,
                            // and substring then throws.
                            key_val = key_val.substring(0, endPosition);

                            rows.add(key_val);
                            cursor.moveToNext();
                        }
                    }

                    // The number of distinct entry prefixes, not the number of rows, is the count.
                    rvalue = String.valueOf(rows.size());
                    cursor.close();
                }

                break;

            case "cmi.objectives._count":
                cursor = context.getContentResolver().query(CONTENT_URI, new String[] {_ID,DATA_KEY_KEY,},
                        LESSON_ID_KEY + " = ?  AND " + DATA_KEY_KEY + " LIKE 'cmi.objectives.%'",
                        new String[] {String.valueOf(lessonId)}, null);

                rvalue = "0";

                if (cursor != null) {
                    // Query has completed
                    Set<String> rows = new HashSet<>();
                    if (cursor.moveToFirst()) {
                        int keyCol = cursor.getColumnIndexOrThrow(DATA_KEY_KEY);

                        while (!cursor.isAfterLast()) {
                            String key_val = cursor.getString(keyCol);

                            // Same grouping as for interactions: "cmi.objectives.0.score" becomes
                            // "cmi.objectives.0".
                            int endPosition = StringUtils.ordinalIndexOf(key_val, ".", 3);

                            key_val = key_val.substring(0, endPosition);

                            rows.add(key_val);
                            cursor.moveToNext();
                        }
                    }

                    rvalue = String.valueOf(rows.size());
                    cursor.close();
                }

                break;

            default:

                // Matches keys of the form "cmi.interactions.N.correct_responses._count". The
                // LIKE pattern is the key without "_count", so only interaction N's rows are
                // gathered.
                if (key.startsWith("cmi.interactions.") && key.endsWith(".correct_responses._count")) {

                    cursor = context.getContentResolver().query(CONTENT_URI, new String[] {_ID,DATA_KEY_KEY,},
                            LESSON_ID_KEY + " = ?  AND " + DATA_KEY_KEY + " LIKE ?",
                            new String[] {String.valueOf(lessonId), StringUtils.removeEnd(key, "_count") + "%"}, null);

                    rvalue = "0";

                    if (cursor != null) {
                        // Query has completed
                        Set<String> rows = new HashSet<>();
                        if (cursor.moveToFirst()) {
                            int keyCol = cursor.getColumnIndexOrThrow(DATA_KEY_KEY);

                            while (!cursor.isAfterLast()) {
                                String key_val = cursor.getString(keyCol);

                                // Cutting at the fifth dot keeps the response index, e.g.
                                // "cmi.interactions.2.correct_responses.1.pattern" becomes
                                // "cmi.interactions.2.correct_responses.1".
                                int endPosition = StringUtils.ordinalIndexOf(key_val, ".", 5);

                                key_val = key_val.substring(0, endPosition);

                                rows.add(key_val);
                                cursor.moveToNext();
                            }
                        }

                        rvalue = String.valueOf(rows.size());
                        cursor.close();
                    }

                    break;
                }

                else
                if (key.startsWith("cmi.interactions.") && key.endsWith(".objectives._count")) {

                    cursor = context.getContentResolver().query(CONTENT_URI, new String[] {_ID,DATA_KEY_KEY,},
                            LESSON_ID_KEY + " = ?  AND " + DATA_KEY_KEY + " LIKE ?",
                            new String[] {String.valueOf(lessonId), StringUtils.removeEnd(key, "_count") + "%"}, null);

                    rvalue = "0";

                    if (cursor != null) {
                        // Query has completed
                        Set<String> rows = new HashSet<>();
                        if (cursor.moveToFirst()) {
                            int keyCol = cursor.getColumnIndexOrThrow(DATA_KEY_KEY);

                            while (!cursor.isAfterLast()) {
                                String key_val = cursor.getString(keyCol);

                                // E.g. "cmi.interactions.0.objectives.4.id" becomes
                                // "cmi.interactions.0.objectives.4", one entry per objective
                                // index.
                                int endPosition = StringUtils.ordinalIndexOf(key_val, ".", 5);

                                key_val = key_val.substring(0, endPosition);

                                rows.add(key_val);
                                cursor.moveToNext();
                            }
                        }

                        rvalue = String.valueOf(rows.size());
                        cursor.close();
                    }

                    break;
                }
                else {

                    // Other "_count" or "_children" keys are not stored rows, so they skip the
                    // lookup and fall to the warning branch.
                    if (!key.endsWith("._count") && !key.endsWith("._children")) {

                        cursor = context.getContentResolver().query(CONTENT_URI, new String[]{DATA_OBJECT_KEY,},
                                LESSON_ID_KEY + " = ?  AND " + DATA_KEY_KEY + " = ?",
                                new String[]{String.valueOf(lessonId), key}, null);

                        if (cursor != null) {
                            // Query has completed
                            if (cursor.moveToFirst()) {
                                int col = cursor.getColumnIndex(DATA_OBJECT_KEY);
                                if (col > -1) {
                                    // May set rvalue to null if the stored data_object is NULL.
                                    rvalue = cursor.getString(col);
                                }
                            }

                            cursor.close();
                        }

                    } else {

                        LogUtils.LOGW(TAG, "GetValue: Unexpected key " + key);
                        rvalue = "";

                    }

                    break;
                }

        }

        return rvalue;

    }

    //endregion

}
