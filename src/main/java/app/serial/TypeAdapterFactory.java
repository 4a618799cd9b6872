package app.serial;

import app.typetoken.TypeToken;
import com.google.gson.Gson;

/**
 * Builds an adapter for the type described by the token.
 */
public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson jsonHelper, TypeToken<T> typeToken);
}
