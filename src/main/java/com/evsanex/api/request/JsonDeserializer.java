/*
 * A Deserializer subclass whose constructor only passes the target class up to Deserializer.
 */
package com.evsanex.api.request;

import android.os.Parcelable;

public class JsonDeserializer<T extends Parcelable> extends Deserializer<T> {


    JsonDeserializer(Class<T> clazz) {
        super(clazz);
    }


    @Override
    public T deserialize(String body) {
        return null;
    }

}
