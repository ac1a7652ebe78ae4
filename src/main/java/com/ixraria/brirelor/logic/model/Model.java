/*
 * Wraps a string-keyed HashMap as a loosely typed record built from JSON. Its getters turn
 * whatever is stored into strings, numbers, booleans and Joda dates, and return null or a caller
 * fallback when a value is absent or does not parse. The numeric getters take a value already of
 * the right boxed type and otherwise parse its getString form. The list getters store a new empty
 * list on first access, so items that callers add stay in the model. Equality, hashing and
 * toString all come from the map, the last through ModelConverter.
 */
package com.ixraria.brirelor.logic.model;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.ixraria.brirelor.ui.util.Utilities;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class Model implements Serializable {
    /**
     * Date pattern shared by getDate and putDateAsString, so a date stored by one reads back with
     * the other; Joda formatters are immutable and can be shared statically.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private final HashMap<String, Object> internalMap = new HashMap<String, Object>();

    public Object get(String key) {
        return internalMap.get(key);
    }

    /**
     * Renders the model as JSON text; if conversion throws JSONException, the stack trace is
     * printed and an empty string is returned.
     */
    public String toString() {
        String ret = "";
        try {
            JSONObject json = ModelConverter.toJson(this);
            ret = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getString(String key) {
        Object obj = get(key);
        // Any stored object becomes its toString form, so an Integer 5 yields "5" and a Boolean
        // yields "true" or "false".
        return obj != null ? obj.toString() : null;
    }

    public String getString(String key, String fallback) {
        String str = getString(key);
        return str != null ? str : fallback;
    }

    public Integer getInt(String key) {
        Object i = get(key);

        if (i == null) {
            return null;
        } else if (i instanceof Integer) {
            return (Integer) i;
        } else {
            // Other types go through their string form: a Long 5 becomes "5" and parses to 5,
            // while a Double 5.0 becomes "5.0", which tryParse rejects, so the result is null.
            return Ints.tryParse(getString(key));
        }
    }

    public int getInt(String key, int fallback) {
        Integer i = getInt(key);
        return i != null ? i : fallback;
    }

    public Float getFloat(String key) {
        Object f = get(key);

        if (f == null) {
            return null;
        } else if (f instanceof Float) {
            return (Float) f;
        } else {
            // Non-Float values are parsed from their string form, so a Double 2.5 read from JSON
            // gives 2.5f; unparseable text gives null.
            return Floats.tryParse(getString(key));
        }
    }

    public float getFloat(String key, float fallback) {
        Float f = getFloat(key);
        return f != null ? f : fallback;
    }

    public Long getLong(String key) {
        Object l = get(key);

        if (l == null) {
            return null;
        } else if (l instanceof Long) {
            return (Long) l;
        } else {
            // An Integer 7 is not a Long, so it is read back by parsing "7".
            return Longs.tryParse(getString(key));
        }
    }

    public long getLong(String key, long fallback) {
        Long l = getLong(key);
        return l != null ? l : fallback;
    }

    public void put(String key, Object value) {
        this.internalMap.put(key, value);
    }

    public List<Model> getModelList(String key) {
        // The stored value must be a List; a missing key gets a new empty list stored under it, so
        // the caller's additions persist in the model.
        List<Model> list = (List<Model>) get(key);
        if (list == null) {
            list = new ArrayList<Model>();
            this.put(key, list);
        }

        return list;
    }

    public boolean hasSame(Model other, String key) {
        try {
            // A null value for the key on this model throws NullPointerException, which is caught
            // and reported as false; a null on the other model only makes equals return false.
            return this.getString(key).equals(other.getString(key));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean is(String key, String value) {
        try {
            return this.getString(key).equals(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Matches if the stored string equals either candidate; a missing key passes null as S.is's
     * first argument, and the resulting NullPointerException reaches the caller, as in the three-
     * and five-candidate forms.
     */
    public boolean is(String key, String value1, String value2) {
        return S.is(getString(key), value1, value2);
    }

    public boolean is(String key, String value1, String value2, String value3) {
        return S.is(getString(key), value1, value2, value3);
    }

    /**
     * Of the multi-candidate overloads, only this four-candidate form catches that exception,
     * returning false for a missing key.
     */
    public boolean is(String key, String value1, String value2, String value3, String value4) {
        try {
            return S.is(getString(key), value1, value2, value3, value4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean is(String key, String value1, String value2, String value3, String value4, String value5) {
        return S.is(getString(key), value1, value2, value3, value4, value5);
    }

    public Model getModel(String key) {
        return (Model) get(key);
    }

    /**
     * Builds a new model from key-value pairs in order, so a repeated key keeps its last value.
     */
    public static Model of(String key1, Object data1) {
        Model model = new Model();
        model.put(key1, data1);
        return model;
    }

    public static Model of(String key1, Object data1, String key2, Object data2) {
        Model model = new Model();
        model.put(key1, data1);
        model.put(key2, data2);
        return model;
    }

    public static Model of(String key1, Object data1, String key2, Object data2, String key3, Object data3) {
        Model model = new Model();
        model.put(key1, data1);
        model.put(key2, data2);
        model.put(key3, data3);
        return model;
    }

    public static Model of(String key1, Object data1, String key2, Object data2, String key3, Object data3, String key4, Object data4) {
        Model model = new Model();
        model.put(key1, data1);
        model.put(key2, data2);
        model.put(key3, data3);
        model.put(key4, data4);
        return model;
    }

    public static Model of(String key1, Object data1, String key2, Object data2, String key3, Object data3, String key4, Object data4, String key5, Object data5) {
        Model model = new Model();
        model.put(key1, data1);
        model.put(key2, data2);
        model.put(key3, data3);
        model.put(key4, data4);
        model.put(key5, data5);
        return model;
    }

    public void putIfEmpty(String key, Object value) {
        if (this.get(key) == null) put(key, value);
    }

    public DateTime getDate(String key) {
        String str = getString(key);

        if (str == null) return null;

        DateTime date = null;
        try {
            // Expects the yyyy-MM-dd pattern; text that fails to parse is logged to Crashlytics
            // with the value and its exception, and null is returned.
            date = DateTime.parse(str, dateFormat);
        } catch (Exception e) {
            Crashlytics.log("Couldn't parse date: " + str);
            Crashlytics.logException(e);
        }

        return date;
    }

    public DateTime getDateWithCache(String key) {
        return this.getDate(key);
    }

    public void putDateAsString(String key, DateTime date) {
        if (date == null) {
            // A null date is stored as a null entry rather than removing the key, so containsKey
            // stays true.
            this.put(key, null);
        } else {
            this.put(key, dateFormat.print(date));
        }
    }

    public void move(String from, String to) {
        // Copies, without removing, the source value only when the target is absent or null; copy,
        // by contrast, always overwrites the target.
        this.putIfEmpty(to, this.get(from));
    }

    public List<String> getStringList(String key) {
        return getList(key);
    }

    public <T> List<T> getList(String key) {
        List<T> list = (List<T>) get(key);

        if (list == null) {
            list = new ArrayList<T>();
            put(key, list);
        }

        return list;
    }

    public String getStringNotEmpty(String key, String defaultValue) {
        String value = getString(key);
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The default becomes "true" or "false" and applies when the value is null or empty; any
        // other text counts as true only if it equals "true" ignoring case, so "TRUE" gives true
        // and "1" or "yes" give false.
        return "true".equalsIgnoreCase(getStringNotEmpty(key, "" + defaultValue));
    }

    public void copy(String from, String to) {
        put(to, get(from));
    }

    public DateTime getDateTime(String key) {
        String str = getString(key);

        DateTime date = null;
        if (str != null) {
            try {
                // Parse failures give null silently, unlike getDate, which logs them.
                date = dateTimeFormat.parseDateTime(str);
            } catch (Exception e) {
            }
        }

        return date;
    }

    public DateTime getIsoDateTime(String key) {
        String str = getString(key);

        DateTime date = null;
        if (str != null) {
            try {
                DateTimeFormatter formatter = ISODateTimeFormat.dateTimeNoMillis();
                date = formatter.parseDateTime(str);
            } catch (Exception e) {
            }
        }

        return date;
    }

    public void putAll(Model object) {
        // Copies entries shallowly and overwrites keys present in both; nested models and lists
        // end up shared by the two models.
        internalMap.putAll(object.internalMap);
    }

    public Iterable<? extends Map.Entry<String, Object>> entrySet() {
        // Returns the live entry view of the map, so removals through it change this model.
        return internalMap.entrySet();
    }

    public Object remove(String key) {
        return internalMap.remove(key);
    }

    public boolean containsKey(String key) {
        return this.internalMap.containsKey(key);
    }

    public Set<String> keySet() {
        return internalMap.keySet();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Model)) {
            return false;
        }
        Model model = (Model) obj;

        for (String key : internalMap.keySet()) {
            if (model.internalMap.containsKey(key) && this.internalMap.get(key) != null) {
                if (!this.internalMap.get(key).equals(model.internalMap.get(key))) {

                }
            }
        }

        return this.internalMap.equals(model.internalMap);
    }

    public int hashCode() {
        return internalMap.hashCode();
    }

    public String getFormatedFloat(String format, String model_key) {
        Float number = getFloat(model_key);

        if (number == null) return null;

        // The pattern uses DecimalFormat syntax with symbols from Utilities; "0.0" turns 3.14159
        // into 3.1 with that decimal separator. Missing or unparseable values give null.
        DecimalFormat form = new DecimalFormat(format, Utilities.instance().getDecimalFormatSymbols());
        return form.format(number);
    }

    public String getFormatedFloat(String format, String model_key, float defval) {
        // Here a missing or unparseable value falls back to defval, so a string always comes back.
        Float number = getFloat(model_key, defval);

        DecimalFormat form = new DecimalFormat(format, Utilities.instance().getDecimalFormatSymbols());
        return form.format(number);
    }

    public void toggleBool(String which) {
        // Stores a Boolean, whose string form reads back through getBoolean, so a missing key
        // becomes true and repeated calls alternate.
        put(which, !getBoolean(which, false));
    }
}
