/*
 * One resource entry: required identifier and type, optional href, and any file and dependency
 * children, each listed directly inside the element.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

@Element(name = "resource")
public class Resource implements Serializable {

    @Attribute(name = "identifier")
    public String identifier;
    @Attribute(name = "type")
    public String type;
    /**
     * Both spellings of the adlcp scormtype attribute are bound, each optional, so a manifest
     * using either one parses and the other field stays null.
     */
    @Attribute(name = "scormtype", required = false)
    @Namespace(reference = "http://www.adlnet.org/xsd/adlcp_v1p3", prefix = "adlcp")
    public String scormTypeA;
    @Attribute(name = "scormType", required = false)
    @Namespace(reference = "http://www.adlnet.org/xsd/adlcp_v1p3", prefix = "adlcp")
    public String scormTypeB;

    @Attribute(name = "href", required = false)
    public String href;

    /**
     * Both lists are optional and stay null when no such children exist.
     */
    @ElementList(entry = "file", inline = true, required = false)
    public List<ResourceFile> resourceFiles;

    @ElementList(entry = "dependency", inline = true, required = false)
    public List<ResourceDependencies> resourceDependencies;

    private static final long serialVersionUID = 2784562351409595131L;
}
