/*
 * Decides how two equal-length JSON arrays are compared, and provides the small path and type
 * helpers that JsonCompareUtils relies on. Order-sensitive arrays are compared index by index.
 * Arrays of scalars are compared as multisets. Arrays of objects are paired through a field whose
 * scalar value is distinct in both arrays; when no such field exists, they fall back to the
 * generic matching in JsonCompareUtils. Every method writes into the shared JsonCompareResult and
 * stops once it has been set to false.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;

final class JsonCompareInnerHelper {

  private JsonCompareInnerHelper() {}

  /**
   * Callers must already have checked that both arrays have the same size, so get(i) on arrayNode2
   * always finds an element.
   */
  static void compareArrayNodeWithOrderSensitive(
      String tracePath,
      ArrayNode arrayNode1,
      ArrayNode arrayNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {

    // Each element pair is compared with the path extended by its index, for example "items"
    // becomes "items[0]".
    for (int i = 0; i < arrayNode1.size(); i++) {
      JsonNode arrayNode1Element = arrayNode1.get(i);
      JsonNode arrayNode2Element = arrayNode2.get(i);
      JsonCompareUtils.compareJsonNode(
          packArrayIndex(tracePath, i),
          arrayNode1Element,
          arrayNode2Element,
          compareOption,
          result);
      // Stops at the first mismatch, so later indices are not compared.
      if (!result.isLogicEquals()) {
        return;
      }
    }
  }

  /**
   * Only arrayNode1 is known to hold scalars. An object or array in arrayNode2 never appears as a
   * key of the first map, so the containsKey check rejects it.
   */
  static void compareArrayNodeWithAllValueNodes(
      ArrayNode arrayNode1, ArrayNode arrayNode2, JsonCompareResult result) {
    // Count occurrences so that duplicate values are compared correctly
    Map<JsonNode, Integer> arrayNode1ElementCountMap =
        CollectionUtils.getCardinalityMap(arrayNodeToList(arrayNode1));
    Map<JsonNode, Integer> arrayNode2ElementCountMap =
        CollectionUtils.getCardinalityMap(arrayNodeToList(arrayNode2));

    // Same total size but a different number of distinct values means the multisets differ. For
    // example, [1,1,2] and [1,2,3] give 2 keys against 3.
    if (arrayNode1ElementCountMap.size() != arrayNode2ElementCountMap.size()) {
      result.setLogicEquals(false);
      return;
    }

    for (Map.Entry<JsonNode, Integer> arrayNode1ElementCountEntry :
        arrayNode1ElementCountMap.entrySet()) {
      JsonNode arrayNode1ElementKey = arrayNode1ElementCountEntry.getKey();
      if (!arrayNode2ElementCountMap.containsKey(arrayNode1ElementKey)) {
        result.setLogicEquals(false);
        return;
      }
      // Equal key sets can still differ in counts. For example, [1,1,2] gives {1:2, 2:1} and
      // [1,2,2] gives {1:1, 2:2}, so key 1 fails with 2 against 1.
      if (!arrayNode2ElementCountMap
          .get(arrayNode1ElementKey)
          .equals(arrayNode1ElementCountEntry.getValue())) {
        result.setLogicEquals(false);
        return;
      }
    }
  }

  /**
   * Example: [{"id":1,"v":"a"},{"id":2,"v":"b"}] and [{"id":2,"v":"b"},{"id":1,"v":"a"}] are
   * paired by "id", so their different order does not matter.
   */
  static void compareArrayNodeWithAllObjectNodes(
      String tracePath,
      ArrayNode arrayNode1,
      ArrayNode arrayNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {

    String uniqueFieldName = searchUniqueFieldName(arrayNode1);

    // The field must also be scalar, present and distinct in arrayNode2; otherwise keyed pairing
    // is impossible and the generic first-fit matching is used.
    if ((uniqueFieldName == null)
        || (!isUsableUniqueFieldName(uniqueFieldName, arrayNode2))) {
      JsonCompareUtils.recursivelyCompareArrayNode(
          tracePath, arrayNode1, arrayNode2, compareOption, result);
      return;
    }

    Map<JsonNode, ObjectNode> arrayNode1Map = arrayOfJsonObjectToMap(arrayNode1, uniqueFieldName);
    Map<JsonNode, ObjectNode> arrayNode2Map = arrayOfJsonObjectToMap(arrayNode2, uniqueFieldName);

    if (arrayNode1Map.size() != arrayNode2Map.size()) {
      result.setLogicEquals(false);
      return;
    }

    for (Map.Entry<JsonNode, ObjectNode> arrayNode1MapEntry : arrayNode1Map.entrySet()) {
      JsonNode arrayNode1MapKey = arrayNode1MapEntry.getKey();
      if (!arrayNode2Map.containsKey(arrayNode1MapKey)) {
        result.setLogicEquals(false);
        return;
      }
      ObjectNode arrayNode1MapValue = arrayNode1MapEntry.getValue();
      ObjectNode arrayNode2MapValue = arrayNode2Map.get(arrayNode1MapKey);

      // The trace names the pair by its key, for example "items[id=1]".
      JsonCompareUtils.compareJsonNode(
          packUniqueKey(tracePath, uniqueFieldName, arrayNode1MapKey),
          arrayNode1MapValue,
          arrayNode2MapValue,
          compareOption,
          result);
      if (!result.isLogicEquals()) {
        return;
      }
    }
  }

  /**
   * Returns true for an empty array.
   */
  static boolean allValueNodes(ArrayNode arrayNode) {
    for (int i = 0; i < arrayNode.size(); i++) {
      if (!isValueNode(arrayNode.get(i))) {
        return false;
      }
    }
    return true;
  }

  private static String packArrayIndex(String tracePath, int index) {
    return tracePath + "[" + index + "]";
  }

  private static String packUniqueKey(String tracePath, String uniqueKey, Object value) {
    return tracePath + "[" + uniqueKey + "=" + value + "]";
  }

  /**
   * Search an unique field among the fields of the first object of arrayNode
   *
   * @param arrayNode an array of json object
   * @return a string represents the unique filed, null indicate there is no field and its value
   *     unique at all
   */
  private static String searchUniqueFieldName(ArrayNode arrayNode) {
    // Requires a non-empty array whose first element is an object. compareArrayNode guarantees
    // this by returning early on size 0 and checking allObjectNodes first.
    ObjectNode objectNode = (ObjectNode) arrayNode.get(0);
    Set<String> objectNodeFieldNames = getObjectNodeFieldNames(objectNode);

    // Field names come back sorted, so the first usable field in alphabetical order wins. In the
    // example above, "id" is tried before "v".
    for (String objectNodeFieldName : objectNodeFieldNames) {
      if (isUsableUniqueFieldName(objectNodeFieldName, arrayNode)) {
        return objectNodeFieldName;
      }
    }

    return null;
  }

  private static Map<JsonNode, ObjectNode> arrayOfJsonObjectToMap(
      ArrayNode array, String uniqueFieldName) {
    Map<JsonNode, ObjectNode> valueMap = new HashMap<>();

    for (int i = 0; i < array.size(); i++) {
      ObjectNode jsonObject = (ObjectNode) array.get(i);
      JsonNode keyNode = jsonObject.get(uniqueFieldName);
      // No entry is overwritten, because isUsableUniqueFieldName has already ensured that the key
      // values are distinct.
      valueMap.put(keyNode, jsonObject);
    }
    return valueMap;
  }

  /**
   * Every element must be an object whose field value is a scalar (JSON null included) not seen
   * earlier. Duplicates are detected through JsonNode equality.
   */
  private static boolean isUsableUniqueFieldName(String fieldName, ArrayNode arrayNode) {
    Set<Object> uniqueValues = new HashSet<>();

    for (int i = 0; i < arrayNode.size(); i++) {
      JsonNode element = arrayNode.get(i);
      if (!element.isObject()) {
        return false;
      }
      ObjectNode o = (ObjectNode) element;
      if (!o.has(fieldName)) {
        return false;
      }

      JsonNode value = o.get(fieldName);
      if (!isValueNode(value) || uniqueValues.contains(value)) {
        return false;
      }
      uniqueValues.add(value);
    }
    return true;
  }

  /**
   * Returns true for an empty array.
   */
  static boolean allObjectNodes(ArrayNode array) {
    for (int i = 0; i < array.size(); i++) {
      if (!(array.get(i) instanceof ObjectNode)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true for an empty array.
   */
  static boolean allArrayNodes(ArrayNode array) {
    for (int i = 0; i < array.size(); i++) {
      if (!array.get(i).isArray()) {
        return false;
      }
    }
    return true;
  }

  private static List<JsonNode> arrayNodeToList(ArrayNode arrayNode) {
    List<JsonNode> arrayNodeElements = new ArrayList<>(arrayNode.size());
    for (int i = 0; i < arrayNode.size(); i++) {
      arrayNodeElements.add(arrayNode.get(i));
    }
    return arrayNodeElements;
  }

  /**
   * Anything that is neither an object nor an array counts as a scalar, including JSON null.
   */
  private static boolean isValueNode(JsonNode jsonNode) {
    return !(jsonNode instanceof ObjectNode) && !(jsonNode instanceof ArrayNode);
  }

  /**
   * An empty prefix marks the root, so the path is the bare field name. Otherwise the name is
   * joined with a dot, for example "a" and "b" give "a.b".
   */
  static String trace(String prefix, String fieldName) {
    return "".equals(prefix) ? fieldName : prefix + "." + fieldName;
  }

  /**
   * A TreeSet gives a sorted, repeatable field order for both the comparison loop and the search
   * for a unique field.
   */
  static Set<String> getObjectNodeFieldNames(ObjectNode objectNode) {
    Set<String> fieldNames = new TreeSet<>();
    Iterator<String> iterator = objectNode.fieldNames();
    while (iterator.hasNext()) {
      fieldNames.add(iterator.next());
    }
    return fieldNames;
  }
}
