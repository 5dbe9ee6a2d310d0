/*
 * Decides whether two JSON texts are logically equal. Both texts are parsed into trees, then
 * compared recursively, with every step recording its outcome in one shared JsonCompareResult.
 * compareJsonNode routes each pair of nodes to the object comparison, the array comparison or
 * plain equality. Array strategies are delegated to JsonCompareInnerHelper, which calls back into
 * this class for nested values. An object of the first text only needs its own fields to appear in
 * the second, and each recursive method returns as soon as the result has turned false.
 */
package com.huawei.baize.resource.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** Utils to compare json. */
public final class JsonCompareUtils {
  private JsonCompareUtils() {}

  /**
   * Judge whether two json text are logically equal. Objects compare extensibly: an object of jsonText2 may
   * hold fields that the matching object of jsonText1 lacks.
   *
   * @param jsonText1 json text 1
   * @param jsonText2 json text 2
   * @param mode JsonCompareOption
   * @return boolean
   * @throws IOException IOException
   */
  public static boolean logicEquals(String jsonText1, String jsonText2, JsonCompareOption mode)
      throws IOException {
    return compareJsonText(jsonText1, jsonText2, mode).isLogicEquals();
  }

  private static JsonCompareResult compareJsonText(
      String jsonText1, String jsonText2, JsonCompareOption compareOption) throws IOException {
    // Both texts go through the same shared mapper. Malformed input surfaces as the IOException
    // declared by logicEquals.
    JsonNode jsonNode1 = MapperHolder.getMapper().readTree(jsonText1);
    JsonNode jsonNode2 = MapperHolder.getMapper().readTree(jsonText2);

    if (jsonNode1.isObject() && jsonNode2.isObject()) {
      return compareObjectNode((ObjectNode) jsonNode1, (ObjectNode) jsonNode2, compareOption);
    } else if (jsonNode1.isArray() && jsonNode2.isArray()) {
      return compareArrayNode((ArrayNode) jsonNode1, (ArrayNode) jsonNode2, compareOption);
    }

    // The top-level nodes must both be objects or both be arrays. Two equal scalar texts such as
    // "1" and "1", or an object against an array, are reported as not equal.
    return new JsonCompareResult(false);
  }


  private static JsonCompareResult compareObjectNode(
      ObjectNode objectNode1, ObjectNode objectNode2, JsonCompareOption compareOption) {
    // Each top-level comparison gets a fresh result, so recursivelyCompareArrayNode can test
    // candidate pairs without affecting the caller's result.
    JsonCompareResult result = new JsonCompareResult(true);
    compareObjectNode("", objectNode1, objectNode2, compareOption, result);
    return result;
  }

  static void compareObjectNode(
      String tracePath,
      ObjectNode objectNode1,
      ObjectNode objectNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {
    // Stops at once if an earlier comparison already failed.
    if (!result.isLogicEquals()) {
      return;
    }

    Set<String> objectNode1FieldNames = JsonCompareInnerHelper.getObjectNodeFieldNames(objectNode1);

    // Only fields of objectNode1 are visited, so fields that exist only in objectNode2 are
    // ignored. For example, {"a":1} matches {"a":1,"b":2}, but not the other way round.
    for (String objectNode1FieldName : objectNode1FieldNames) {
      JsonNode objectNode1FieldValue = objectNode1.get(objectNode1FieldName);
      if (objectNode2.has(objectNode1FieldName)) {
        JsonNode objectNode2FieldValue = objectNode2.get(objectNode1FieldName);
        compareJsonNode(
            JsonCompareInnerHelper.trace(tracePath, objectNode1FieldName),
            objectNode1FieldValue,
            objectNode2FieldValue,
            compareOption,
            result);

        if (!result.isLogicEquals()) {
          return;
        }
      } else {
        // A field missing from objectNode2 is a mismatch. An explicit JSON null counts as present
        // for has(), so {"a":null} against {} fails here.
        result.setLogicEquals(false);
        return;
      }
    }
  }

  private static JsonCompareResult compareArrayNode(
      ArrayNode arrayNode1, ArrayNode arrayNode2, JsonCompareOption compareOption) {
    // The no-argument constructor leaves logicEquals at its initial value of true, just like the
    // object case.
    JsonCompareResult result = new JsonCompareResult();
    compareArrayNode("", arrayNode1, arrayNode2, compareOption, result);
    return result;
  }

  static void compareArrayNode(
      String tracePath,
      ArrayNode arrayNode1,
      ArrayNode arrayNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {
    if (!result.isLogicEquals()) {
      return;
    }

    // Arrays of different lengths never match, whatever the order option.
    if (arrayNode1.size() != arrayNode2.size()) {
      result.setLogicEquals(false);
      return;
    }

    // Two empty arrays are equal. Returning here also keeps searchUniqueFieldName from reading
    // element 0 of an empty array.
    if (arrayNode1.size() == 0) {
      return;
    }

    // Strategy choice depends on arrayNode1 alone. For example, [1,2] uses multiset counting,
    // [{"a":1}] uses object pairing, and a mixed array [1,{"a":1}] uses first-fit matching.
    if (compareOption.isArrayOrderSensitive()) {
      JsonCompareInnerHelper.compareArrayNodeWithOrderSensitive(
          tracePath, arrayNode1, arrayNode2, compareOption, result);
    } else if (JsonCompareInnerHelper.allValueNodes(arrayNode1)) {
      JsonCompareInnerHelper.compareArrayNodeWithAllValueNodes(arrayNode1, arrayNode2, result);
    } else if (JsonCompareInnerHelper.allObjectNodes(arrayNode1)) {
      JsonCompareInnerHelper.compareArrayNodeWithAllObjectNodes(
          tracePath, arrayNode1, arrayNode2, compareOption, result);
    } else {
      recursivelyCompareArrayNode(tracePath, arrayNode1, arrayNode2, compareOption, result);
    }
  }

  static void compareJsonNode(
      String tracePath,
      JsonNode jsonNode1,
      JsonNode jsonNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {
    if (jsonNode1.isObject() && jsonNode2.isObject()) {
      compareObjectNode(
          tracePath, (ObjectNode) jsonNode1, (ObjectNode) jsonNode2, compareOption, result);
    } else if (jsonNode1.isArray() && jsonNode2.isArray()) {
      compareArrayNode(
          tracePath, (ArrayNode) jsonNode1, (ArrayNode) jsonNode2, compareOption, result);
    } else {
      // Covers scalars and mixed kinds. An object against an array, or a scalar against a
      // container, is never equal under JsonNode.equals, so it sets the mismatch.
      if (!jsonNode1.equals(jsonNode2)) {
        result.setLogicEquals(false);
      }
    }
  }

  /**
   * Matches elements first-fit: each element of arrayNode1 takes the first unclaimed element of
   * arrayNode2 that compares equal, with no backtracking. Each step is O(n) comparisons, so the
   * whole match is O(n²).
   */
  static void recursivelyCompareArrayNode(
      String tracePath,
      ArrayNode arrayNode1,
      ArrayNode arrayNode2,
      JsonCompareOption compareOption,
      JsonCompareResult result) {
    if (!result.isLogicEquals()) {
      return;
    }

    // Holds the indices of arrayNode2 that are already claimed, so one element cannot satisfy two
    // duplicates. For example, [1,1] against [1,2] claims index 0 for the first 1 and then finds
    // nothing for the second.
    Set<Integer> node1ElementMatchedIndexOfNode2 = new HashSet<>();

    for (int i = 0; i < arrayNode1.size(); i++) {
      JsonNode arrayNode1Element = arrayNode1.get(i);
      boolean matched = false;
      for (int j = 0; j < arrayNode2.size(); j++) {
        JsonNode arrayNode2Element = arrayNode2.get(j);
        if (!node1ElementMatchedIndexOfNode2.contains(j)) {
          // only elements of the same node class can match
          if (arrayNode2Element.getClass().equals(arrayNode1Element.getClass())) {
            if (arrayNode1Element.isObject()) {
              // Uses a fresh result, so the nested message and trace path are not carried into
              // this result.
              matched =
                  compareObjectNode(
                          (ObjectNode) arrayNode1Element,
                          (ObjectNode) arrayNode2Element,
                          compareOption)
                      .isLogicEquals();
            } else if (arrayNode1Element.isArray()) {
              matched =
                  compareArrayNode(
                          (ArrayNode) arrayNode1Element,
                          (ArrayNode) arrayNode2Element,
                          compareOption)
                      .isLogicEquals();
            } else if (arrayNode1Element.equals(arrayNode2Element)) {
              matched = true;
            }

            if (matched) {
              node1ElementMatchedIndexOfNode2.add(j);
              break;
            }
          }
        }
      }
      // Records the index of the first element of arrayNode1 that found no partner, for example
      // "items[1] Could not find match for element ".
      if (!matched) {
        result.setLogicEquals(false);
        result.setMessage(tracePath + "[" + i + "] Could not find match for element ");
        return;
      }
    }
  }
}
