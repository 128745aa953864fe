/*
 * Shares one Gson instance for all JSON conversion; the TypeToken overload keeps generic element
 * types that a plain Class would lose.
 */
package com.quadaren.pan.misc;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonHelper {

    private static final Gson _gson = new Gson();

    public static String ToJson(Object object) {
        return _gson.toJson(object);
    }

    public static <T> T FromJson(String json, Class<T> classOfT) {
        return _gson.fromJson(json, classOfT);
    }

    public static <T> T FromJson(String json, TypeToken<T> typeToken) {
        return _gson.fromJson(json, typeToken.getType());
    }
}
