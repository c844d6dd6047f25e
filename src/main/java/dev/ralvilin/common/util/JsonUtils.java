/*
 * Converts objects to JSON, and JSON arrays back to typed lists, through one shared Gson instance.
 */
package dev.ralvilin.common.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtils {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /** Reads a JSON array of clazz objects; context is not needed by Gson, callers pass it anyway. */
    public static <T> List<T> fromJsonToObjectList(Context context, String json, Class<T> clazz) {
        // The parameterized List type makes Gson build clazz elements rather than generic maps.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
