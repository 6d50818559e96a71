/*
 * Maps rows of the courses table, reached through a content provider at CONTENT_URI, to Course
 * objects. findAllWithQuery runs a raw selection and turns each cursor row into a Course with
 * courseFromCursor; findFirstWithQuery keeps the first. Both save methods look a row up by server
 * identifier, then insert or update it by _id. The RemoteCourse variant writes only identifier,
 * code and name, so local status, file path and schema survive an update.
 */
package ru.selnevia.android.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.model.RemoteCourse;

public class Course implements Serializable, BaseColumns {

    /**
     * Resolves to ru.selnevia.android.content; the same authority string is built in Lesson.
     */
    public static final String AUTHORITY = "ru.selnevia.android".concat(".content");

    public static final String SCHEMA = "schema";

    public static final String CONTENT_PATH = "courses";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Works out to vnd.android.cursor.dir/vnd.ru.selnevia.android.content.courses.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

    public static final String TABLE_NAME = "courses";

    public static final String IDENTIFIER_KEY = "identifier";

    public static final String NAME_KEY = "name";

    public static final String STATUS_KEY = "status";

    public static final String FILE_PATH_KEY = "file_path";

    public static final String CODE_KEY = "code";

    /**
     * Local _id of the row; set only by courseFromCursor, so a course made with new Course() keeps
     * 0 and delete on it matches _id 0.
     */
    private long mCourseId;

    //  id в таблице courses с сервера
    private String mIdentifier;

    private String mCode;

    private String mName;

    /**
     * Holds one of the STATUS_ bytes at the end of the class; setCourseStatus takes any int
     * without checking.
     */
    @CourseStatuses
    private int mCourseStatus;

    private String mFilePath;

    private String mSchema;

    public long getCourseId() {
        return mCourseId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @CourseStatuses
    public int getCourseStatus() {
        return mCourseStatus;
    }

    public void setCourseStatus(@CourseStatuses int status) {
        mCourseStatus = status;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getCode() {
        return mCode;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getSchema() {
        return mSchema;
    }

    public void setSchema(String schema) {
        mSchema = schema;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Upserts by the server identifier; the update matches the stored row's id, so a newly built
     * course updates the row with its identifier.
     */
    public void save(final Context context) {
        // String.valueOf turns a null identifier into the text null, which sqlEscapeString quotes,
        // so the lookup then searches for that literal word.
        Course course = findFirstWithQuery(context,
                IDENTIFIER_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(mIdentifier)));
        if (course == null) {
            context.getContentResolver().insert(CONTENT_URI, contentValues());
        } else {
            String where = _ID +
                    " = ?";
            String[] args = {String.valueOf(course.getCourseId())};
            context.getContentResolver().update(Course.CONTENT_URI, contentValues(), where, args);
        }
    }

    /**
     * Writes all six non-id columns; null strings go in as SQL NULL, and _id is never put.
     */
    private ContentValues contentValues() {
        ContentValues cv = new ContentValues();
        cv.put(IDENTIFIER_KEY, mIdentifier);
        cv.put(NAME_KEY, mName);
        cv.put(STATUS_KEY, mCourseStatus);
        cv.put(Course.CODE_KEY, mCode);
        cv.put(FILE_PATH_KEY, mFilePath);
        cv.put(Course.SCHEMA, mSchema);
        return cv;
    }

    /**
     * First row of findAllWithQuery, or null when nothing matches; query is a raw selection with
     * no arguments, so values in it must be escaped by the caller, as save does.
     */
    public static Course findFirstWithQuery(final Context context, final String query) {
        List<Course> models = findAllWithQuery(context, query);
        // Empty, not null, when the provider gives no cursor.
        return (models != null && !models.isEmpty()) ? models.get(0) : null;
    }

    public static List<Course> findAll(final Context context) {
        return findAllWithQuery(context, null);
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows; callers of this and findAll
     * must check for null.
     */
    public static List<Course> findAllWithQuery(final Context context, final String query) {
        final Cursor cursor = context.getContentResolver().query(Course.CONTENT_URI, null, query, null, null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        // On an empty cursor isAfterLast is true, so the loop below is skipped.
        cursor.moveToFirst();
        List<Course> models = null;
        if (!cursor.isAfterLast()) {
            models = new ArrayList<>();
            do {
                models.add(courseFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return models;
    }

    /**
     * Reads the current row only, without moving the cursor; getColumnIndexOrThrow raises
     * IllegalArgumentException if any of the seven columns is missing.
     */
    public static Course courseFromCursor(final Cursor cursor) {
        Course course = new Course();

        final int courseIdIndex = cursor.getColumnIndexOrThrow(_ID);
        course.mCourseId = cursor.getLong(courseIdIndex);

        final int identifierIndex = cursor.getColumnIndexOrThrow(IDENTIFIER_KEY);
        course.mIdentifier = cursor.getString(identifierIndex);

        final int nameKeyIndex = cursor.getColumnIndexOrThrow(NAME_KEY);
        course.mName = cursor.getString(nameKeyIndex);

        final int statusKeyIndex = cursor.getColumnIndexOrThrow(STATUS_KEY);
        course.mCourseStatus = cursor.getInt(statusKeyIndex);

        final int filePathKeyIndex = cursor.getColumnIndexOrThrow(FILE_PATH_KEY);
        course.mFilePath = cursor.getString(filePathKeyIndex);

        final int codeKeyIndex = cursor.getColumnIndexOrThrow(CODE_KEY);
        course.mCode = cursor.getString(codeKeyIndex);

        final int schemaIndex = cursor.getColumnIndexOrThrow(SCHEMA);
        course.mSchema = cursor.getString(schemaIndex);

        return course;
    }

    /**
     * Moves the cursor to its first row and maps every row, returning an empty list, never null,
     * when there are none; unlike findAllWithQuery it leaves the cursor open for the caller.
     */
    public static List<Course> coursesFromCursor(final Cursor cursor) {
        List<Course> courses = new ArrayList<>();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                courses.add(courseFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return courses;
    }

    /**
     * Deletes by mCourseId, so it reaches the row a course was read from; the server identifier is
     * not used.
     */
    public void delete(final Context context) {
        String where = _ID.concat(" = ?");
        String[] args = {String.valueOf(mCourseId)};
        context.getContentResolver().delete(Course.CONTENT_URI, where, args);
    }

    public static void save(final Context context, final RemoteCourse remoteCourse) {
        Course course = findFirstWithQuery(context,
                IDENTIFIER_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(remoteCourse.getIdentifier())));
        ContentValues cv = new ContentValues();
        cv.put(Course.IDENTIFIER_KEY, remoteCourse.getIdentifier());
        cv.put(Course.CODE_KEY, remoteCourse.getCode());
        cv.put(Course.NAME_KEY, remoteCourse.getName());

        if (course == null) {
            // New rows start as STATUS_OTHER; status is set only on insert.
            cv.put(Course.STATUS_KEY, STATUS_OTHER);
            context.getContentResolver().insert(Course.CONTENT_URI, cv);
        } else {
            String where = _ID.concat(" = ?");
            String[] args = {String.valueOf(course.mCourseId)};
            context.getContentResolver().update(Course.CONTENT_URI, cv, where, args);
        }
    }

    /**
     * Empty annotation with no members, used as a tag on the status field and its accessors.
     */
    @interface CourseStatuses { }

    public static final byte STATUS_OTHER = 0;

    public static final byte STATUS_DOWNLOADED = 1;

    public static final byte STATUS_ACTIVE = 2;

    public static final byte STATUS_ARCHIVE = 3;
}
