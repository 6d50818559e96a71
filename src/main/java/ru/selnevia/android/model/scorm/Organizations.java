/*
 * Wraps all Organization children, listed inline, plus the required default attribute.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "organizations")
public class Organizations implements Serializable {

    @ElementList(inline = true)
    public List<Organization> list;

    /**
     * Named aDefault because default is a Java keyword.
     */
    @Attribute(name = "default")
    public String aDefault;

    private static final long serialVersionUID = -1780261895056176496L;
}
