// The Dart side's text form of channel values, for the start: JSON, with byte[] as
// {"$bytes": "<base64>"} both ways so that one call's bytes can be fed to the next.
package unnamed;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * read turns empty text into null and converts JSON objects and arrays, at any depth, into
 * LinkedHashMap and ArrayList, with JSONObject.NULL becoming null; write builds the text
 * recursively, quotes each map key via String.valueOf, and writes other non-string values with
 * String.valueOf.
 */
public final class Json {
    private Json() {}

    public static Object read(String text) throws JSONException {
        return text.isEmpty() ? null : plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("$bytes")) {
                return Base64.getDecoder().decode(object.getString("$bytes"));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String write(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof byte[]) {
            return "{\"$bytes\":\"" + Base64.getEncoder().encodeToString((byte[]) value) + "\"}";
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(':').append(write(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(write(item));
            }
            return out.append(']').toString();
        }
        return String.valueOf(value);
    }
}
