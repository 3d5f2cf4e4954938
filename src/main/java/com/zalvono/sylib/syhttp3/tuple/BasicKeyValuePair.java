package com.zalvono.sylib.syhttp3.tuple;

import android.util.Pair;

/**
 * A simple key-value Pair that is immutable.
 */
public class BasicKeyValuePair extends Pair<String, String> {

    public BasicKeyValuePair(String key, String value) {
        super(key, value);
    }

}
