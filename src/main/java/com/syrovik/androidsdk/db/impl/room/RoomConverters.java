package com.syrovik.androidsdk.db.impl.room;

import androidx.room.TypeConverter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RoomConverters {

    @TypeConverter
    public static File stringToFile(String value){
        return value == null ? null : new File(value);
    }

    @TypeConverter
    public static String fileToString(File value){
        return value == null ? null : value.getAbsolutePath();
    }

    /**
     * Parses the "{key=value, ...}" form produced by {@link #mapToString(Map)}.
     */
    @TypeConverter
    public static HashMap<String,String> stringToMap(String value){
        // Null or empty text gives null, so a stored null map round-trips as null.
        if (value == null || value.isEmpty()) {
            return null;
        }
        HashMap<String, String > hashMap = new HashMap<>();
        // Strips the braces and splits on commas. For example, "{a=1, b=2}" becomes the pairs
        // "a=1" and " b=2", which trim to a→1 and b→2.
        String[] pairs = value.substring(1, value.length() - 1).split(",");
        String key = null;
        for(String pair : pairs) {
            // A piece with no "=" is the rest of the value before it, which held a comma.
            if (key != null && !pair.contains("=")) {
                hashMap.put(key, hashMap.get(key) + "," + pair);
                continue;
            }
            // an empty map is stored as "{}" and leaves a single blank pair
            if (pair.trim().isEmpty()) {
                continue;
            }
            // Split at the first "=" only, keeping an empty value and any "=" inside the value.
            String[] entry = pair.split("=", 2);
            hashMap.put(key = entry[0].trim(), entry[1].trim());
        }
        return hashMap;
    }

    @TypeConverter
    public static String mapToString(Map<String, String > value){
        return value == null ? null : value.toString();
    }

}
