/*
 * Package-private binding for the optional metadata block; schema and schemaversion are both
 * optional text elements, so either may stay null.
 */
package ru.selnevia.android.model.scorm;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "metadata")
class Metadata implements Serializable {

    @Element(name = "schema", required = false)
    public String schema;

    @Element(name = "schemaversion", required = false)
    public String schemaVersion;

    private static final long serialVersionUID = 7483952810308479594L;
}
