/*
 * Caches one JAXBContext per class, or per ordered list of classes, and hands out a fresh
 * Marshaller or Unmarshaller from it on every call. Both maps are WeakHashMaps holding
 * WeakReferences, so garbage collection can drop an entry or clear its context. The next call then
 * builds and stores a new context. Each map is guarded by synchronizing on itself because
 * WeakHashMap is not thread-safe.
 */
package com.huawei.bsp.roa.provider.jaxb;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JaxbContextFinder {
    private static final Map<Class<?>, WeakReference<JAXBContext>> JAXB_CONTEXTS_CACHE =
        new WeakHashMap<Class<?>, WeakReference<JAXBContext>>();
    // This cache will store the jaxbcontext for array type
    private static final Map<String, WeakReference<JAXBContext>> JAXB_CONTEXTS_CACHE_FOR_ARRAY =
        new WeakHashMap<String, WeakReference<JAXBContext>>();

    public static Unmarshaller getUnmarshaller(Class<?> type) throws JAXBException {
        synchronized (JAXB_CONTEXTS_CACHE) {
            WeakReference<JAXBContext> ref = JAXB_CONTEXTS_CACHE.get(type);

            // An entry that is still present but whose referent was collected yields null here and
            // is rebuilt below.
            JAXBContext jaxc = ref != null ? ref.get() : null;

            if (jaxc == null) {
                jaxc = JAXBContext.newInstance(new Class[] {type});
                JAXB_CONTEXTS_CACHE.put(type, new WeakReference<JAXBContext>(jaxc));
            }
            return jaxc.createUnmarshaller();
        }
    }

    public static Marshaller getMarshaller(Class<?> type) throws JAXBException {
        synchronized (JAXB_CONTEXTS_CACHE) {
            Marshaller configured = null;
            WeakReference<JAXBContext> ref = JAXB_CONTEXTS_CACHE.get(type);

            JAXBContext jaxc = ref != null ? ref.get() : null;

            if (jaxc == null) {
                jaxc = JAXBContext.newInstance(new Class[] {type});
                JAXB_CONTEXTS_CACHE.put(type, new WeakReference<JAXBContext>(jaxc));
            }
            configured = jaxc.createMarshaller();
            // Marshallers handed out here are set to indented output.
            configured.setProperty("jaxb.formatted.output", true);

            return configured;
        }
    }

    public static Marshaller getMarshaller(Class<?>[] type) throws JAXBException {
        StringBuilder strBuilder = new StringBuilder();

        // iterating over the array and constructing the cache key
        for (int i = 0; i < type.length; i++) {
            strBuilder.append(type[i].getName());
        }
        // Names are joined without a separator in array order, so {a.Foo, b.Bar} keys as
        // "a.Foob.Bar", and {b.Bar, a.Foo} gets its own entry.
        String keyValue = strBuilder.toString();

        synchronized (JAXB_CONTEXTS_CACHE_FOR_ARRAY) {
            Marshaller configured = null;
            WeakReference<JAXBContext> ref = JAXB_CONTEXTS_CACHE_FOR_ARRAY.get(keyValue);

            JAXBContext jaxc = ref != null ? ref.get() : null;

            if (jaxc == null) {
                // The context is built from every class in the array, so one marshaller handles
                // all of them.
                jaxc = JAXBContext.newInstance(type);
                JAXB_CONTEXTS_CACHE_FOR_ARRAY.put(keyValue, new WeakReference<JAXBContext>(jaxc));
            }
            configured = jaxc.createMarshaller();
            configured.setProperty("jaxb.formatted.output", true);

            return configured;
        }
    }
}
