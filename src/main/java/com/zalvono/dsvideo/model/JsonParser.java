package com.zalvono.dsvideo.model;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads a JSON reply into T. It is made as an anonymous subclass, {@code new JsonParser<X>() {}},
 * so the full generic type X survives at run time and Gson can fill nested type arguments.
 */
public abstract class JsonParser<T> {
    private final Type mType;

    protected JsonParser() {
        mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public T parse(Reader reader) {
        return new Gson().fromJson(reader, mType);
    }
}
