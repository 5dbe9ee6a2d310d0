/*
 * Reads and writes XML bodies whose Java type is an array or Collection of JAXB-annotated
 * elements. Writing copies the items into an XmlCollectionPack and marshals it as a root element
 * named collection, using a context that knows both the pack and the element class. Reading first
 * unmarshals the pack alone, which leaves each child as a DOM Element, then unmarshals every
 * Element into the element class and fills an array or a new collection. isReadable and
 * isWriteable share one test, and every element-class lookup goes through getCollectionBaseType;
 * contexts come from JaxbContextFinder.
 */
package com.huawei.bsp.roa.provider.jaxb;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.roa.annotation.Consumes;
import com.huawei.bsp.roa.annotation.Produces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

@Provider
@Produces({"application/xml"})
@Consumes({"application/xml"})
public class XmlCollectionJaxbProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
    private static final OssLog LOGGER = OssLogFactory.getLogger(XmlCollectionJaxbProvider.class);

    public long getSize(Object object, Class<?> type, Type genericType, Annotation[] annotations,
        MediaType mediaType) {
        // -1 tells JAX-RS the body length is not known in advance.
        return -1L;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return this.isReadWriteAble(type, genericType, annotations, mediaType);
    }

    @Override
    public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
        MultivaluedMap<String, Object> multivaluedMap, OutputStream outputStream)
        throws IOException, WebApplicationException {
        XmlCollectionPack collectionPack = null;
        Class<?> baseType = this.getCollectionBaseType(type, genericType);
        // The set drops duplicates, and its iteration order fixes the array order and so the
        // context cache key.
        HashSet<Class<?>> classes = new HashSet<>();
        classes.add(baseType);
        classes.add(XmlCollectionPack.class);
        Class<?>[] classArray = classes.toArray(new Class[classes.size()]);

        try {
            Marshaller marshaller = JaxbContextFinder.getMarshaller(classArray);
            collectionPack = new XmlCollectionPack();
            if (type.isArray()) {
                // isWriteable accepts only arrays and Collections, so one of these two casts
                // matches.
                Object[] array = (Object[]) object;
                for (Object obj : array) {
                    collectionPack.getList().add(obj);
                }
            } else {
                Collection<?> items = (Collection<?>) object;
                for (Object obj : items) {
                    collectionPack.getList().add(obj);
                }
            }

            // Empty namespace and prefix with local name collection, so the document root is
            // <collection> with one child per item.
            JAXBElement<XmlCollectionPack> element =
                new JAXBElement<>(new QName("", "collection", ""), XmlCollectionPack.class, collectionPack);
            marshaller.marshal(element, outputStream);
        } catch (JAXBException e) {
            LOGGER.error("Convert object to XML have exception", e);
            throw new IOException(e);
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return this.isReadWriteAble(type, genericType, annotations, mediaType);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
        MultivaluedMap<String, String> headers, InputStream inputStream) throws IOException, WebApplicationException {
        JAXBElement<XmlCollectionPack> jaxbElement = null;
        XmlCollectionPack collectionPack = null;
        // External entities and DTDs are turned off on the StAX factory before any input is read.
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
        xif.setProperty("javax.xml.stream.supportDTD", false);

        try {
            XMLStreamReader xsr = xif.createXMLStreamReader(new StreamSource(inputStream));
            Unmarshaller unmarshaller = JaxbContextFinder.getUnmarshaller(XmlCollectionPack.class);
            // Unmarshalling against a declared type accepts any root element name. Because this
            // context knows only the pack, the any-element list receives every child as a DOM
            // Element, which the casts below rely on.
            jaxbElement = unmarshaller.unmarshal(xsr, XmlCollectionPack.class);
            collectionPack = jaxbElement.getValue();
            Class<?> baseType = this.getCollectionBaseType(type, genericType);
            unmarshaller = JaxbContextFinder.getUnmarshaller(baseType);
            if (type.isArray()) {
                if (baseType == null) {
                    return null;
                } else {
                    // The array length equals the number of child elements; for example, three
                    // children give a baseType array of length 3.
                    Object array = Array.newInstance(baseType, collectionPack.getList().size());

                    for (int i = 0; i < collectionPack.getList().size(); ++i) {
                        Element val = (Element) collectionPack.getList().get(i);
                        // unmarshal(Node, Class) binds by declared type, so child element names
                        // are not checked against baseType.
                        Array.set(array, i, unmarshaller.unmarshal(val, baseType).getValue());
                    }

                    return array;
                }
            } else {
                return this.getCollectionType(type, collectionPack, unmarshaller, baseType);
            }
        } catch (JAXBException e) {
            LOGGER.error("Convert object to XML have exception", e);
            throw new IOException(e);
        } catch (XMLStreamException e) {
            LOGGER.error("Convert object to XML have exception", e);
            throw new IOException(e);
        }
    }

    private Object getCollectionType(Class<Object> type, XmlCollectionPack collectionPack, Unmarshaller unmarshaller,
        Class<?> baseType) throws IOException, JAXBException {
        Collection collection = null;
        // Interfaces get a default implementation. SortedSet is tested before Set because every
        // SortedSet is a Set, and any other interface, such as Collection, gets an ArrayList. A
        // TreeSet needs Comparable elements, otherwise add throws.
        if (type.isInterface()) {
            if (List.class.isAssignableFrom(type)) {
                collection = new ArrayList();
            } else if (SortedSet.class.isAssignableFrom(type)) {
                collection = new TreeSet();
            } else if (Set.class.isAssignableFrom(type)) {
                collection = new HashSet();
            } else {
                collection = new ArrayList();
            }
        } else {
            try {
                // Concrete types need an accessible no-argument constructor; any failure is
                // wrapped as an IOException.
                collection = (Collection) type.newInstance();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        for (Object obj : collectionPack.getList()) {
            Element val = (Element) obj;
            collection.add(unmarshaller.unmarshal(val, baseType).getValue());
        }

        return collection;
    }

    private boolean isReadWriteAble(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // For example, List<Foo> where Foo has @XmlRootElement is accepted. List<String> is
        // refused because String has neither annotation, and a raw List with no element type gives
        // a null base type and is refused.
        if (Collection.class.isAssignableFrom(type) || type.isArray()) {
            if (genericType == null) {
                return false;
            } else {
                Class<?> baseType = this.getCollectionBaseType(type, genericType);
                if (baseType == null) {
                    return false;
                } else {
                    return baseType.isAnnotationPresent(XmlRootElement.class)
                        || baseType.isAnnotationPresent(XmlType.class);
                }
            }
        } else {
            return false;
        }
    }

    private Class<?> getCollectionBaseType(Class<?> type, Type genericType) {
        // For parameterized types the first type argument wins, so List<Foo> gives Foo and
        // ArrayList<List<Foo>> gives List. A plain array gives its component class, and a raw
        // collection with no generics gives null.
        if (genericType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericType;
            parameterizedType.getRawType();
            Type componentGenericType = parameterizedType.getActualTypeArguments()[0];
            return this.getRawType(componentGenericType);
        } else if (type.isArray()) {
            return type.getComponentType();
        } else if (genericType instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) genericType;
            Type genericComponentType = genericArrayType.getGenericComponentType();
            return this.getRawType(genericComponentType);
        } else {
            return null;
        }
    }

    private Class<?> getRawType(Type type) {
        // A Class is returned as is. A generic array becomes its array class by creating a
        // zero-length instance, so List<Foo>[] gives List[]. A parameterized type gives its raw
        // class.
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            Class<?> componentRawType = this.getRawType(genericArrayType.getGenericComponentType());
            return Array.newInstance(componentRawType, 0).getClass();
        } else if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type rawType = parameterizedType.getRawType();
            return (Class<?>) rawType;
        } else if (type instanceof TypeVariable) {
            // A type variable resolves through its first bound, so T extends Foo gives Foo and an
            // unbounded T gives Object. Wildcards such as ? extends Foo fall to the last branch
            // and yield null.
            TypeVariable<?> typeVariable = (TypeVariable<?>) type;
            if (typeVariable.getBounds().length > 0 && typeVariable.getBounds() != null) {
                return this.getRawType(typeVariable.getBounds()[0]);
            }

            LOGGER.error("Unable to find base Type ");
        } else {
            LOGGER.error("Unable to find base Type ");
        }

        return null;
    }
}
