/*
 * Converts between JSON text and objects with one shared Jackson ObjectMapper configured once in
 * the static block; both directions wrap Jackson's IOException in an unchecked RuntimeException,
 * so callers need no throws clause.
 */
package com.milera.iasnative.net;

import java.io.IOException;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonUtils {
    // 与CardHandler相同的配置, 未知的key忽略; 公有字段(如Rect的x,y,width,height)直接按字段名填充
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // A single value where an array or list is expected is read as a one-element list, so
        // "items": 5 fills items with [5].
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
