/*
 * Moshi factory that claims every plain String with no qualifier annotation. Its adapter lets such
 * a field be either a JSON string, passed on to the next String adapter, or a JSON array of
 * strings, which it joins with '#'. Writing always goes through the next adapter, so a joined
 * value is written back as one string.
 */
package com.zalvovo.alertable.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Reads a JSON array of polygon strings into one String joined by '#', the form
 * CapResponse.CapArea.getPolygonArray splits again. Any other String value is read as usual.
 */
public class PolygonStringArrayFactory implements JsonAdapter.Factory {

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        // Returning null lets Moshi try the next factory for other types and for annotated
        // Strings.
        if (type != String.class || !annotations.isEmpty()) return null;
        final JsonAdapter<String> delegate = moshi.nextAdapter(this, type, annotations);
        return new JsonAdapter<String>() {
            @Override
            public String fromJson(JsonReader reader) throws IOException {
                if (reader.peek() != JsonReader.Token.BEGIN_ARRAY) return delegate.fromJson(reader);
                StringBuilder polygons = new StringBuilder();
                reader.beginArray();
                while (reader.hasNext()) {
                    // The separator goes only between items: ["a","b"] reads as "a#b", and an
                    // empty array reads as an empty string.
                    if (polygons.length() > 0) polygons.append('#');
                    polygons.append(reader.nextString());
                }
                reader.endArray();
                return polygons.toString();
            }

            @Override
            public void toJson(JsonWriter writer, String value) throws IOException {
                delegate.toJson(writer, value);
            }
        };
    }
}
