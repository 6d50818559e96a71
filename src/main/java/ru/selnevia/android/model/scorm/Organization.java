/*
 * One organization: a required identifier attribute and title element, an optional structure
 * attribute, and its top-level item children, which OrganizationItem nests further.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "organization")
public class Organization implements Serializable {

    @Attribute(name = "identifier")
    public String identifier;

    @Attribute(name = "structure", required = false)
    public String structure;

    @Element(name = "title")
    public String title;

    /**
     * Unlike the nested item lists, this one is not marked optional.
     */
    @ElementList(entry = "item", inline = true)
    public List<OrganizationItem> list;

    private static final long serialVersionUID = 8073899231314340790L;
}
