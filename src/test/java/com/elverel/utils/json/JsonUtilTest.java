/*
 * Runs the two JsonUtil classes on the same inputs. It covers round-tripping a map through a
 * string, sorting keys recursively, taking the value at a key path, and dropping a field from
 * objects inside an array. It also covers validity checks and a file round trip, then the failure
 * cases of each.
 */
package com.elverel.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both JSON utilities: this package's (Jackson 2) and core.util's (Jackson 1). */
class JsonUtilTest {

    /**
     * Keys are out of order at both levels, so orderJson has to sort the nested object too.
     */
    private static final String NESTED = "{\"b\":1,\"a\":{\"d\":2,\"c\":3}}";
    /**
     * pw appears only in the first row, so exclusion must leave a row without the field as it is.
     */
    private static final String ROWS = "{\"x\":{\"rows\":[{\"id\":1,\"pw\":\"s\"},{\"id\":2}]}}";
    private static final com.elverel.core.util.JsonUtil OLD = new com.elverel.core.util.JsonUtil();

    @Test
    void parsesSerialisesAndReorders(@TempDir Path dir) throws Exception {
        Map<?, ?> map = JsonUtil.objectFromJsonString(HashMap.class, "{\"table\":\"global_settings\",\"id\":5}");
        assertEquals(Map.of("table", "global_settings", "id", 5), map);
        // Jackson reads small whole numbers as Integer; a Long here would also break the map
        // equality above.
        assertEquals(Integer.class, map.get("id").getClass());
        assertEquals(map, JsonUtil.objectFromJsonString(HashMap.class, JsonUtil.objectToJsonString(map)));

        JsonUtil json = new JsonUtil();
        assertEquals("{\"a\":{\"c\":3,\"d\":2},\"b\":1}", json.orderJson(NESTED));
        // The new utility's subset at ["a"] is the nested object as a JSON string, which can then
        // be reordered.
        assertEquals("{\"c\":3,\"d\":2}", json.orderJson(json.jsonSubset(NESTED, new String[] {"a"})));
        assertEquals("{\"x\":{\"rows\":[{\"id\":1},{\"id\":2}]}}", json.jsonExclude(ROWS, new String[] {"x", "rows", "pw"}));
        // An array at top level is accepted, unlike the bare string rejected in badJson.
        assertTrue(JsonUtil.isValidJsonString("[1]"));

        assertEquals("{\"a\":{\"c\":3,\"d\":2},\"b\":1}", OLD.orderJson(NESTED));
        assertEquals("{\"x\":{\"rows\":[{\"id\":1},{\"id\":2}]}}", OLD.jsonExclude(ROWS, new String[] {"x", "rows", "pw"}));
        // The old utility gives a scalar at the path as its text, "3" for a.c.
        assertEquals("3", OLD.jsonSubset(NESTED, new String[] {"a", "c"}));
        String file = dir.resolve("m.json").toString();
        com.elverel.core.util.JsonUtil.objectToJsonFile(List.of(1, 2), file);
        assertEquals(List.of(1, 2), com.elverel.core.util.JsonUtil.objectFromJsonFile(List.class, file));
    }

    @Test
    void badJson() throws Exception {
        // Only the text up to "due to" is pinned; the rest of the message is left unchecked.
        JsonException e = assertThrows(JsonException.class, () -> JsonUtil.objectFromJsonString(HashMap.class, "{bad"));
        assertTrue(e.getMessage().startsWith(
                "The object: java.util.HashMap failed get deserialized from the Json string: {bad due to"), e.getMessage());
        assertThrows(JsonException.class,
                () -> com.elverel.core.util.JsonUtil.objectFromJsonFile(HashMap.class, "/no/such.json"));

        // A quoted string on its own is expected to be rejected.
        assertFalse(JsonUtil.isValidJsonString("\"x\""));
        assertFalse(JsonUtil.isValidJsonString("{bad"));
        // A key path whose first key is missing gives null instead of throwing, for both
        // utilities.
        assertNull(new JsonUtil().jsonSubset(NESTED, new String[] {"nope", "c"}));
        assertNull(OLD.jsonExclude(NESTED, new String[] {"nope", "c", "d"}));
    }
}
