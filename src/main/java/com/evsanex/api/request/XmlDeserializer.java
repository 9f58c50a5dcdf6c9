/*
 * Turns an XML string into an instance of the requested class with XStream. A new XStream is built
 * on each call, with a type allowlist, a "Banners" alias and the target class's annotations.
 */
package com.evsanex.api.request;

import android.os.Parcelable;

import com.evsanex.api.model.BannersList;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;

public class XmlDeserializer<T extends Parcelable> extends Deserializer<T> {


    XmlDeserializer(Class<T> clazz) {
        super(clazz);
    }


    @Override
    public T deserialize(String body) {
        // This provider builds objects through their constructor, so target classes need a
        // no-argument one, as CachedResponse has.
        final XStream xStream = new XStream(new PureJavaReflectionProvider());

        // Every type is denied first. Then only nulls, primitives, collections and classes under
        // com.evsanex and com.facebook are allowed.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[] {
                "com.evsanex.**","com.facebook.**"
        });

        xStream.alias("Banners", BannersList.class);
        // Extra elements are skipped instead of failing, which lets CachedResponse read Revision
        // from any full reply.
        xStream.ignoreUnknownElements();
        xStream.processAnnotations(deserializedClass);

        // Throws ClassCastException when the root element maps to a different allowed type.
        return deserializedClass.cast(xStream.fromXML(body));
    }
}
