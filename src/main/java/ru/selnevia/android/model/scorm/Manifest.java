/*
 * Root of a parsed SCORM manifest tree: optional metadata, a required organizations element, and a
 * resources element wrapping Resource entries.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root()
public class Manifest implements Serializable {

    @Element(name = "metadata", required = false)
    public Metadata metadata;

    @Element(name = "organizations")
    public Organizations organizations;

    /**
     * Not inline: the entries sit inside a resources wrapper element.
     */
    @ElementList(name = "resources")
    public List<Resource> resources;

    private static final long serialVersionUID = -2944636025812030228L;
}
