/*
 * Writes a map of Parcelables as a string array of its keys followed by a Bundle of the values,
 * and reads both back in that same order into a new HashMap. A null or empty map still writes an
 * empty array and Bundle.EMPTY, so the reader always finds both parts. A null parcel reads as an
 * empty map.
 */
package com.mivorio.dev459376.app648814;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMapUtil {
    private static final String[] EMPTY_KEYS = new String[0];

    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Class<? extends V> clazz) {
        Map<String, V> map = new HashMap<>();
        if (parcel != null) {
            String[] keys = parcel.createStringArray();
            // Uses clazz's class loader so the Bundle can unmarshal the stored values; clazz.cast
            // throws ClassCastException for a value of another type.
            Bundle bundle = parcel.readBundle(clazz.getClassLoader());
            for (String key : keys) {
                Parcelable p = bundle.getParcelable(key);
                map.put(key, clazz.cast(p));
            }
        }
        return map;
    }

    public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel parcel) {
        if (map == null || map.size() <= 0) {
            parcel.writeStringArray(EMPTY_KEYS);
            parcel.writeBundle(Bundle.EMPTY);
        } else {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }
            final Set<String> keys = map.keySet();
            String[] keyArray = keys.toArray(new String[keys.size()]);

            parcel.writeStringArray(keyArray);
            parcel.writeBundle(bundle);
        }
    }
}
