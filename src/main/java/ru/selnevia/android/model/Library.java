/*
 * Binds the Library root, which must hold one Company element; courses() reads that company's
 * course list straight through.
 */
package ru.selnevia.android.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Library")
public class Library {

    @Element(name = "Company")
    private Company mCompany;

    public Company getCompany() {
        return mCompany;
    }

    public List<RemoteCourse> courses() {
        return mCompany.getCourses();
    }
}
