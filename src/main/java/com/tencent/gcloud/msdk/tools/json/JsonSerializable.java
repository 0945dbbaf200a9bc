/*
 * Maps a subclass's @JsonProp fields to and from org.json objects by reflection. The JSONObject
 * constructor walks from the runtime class up to, but not into, this class, and converts each
 * present, non-null key through readValue. toJSONObject walks the same chain and converts each
 * field through writeValue. Nested JsonSerializable values and @JsonList lists recurse through a
 * public constructor taking a JSONObject, so every data class used nested needs one. A failure on
 * one field is logged and skips only that field.
 */
package com.tencent.gcloud.msdk.tools.json;

import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK's data classes: fills the @JsonProp fields of the runtime class and its parents
 * from JSON, and writes them back. Keys missing from the JSON leave the field as it is.
 */
public class JsonSerializable {

    public JsonSerializable() {
    }

    /**
     * Throws JSONException when the text isn't a JSON object; a valid object then goes through the
     * JSONObject constructor below.
     */
    public JsonSerializable(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public JsonSerializable(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // If a parent and a child class both declare the same key, both fields get the same value
        // here.
        for (Class<?> cls = getClass(); cls != JsonSerializable.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                JsonProp prop = field.getAnnotation(JsonProp.class);
                if (prop == null || !jsonObject.has(prop.value()) || jsonObject.isNull(prop.value())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Conversion or set errors fall to the catch and leave that field at its prior
                    // value, for example "abc" for an int field, or a value of the wrong type for
                    // an unhandled field type.
                    field.set(this, readValue(field, jsonObject.get(prop.value())));
                } catch (Exception e) {
                    MSDKLog.e("JsonSerializable read " + cls.getSimpleName() + "." + field.getName() + " error : " + e);
                }
            }
        }
    }

    private static Object readValue(Field field, Object value) throws Exception {
        Class<?> type = field.getType();
        if (type == int.class || type == Integer.class) {
            // A JSON number is narrowed, so 3.9 gives 3; a string is parsed, so "42" gives 42 but
            // "3.9" throws.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } else if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        } else if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            // Any string other than a case-insensitive "true" yields false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        } else if (type == String.class) {
            return value.toString();
        } else if (JsonSerializable.class.isAssignableFrom(type)) {
            return newElement(type, value);
        } else if (List.class.isAssignableFrom(type)) {
            JsonList jsonList = field.getAnnotation(JsonList.class);
            Class<?> elementClass = jsonList == null ? null
                    : Class.forName(field.getDeclaringClass().getPackage().getName() + "." + jsonList.value());
            // A string holding array text is also accepted and parsed.
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Without @JsonList the raw org.json elements, such as JSONObject, numbers and
                // strings, are kept as they are.
                list.add(elementClass == null ? array.get(i) : newElement(elementClass, array.get(i)));
            }
            return list;
        }
        // Other field types get the raw value, and field.set then fails unless it fits.
        return value;
    }

    private static Object newElement(Class<?> type, Object value) throws Exception {
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        // getConstructor finds only public constructors, so the element class needs a public
        // JSONObject constructor.
        return type.getConstructor(JSONObject.class).newInstance(object);
    }

    /**
     * The @JsonProp fields of the runtime class and its parents as JSON; null fields are left out.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        for (Class<?> cls = getClass(); cls != JsonSerializable.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                JsonProp prop = field.getAnnotation(JsonProp.class);
                if (prop == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // org.json's put with a null value removes the key, which is how null fields
                    // are left out. When a key is declared twice along the chain, the parent's
                    // field is visited last and wins.
                    jsonObject.put(prop.value(), writeValue(field.get(this)));
                } catch (Exception e) {
                    MSDKLog.e("JsonSerializable write " + cls.getSimpleName() + "." + field.getName() + " error : " + e);
                }
            }
        }
        return jsonObject;
    }

    private static Object writeValue(Object value) {
        if (value instanceof JsonSerializable) {
            return ((JsonSerializable) value).toJSONObject();
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object element : (List<?>) value) {
                // The recursion handles nested lists and lists of JsonSerializable.
                array.put(writeValue(element));
            }
            return array;
        }
        // Other values, maps included, go to org.json unchanged.
        return value;
    }
}
