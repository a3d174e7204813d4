package com.calretec.action.util.http;

import java.util.LinkedHashMap;

/**
 * Builds the parameter maps of requests.
 */
public final class HttpRequestBaseMap {

    private HttpRequestBaseMap() {
    }

    /**
     * A map of the given key, value, key, value ... pairs, in that order. A null value becomes
     * "", so the map can be sent as a form as it is.
     */
    public static LinkedHashMap<String, String> toMap(String... keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("key without a value: " + keyValuePairs[keyValuePairs.length - 1]);
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            map.put(keyValuePairs[i], keyValuePairs[i + 1] == null ? "" : keyValuePairs[i + 1]);
        }
        return map;
    }
}
