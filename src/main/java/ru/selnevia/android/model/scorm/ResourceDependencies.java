/*
 * Package-private binding for one dependency child of a resource; its identifierref attribute is
 * required.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "dependency")
class ResourceDependencies implements Serializable {

    @Attribute(name = "identifierref")
    public String identifierRef;

    private static final long serialVersionUID = 5407413868361062506L;
}
