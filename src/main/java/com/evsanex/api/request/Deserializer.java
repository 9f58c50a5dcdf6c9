package com.evsanex.api.request;

import android.os.Parcelable;

/**
 * Turns a response body into the model class the request asked for.
 */
public abstract class Deserializer<T extends Parcelable> {

    protected final Class<T> deserializedClass;


    Deserializer(Class<T> clazz) {
        deserializedClass = clazz;
    }


    public abstract T deserialize(String body);
}
