/*
 * Binds one Course element whose attributes are all required, so a missing one fails parsing.
 * Course.save(Context, RemoteCourse) stores only its identifier, code and name.
 */
package ru.selnevia.android.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Course")
public class RemoteCourse {

    @Attribute(name = "id")
    private String mIdentifier;

    @Attribute(name = "code")
    private String mCode;

    @Attribute(name = "name")
    private String mName;

    /**
     * MaxScore and PassScore stay as raw text; nothing here parses them as numbers.
     */
    @Attribute(name = "MaxScore")
    private String mMaxScore;

    @Attribute(name = "PassScore")
    private String mPassScore;

    @Attribute(name = "CloseCompletedCourse")
    private boolean mCloseCompletedCourse;

    /**
     * width and height must be integer text, or parsing fails.
     */
    @Attribute(name = "width")
    private int mWidth;

    @Attribute(name = "height")
    private int mHeight;

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getMaxScore() {
        return mMaxScore;
    }

    public String getPassScore() {
        return mPassScore;
    }

    public boolean isCloseCompletedCourse() {
        return mCloseCompletedCourse;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
