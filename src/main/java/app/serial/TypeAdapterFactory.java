package app.serial;

import app.typetoken.TypeToken;

/**
 * Builds an adapter for the type described by the token.
 */
public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(JsonHelper jsonHelper, TypeToken<T> typeToken);
}
