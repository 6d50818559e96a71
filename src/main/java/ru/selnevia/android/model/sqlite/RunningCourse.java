/*
 * Maps rows of the running-courses content table to objects and keeps the parent Course row's
 * status in step with them. startNewSession inserts an active session row and marks its course
 * active. archive stamps both the session and the course as archived. delete removes the session's
 * lessons, their LessonData rows and the session itself, then recomputes the course status from
 * the sessions that remain. Reads go through findAllWithQuery or coursesFromCursor, which both
 * build objects with courseFromCursor, and getPrintableStatus turns the stored time strings into
 * display lines.
 */
package ru.selnevia.android.model.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;
import ru.selnevia.android.util.time.ISO8601;

/**
 * Implements Serializable so instances can be passed whole, and BaseColumns so _ID names the row
 * id column.
 */
public class RunningCourse implements Serializable, BaseColumns {

    public static final String TABLE_NAME = "running_courses";
    public static final String CONTENT_PATH = "active_courses";


    //region ContentProvider

    public static final String AUTHORITY = "ru.selnevia.android" + ".content";
    /**
     * LessonData builds its URIs on the same authority string.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "." + CONTENT_PATH;
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);
    //endregion

    public static final String IDENTIFIER_KEY = "identifier";
    public static final String PARENT_COURSE_ID_KEY = "parent_course_id";
    public static final String NAME_KEY = "name";
    public static final String USED_TIME_KEY = "used_time";
    public static final String SCHEMA_KEY = "schema";
    public static final String ACTIVATED_TIME_KEY = "activated_time";
    public static final String CODE_KEY = "code";
    public static final String STATUS_KEY = "status";
    public static final String FILE_PATH_KEY = "file_path";
    public static final String ARCHIVED_TIME_KEY = "archived_time";

    /**
     * Has no setter and is filled only by courseFromCursor, so an instance built any other way
     * keeps 0 here, and delete and archive would target _ID 0.
     */
    private long mRunningCourseId;
    /**
     * The _ID of the Course row this session belongs to. delete and archive use it to rewrite that
     * course's status.
     */
    private long mParentCourseId;
    private String mIdentifier;
    private String mName;
    /**
     * The time fields hold strings that are passed to ISO8601.printable for display.
     */
    private String mUsedTime;
    private String mSchema;
    private String mActivatedTime;
    private String mArchivedTime;
    private String mCode;
    /**
     * The annotation is not enforced at run time: courseFromCursor stores whatever int the status
     * column holds.
     */
    @Course.CourseStatuses
    private int mCourseStatus;
    private String mFilePath;

    public long getRunningCourseId() {
        return mRunningCourseId;
    }

    public String getSchema() {
        return mSchema;
    }

    public void setSchema(String schema) {
        mSchema = schema;
    }

    public String getUsedTime() {
        return mUsedTime;
    }

    public void setUsedTime(String usedTime) {
        mUsedTime = usedTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public long getParentCourseId() {
        return mParentCourseId;
    }

    public String getActivatedTime() {
        return mActivatedTime;
    }

    public void setActivatedTime(String activatedTime) {
        mActivatedTime = activatedTime;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public @Course.CourseStatuses
    int getCourseStatus() {
        return mCourseStatus;
    }

    public void setCourseStatus(@Course.CourseStatuses int courseStatus) {
        mCourseStatus = courseStatus;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getArchivedTime() {
        return mArchivedTime;
    }

    public void setArchivedTime(String archivedTime) {
        mArchivedTime = archivedTime;
    }

    /**
     * ISO8601.printable may return null, and that result passes straight through to the caller.
     */
    @Nullable
    public String getPrintableUsedTime(Context context) {
        return ISO8601.printable(context, mUsedTime);
    }

    @Nullable
    public String getPrintableArchivedTime(Context context) {
        return ISO8601.printable(context, mArchivedTime);
    }

    @Nullable
    public String getPrintableActivatedTime(Context context) {
        return ISO8601.printable(context, mActivatedTime);
    }

    /**
     * Each flag adds its line only when the matching formatted time is non-empty. Lines appear in
     * the order activated, used, archived and are joined with newlines. For example,
     * activated=true, used=true and archived=true with no used time gives two lines. No matching
     * lines gives an empty string.
     */
    @NonNull
    public String getPrintableStatus(Context context, boolean activated, boolean used, boolean archived) {

        List<String> lines = new ArrayList<>();

        String activatedTime = this.getPrintableActivatedTime(context);
        String archivedTime = this.getPrintableArchivedTime(context);
        String usedTime = this.getPrintableUsedTime(context);

        if (activated && !TextUtils.isEmpty(activatedTime))
            lines.add(context.getString(R.string.text_view_course_activated, activatedTime));

        if (used && !TextUtils.isEmpty(usedTime))
            lines.add(context.getString(R.string.text_view_course_used, usedTime));

        if (archived && !TextUtils.isEmpty(archivedTime))
            lines.add(context.getString(R.string.text_view_course_archived, archivedTime));

        return TextUtils.join("\n", lines);
    }

    /**
     * Returns null when there are no rows, whether the cursor was null or empty. Because no sort
     * order is passed, the first row is whatever order the provider returns.
     */
    public static RunningCourse findFirstWithQuery(Context context, String query) {
        RunningCourse model = null;
        List<RunningCourse> models = findAllWithQuery(context, query);
        if (models != null && !models.isEmpty())
            model = models.get(0);
        return model;
    }

    /**
     * The query is a raw selection string with no arguments, and the null projection asks for all
     * columns. The result is an empty list when the cursor is null but null when the cursor has no
     * rows, so callers must handle both.
     */
    public static List<RunningCourse> findAllWithQuery(Context context, String query) {
        List<RunningCourse> models = null;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, query, null, null);

        if (cursor == null) {
            // We'll return an empty list
            models = new ArrayList<>();
        } else {
            // The result of moveToFirst is not used. The isAfterLast check is what catches an
            // empty cursor.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                models = new ArrayList<>();
                do {
                    models.add(courseFromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return models;
    }

    /**
     * Reads only the cursor's current row and does not move it. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the eleven columns is missing, so the cursor must carry
     * them all.
     */
    public static RunningCourse courseFromCursor(Cursor cursor) {

        RunningCourse runningCourse = new RunningCourse();

        runningCourse.mRunningCourseId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        runningCourse.mParentCourseId = cursor.getLong(cursor.getColumnIndexOrThrow(PARENT_COURSE_ID_KEY));
        runningCourse.mIdentifier = cursor.getString(cursor.getColumnIndexOrThrow(IDENTIFIER_KEY));
        runningCourse.mName = cursor.getString(cursor.getColumnIndexOrThrow(NAME_KEY));
        runningCourse.mUsedTime = cursor.getString(cursor.getColumnIndexOrThrow(USED_TIME_KEY));
        runningCourse.mSchema = cursor.getString(cursor.getColumnIndexOrThrow(SCHEMA_KEY));
        runningCourse.mActivatedTime = cursor.getString(cursor.getColumnIndexOrThrow(ACTIVATED_TIME_KEY));
        runningCourse.mArchivedTime = cursor.getString(cursor.getColumnIndexOrThrow(ARCHIVED_TIME_KEY));
        runningCourse.mCode = cursor.getString(cursor.getColumnIndexOrThrow(CODE_KEY));
        runningCourse.mCourseStatus = cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_KEY));
        runningCourse.mFilePath = cursor.getString(cursor.getColumnIndexOrThrow(FILE_PATH_KEY));

        return runningCourse;
    }

    /**
     * Lessons are found through their course_id column, matched to this session's _ID. Each lesson
     * row is deleted together with the LessonData rows keyed by that lesson's id.
     */
    public void delete(Context context) {

        // deleting lessons data
        List<Lesson> lessons = Lesson.findAllWithQuery(context, "course_id" + "=" + getRunningCourseId());
        if (lessons != null) {
            for (Lesson lesson : lessons) {
                long lessonId = lesson.getId();
                context.getContentResolver().delete(Lesson.CONTENT_URI,
                        _ID + " = ?",
                        new String[]{String.valueOf(lessonId)});

                context.getContentResolver().delete(LessonData.CONTENT_URI,
                        LessonData.LESSON_ID_KEY + " = ?",
                        new String[]{String.valueOf(lessonId)});
            }
        }

        // deleting running course
        context.getContentResolver().delete(CONTENT_URI,
                _ID + " = ?",
                new String[]{String.valueOf(getRunningCourseId())});

        // status 3: archived
        Cursor cursorArchived = context.getContentResolver().query(CONTENT_URI,
                new String[]{_ID},
                RunningCourse.PARENT_COURSE_ID_KEY + " = ? AND " + RunningCourse.STATUS_KEY + " = ?",
                new String[]{String.valueOf(getParentCourseId()), String.valueOf(Course.STATUS_ARCHIVE)}, null);

        // status 2: active
        Cursor cursorActive = context.getContentResolver().query(CONTENT_URI,
                new String[]{_ID},
                RunningCourse.PARENT_COURSE_ID_KEY + " = ? AND " + RunningCourse.STATUS_KEY + " = ?",
                new String[]{String.valueOf(getParentCourseId()), String.valueOf(Course.STATUS_ACTIVE)}, null);

        // Archived outranks active. For example, if the course still has one archived and one
        // active session, the status becomes STATUS_ARCHIVE; if it has none, STATUS_DOWNLOADED.
        @Course.CourseStatuses int status;

        if (cursorArchived != null && cursorArchived.getCount() > 0) {
            status = Course.STATUS_ARCHIVE;
        }
        else if (cursorActive != null && cursorActive.getCount() > 0) {
            status = Course.STATUS_ACTIVE;
        }
        else {
            status = Course.STATUS_DOWNLOADED;
        }

        // Both cursors are closed only after both counts have been read.
        if (cursorArchived != null) cursorArchived.close();
        if (cursorActive != null) cursorActive.close();

        // changing course status
        ContentValues cv = new ContentValues();
        // This write to Course.CONTENT_URI uses this class's STATUS_KEY, so it relies on the
        // course table naming its status column "status" too.
        cv.put(STATUS_KEY, status);
        context.getContentResolver().update(Course.CONTENT_URI,
                cv,
                _ID + " = ?",
                new String[]{String.valueOf(getParentCourseId())});

    }

    /**
     * The new row gets no used_time or archived_time, so those stay at whatever the table gives
     * unset columns. The insert and the course update are separate calls with no transaction
     * around them.
     */
    public static void startNewSession(@NonNull Context context, @NonNull Course course, @NonNull String time) {
        //adding start active course to db
        ContentValues cv = new ContentValues();
        cv.put(RunningCourse.PARENT_COURSE_ID_KEY, course.getCourseId());
        cv.put(RunningCourse.IDENTIFIER_KEY, course.getIdentifier());
        cv.put(RunningCourse.NAME_KEY, course.getName());
        cv.put(RunningCourse.CODE_KEY, course.getCode());
        cv.put(RunningCourse.ACTIVATED_TIME_KEY, time);
        cv.put(RunningCourse.SCHEMA_KEY, course.getSchema());
        cv.put(RunningCourse.FILE_PATH_KEY, course.getFilePath());
        cv.put(RunningCourse.STATUS_KEY, Course.STATUS_ACTIVE);

        context.getContentResolver().insert(RunningCourse.CONTENT_URI, cv);

        //changing course status
        ContentValues cvC = new ContentValues();
        // Writes the literal 2 to the parent course's status column.
        cvC.put(STATUS_KEY, 2);
        context.getContentResolver().update(Course.CONTENT_URI,
                cvC,
                _ID + " = ?",
                new String[]{String.valueOf(course.getCourseId())});
    }

    /**
     * Unlike findAllWithQuery, always returns a list (empty for an empty cursor) and does not
     * close the cursor, which stays owned by the caller. The cursor is left past its last row.
     */
    public static List<RunningCourse> coursesFromCursor(Cursor cursor) {
        List<RunningCourse> models = new ArrayList<>();

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                models.add(courseFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        return models;
    }

    /**
     * Updates only the stored rows. This object's mCourseStatus and mArchivedTime keep their old
     * values, so re-read the row to see the change.
     */
    public void archive(@NonNull Context context, @NonNull String time) {
        //changing running course status
        ContentValues cv = new ContentValues();
        cv.put(RunningCourse.STATUS_KEY, Course.STATUS_ARCHIVE);
        cv.put(RunningCourse.ARCHIVED_TIME_KEY, time);
        context.getContentResolver().update(RunningCourse.CONTENT_URI,
                cv,
                _ID + " = ?",
                new String[]{String.valueOf(mRunningCourseId)});

        //changing course status
        ContentValues cvC = new ContentValues();
        cvC.put(STATUS_KEY, Course.STATUS_ARCHIVE);
        context.getContentResolver().update(Course.CONTENT_URI,
                cvC,
                _ID + " = ?",
                new String[]{String.valueOf(mParentCourseId)});
    }

}
