/*
 * Binds a Company XML element: its required code and name attributes and the Course children
 * listed directly inside it, with no wrapping element.
 */
package ru.selnevia.android.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Company")
public class Company {

    @Attribute(name = "code")
    private String mCode;

    @Attribute(name = "name")
    private String mName;

    @ElementList(inline = true)
    private List<RemoteCourse> mCourses;

    public List<RemoteCourse> getCourses() {
        return mCourses;
    }
}
