package com.elverel.core.util;

import com.elverel.utils.json.JsonException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Utility for json related activities.
 * 
 */
public class JsonUtil {

  /**
   * Pretty prints the given string of json.
   * 
   * @param json String of json
   */
  public String prettyPrintJson(String json) throws Exception {
    // Keys are sorted before printing, so documents that differ only in key order print
    // identically.
    ObjectMapper om = new ObjectMapper();
    JsonNode root = om.readTree(new StringReader(json));
    orderJson(root);

    StringWriter writer = new StringWriter();
    om.writerWithDefaultPrettyPrinter().writeValue(writer, root);

    return writer.toString();
  }


  /**
   * Order the given string of json.
   * 
   * @param json String of json
   */
  public String orderJson(String json) throws Exception {
    ObjectMapper om = new ObjectMapper();
    JsonNode root = om.readTree(new StringReader(json));
    orderJson(root);

    StringWriter writer = new StringWriter();
    om.writeValue(writer, root);

    return writer.toString();   
  }

  /**
   * Order the JsonNode.
   * 
   * @param node JsonNode
   */
  private void orderJson(JsonNode node) {
    // Scalar values have nothing to sort, which also ends the recursion.
    if (!node.isContainerNode()) {
      return;      
    }

    if (node.isObject()) { 
      ObjectNode objNode = (ObjectNode)node;

      // Names are copied out first so the node is not changed while its field-name iterator is in
      // use.
      List<String> nodeNames = new ArrayList<String>();
      for (Iterator<String> it = objNode.getFieldNames(); it.hasNext();) {
        nodeNames.add(it.next());
      }

      String[] keys = nodeNames.toArray(new String[nodeNames.size()]);      
      // Natural String order compares UTF-16 code units, so uppercase sorts before lowercase: keys
      // "b", "B", "a" become "B", "a", "b".
      Arrays.sort(keys);

      // Values are captured in sorted-key order before removal, because removal drops them from
      // the node.
      List<JsonNode> nodes = new ArrayList<JsonNode>(keys.length);
      for (int i = 0; i < keys.length; i++) { 
        nodes.add(objNode.get(keys[i]));      
      }

      // The ObjectNode keeps insertion order. Removing every field and re-adding them in sorted
      // order is what reorders the output.
      objNode.remove(nodeNames);

      for (int i = 0; i < keys.length; i++) {
        objNode.put(keys[i], nodes.get(i));
      }
    }     

    // Iterating a JsonNode yields object values or array elements, so objects nested inside arrays
    // are sorted too.
    for (JsonNode childNode : node) {
      orderJson(childNode);      
    }

  }

  /**
   * Get the json subtree of the given json that is identified by the given path
   * 
   * @param json String of json
   * @param path String array of the path to the node within the json you'd like
   * @throws Exception 
   */
  public String jsonSubset(String json, String[] path) throws Exception {
    ObjectMapper om = new ObjectMapper();
    JsonNode root = om.readTree(new StringReader(json));

    // path() never returns null. A missing field yields a MissingNode, and path() on that stays
    // missing, so a wrong early step is caught by the single check below. An empty path returns
    // the whole document.
    JsonNode node = root;
    for (String field : path) { 
      node = node.path(field);
    }
    // Only an absent path gives null. A field explicitly set to JSON null is a NullNode and is
    // written as "null".
    if (node.isMissingNode()) { 
      return null;
    }

    StringWriter writer = new StringWriter();
    om.writeValue(writer, node);
    return writer.toString();  
  }

  /**
   * Same as jsonSubset but return the node instead of the string
   * 
   * @param json String of json
   * @param path String array of the path to the node within the json you'd like
   * @throws Exception
   */
  public JsonNode getNode(String json, String[] path) throws Exception {
    ObjectMapper om = new ObjectMapper();
    JsonNode root = om.readTree(new StringReader(json));

    JsonNode node = root;
    for (String field : path) { 
      node = node.path(field);
    }
    // Same rule as jsonSubset: absent gives null, while a JSON null value is returned as a
    // NullNode.
    if (node.isMissingNode()) { 
      return null;
    }
    return node;
  }

  /**
   * Exclude the part of the json that is identified by the path.  The path's terminal element
   * is the field to remove; the node it is removed from may be an object or an array of objects.
   * 
   * @param json String of json
   * @param excludePath String array of path to the node you want excluded from the output
   * @throws Exception 
   */
  public String jsonExclude(String json, String[] excludePath) throws Exception {
    ObjectMapper om = new ObjectMapper();
    JsonNode root = om.readTree(new StringReader(json));
    JsonNode node = root;

    // Walks to the parent of the field to remove, so excludePath must have at least one element.
    // For example, ["a", "b", "c"] walks a and b, then removes c.
    for (int i = 0; i < excludePath.length - 1; i++) {
      node = node.path(excludePath[i]); 
    }

    // A missing parent returns null, not the unchanged json.
    if (node.isMissingNode()) { 
      return null;
    }

    Iterable<JsonNode> targets;
    // For an array parent the field is removed from every element. With ["items", "id"],
    // {"items":[{"id":1},{"id":2}]} becomes {"items":[{},{}]}.
    if (node.isArray()) {
      targets = node;
    } else {
      ArrayList<JsonNode> single = new ArrayList<JsonNode>(1);
      single.add(node);
      targets = single;
    }

    for (JsonNode n : targets) { 
      // has(name) is true only for object nodes that hold that field, so the cast below only sees
      // objects. Other array elements are skipped.
      if (n.has(excludePath[excludePath.length - 1])) { 
        ObjectNode on = (ObjectNode)n;
        on.remove(excludePath[excludePath.length - 1]);
      }
    }

    StringWriter writer = new StringWriter();
    // The whole root is written, not the subtree.
    om.writeValue(writer, root);
    return writer.toString();
  }

  /**
   * Creates a json given the Object passed in.
   * 
   * @param object
   * @return
   * @throws Exception
   */
  public String jsonFromObject(final Object object) throws Exception {
    final StringWriter writer = new StringWriter();

    final ObjectMapper om = new ObjectMapper();
    om.writeValue(writer, object);

    return writer.toString();
  }  

  /**
   * Gets a json string from the object passed as a parameter.
   *
   * @param objectValue - Object to be serialized in Json string format.
   * @return the string representation of the object passed as a parameter.
   */
  public static String objectToJsonString(final Object objectValue) {
    String jsonString = null;
    try {
      final ObjectMapper objMapper = new ObjectMapper();
      jsonString = objMapper.writeValueAsString(objectValue);
    } catch (JsonParseException jsonParseException) {
      handleExceptionInObjectToJsonString(jsonParseException, objectValue.getClass().getName());
    } catch (JsonMappingException jsonMappingException) {
      handleExceptionInObjectToJsonString(jsonMappingException, objectValue.getClass().getName());
    } catch (IOException ioException) {
      handleExceptionInObjectToJsonString(ioException, objectValue.getClass().getName());
    }

    // The handlers always throw, so a failure never reaches this line. It surfaces as the
    // unchecked JsonException.
    return jsonString;
  }

  /**
   * Gets an object with the type specified by the classType parameter whose value is provided
   * through the jsonString parameter.
   *
   * @param <T> - generic type parameter.
   * @param classType - class type of the object to be returned.
   * @param jsonString - String containing the json representation of the object to be returned.
   * @return the object of the type specified by the classType parameter whose value is provided
   * through the jsonString parameter.
   */
  public static <T> T objectFromJsonString(final Class<T> classType, final String jsonString) {
    T objectValue = null;
    try {
      final ObjectMapper objMapper = new ObjectMapper();     
      objectValue = objMapper.readValue(jsonString, classType);
    } catch (JsonParseException jsonParseException) {
      // The message embeds the whole input string, so large inputs produce large messages.
      handleExceptionInObjectFromJsonString(jsonParseException, classType.getName(), jsonString);
    } catch (JsonMappingException jsonMappingException) {
      handleExceptionInObjectFromJsonString(jsonMappingException, classType.getName(), jsonString);
    } catch (IOException ioException) {
      handleExceptionInObjectFromJsonString(ioException, classType.getName(), jsonString);
    }

    return objectValue;
  }  

  /**
   * Write the json content of the given Object passed as parameter into the given jsonFilePath.
   *
   * @param objectValue - object to be serialized into json format.
   * @param jsonFilePath - json file path to where to write the content.
   */
  public static void objectToJsonFile(final Object objectValue, final String jsonFilePath) {
    try {
      final ObjectMapper objMapper = new ObjectMapper();
      // Writing to an existing path replaces its contents.
      objMapper.writeValue(new File(jsonFilePath), objectValue);
    } catch (JsonParseException jsonParseException) {
      handleExceptionInObjectToJsonFile(jsonParseException, objectValue.getClass().getName(), jsonFilePath);
    } catch (JsonMappingException jsonMappingException) {
      handleExceptionInObjectToJsonFile(jsonMappingException, objectValue.getClass().getName(), jsonFilePath);
    } catch (IOException ioException) {
      handleExceptionInObjectToJsonFile(ioException, objectValue.getClass().getName(), jsonFilePath);
    }
  }

  /**
   * Gets an object with the type specified by the classType parameter from the specified jsonFilePath.
   *
   * @param <T> - generic type parameter.
   * @param classType - class type of the object to be returned.
   * @param jsonFilePath - json file path that contains the json representation of object that is to be returned.
   * @return the object of the type specified by the classType parameter from the specified jsonFilePath.
   */
  public static <T> T objectFromJsonFile(final Class<T> classType, final String jsonFilePath) {
    T objectValue = null;
    try {
      final ObjectMapper objMapper = new ObjectMapper();
      objectValue = objMapper.readValue(new File(jsonFilePath), classType);
    } catch (JsonParseException jsonParseException) {
      handleExceptionInObjectFromJsonFile(jsonParseException, classType.getName(), jsonFilePath);
    } catch (JsonMappingException jsonMappingException) {
      handleExceptionInObjectFromJsonFile(jsonMappingException, classType.getName(), jsonFilePath);
    } catch (IOException ioException) {
      handleExceptionInObjectFromJsonFile(ioException, classType.getName(), jsonFilePath);
    }

    return objectValue;
  }

  /**
   * Handles an exception occured during object serialization to json and throws a JsonException.
   *
   * @param exception - the exception that occured during serialization.
   * @param objectTypeName - the name of the object's type being serialized.
   */
  private static void handleExceptionInObjectToJsonString(final Exception exception, final String objectTypeName) {
    // Only the cause's message is kept. The cause itself is not attached to the JsonException.
    final String errorMessage =
        String.format("The object: %s failed to get serialized to a Json string due " +
            "to the following error: %s", objectTypeName, exception.getMessage());
    throw new JsonException(errorMessage);
  }

  /**
   * Handles an exception occured during object deserialization from json and throws a JsonException.
   *
   * @param exception - the exception that occured during deserialization.
   * @param objectTypeName - the name of the object's type being deserialized.
   * @param jsonString - the json string object is deserialized from.
   */
  private static void handleExceptionInObjectFromJsonString(final Exception exception,
      final String objectTypeName, final String jsonString) {
    final String errorMessage =
        String.format("The object: %s failed get deserialized from the Json " +
            "string: %s due to the following error: %s", objectTypeName, jsonString, exception.getMessage());
    throw new JsonException(errorMessage);
  }

  /**
   * Handles an exception occured during object serialization to a json file and throws a JsonException.
   *
   * @param exception - the exception that occured during serialization.
   * @param objectTypeName - the name of the object's type being serialized.
   * @param jsonFilePath - the path to the json file.
   */
  private static void handleExceptionInObjectToJsonFile(final Exception exception,
      final String objectTypeName, final String jsonFilePath) {
    final String errorMessage =
        String.format("The object: %s failed to get serialized to the Json " +
            "file: %s due to the following error: %s", objectTypeName, jsonFilePath, exception.getMessage());
    throw new JsonException(errorMessage);
  }

  /**
   * Handles an exception occured during object deserialization from a json file and throws a JsonException.
   *
   * @param exception - the exception that occured during deserialization.
   * @param objectTypeName - the name of the object's type being deserialized.
   * @param jsonFilePath - the json file path to deserialize object from.
   */
  private static void handleExceptionInObjectFromJsonFile(final Exception exception,
      final String objectTypeName, final String jsonFilePath) {
    final String errorMessage =
        String.format("The object: %s failed get deserialized from the Json " +
            "file: %s due to the following error: %s", objectTypeName, jsonFilePath, exception.getMessage());
    throw new JsonException(errorMessage);
  }

}
