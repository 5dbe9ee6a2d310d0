/*
 * Reads and rewrites single settings in UTF-8 key/value text files and in XML files, and copies
 * files byte for byte. For text files, readFile and replaceFile read one char at a time, cut lines
 * at '\n' and split each line at the first separator. replaceFile rebuilds the whole file into a
 * buffer, and writeFile overwrites the file only if some line changed. For XML, the file is parsed
 * with a factory from XXEUtil and elements are matched by tag name plus one identifying attribute
 * value. Either another attribute or the element text is then read or set, and the DOM is written
 * back only when a value changed.
 */
package com.huawei.bsp.encrypt.cbb.keynamagement;

import com.huawei.bsp.encrypt.cbb.CommonUtil;
import com.huawei.bsp.util.XXEUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyReplaceUtil
{
    /**
     * Returns the trimmed value of the first line whose trimmed key equals attr, or null when the
     * path is not a regular file, reading fails or no line matches; e.g. "port = 8080" with '='
     * and "port" gives "8080".
     */
    public static String readPropertyFile(String path, char separator, String attr)
    {
        File conf = new File(path);
        if (!conf.isFile())
        {
            return null;
        }
        return readFile(conf, separator, attr);
    }

    /**
     * Parse failures surface as IllegalArgumentException, while a missing file gives null.
     */
    public static String readXMLFile(String path, String node, String nodeName, String nodeValue, String attr)
    {
        File conf = new File(path);
        if (!conf.isFile())
        {
            return null;
        }

        Document doc;
        try
        {
            DocumentBuilderFactory factory = XXEUtil.createDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(conf);
        }
        catch (Exception e1)
        {
            throw new IllegalArgumentException(e1);
        }
        return readFile(doc, node, nodeName, nodeValue, attr);
    }

    /**
     * Returns true when the file is absent or already holds the value, and false only when reading
     * fails or the rewrite fails.
     */
    public static boolean replacePropertyFile(String path, char separator, String attr, String value)
    {
        File conf = new File(path);
        if (!conf.isFile())
        {
            // Config file not exist.
            return true;
        }

        StringBuilder content = new StringBuilder();
        boolean replace;
        try
        {
            // content receives every line of the file, changed or not, so it can replace the whole
            // file.
            replace = replaceFile(conf, separator, attr, value, content);
        }
        catch (IllegalStateException e)
        {
            return false;
        }
        if (replace)
        {
            return writeFile(conf, content);
        }
        return true;
    }

    private static boolean writeFile(File file, StringBuilder content)
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        boolean result = true;

        try
        {
            // Opening the stream truncates the file before any content is written.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, "UTF-8");

            // Use char to avoid transcoding.
            int len = content.length();
            // The buffer's chars go straight to the UTF-8 writer instead of through an
            // intermediate String.
            char[] out = new char[len];
            content.getChars(0, len, out, 0);

            osw.write(out, 0, len);
        }
        catch (IOException e)
        {
            result = false;
        }
        finally
        {
            if (osw != null)
            {
                try
                {
                    osw.close();
                }
                catch (IOException e)
                {
                    // A close failure also yields false, because buffered chars may not have
                    // reached the file.
                    result = false;
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Consumes the line buffer by clearing it and appends one output line to content, ending with
     * System.lineSeparator(). The key part is kept as written and the new value is appended with
     * no padding, so "port = 8080" with value "9090" becomes "port =9090". Returns true only when
     * the trimmed old value differs.
     */
    private static boolean changeLine(StringBuilder line, char separator, String attr, String value,
        StringBuilder content)
    {
        String item = line.toString();
        line.setLength(0);

        String[] items = split(item, separator);
        // A line without the separator splits into one element and is copied unchanged; every
        // matching line is rewritten, not just the first.
        if ((items.length == 2) && items[0].trim().equals(attr))
        {
            if (!items[1].trim().equals(value))
            {
                content.append(items[0]);
                content.append(separator);
                content.append(value);
                content.append(System.lineSeparator());
                return true;
            }
        }

        content.append(item);
        content.append(System.lineSeparator());
        return false;
    }

    /**
     * Returns whether any line changed and fills content with the full rebuilt text. Read errors
     * become IllegalStateException, which replacePropertyFile turns into false. A failed close
     * forces false, so the caller then skips writing.
     */
    private static boolean replaceFile(File file, char separator, String attr, String value, StringBuilder content)
    {
        boolean result = false;

        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder line = new StringBuilder();

        try
        {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");

            int num;
            while ((num = isr.read()) != -1)
            {
                char word = (char)num;
                if (word == '\n')
                {
                    if (changeLine(line, separator, attr, value, content))
                    {
                        // Replaced, result to true.
                        result = true;
                    }
                }
                else
                {
                    line.append(word);
                }
            }
            // Handles a final line that has no trailing '\n'; on output it gets a line separator
            // like every other line.
            if (line.length() != 0)
            {
                if (changeLine(line, separator, attr, value, content))
                {
                    // Replaced, result to true.
                    result = true;
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * The first matching line wins and reading stops there; the finally block still closes both
     * streams on that early return.
     */
    private static String readFile(File file, char separator, String attr)
    {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        StringBuilder line = new StringBuilder();

        try
        {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, "UTF-8");

            int num;
            while ((num = isr.read()) != -1)
            {
                char word = (char)num;
                if (word == '\n')
                {
                    // Build a line.
                    String item = line.toString().trim();
                    line.setLength(0);

                    // Split and get key/value.
                    String[] items = split(item, separator);
                    if ((items.length == 2) && items[0].trim().equals(attr))
                    {
                        return items[1].trim();
                    }
                }
                else
                {
                    line.append(word);
                }
            }

            if (line.length() != 0)
            {
                // Split and get key/Value.
                String item = line.toString().trim();
                String[] items = split(item, separator);
                if ((items.length == 2) && items[0].trim().equals(attr))
                {
                    return items[1].trim();
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            CommonUtil.close(isr);
            CommonUtil.close(fis);
        }

        // Attribute not found, result to null.
        return null;
    }

    /**
     * Splits only at the first separator, so "a=b=c" gives ["a", "b=c"] and "a=" gives ["a", ""].
     * Without a separator, it returns a one-element array, which callers reject by checking for
     * length 2.
     */
    private static String[] split(String item, char separator)
    {
        char[] items = item.toCharArray();
        String[] result = new String[2];
        for (int i = 0; i < items.length; i++)
        {
            if (items[i] == separator)
            {
                result[0] = item.substring(0, i);
                result[1] = item.substring(i + 1);
                return result;
            }
        }
        return new String[] {item};
    }

    /**
     * Mirrors replacePropertyFile for XML: true when the file is absent or nothing changed, and
     * write failures give false. Parse failures are thrown as IllegalArgumentException instead of
     * returning false.
     */
    public static boolean replaceXMLFile(String path, String node, String nodeName, String nodeValue,
        String attr, String value)
    {
        File conf = new File(path);
        if (!conf.isFile())
        {
            // Config file not exist.
            return true;
        }

        Document doc;
        try
        {
            DocumentBuilderFactory factory = XXEUtil.createDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(conf);
        }
        catch (Exception e1)
        {
            throw new IllegalArgumentException(e1);
        }

        boolean replace = replaceFile(doc, node, nodeName, nodeValue, attr, value);
        if (replace)
        {
            return writeFile(conf, doc);
        }
        return true;
    }

    /**
     * Updates every element named node whose nodeName attribute equals nodeValue. If that element
     * has an attribute called attr, the attribute value is set; otherwise the element's text
     * content is replaced. For example, <param name="k" value="x"/> with node "param", nodeName
     * "name", nodeValue "k" and attr "value" gets value="new".
     */
    private static boolean replaceFile(Document doc, String node, String nodeName, String nodeValue, String attr,
        String value)
    {
        boolean result = false;

        try
        {
            NodeList nodeList = doc.getElementsByTagName(node);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node current = nodeList.item(i);

                NamedNodeMap attrs = current.getAttributes();
                if (attrs == null)
                {
                    continue;
                }

                // Seek attributes by name and its value.
                Node nameItem = attrs.getNamedItem(nodeName);
                if (nameItem == null)
                {
                    continue;
                }
                // nodeValue must be non-null here; elements lacking the nodeName attribute are
                // skipped just above.
                if (!nodeValue.equals(nameItem.getNodeValue()))
                {
                    continue;
                }

                Node nodeItem = attrs.getNamedItem(attr);
                if (nodeItem == null)
                {
                    String oldValue = current.getTextContent();
                    if (!value.equals(oldValue))
                    {
                        // setTextContent replaces all child nodes of the element with a single
                        // text node.
                        current.setTextContent(value);
                        result = true;
                    }
                }
                else
                {
                    // Node attribute value
                    String oldValue = nodeItem.getNodeValue();
                    if (!value.equals(oldValue))
                    {
                        nodeItem.setNodeValue(value);
                        result = true;
                    }
                }
            }
        }
        catch (DOMException e)
        {
            // A DOMException returns false even if earlier elements were already edited, so the
            // caller then writes nothing.
            result = false;
        }

        return result;
    }

    /**
     * Returns the first matching element's attribute value, or its text content when attr is
     * absent, using the same element-matching rules as the XML replaceFile.
     */
    private static String readFile(Document doc, String node, String nodeName, String nodeValue, String attr)
    {
        try
        {
            NodeList nodeList = doc.getElementsByTagName(node);
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node current = nodeList.item(i);

                NamedNodeMap attrs = current.getAttributes();
                if (attrs == null)
                {
                    continue;
                }

                // Seek attributes by name and its value.
                Node nameItem = attrs.getNamedItem(nodeName);
                if (nameItem == null)
                {
                    continue;
                }

                if (!nodeValue.equals(nameItem.getNodeValue()))
                {
                    continue;
                }

                Node nodeItem = attrs.getNamedItem(attr);
                if (nodeItem == null)
                {
                    return current.getTextContent();
                }
                else
                {
                    return nodeItem.getNodeValue();
                }
            }
        }
        catch (DOMException e)
        {
            return null;
        }

        return null;
    }

    private static boolean writeFile(File conf, Document doc)
    {
        boolean result = true;
        FileOutputStream out = null;

        try
        {
            // The file is truncated here, before the transformer is created or run.
            out = new FileOutputStream(conf);

            TransformerFactory tf = TransformerFactory.newInstance();
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

            Transformer tr = tf.newTransformer();
            // Indented output changes the file's whitespace layout compared with the parsed
            // original.
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.transform(new DOMSource(doc), new StreamResult(out));
        }
        catch (IOException e)
        {
            result = false;
        }

        catch (TransformerConfigurationException e)
        {
            result = false;
        }
        catch (TransformerFactoryConfigurationError e)
        {
            result = false;
        }
        catch (TransformerException e)
        {
            result = false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Copies src to dest in 1024-byte chunks, creating or truncating dest. Returns false on any
     * I/O error, including a missing source, or when closing either stream fails.
     */
    public static boolean copy(String src, String dest)
    {
        boolean result = true;

        FileOutputStream out = null;
        FileInputStream in = null;

        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            int len;
            byte[] buffer = new byte[1024];
            // read returns -1 only at end of stream; len can be shorter than the buffer, so only
            // the first len bytes are written.
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
            result = false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    result = false;
                }
            }
        }

        return result;
    }

}
