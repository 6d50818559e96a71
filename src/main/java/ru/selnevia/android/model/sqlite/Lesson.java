/*
 * Maps rows of the lessons table, reached through the same provider authority as Course, to Lesson
 * objects. Reads go through findAllWithQuery, which builds each object with lessonFromCursor and
 * the full constructor; findFirstWithQuery keeps the first. Identifier, identifierRef and title
 * are fixed once built, while status, score, max, location and course id can be changed and
 * written back by save, which finds the row by identifier and course id. getPrettyStatus and
 * getAICCLessonStatus turn the status into display text or a one-letter code.
 */
package ru.selnevia.android.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;

public class Lesson implements Serializable, BaseColumns {

    public static final String AUTHORITY = "ru.selnevia.android".concat(".content");

    public static final String CONTENT_PATH = "lessons";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + CONTENT_PATH;

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_PATH);

    public static final String TABLE_NAME = "lessons";

    public static final String IDENTIFIER_KEY = "identifier";

    public static final String IDENTIFIER_REF_KEY = "identifier_ref";

    public static final String TITLE_KEY = "title";

    public static final String CURRENT_LOCATION_KEY = "current_location";

    public static final String STATUS_KEY = "status";

    public static final String COURSE_ID_KEY = "course_id";

    public static final String SCORE_KEY = "score";

    public static final String MAX_KEY = "max";

    /**
     * Local _id; read from the cursor but not used by save, which matches on identifier and
     * course_id instead.
     */
    private long mId;

    private long mCourseId;

    /**
     * One of the LESSON_ bytes at the end; setStatus takes any int without checking.
     */
    @LessonStatuses
    private int mStatus;

    private int mScore;

    private int mMax;

    @NonNull
    private final String mIdentifier;

    @Nullable
    private final String mIdentifierRef;

    @NonNull
    private final String mTitle;

    @Nullable
    private String mCurrentLocation;

    public Lesson(final long id,
                  final long courseId,
                  final int status,
                  final int score,
                  final int max,
                  @NonNull final String identifier,
                  @Nullable final String identifierRef,
                  @NonNull final String title,
                  @Nullable final String currentLocation) {
        mId = id;
        mCourseId = courseId;
        mStatus = status;
        mScore = score;
        mMax = max;
        mIdentifier = identifier;
        mIdentifierRef = identifierRef;
        mTitle = title;
        mCurrentLocation = currentLocation;
    }

    public long getId() {
        return mId;
    }

    public long getCourseId() {
        return mCourseId;
    }

    public void setCourseId(final long courseId) {
        mCourseId = courseId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @Nullable
    public String getIdentifierRef() {
        return mIdentifierRef;
    }

    public String getCurrentLocation() {
        return mCurrentLocation;
    }

    public void setCurrentLocation(String location) {
        mCurrentLocation = location;
    }

    @LessonStatuses
    public int getStatus() {
        return mStatus;
    }

    public void setStatus(@LessonStatuses final int lessonStatus) {
        mStatus = lessonStatus;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(final int score) {
        mScore = score;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(final int max) {
        mMax = max;
    }

    /**
     * Joins score and max with a slash, e.g. score 7 and max 10 give 7/10; max 0 is shown as is,
     * since nothing is divided.
     */
    public String getPrettyScore() {
        return mScore + "/" + mMax;
    }

    /**
     * Any status other than incomplete or completed, including LESSON_NOT_ATTEMPTED and
     * out-of-range values, reads as not attempted.
     */
    public String getPrettyStatus(final Context context) {
        switch (mStatus) {
            case LESSON_INCOMPLETE:
                return context.getString(R.string.incomplete);
            case LESSON_COMPLETED:
                return context.getString(R.string.completed);
            default:
                return context.getString(R.string.not_attempted);
        }
    }

    /**
     * Returns i for incomplete, c for completed, and an empty string for every other status.
     */
    public String getAICCLessonStatus() {
        switch (mStatus) {
            case LESSON_INCOMPLETE:
                return "i";
            case LESSON_COMPLETED:
                return "c";
            default:
                return "";
        }
    }

    /**
     * Issues an update and never an insert, matching the row by identifier and course_id rather
     * than by mId.
     */
    public void save(final Context context) {
        String where = IDENTIFIER_KEY.concat(" = ?")
                .concat(" AND ")
                .concat(COURSE_ID_KEY)
                .concat(" = ?");
        // The current course id is used, so calling setCourseId before save makes the update look
        // for the lesson under that other course.
        String[] args = {String.valueOf(getIdentifier()), String.valueOf(getCourseId())};
        context.getContentResolver().update(Lesson.CONTENT_URI, contentValues(), where, args);
    }

    /**
     * Same pattern as Course: first row of findAllWithQuery, or null when none match; query is a
     * raw selection with no arguments.
     */
    public static Lesson findFirstWithQuery(final Context context, final String query) {
        List<Lesson> models = findAllWithQuery(context, query);
        return (models != null && !models.isEmpty()) ? models.get(0) : null;
    }

    public static List<Lesson> findAll(final Context context) {
        return findAllWithQuery(context, null);
    }

    /**
     * Returns an empty list when the resolver gives no cursor, but null when the cursor has no
     * rows.
     */
    public static List<Lesson> findAllWithQuery(final Context context, final String query) {
        final Cursor cursor = context.getContentResolver().query(Lesson.CONTENT_URI, null, query, null, null);
        if (cursor == null) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        List<Lesson> models = null;
        if (!cursor.isAfterLast()) {
            models = new ArrayList<>();
            do {
                // The do-while maps the first row before moving, so each row is read once.
                models.add(lessonFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        // Closed before returning; the Lesson objects keep plain copies of the column values.
        cursor.close();
        return models;
    }

    /**
     * Reads the current row without moving; any of the nine columns missing from the cursor raises
     * IllegalArgumentException through getColumnIndexOrThrow.
     */
    private static Lesson lessonFromCursor(final Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        final long courseId = cursor.getLong(cursor.getColumnIndexOrThrow(COURSE_ID_KEY));
        final int status = cursor.getInt(cursor.getColumnIndexOrThrow(STATUS_KEY));
        final int score = cursor.getInt(cursor.getColumnIndexOrThrow(SCORE_KEY));
        final int max = cursor.getInt(cursor.getColumnIndexOrThrow(MAX_KEY));
        final String identifier = cursor.getString(cursor.getColumnIndexOrThrow(IDENTIFIER_KEY));
        final String identifierRef = cursor.getString(cursor.getColumnIndexOrThrow(IDENTIFIER_REF_KEY));
        final String title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE_KEY));
        final String currentLocation = cursor.getString(cursor.getColumnIndexOrThrow(CURRENT_LOCATION_KEY));

        return new Lesson(id, courseId, status, score, max, identifier, identifierRef, title, currentLocation);
    }

    /**
     * Writes all eight non-id columns, so an update also rewrites identifier, identifier_ref and
     * title with the values held here.
     */
    private ContentValues contentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Lesson.COURSE_ID_KEY, getCourseId());
        cv.put(Lesson.STATUS_KEY, getStatus());
        cv.put(Lesson.SCORE_KEY, getScore());
        cv.put(Lesson.MAX_KEY, getMax());
        cv.put(Lesson.IDENTIFIER_KEY, getIdentifier());
        cv.put(Lesson.IDENTIFIER_REF_KEY, getIdentifierRef());
        cv.put(Lesson.TITLE_KEY, getTitle());
        cv.put(Lesson.CURRENT_LOCATION_KEY, getCurrentLocation());
        return cv;
    }

    /**
     * Empty annotation with no members, used as a tag on the status field and its accessors.
     */
    @interface LessonStatuses { }

    /**
     * The byte values widen to int, so they serve as case labels in the int switches above.
     */
    public static final byte LESSON_NOT_ATTEMPTED = 0;

    public static final byte LESSON_INCOMPLETE = 1;

    public static final byte LESSON_COMPLETED = 2;
}
