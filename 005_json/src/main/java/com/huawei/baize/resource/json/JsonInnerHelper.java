package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.huawei.baize.resource.ResourcePath;
import com.huawei.baize.resource.exception.BaizeResourceException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Inner helper for json parse. */
public final class JsonInnerHelper {

  private JsonInnerHelper() {}

  public static <T> T readValue(ObjectMapper mapper, String jsonText, Class<T> clazz) throws BaizeResourceException {
    try {
      return mapper.readValue(jsonText, clazz);
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
  }

  public static JsonNode readTree(ObjectMapper mapper, String jsonText) throws BaizeResourceException {
    try {
      return mapper.readTree(jsonText);
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
  }

  /**
   * Get JsonNode root.
   *
   * @param jsonText json text
   * @return JsonNode
   */
  public static JsonNode getRootJsonNode(String jsonText, ObjectMapper mapper) throws BaizeResourceException {
    try {
      return mapper.readTree(jsonText);
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
  }

  /**
   * Parse JsonNode to string.
   *
   * @param jsonNode json node
   * @return json txt
   */
  public static String parseJsonNodeToString(JsonNode jsonNode, ObjectMapper mapper) throws BaizeResourceException {
    // Text nodes return their raw string, so "abc" comes back as abc without quotes. Other nodes
    // are written as JSON.
    if (jsonNode instanceof TextNode) {
      return jsonNode.textValue();
    }

    try (StringWriter writer = new StringWriter()) {
      mapper.writeTree(mapper.getFactory().createGenerator(writer), jsonNode);
      return writer.toString();
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
  }

  /**
   * Get JsonNode by path.
   *
   * @param jsonText json text
   * @param resourcePath resource path
   * @return JsonNode
   */
  public static JsonNode getJsonNodeByPath(String jsonText, ResourcePath resourcePath, ObjectMapper mapper) throws BaizeResourceException {
    JsonNode jsonNode = null;
    try {
      jsonNode = mapper.readTree(jsonText);
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
    try {
      return getJsonNodeByPath(jsonNode, resourcePath);
    }catch (IllegalArgumentException e) {
      throw new BaizeResourceException("error path", e);
    }
  }

  /**
   * Get JsonNode by path.
   *
   * @param jsonNode a json object
   * @param resourcePath resource path
   * @return jsonNode
   */
  public static JsonNode getJsonNodeByPath(JsonNode jsonNode, ResourcePath resourcePath) {
    // Walks one node per segment. A missing key or index yields null, and the next segment then
    // throws. A miss on the last segment returns null instead. An empty path returns the root.
    String path = resourcePath.getPath();
    JsonNode node = jsonNode;
    // e.g. "a.b[0].c" splits into a, b, [0], c.
    List<String> keys = parseToStrings(path);
    for (String key : keys) {
      if (node == null) {
        throw new IllegalArgumentException("no node found for path segment: " + key);
      }
      if (key.startsWith("[")) { // 值为数组
        int index = parseIndex(key);
        node = node.get(index);
      } else {
        node = node.get(key);
      }
    }
    return node;
  }

  /**
   * Get list of JsonNode by path.
   *
   * @param jsonText json text
   * @param resourcePath resource path
   * @return List of JsonNode
   */
  public static List<JsonNode> getJsonNodesByPath(String jsonText, ResourcePath resourcePath, ObjectMapper mapper) throws BaizeResourceException {
    JsonNode jsonNode = null;
    try {
      jsonNode = mapper.readTree(jsonText);
    } catch (IOException e) {
      throw new BaizeResourceException("parse json string error", e);
    }
    try {
      return getJsonNodesByPath(jsonNode, resourcePath);
    }catch (IllegalArgumentException e) {
      throw new BaizeResourceException("error path", e);
    }
  }

  /**
   * Get list of JsonNode by path.
   *
   * @param jsonNode a json object
   * @param resourcePath resource path
   * @return List of JsonNode
   */
  public static List<JsonNode> getJsonNodesByPath(JsonNode jsonNode, ResourcePath resourcePath) {
    // Keeps every node reached so far, and "[*]" fans out to all elements of each array. An empty
    // path gives a list holding only the root.
    String path = resourcePath.getPath();
    List<JsonNode> tempListJsonNodes = new ArrayList<>();
    tempListJsonNodes.add(jsonNode);
    List<String> keys = parseToStrings(path);
    for (String key : keys) {
      if (key.startsWith("[")) { // 值为数组
        if (key.substring(1, key.length() - 1).equals("*")) { //值为所有的数组元素
          // -1 marks all elements, so a literal [-1] in the path behaves like [*].
          tempListJsonNodes = getJsonNodes(tempListJsonNodes, -1);
        } else {
          int index = parseIndex(key);
          tempListJsonNodes = getJsonNodes(tempListJsonNodes, index);
        }
      } else {
        tempListJsonNodes = getJsonNodesByKey(tempListJsonNodes, key);
      }
    }

    return tempListJsonNodes;
  }

  /**
   * Parse to strings.
   *
   * @param key path to split
   * @return List of string
   */
  private static List<String> parseToStrings(String key) {
    // Splits on '.' and before '['. A bracket segment keeps its brackets, e.g. "a[0][1]" gives a,
    // [0], [1].
    StringBuilder sb = new StringBuilder();
    List<String> list = new ArrayList<>();
    for (int i = 0; i < key.length(); i++) {
      // The last character is appended and the segment emitted here, before the switch below. What
      // the switch then appends to sb is never read.
      if (i == key.length() - 1) { // end
        list.add(sb.append(key.charAt(i)).toString());
      }
      char c = key.charAt(i);
      if (c == '[') {
        list.add(sb.toString());
        sb.setLength(0);
        sb.append(c);
      } else if (c == '.') {
        list.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }

    return list;
  }

  /** Parse index.
   * eg: str = [8]
   * return index = 8
   * @param key bracketed index
   * @return index
   */
  private static int parseIndex(String key) {
    // Throws NumberFormatException for a non-numeric index such as [x].
    return Integer.parseInt(key.substring(1, key.length() - 1));
  }


  /**
   * On an array the key is applied to each element, so a path can step through arrays without an
   * index. Misses add null, and null nodes from earlier steps are skipped.
   */
  private static List<JsonNode> getJsonNodesByKey(List<JsonNode> jsonNodes, String key) {
    List<JsonNode> res = new LinkedList<>();
    for (JsonNode jsonNode : jsonNodes) {
      if (jsonNode == null) {
        continue;
      }
      if (jsonNode instanceof ArrayNode) {
        jsonNode.forEach(o -> {
          res.add(o.get(key));
        });
      } else {
        res.add(jsonNode.get(key));
      }
    }
    return res;
  }

  /**
   * get jsonNode by index.
   *
   * @param jsonNodes jsonNodes
   * @param index index, if -1, means all data in json array
   * @return json nodes found at the index
   */
  private static List<JsonNode> getJsonNodes(List<JsonNode> jsonNodes, int index) {
    // Non-array nodes, including nulls, are dropped, and an out-of-range index adds null.
    List<JsonNode> res = new LinkedList<>();
    for (JsonNode jsonNode : jsonNodes) {
      if (jsonNode instanceof ArrayNode) {
        if (index == -1) {
          jsonNode.forEach(res::add);
        } else {
          res.add(jsonNode.get(index));
        }
      }
    }
    return res;
  }


}
