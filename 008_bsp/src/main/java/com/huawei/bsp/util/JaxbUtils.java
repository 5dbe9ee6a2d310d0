package com.huawei.bsp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * JAXB.
 */
public final class JaxbUtils {
    private JaxbUtils() {
    }

    /**
     * Builds a new JAXBContext on every call. The unmarshal methods below inherit this cost.
     */
    public static final <T> Unmarshaller newUnmarshaller(Class<T> objectClass) throws JAXBException {
        JAXBContext ctx = JAXBContext.newInstance(objectClass);
        return ctx.createUnmarshaller();
    }

    /**
     * unmarshal for xml file.
     *
     * @param xmlFile xml file
     * @param objectClass object class
     * @return T
     * @throws JAXBException JAXBException
     * @param <T> any class
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public static final <T> T unmarshal(File xmlFile, Class<T> objectClass) throws JAXBException {
        Unmarshaller unmarshaller = newUnmarshaller(objectClass);
        XMLStreamReader xsr;
        // The stream is closed by try-with-resources after unmarshalling. An IOException is
        // rethrown as a JAXBException that carries only its message.
        try (InputStream stream = Files.newInputStream(xmlFile.toPath());) {
            xsr = getXmlStreamReader(stream);
            return (T) unmarshaller.unmarshal(xsr);
        } catch (IOException e) {
            throw new JAXBException(e.getMessage());
        }
    }

    /**
     * unmarshal for xml input stream.
     *
     * @param input input stream
     * @param objectClass object class
     * @return T
     * @throws JAXBException JAXBException
     * @param <T> any class
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public static <T> T unmarshal(InputStream input, Class<T> objectClass) throws JAXBException {
        // This overload does not close input. The caller keeps ownership of the stream.
        Unmarshaller unmarshaller = newUnmarshaller(objectClass);
        XMLStreamReader xsr = JaxbUtils.getXmlStreamReader(input);
        return (T) unmarshaller.unmarshal(xsr);
    }

    /**
     * unmarshal for xml url.
     *
     * @param url file
     * @param objectClass object class
     * @return T
     * @throws JAXBException JAXBException
     * @param <T> any class
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public static <T> T unmarshal(URL url, Class<T> objectClass) throws JAXBException {
        Unmarshaller unmarshaller = newUnmarshaller(objectClass);
        XMLStreamReader xsr;
        try (InputStream stream = url.openStream();) {
            xsr = getXmlStreamReader(stream);
            return (T) unmarshaller.unmarshal(xsr);
        } catch (IOException e) {
            throw new JAXBException(e.getMessage());
        }
    }

    private static XMLStreamReader getXmlStreamReader(InputStream stream) throws JAXBException {
        // A new factory is made per call, and DTD support and external entities are switched off
        // on each one. Every unmarshal path goes through here, so none resolves external entities.
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // xxe
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // xxe
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xsr;
        try {
            xsr = xif.createXMLStreamReader(stream);
        } catch (XMLStreamException e) {
            // The XMLStreamException is kept as the cause.
            throw new JAXBException(e);
        }
        return xsr;
    }
}
