/*
 * Turns feature XML into uri-to-feature-id lookups and answers those lookups. parseFeatureInfo
 * validates the file through ParamCheck, then parseXML reads each feature element's uri and id
 * attributes. matchUri files each pair into one of two static maps: plain uris by String hash, and
 * uris with {placeholder} segments as a FeaturePattern keyed by feature id. getFeatureIdByUri
 * tries the exact hash first and falls back to scanning the patterns. Both maps are only added to,
 * so repeated parses overwrite or accumulate entries but never drop them.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.model.FeaturePattern;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * uri pattern
 *
 */
public class ParseFeatureConfig {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ParseFeatureConfig.class);

    /**
     * Keyed by the String hash of the full "METHOD uri" text, so two uris with equal hashes share
     * one entry and the later put wins.
     */
    private static final Map<Integer, String> ORDINARY_MAP = new HashMap<>();
    /**
     * Keyed by feature id, so two dynamic uris with the same id keep only the one registered last.
     */
    private static final Map<String, FeaturePattern> DYNAMIC_MAP = new HashMap<>();

    /**
     * get feature.xml path
     *
     * @param filePath xml path
     */

    public static void parseFeatureInfo(String filePath) {
        LOGGER.warn("start to parse feature config xml");
        String realPath = ParamCheck.validatePath(filePath);
        FileInputStream file = null;
        // Stops on a null path from validatePath or on a failed size check; nothing is added to
        // the maps.
        if (StringUtils.isEmpty(realPath) || !ParamCheck.validateSize(realPath)) {
            LOGGER.warn("invalid feature config size");
            return;
        }
        try {
            // The stream is opened and closed only to confirm the file can be opened; parseXML
            // reads from the path itself.
            file = new FileInputStream(realPath);
            if (StringUtils.isBlank(filePath)) {
                LOGGER.warn("[ParseFeatureInfo] failed to open file and path is empty");
                throw new FileNotFoundException("[ParseFeatureInfo] failed to open file ");
            }
        } catch (FileNotFoundException exception) {
            LOGGER.error("[ParseFeatureInfo] failed to find file");
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    LOGGER.error("[ParseFeatureInfo] failed to open file:{}", realPath);
                }
            }
        }
        try {
            // Parse errors, including a rejected DOCTYPE, are logged and leave the maps as they
            // were before the failing document.
            parseXML(realPath);
        } catch (ParserConfigurationException | IOException | SAXException exception) {
            LOGGER.error("Failed to parseXML");
        }
    }

    /**
     * parse uri, id
     *
     * @param filePath xml path hash
     * @return map
     * @throws ParserConfigurationException exception
     * @throws IOException                  exception
     * @throws SAXException                 exception
     */
    public static Map<String, String> parseXML(String filePath)
        throws ParserConfigurationException, IOException, SAXException {
        // The returned map holds uri to id for every feature element; a uri that appears twice
        // keeps its last id.
        Map<String, String> map = new HashMap<>();
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Any document that declares a DOCTYPE fails to parse with a SAXException.
        builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(filePath);
        NodeList featureList = document.getElementsByTagName("feature");
        // Declared outside the loop, so an element lacking uri or id reuses the previous element's
        // value; for example, GET /a with id 1 followed by a feature with only id 2 maps GET /a to
        // 2.
        String key = "";
        String value = "";
        for (int i = 0; i < featureList.getLength(); i++) {
            Node feature = featureList.item(i);
            NamedNodeMap nodeMap = feature.getAttributes();
            for (int j = 0; j < nodeMap.getLength(); j++) {
                Node node = nodeMap.item(j);

                if (node.getNodeName().equals("uri")) {
                    key = node.getNodeValue().trim();
                }
                if (node.getNodeName().equals("id")) {
                    value = node.getNodeValue().trim();
                }
            }
            map.put(key, value);
            // Elements whose uri is blank after trimming are dropped right after insertion.
            if (map.containsKey("")) {
                LOGGER.debug("The uri of feature is empty and need to remove");
                map.remove("");
            }
        }
        // Registration into the static maps happens here, before the map is returned.
        matchUri(map);
        return map;
    }

    /**
     * For example, "GET /v1/items" goes to ORDINARY_MAP under its hash, while "GET /v1/{id}"
     * becomes a FeaturePattern with method GET, prefix "/v1/" and the hash of "id".
     */
    public static void matchUri(Map<String, String> mapUri) {

        String uri = "";
        String id = "";
        for (Map.Entry<String, String> entry : mapUri.entrySet()) {
            uri = entry.getKey();
            id = entry.getValue();
            if (isDynamicPathInFeatureUri(uri)) {
                // The split runs first, but the space check below skips uris such as "/a/{b}"
                // before index 1 is read. Tab-separated forms are also rejected, and tokens after
                // the second are ignored.
                String[] methodAndUrl = uri.split("\\s+");
                if (!uri.contains(" ")) {
                    LOGGER.error("Failed to parse the uri method or uri is invalid:{}", uri);
                    continue;
                }
                Map<Integer, String> prefixAndSuffix = new HashMap<>();
                getPrefixAndSuffixByOriginUri(methodAndUrl[1], prefixAndSuffix);
                // An empty result means the url token itself has no "{"; keys 0 and 1 are the only
                // ones ever written.
                if (prefixAndSuffix.size() == 0 || prefixAndSuffix.size() > 2) {
                    LOGGER.error("Failed to parse the uri method or uri is invalid:{}", uri);
                    continue;
                }
                // Key 1 joins all placeholder names, so "/a/{x}/{y}" yields "xy" with prefix
                // "/a//".
                String pattern = getRegexPatternByOriginUri(prefixAndSuffix.get(1));

                if (StringUtils.isEmpty(pattern)) {
                    LOGGER.error("Failed to generate pattern for dynamic uri:{}", uri);
                    continue;
                }
                // Method matching later is case-sensitive, and the method is stored as written in
                // the XML.
                addPatternToDynamicMap(id, methodAndUrl[0], prefixAndSuffix.get(0), pattern);
                LOGGER.warn("add feature to dynamic feature map:{}.", uri);
            } else {

                int uriHash = getUriHash(uri);
                addFeatureIdToOrdinaryMap(uriHash, id);

            }
        }

    }

    public static void addFeatureIdToOrdinaryMap(int uriHash, String featureId) {
        ORDINARY_MAP.put(uriHash, featureId);
    }

    /**
     * Plain String.hashCode, so distinct strings can collide and be treated as the same key.
     */
    public static int getUriHash(String uri) {
        return uri.hashCode();
    }

    public static void addPatternToDynamicMap(String featureId, String method, String prefix, String pattern) {
        FeaturePattern featurePattern = new FeaturePattern();
        featurePattern.setFeatureId(featureId);
        featurePattern.setMethod(method);
        featurePattern.setPrefix(prefix);
        // Only the hash of the placeholder names is kept, not the names themselves.
        featurePattern.setPattern(getUriHash(pattern));
        DYNAMIC_MAP.put(featureId, featurePattern);
    }

    public static String getRegexPatternByOriginUri(String suffix) {

        // Names made only of letters, digits, underscore, hyphen and dot pass unchanged, for
        // example "tenant_id"; anything else, such as "a/b", yields "".
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-.]+");
        String patternUri = pattern.toString();
        if (suffix.matches(patternUri)) {
            return suffix;
        }
        return "";
    }

    /**
     * Each call removes the first {...} and recurses on the rest: key 0 ends up holding the uri
     * with every placeholder removed, and key 1 the joined names. Every "{" needs a later "}", or
     * substring throws StringIndexOutOfBoundsException.
     */
    public static void getPrefixAndSuffixByOriginUri(String result, Map<Integer, String> mapPre) {
        // key is 0 or 1 for prefix or suffix
        if (!result.contains("{")) {
            return;
        }
        // All three indexes come from the first "{" and the first "}" in the current string.
        String left = result.substring(0, result.indexOf("{"));
        String center = result.substring(result.indexOf("{") + 1, result.indexOf("}"));
        String right = result.substring(result.indexOf("}") + 1);
        String lastValue = left + right;
        mapPre.put(0, lastValue);
        // Names are appended in left-to-right order across the recursive calls.
        mapPre.put(1, mapPre.getOrDefault(1, "") + center);
        getPrefixAndSuffixByOriginUri(lastValue, mapPre);
    }

    public static boolean isDynamicPathInFeatureUri(String result) {
        int leftIndex = StringUtils.indexOf(result, "{");
        int rightIndex = StringUtils.indexOf(result, "}");
        // True only when the first "{" comes before the first "}": "/a/{id}" is dynamic, "/a}{" is
        // not.
        if (leftIndex < 0 || rightIndex <= 0 || leftIndex >= rightIndex) {
            return false;
        }

        return true;
    }

    /**
     * Returns "" for a null or empty uri or method, or when nothing matches. For method GET and
     * uri "/v1/{id}": the exact lookup misses, the prefix becomes "/v1/" and the names "id", which
     * matches the FeaturePattern from "GET /v1/{id}".
     */
    public static String getFeatureIdByUri(String uri, String method) {
        String methodAndUrl = method + " " + uri;
        if (uri == null || "".equals(uri) || method == null || "".equals(method)) {
            return "";
        }
        int uriHash = getUriHash(methodAndUrl);
        // The exact lookup uses the same "METHOD uri" text form that matchUri hashed.
        if (ORDINARY_MAP.containsKey(uriHash)) {
            return ORDINARY_MAP.get(uriHash);
        }
        Map<Integer, String> prefixAndSuffix = new HashMap<>();
        // A uri without braces can match only through the exact lookup above.
        getPrefixAndSuffixByOriginUri(uri, prefixAndSuffix);
        if (prefixAndSuffix.size() == 0) {
            return "";
        }
        String pattern = "";
        pattern = getRegexPatternByOriginUri(prefixAndSuffix.get(1));
        // HashMap iteration order is unspecified, so if several patterns match, which id is
        // returned is not fixed.
        for (Map.Entry<String, FeaturePattern> entry : DYNAMIC_MAP.entrySet()) {
            if (isUrlMatchedFeaturePattern(uri, method, pattern, entry.getValue())) {
                return entry.getKey();
            }
        }
        return "";
    }

    public static boolean isUrlMatchedFeaturePattern(String uri, String method, String pattern,
                                                     FeaturePattern featurePattern) {
        // Exact, case-sensitive comparison, so "get" does not match a stored "GET".
        if (!method.equals(featurePattern.getMethod())) {
            return false;
        }
        // The raw uri, braces included, must begin with the stored brace-free prefix, and its
        // placeholder names must hash to the stored value.
        if (StringUtils.startsWith(uri, featurePattern.getPrefix()) && getUriHash(pattern) == featurePattern
            .getPattern()) {
            return true;
        }
        return false;
    }
}
