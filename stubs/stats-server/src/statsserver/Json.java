// Stand-in statistics server (stubs/stats-server): a tiny JSON writer, so the server needs no library.
package statsserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A JSON object or array being built. Values: String, Number, Boolean, Json or null. */
public final class Json {
    private final Map<String, Object> fields;
    private final List<Object> items;

    private Json(Map<String, Object> fields, List<Object> items) {
        this.fields = fields;
        this.items = items;
    }

    public static Json obj() {
        return new Json(new LinkedHashMap<String, Object>(), null);
    }

    public static Json arr() {
        return new Json(null, new ArrayList<Object>());
    }

    /** Sets a field of an object. */
    public Json put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    /** Appends to an array. */
    public Json add(Object value) {
        items.add(value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, this);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Json) {
            Json j = (Json) v;
            if (j.fields != null) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<String, Object> e : j.fields.entrySet()) {
                    sb.append(sep);
                    quote(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else {
                sb.append('[');
                for (int i = 0; i < j.items.size(); i++) {
                    if (i > 0) sb.append(',');
                    write(sb, j.items.get(i));
                }
                sb.append(']');
            }
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
