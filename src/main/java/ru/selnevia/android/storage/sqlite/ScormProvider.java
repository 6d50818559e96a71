/*
 * Content provider that exposes four SQLite tables (courses, lessons, running_courses and
 * lesson_data) through URIs whose authorities and content URIs come from the model classes. A
 * UriMatcher maps each URI to one table, and query, insert, update and delete pass the selection,
 * arguments and values straight to SQLiteDatabase for that table. Reads register the table's
 * content URI as the cursor's notification URI, and every write notifies that same URI, so cursors
 * and observers on a table refresh after any change to it. The nested DatabaseHelper creates and
 * upgrades the schema of selnevia.db.
 */
package ru.selnevia.android.storage.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.LessonData;
import ru.selnevia.android.model.sqlite.RunningCourse;

public class ScormProvider extends ContentProvider {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version and the new one
     * on the next open.
     */
    private static final int DB_VERSION = 4;
    private static final String DB_NAME = "selnevia.db";

    /**
     * The matcher returns this code for its root node. No switch below handles it, so such URIs,
     * like unmatched ones, give null or 0.
     */
    private static final int PATH_ROOT = 0;
    private static final int PATH_COURSES = 1;
    private static final int PATH_LESSONS = 2;
    private static final int PATH_RUNNING_COURSES = 3;
    private static final int PATH_LESSON_DATA = 4;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table uses if not exists, so onCreate can also be rerun from onUpgrade and
            // then adds only the tables that are missing.
            db.execSQL("create table if not exists courses (_id integer primary key autoincrement, status integer not null, identifier text, name text, code text, file_path text, schema text  )");

            // ATT: id int for foreign reference
            db.execSQL("create table if not exists lessons (_id integer primary key autoincrement, course_id integer not null, status integer, score integer, max integer, identifier text not null, identifier_ref text, title text, current_location text  )");

            // running_courses repeats the columns of courses, adds its own time columns, and
            // points to its source course through parent_course_id.
            db.execSQL("create table if not exists running_courses (_id integer primary key autoincrement, parent_course_id integer not null, identifier text, name text, used_time text, code text, activated_time text, archived_time text, schema text, file_path text, status integer not null  )");

            // lesson_data holds key and value rows, each tied to a lesson through lesson_id.
            db.execSQL("create table if not exists lesson_data ( _id integer primary key autoincrement, lesson_id integer not null, data_key text not null, data_object text  )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 1 or 2, courses and lessons are dropped so that onCreate rebuilds them
            // with the current columns; their rows are lost.
            if (oldVersion == 1 || oldVersion == 2) {
                db.execSQL("drop table courses");
                db.execSQL("drop table lessons");
            }

            // From 3, only onCreate runs, which adds any table not yet present and leaves existing
            // tables as they are. For example, an upgrade from 2 to 4 drops and recreates courses
            // and lessons, while running_courses and lesson_data keep their rows if they existed.
            // From 4 on, nothing changes.
            if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3)
                onCreate(db);

        }
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(PATH_ROOT);

    static {
        // A URI matches only when both the authority and this exact path agree, so a URI with an
        // id appended, like the ones insert returns, matches none of these.
        sUriMatcher.addURI(Course.AUTHORITY, "courses", PATH_COURSES);
        sUriMatcher.addURI(Lesson.AUTHORITY, "lessons", PATH_LESSONS);
        sUriMatcher.addURI(RunningCourse.AUTHORITY, "active_courses", PATH_RUNNING_COURSES);
        sUriMatcher.addURI(LessonData.AUTHORITY, "lessondata", PATH_LESSON_DATA);
    }

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION);
        // Opening the database once makes SQLiteOpenHelper run onCreate or onUpgrade now, not on
        // the first query; later calls reopen it through the helper.
        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                // preload db
                SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
                database.close();
            }
        });
        init.setPriority(Thread.MIN_PRIORITY);
        init.run();

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Unmatched URIs fall through every case and return null.
        switch (sUriMatcher.match(uri)) {
            case PATH_COURSES:
                cursor = mDatabaseHelper.getReadableDatabase().query("courses", projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to the content URI that every write to this table notifies, so
                // observers of the cursor see later changes.
                cursor.setNotificationUri(getContext().getContentResolver(), Course.CONTENT_URI);
                break;
            case PATH_LESSONS:
                cursor = mDatabaseHelper.getReadableDatabase().query("lessons", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), Lesson.CONTENT_URI);
                break;
            case PATH_RUNNING_COURSES:
                cursor = mDatabaseHelper.getReadableDatabase().query("running_courses", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), RunningCourse.CONTENT_URI);
                break;
            case PATH_LESSON_DATA:
                cursor = mDatabaseHelper.getReadableDatabase().query("lesson_data", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), LessonData.CONTENT_URI);
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        switch (sUriMatcher.match(uri)) {
            case PATH_COURSES:
                result = Course.CONTENT_TYPE;
                break;
            case PATH_LESSONS:
                result = Lesson.CONTENT_TYPE;
                break;
            case PATH_RUNNING_COURSES:
                result = RunningCourse.CONTENT_TYPE;
                break;
            case PATH_LESSON_DATA:
                result = LessonData.CONTENT_TYPE;
                break;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long resultId;
        Uri result = null;
        switch (sUriMatcher.match(uri)) {
            case PATH_COURSES:
                resultId = mDatabaseHelper.getWritableDatabase().insert("courses", null, values);
                // The change is notified even when the insert failed.
                getContext().getContentResolver().notifyChange(Course.CONTENT_URI, null);
                // insert returns -1 on failure, which gives no URI.
                result = resultId == -1 ? null : ContentUris.withAppendedId(uri, resultId);
                break;
            case PATH_LESSONS:
                resultId = mDatabaseHelper.getWritableDatabase().insert("lessons", null, values);
                getContext().getContentResolver().notifyChange(Lesson.CONTENT_URI, null);
                result = resultId == -1 ? null : ContentUris.withAppendedId(uri, resultId);
                break;
            case PATH_RUNNING_COURSES:
                resultId = mDatabaseHelper.getWritableDatabase().insert("running_courses", null, values);
                getContext().getContentResolver().notifyChange(RunningCourse.CONTENT_URI, null);
                result = resultId == -1 ? null : ContentUris.withAppendedId(uri, resultId);
                break;
            case PATH_LESSON_DATA:
                resultId = mDatabaseHelper.getWritableDatabase().insert("lesson_data", null, values);
                getContext().getContentResolver().notifyChange(LessonData.CONTENT_URI, null);
                result = resultId == -1 ? null : ContentUris.withAppendedId(uri, resultId);
                break;
        }
        // Null for unmatched URIs or a failed insert; otherwise the request URI with the new row
        // id appended, so id 7 gives the request URI followed by /7.
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        // A null selection deletes every row of the table; the result is the number of rows
        // removed, and 0 for unmatched URIs.
        switch (sUriMatcher.match(uri)) {
            case PATH_COURSES:
                deleted = mDatabaseHelper.getWritableDatabase().delete("courses", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Course.CONTENT_URI, null);
                break;
            case PATH_LESSONS:
                deleted = mDatabaseHelper.getWritableDatabase().delete("lessons", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Lesson.CONTENT_URI, null);
                break;
            case PATH_RUNNING_COURSES:
                deleted = mDatabaseHelper.getWritableDatabase().delete("running_courses", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(RunningCourse.CONTENT_URI, null);
                break;
            case PATH_LESSON_DATA:
                deleted = mDatabaseHelper.getWritableDatabase().delete("lesson_data", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(LessonData.CONTENT_URI, null);
                break;
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;
        // Returns the number of rows changed; like the other writes, it notifies even when no row
        // matched.
        switch (sUriMatcher.match(uri)) {
            case PATH_COURSES:
                updated = mDatabaseHelper.getWritableDatabase().update("courses", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Course.CONTENT_URI, null);
                break;
            case PATH_LESSONS:
                updated = mDatabaseHelper.getWritableDatabase().update("lessons", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(Lesson.CONTENT_URI, null);
                break;
            case PATH_RUNNING_COURSES:
                updated = mDatabaseHelper.getWritableDatabase().update("running_courses", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(RunningCourse.CONTENT_URI, null);
                break;
            case PATH_LESSON_DATA:
                updated = mDatabaseHelper.getWritableDatabase().update("lesson_data", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(LessonData.CONTENT_URI, null);
                break;
        }
        return updated;
    }
}
