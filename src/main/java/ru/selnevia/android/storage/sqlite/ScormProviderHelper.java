/*
 * Stores lessons for a running course through the content resolver, inserting one lesson row for
 * each organization item not yet stored for that course.
 */
package ru.selnevia.android.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import java.util.List;

import ru.selnevia.android.model.scorm.OrganizationItem;
import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;

public final class ScormProviderHelper {

    private final Context mContext;


    private ScormProviderHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Each call creates a new helper around the given context; nothing is cached.
     */
    public static ScormProviderHelper with(Context context) {
        return new ScormProviderHelper(context);
    }

    public void addLessons(List<OrganizationItem> organizationItems, RunningCourse runningCourse) {

        for (OrganizationItem item : organizationItems) {

            // Items are matched by identifier and course_id. The identifier is escaped and quoted,
            // and String.valueOf turns a null identifier into the text null.
            String query = "identifier = " + DatabaseUtils.sqlEscapeString(String.valueOf(item.identifier)) + " AND " +
                    "course_id = '" + runningCourse.getRunningCourseId() + "'";
            // Existing lessons are left untouched, so calling this again for the same course adds
            // only items not seen before.
            Lesson lessonModel = Lesson.findFirstWithQuery(mContext, query);
            if (lessonModel == null) {
                // New lessons start as not attempted, with zero score and max and an empty
                // location, and course_id holds the running course id.
                ContentValues lessonRecord = new ContentValues();
                lessonRecord.put("course_id", runningCourse.getRunningCourseId());
                lessonRecord.put("status", Lesson.LESSON_NOT_ATTEMPTED);
                lessonRecord.put("score", 0.0F);
                lessonRecord.put("max", 0.0F);
                lessonRecord.put("identifier", item.identifier);
                lessonRecord.put("identifier_ref", item.identifierRef);
                lessonRecord.put("title", item.title);
                lessonRecord.put("current_location", "");
                mContext.getContentResolver().insert(Lesson.CONTENT_URI, lessonRecord);
            }
        }
    }

}
