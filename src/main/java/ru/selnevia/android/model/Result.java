/*
 * Maps a root element named data but binds none of its content.
 */
package ru.selnevia.android.model;

import org.simpleframework.xml.Root;

@Root(name = "data")
public class Result {
}
