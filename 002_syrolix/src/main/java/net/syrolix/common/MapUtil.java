package net.syrolix.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MapUtil {

    /**
     * Returns a new map that iterates in the order of its values, ascending or descending; entries
     * with equal values keep the order they had in the given map.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, boolean ascending) {
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Comparator<Map.Entry<K, V>> byValue = Map.Entry.comparingByValue();
        entries.sort(ascending ? byValue : byValue.reversed());

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Writes the map as one JSON object text, keys as strings, so that it can be kept as a single
     * setting; stringToISMap reads it back.
     */
    public static String mapToString(Map<?, ?> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Reads a map of integer keys and string values written by mapToString.
     */
    public static Map<Integer, String> stringToISMap(String text) {
        JSONObject json = new JSONObject(text);
        Map<Integer, String> result = new TreeMap<>();
        for (String key : json.keySet()) {
            result.put(Integer.parseInt(key), json.getString(key));
        }
        return result;
    }

    /**
     * Returns the first key, in the map's order, whose value equals the given one, or null.
     */
    public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
