/*
 * Static helpers for stored course packages: deleteCourseContent removes the whole extraction tree
 * for a course id, and isScormValid asks ScormFinder to check an archive, reading entry names as
 * UTF-8.
 */
package ru.selnevia.android.scorm.storage;

import android.content.Context;

import java.io.File;

import ru.selnevia.android.model.sqlite.Course;
import ru.selnevia.android.util.FileUtils;

public abstract class CourseStorageUtils {

    private CourseStorageUtils() {}

    public static final String DEFAULT_ZIP_ENCODING = "UTF-8";

    public static boolean deleteCourseContent(Context context, Course model) {
        File courseDir = CourseExtractor.getDirectoryForExtracting(context, model.getCourseId());
        return FileUtils.deleteDirectory(courseDir);
    }

    public static boolean isScormValid(Context context, String absolutePath) {
        return new ScormFinder(context).checkZipFile(new File(absolutePath), DEFAULT_ZIP_ENCODING);
    }

}
