package com.elverel.utils.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Only isValidJsonString uses the shared MAPPER. The other methods build a new ObjectMapper on
 * each call.
 */
public class JsonUtil {
    /** A shared mapper used for json validation. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    static {
        // Fail on unknown properties when deserializing.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }
    
    /**
     * pretty prints json with its object keys sorted.
     */
    public String prettyPrintJson(String jsonText) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonTree = mapper.readTree(new StringReader(jsonText));
        
        // Sorts the tree in place before writing it, so the output reflects the sorted key order.
        orderJson(jsonTree);
        
        StringWriter json = new StringWriter();
        mapper.writerWithDefaultPrettyPrinter().writeValue(json, jsonTree);
        return json.toString();
    }
    
    /**
     * Orders the input JSON and returns it.
     * 
     * @return orderedJson
     */
    public String orderJson(String jsonText) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonTree = mapper.readTree(new StringReader(jsonText));
        
        orderJson(jsonTree);
        
        StringWriter json = new StringWriter();
        mapper.writeValue(json, jsonTree);
        return json.toString();
    }

    /**
     * Recursively sorts the keys of every object in the tree.
     */
    private void orderJson(JsonNode jsonNode)
    {
        // Scalars have no keys to sort.
        if (!jsonNode.isContainerNode())
        {
            return;
        }
        
        if (jsonNode.isObject())
        {
            ObjectNode jsonObject = (ObjectNode)jsonNode;
            
            List<String> fieldNames = new ArrayList<String>();
            Iterator<String> currentNames = jsonObject.fieldNames();
            while(currentNames.hasNext()) {
            	fieldNames.add(currentNames.next());
            }
            String[] orderedAttributeNames = fieldNames.toArray(new String[fieldNames.size()]);
            // Uses natural String order, which is case-sensitive, so "B" sorts before "a".
            Arrays.sort(orderedAttributeNames);
            
            // The values are collected before removal because remove drops them from the object.
            List<JsonNode> children = new ArrayList<JsonNode>(orderedAttributeNames.length);
            for (int i = 0; i < orderedAttributeNames.length; i++)
            {
                String currentName = orderedAttributeNames[i];
                JsonNode currentChild = jsonObject.get(currentName);
                children.add(currentChild);
            }
            
            // All keys are removed and then set again in sorted order. ObjectNode keeps insertion
            // order, and calling set on a key that already exists keeps its old position.
            jsonObject.remove(fieldNames);
            
            for (int i = 0; i < orderedAttributeNames.length; i++)
            {
            	jsonObject.set(orderedAttributeNames[i], children.get(i));
            }
        }
        
        // Recurses into the children of both objects and arrays. Array elements keep their order.
        for (JsonNode currentChild : jsonNode)
        {
            orderJson(currentChild);
        }
    }
    
    /**
     * Given a JSON string and a path of keys from the json, returns a json string which is a subset of the keys from
     * original json string. Not returning sorted json.
     *
     * @param jsonText to extract the json subset from
     * @param pathArgs path of keys to the json subset. For example like this: ["a", "b"]
     * @return a json string of the subset that we want, or null when the path is missing
     */
    public String jsonSubset(String jsonText, String[] pathArgs) throws Exception {

        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(new StringReader(jsonText));
        JsonNode tempNode = root;

        for (String path : pathArgs) {
            // path() returns a missing node instead of null, and a missing node's path stays
            // missing, so no null check is needed. An empty pathArgs returns the whole document.
            tempNode = tempNode.path(path);
        }

        // An explicit JSON null is not missing, so it is written as "null".
        if (tempNode.isMissingNode()) {
            return null;
        }
        else {
            StringWriter writer = new StringWriter();
            mapper.writeValue(writer, tempNode);
            return writer.toString();
        }
    }

    /**
     * Given a JSON string and a path of keys from the json, returns a json string which is the original json minus the
     * given key. If the parent of the key is an array, the key is removed from each of its elements.
     * 
     * @param jsonText to exclude the json subset from
     * @param pathArgs path of keys to the json subset. For example like this: ["a", "b"]
     * @return the original json without the excluded key, or null when the parent path is missing
     */
    public String jsonExclude(String jsonText, final String[] pathArgs) throws Exception {

        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(new StringReader(jsonText));
        JsonNode tempNode = root;

        // Walks to the parent of the last key. pathArgs must hold at least one key, otherwise the
        // last-key lookup throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathArgs.length - 1; ++i) {
            tempNode = tempNode.path(pathArgs[i]);
        }

        if (tempNode.isMissingNode()) {
            return null;
        } else {
            
            // Wraps a single node in a list so that one loop handles both objects and arrays.
            Iterable<JsonNode> iterator = tempNode.isArray() ? tempNode : Arrays.asList(tempNode);
            
            for (JsonNode node : iterator) {

                // has() is true only for an object that holds the key, so the cast runs only on
                // ObjectNode. Array elements without the key are left unchanged.
                if (node.has(pathArgs[pathArgs.length - 1])) {
                    ((ObjectNode) node).remove(pathArgs[pathArgs.length - 1]);
                }
            }

            StringWriter writer = new StringWriter();
            // Writes root, which the removal changed in place.
            mapper.writeValue(writer, root);
            return writer.toString();
        }

    }

    /**
     * Given an object this will produce the json for that object
     * 
     * @param obj to produce json for
     * @return the json
     */
    public String jsonFromObject(Object obj) throws Exception {
        StringWriter writer = new StringWriter();
        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(writer, obj);
        return writer.toString();
    }
    /**
     * @param objectToSerialize
     * @return the json string; a serialization failure throws a {@link JsonException}
     */
    public static String objectToJsonString(Object objectToSerialize) {

        String jsonString = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            jsonString = mapper.writeValueAsString(objectToSerialize);
        } catch (JsonParseException e) {
            // The three catches lead to the same handler, since the first two are subclasses of
            // IOException.
            handleExceptionInObjectToJsonString(e, objectToSerialize.getClass().getName());
        } catch (JsonMappingException e) {
            handleExceptionInObjectToJsonString(e, objectToSerialize.getClass().getName());
        } catch (IOException e) {
            handleExceptionInObjectToJsonString(e, objectToSerialize.getClass().getName());
        }

        // This line is reached only after a successful write, because the handlers always throw.
        return jsonString;
    }

	/**
	 * Any parse or mapping failure is rethrown as JsonException, and its message embeds the whole
	 * input content.
	 */
	public static <T> T objectFromJsonString(final Class<T> classType, final String content) {

        T dataObject = null;

        try {

            ObjectMapper mapper = new ObjectMapper();
            // deserialize the string into the requested type
            dataObject = mapper.readValue(content, classType);

        } catch (JsonParseException e) {
            handleExceptionInObjectFromJsonString(e, classType.getName(), content);
        } catch (JsonMappingException e) {
            handleExceptionInObjectFromJsonString(e, classType.getName(), content);
        } catch (IOException e) {
            handleExceptionInObjectFromJsonString(e, classType.getName(), content);
        }

        return dataObject;
    }

    private static void handleExceptionInObjectToJsonString(Exception e, String className) {
        String msg = String.format("The object: %s failed to get serialized to a Json string " +
                "due to the following error: %s", className, e.getMessage());
        throw new JsonException(msg);
    }

    private static void handleExceptionInObjectFromJsonString(Exception e, String className,
            String jsonContent) {
        String msg = String.format(
		        "The object: %s failed get deserialized from the Json string: %s due to the following error: %s",
		        className, jsonContent, e.getMessage());
        throw new JsonException(msg);
    }
    
    /**
     * Verifies that the given string is a non-empty valid json string,
     * and not simply a json primitive string value
     * 
     * @param jsonCandidate a string that has been obtained from some other operation
     * @return true when the string parses to a json object or array
     *     false when it is empty, null, or an invalid json string
     */
    public static boolean isValidJsonString(String jsonCandidate) {
        // strings aren't json unless they contain some json
        if (Strings.isNullOrEmpty(jsonCandidate)) {
            return false;
        }

        // attempt to parse and treat a parse failure as invalid
        JsonNode jsonRoot;
        try {
            // Input with no content, such as whitespace only, yields no object or array, so it
            // returns false below.
            jsonRoot = MAPPER.readTree(jsonCandidate);
        } catch (IOException e) {
            return false;
        }

        // treat a json primitive (string, number, etc.) as invalid,
        // as well as a success without error but a null response
        if (jsonRoot == null || (!jsonRoot.isObject() && !jsonRoot.isArray())) {
            return false;
        }

        return true;
    }
}
