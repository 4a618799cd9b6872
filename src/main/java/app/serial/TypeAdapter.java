/*
 * Base for converters between JSON streams and objects of type T. Subclasses supply read and
 * write, and the final helpers build on them: toJsonTree writes into an in-memory tree, and
 * nullSafe wraps the adapter with null handling.
 */
package app.serial;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter<T> {
    public abstract T read(JsonReader reader) throws IOException;

    public abstract void write(JsonWriter writer, T value) throws IOException;

    public final JsonElement toJsonTree(T value) {
        try {
            // JsonTreeWriter builds a JsonElement instead of text, and its IOException is rethrown
            // unchecked as JsonIOException.
            JsonTreeWriter treeWriter = new JsonTreeWriter();
            write(treeWriter, value);
            return treeWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    // 包装为可读写null值的适配器
    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {
            @Override
            public T read(JsonReader reader) throws IOException {
                // A JSON null is consumed here and mapped to null without calling the wrapped
                // adapter, so the delegate never sees null tokens or null values.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }

            @Override
            public void write(JsonWriter writer, T value) throws IOException {
                if (value == null) {
                    writer.nullValue();
                } else {
                    TypeAdapter.this.write(writer, value);
                }
            }
        };
    }
}
