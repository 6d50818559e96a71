/*
 * Package-private binding for one file child of a resource, holding its required href attribute.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "file")
class ResourceFile implements Serializable {

    @Attribute(name = "href")
    public String href;

    private static final long serialVersionUID = -8446760571150062215L;
}
