/*
 * Strategy that reads a number from a JsonReader and returns it.
 */
package app.serial;

import com.google.gson.stream.JsonReader;

public interface NumberStrategy {
    Number readNumber(JsonReader reader);
}
