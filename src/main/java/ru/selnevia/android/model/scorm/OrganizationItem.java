/*
 * One item in an organization tree; items recurse through list, which stays null for a leaf since
 * it is optional.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "item")
public class OrganizationItem implements Serializable {

    @Attribute(name = "identifier")
    public String identifier;

    /**
     * Optional; in SCORM it names the identifier of a Resource.
     */
    @Attribute(name = "identifierref", required = false)
    public String identifierRef;

    /**
     * Boxed so an absent attribute stays null instead of reading as false.
     */
    @Attribute(name = "isvisible", required = false)
    public Boolean isVisible;

    @Attribute(name = "parameters", required = false)
    public String parameters;

    @Element(name = "title")
    public String title;

    @ElementList(entry = "item", inline = true, required = false)
    public List<OrganizationItem> list;

    private static final long serialVersionUID = -5429274897948992572L;
}
