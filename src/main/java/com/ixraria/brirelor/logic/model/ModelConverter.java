/*
 * Converts between Model trees and org.json values by recursion: JSONObject maps to Model and
 * JSONArray to ArrayList, and back again, while any other value passes through unchanged.
 * Model.toString relies on toJson, and fromJson turns parsed JSON into nested Models and lists.
 */
package com.ixraria.brirelor.logic.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelConverter {
    /**
     * The input must be a JSONObject, or JSONObject.NULL, which gives null; a JSONArray or a plain
     * value makes the cast throw ClassCastException.
     */
    public static Model fromJson(Object json) throws JSONException {
        return (Model) convertFromJson(json);
    }

    public static JSONObject toJson(Model model) throws JSONException {
        return (JSONObject) convertToJson(model);
    }

    private static Object convertToJson(Object input) throws JSONException {
        if (input instanceof Model) {
            Model model = (Model) input;
            JSONObject retObj = new JSONObject();

            for (Map.Entry<String, Object> entry : model.entrySet()) {
                retObj.put(entry.getKey(), convertToJson(entry.getValue()));
            }

            return retObj;

        } else if (input instanceof List) {
            List<?> inputList = (List<?>) input;

            List<Object> list = new ArrayList<Object>(inputList.size());
            for (Object inside : inputList) {
                list.add(convertToJson(inside));
            }

            return new JSONArray(list);
        } else {
            return input;
        }
    }

    private static Object convertFromJson(Object input) throws JSONException {
        // JSONObject.NULL is the library's marker for JSON null; turning it into real null lets
        // Model getters treat the key as absent.
        if (input == JSONObject.NULL) {
            return null;
        } else if (input instanceof JSONObject) {
            Model model = new Model();
            JSONObject inputObj = (JSONObject) input;

            Iterator<String> keys = inputObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = inputObj.get(key);

                model.put(key, convertFromJson(value));
            }
            return model;
        } else if (input instanceof JSONArray) {
            JSONArray inputArr = (JSONArray) input;
            List<Object> list = new ArrayList<Object>(inputArr.length());

            for (int i = 0; i < inputArr.length(); i++) {
                list.add(convertFromJson(inputArr.get(i)));
            }
            return list;
        } else {
            // Leaf values such as strings, numbers and booleans are kept as the JSON library
            // produced them.
            return input;
        }
    }
}
