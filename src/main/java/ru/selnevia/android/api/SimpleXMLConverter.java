/*
 * Converts Retrofit bodies to and from XML with one simple-xml Persister. fromBody either returns
 * the body's raw text, when a String is asked for, or fills the requested class from the XML. Any
 * failure it meets ends as a ConversionException, and the input stream is closed whatever the
 * outcome. toBody serializes an object into a byte buffer and labels it with the XML media type
 * and UTF-8.
 */
package ru.selnevia.android.api;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads the LMS's XML replies with simple-xml, not strict (unknown elements are skipped).
 * A String is read as the body's plain text: error replies such as "ERROR=2" are not XML.
 */
class SimpleXMLConverter implements Converter {

    /**
     * Used when a reply has no content type or names no charset, and in the outgoing media type.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String XML_MIME_TYPE = "application/xml; charset=" + DEFAULT_CHARSET;

    /**
     * The same Persister serves both reading and writing.
     */
    private final Serializer mSerializer = new Persister();

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        InputStream in = null;
        try {
            in = body.in();
            if (type == String.class) {
                String mimeType = body.mimeType();
                // For example, "text/plain; charset=windows-1251" is read as windows-1251; a
                // missing type or one without a charset falls back to UTF-8.
                String charset = mimeType == null ? DEFAULT_CHARSET : MimeUtil.parseCharset(mimeType, DEFAULT_CHARSET);
                return IOUtils.toString(in, charset);
            }
            // Generic types such as List<Foo> are not Class instances, so they are refused here
            // instead of being passed to the serializer.
            if (!(type instanceof Class)) {
                throw new ConversionException("Cannot read XML into " + type);
            }
            return mSerializer.read((Class<?>) type, in, false);
        } catch (ConversionException e) {
            // Rethrown unchanged so this converter's own message is not wrapped inside a second
            // ConversionException.
            throw e;
        } catch (Exception e) {
            throw new ConversionException(e);
        } finally {
            // Runs after both returns and throws; in is still null if body.in() itself failed.
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mSerializer.write(object, out);
            return new TypedByteArray(XML_MIME_TYPE, out.toByteArray());
        } catch (Exception e) {
            // toBody declares no checked exception, so a serialization failure becomes an
            // unchecked one that keeps the cause.
            throw new IllegalArgumentException("Cannot write " + object + " as XML", e);
        }
    }
}
