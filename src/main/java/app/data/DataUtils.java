/*
 * Static helpers for string lists, string maps, Base64 and JSON conversion, with no shared state
 * beyond the log TAG. The methods are independent of one another, except that mapsEqual normalises
 * keys through lowerCaseKeys and mergeAll delegates to mergeMaps. Several of them catch failures,
 * log them through Logger and return a default, null or empty result instead of throwing. Most map
 * helpers accept null and treat it as empty, but mergeMaps and mergeMissing dereference both
 * arguments.
 */
package app.data;

import android.util.Base64;

import app.json.reader.JsonReader;

import app.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    public static final String TAG = "i";

    /**
     * Appends the delimiter after every element and then deletes exactly one trailing character,
     * which is the whole delimiter only when it is one character long: ["a","b"] with "," builds
     * "a,b," and returns "a,b". An empty list returns "".
     */
    public static String join(List<String> list, String delim) {
        StringBuffer buf = new StringBuffer();
        for (String s : list) {
            buf.append(s + delim);
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * Same logic as the List overload; Java picks this overload for arguments whose static type is
     * ArrayList.
     */
    public static String join(ArrayList<String> list, String delim) {
        StringBuffer buf = new StringBuffer();
        for(String s:list){
            buf.append(s + delim);
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * A null element is appended as the text "null".
     */
    public static String concat(String[] args) {
        StringBuilder result = new StringBuilder();
        for (String str : args) {
            result.append(str);
        }
        return result.toString();
    }

    /**
     * Returns default_value when the map is null, the key is absent, the value does not parse (a
     * null value fails to parse too, and is logged), or ignore_zero is set and the value parses to
     * 0. With {"n":"0"}, default 5 and ignore_zero true, the result is 5.
     */
    public static int getInt(HashMap<String, String> map, String key,
            int default_value, boolean ignore_zero) {
        if(map==null) return default_value;
        if (map.containsKey(key)) {
            try {
                int retval = Integer.parseInt(map.get(key));
                if (!ignore_zero || retval != 0)
                    return retval;
                else
                    return default_value;
            }
            catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
                return default_value;
            }
        }
        else {
            return default_value;
        }
    }

    /**
     * Returns the same instance for null or empty input and a new map otherwise. Keys that differ
     * only in case collapse into one entry, and which value survives depends on HashMap iteration
     * order. A null key stays null.
     */
    public static HashMap<String, String> lowerCaseKeys(HashMap<String, String> h) {
        if (h == null || h.size() == 0)
            return h;
        else {
            HashMap<String, String> tmp = new HashMap<String, String>();
            Set<Map.Entry<String, String>> e = h.entrySet();
            Iterator<Map.Entry<String, String>> itr = e.iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> pair = itr.next();
                tmp.put(pair.getKey() == null ? pair.getKey() : pair.getKey()
                        .toLowerCase(), pair.getValue());
            }
            return tmp;
        }
    }

    /**
     * Builds a new map in which entries of mergeWith overwrite those of toBeMerged. When
     * notifyAddition is true, addedKeys must be non-null and receives each mergeWith key that was
     * absent or whose old value differs ignoring case. For example, {a:"X"} merged with {a:"x",
     * b:"1"} gives {a:"x", b:"1"} and adds only "b".
     */
    public static HashMap<String, String> mergeMaps(HashMap<String, String> toBeMerged,
            HashMap<String, String> mergeWith, boolean notifyAddition, ArrayList<String> addedKeys) {

        HashMap<String, String> merged = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> itr1 = toBeMerged.entrySet().iterator();
        Iterator<Map.Entry<String, String>> itr2 = mergeWith.entrySet().iterator();
        while (itr1.hasNext()) {
            Map.Entry<String, String> entry = itr1.next();
            merged.put(entry.getKey(), entry.getValue());
        }
        while (itr2.hasNext()) {
            Map.Entry<String, String> entry2 = itr2.next();
            if (notifyAddition) {
                String val = toBeMerged.get(entry2.getKey());
                if (val == null || !val.equalsIgnoreCase(mergeWith.get(entry2.getKey())))
                    addedKeys.add(entry2.getKey());
            }
            merged.put(entry2.getKey(), entry2.getValue());
        }
        return merged;
    }

    /**
     * The second argument is the chunk size, not the number of chunks, and it must not be 0
     * because it is a divisor. Size 5 with chunk size 2 runs three passes and yields [0,2), [2,4)
     * and [4,5). For size 4, the third pass has an empty range, which the tempFrom check skips.
     * Chunks are subList views backed by myList.
     */
    public static List<List<?>> partition(ArrayList<?> myList, int partition) {
        List<List<?>> out = new ArrayList<List<?>>();
        int size = myList.size();
        int cutter = size / partition + 1;
        int tempTill = 0;
        int tempFrom = 0;

        for (int i = 0; i < cutter; i++) {
            tempTill = tempFrom + partition;
            if (tempTill >= size) {
                tempTill = size;
            }
            if (tempFrom != tempTill) {
                out.add(myList.subList(tempFrom, tempTill));
            }
            tempFrom = tempTill;
        }
        return out;
    }

    /**
     * Any exception from loading or reading the JSON is logged, and null is returned instead of a
     * map.
     */
    public static HashMap<String, String> jsonToMap(String strJson) {
        try {
            JsonReader j = new JsonReader();
            j.loadJson(strJson, false);
            return j.getAllStringsDefault();
        } catch (Exception e) {
            Logger.error(TAG, "Exception in jsonStringToMap() : " + e.getMessage());
            return null;
        }
    }

    /**
     * Two nulls are equal, and one null is never equal to a non-null value; when only the right
     * side is null, equalsIgnoreCase returns false.
     */
    public static boolean equalsIgnoreCaseNullSafe(String left, String right) {
        if (left == null && right == null)
            return true;
        else
            return (left == null ? false : left.equalsIgnoreCase(right));
    }

    /**
     * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
     * this method does not catch.
     */
    public static String decodeBase64(String input) {
            byte[] decoded = Base64.decode(input, Base64.DEFAULT);
            String strDecoded = null;
            try {
                strDecoded = new String(decoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(TAG, e.getMessage());
                strDecoded = null; // will return null
            }
            return strDecoded;
    }

    /**
     * NO_WRAP produces a single line with no line breaks.
     */
    public static String encodeBase64(byte[] src) {
        if (src == null)
            return null;
        else {
            return Base64.encodeToString(src, Base64.NO_WRAP);
        }
    }

    /**
     * Null and empty maps count as equal to each other. Keys compare case-insensitively because
     * both maps pass through lowerCaseKeys, while values compare case-sensitively, so {"A":"x"}
     * equals {"a":"x"} but {"a":"X"} does not.
     */
    public static boolean mapsEqual(HashMap<String, String> m1, HashMap<String, String> m2) {
        boolean isEqual = true;
        if ((m1 == null || m1.size() == 0) && (m2 == null || m2.size() == 0))
            return isEqual;
        // At this point at least one map is non-empty, so a null map or a size difference means
        // the maps differ.
        if (m1 == null || m2 == null || m1.size() != m2.size())
            return !isEqual;

        m1 = lowerCaseKeys(m1);
        m2 = lowerCaseKeys(m2);

        Set<Map.Entry<String, String>> s = m1.entrySet();
        Iterator<Map.Entry<String, String>> it = s.iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            if (!m2.containsKey(pair.getKey()))
                return !isEqual;
            String m1Val = pair.getValue();
            String m2Val = m2.get(pair.getKey());
            if (m1Val == null) {
                if (m2Val != null)
                    return !isEqual;
                else
                    continue;
            }
            // can't be null after this point
            if (!m1Val.equals(m2Val))
                return !isEqual;
        }
        return isEqual;
    }
    /**
     * @return for null map will return true, for non-empty will return value accordingly
     */
    public static boolean hasEmptyEntry(Map<String, String> map) {
        if(map == null)return true;
        // A non-null empty map returns false. Keys are tested only for zero length, while a value
        // that is only whitespace also counts as empty.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                return true;
            }
            String value = entry.getValue();
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return returns the combined length of all map keys and values
     */
    public static long totalLength(HashMap<String, String> map) {
        // Sums String.length() values, so it counts UTF-16 chars, not bytes. Null keys and values
        // add 0, so {"ab":"cde"} gives 5.
        long keysLen = 0;
        long valsLen = 0;
        if (map != null && map.size() != 0) {
            Set<Map.Entry<String, String>> s = map.entrySet();
            Iterator<Map.Entry<String, String>> it = s.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> objSet = it.next();
                String key = objSet.getKey();
                String value = objSet.getValue();
                if (key != null)
                    keysLen = keysLen + key.length();
                if (value != null)
                    valsLen = valsLen + value.length();
            }
        }
        return keysLen + valsLen;
    }

    public static String mapToJson(HashMap<String, String> map) {
        JSONObject jsonObj = new JSONObject();
        // A null map serialises as "{}". If a put throws JSONException, the loop stops and the
        // keys added so far are still serialised.
        try {
            if (map != null) {
                for (String key : map.keySet()) {
                    jsonObj.put(key, map.get(key));
                }
            }
        }
        catch (JSONException e) {
            Logger.error(TAG, "Exception in mapsToJsonString " + e.getMessage());
        }
        return jsonObj.toString();
    }

    public static HashMap<String, String> mergeAll(HashMap<String, String> toBeMerged,
            HashMap<String, String> mergeWith) {
        // Passes notifyAddition as false, so the null addedKeys is never touched.
        return mergeMaps(toBeMerged, mergeWith, false, null);
    }

    /**
     * Returns null for a null map, an absent key, a key mapped to null, or when containsKey or get
     * throws; the exception is logged.
     */
    public static <K, V> V getFromMap(Map<K, V> map, K key) {
        V val = null;

        if (map == null)
            return null;
        try {
            if (map.containsKey(key))
                val = map.get(key);
        }
        catch (NullPointerException ne) {
            Logger.error(TAG, "NullPointerException at mapContains " + ne.getMessage());
        }
        catch (Exception e) {
            Logger.error(TAG, "Exception at mapContains " + e.getMessage());
        }

        return val;
    }

    /**
     * The delimiter is a regular expression for String.split, and trailing empty strings are
     * dropped, so "a,b,," with "," gives [a, b]. Blank input gives an empty list, and an invalid
     * pattern is logged and also gives an empty list.
     */
    public static ArrayList<String> splitToList(String input, String delimiter) {
        try {
            if (input == null || input.trim().isEmpty())
                return new ArrayList<String>();

            String[] stringList = input.split(delimiter);

            return new ArrayList<String>(Arrays.asList(stringList));
        }
        catch (Exception ex) {
            Logger.error(TAG, String.format("Exception in stringToList(%s,%s) : %s", input, delimiter,
                    ex.getMessage()));

        }
        return new ArrayList<String>();
    }

    /**
     * Mutates and returns target itself. A key already in target is kept even when its value is
     * null, because containsKey is true for it.
     */
    public static HashMap<String, String> mergeMissing(HashMap<String, String> target,
            HashMap<String, String> source) {
        Iterator<Map.Entry<String, String>> itr2 = source.entrySet().iterator();

        while (itr2.hasNext()) {
            Map.Entry<String, String> entry2 = itr2.next();
            if (!target.containsKey(entry2.getKey())) {
                target.put(entry2.getKey(), entry2.getValue());
            }
        }
        return target;
    }

    public static boolean isNotEmpty(String input) {
        return input != null && !input.isEmpty();
    }

    /**
     * Returns null, not an empty map, for null or empty data. Each token split by the
     * regular-expression delimiter maps to true, so the result works as a set, and duplicate
     * tokens collapse.
     */
    public static HashMap<String, Boolean> splitToMap(String data, String delimiter) {
        if (data == null || data.isEmpty())
            return null;

        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        String[] keys = data.split(delimiter);
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], true);
        }
        return map;
    }

    /**
     * Returns -1 for null, empty or unparsable input, so a caller cannot tell these cases from a
     * literal "-1".
     */
    public static int safeParseInt(String input) {
        if (input == null || input.isEmpty()) {
            return -1;
        }
        try {
            return Integer.valueOf(input);
        }
        catch (NumberFormatException ne) {
            return -1;
        }
    }

    /**
     * Unlike join, this places the delimiter only between elements, so no trimming is needed and
     * multi-character delimiters work. Null elements print as "null".
     */
    public static String joinObjects(List<? extends Object> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            sb.append(list.get(i));
            if (i < listSize - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }
}
