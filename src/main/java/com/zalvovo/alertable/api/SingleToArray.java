/*
 * Moshi factory that lets a List field accept a lone JSON value as well as an array. For any
 * unannotated List type, FACTORY pairs the next list adapter with an adapter for the element type.
 * fromJson uses the list adapter for arrays and null, and otherwise reads one element and wraps it
 * in a list. Writing always goes through the list adapter, so a one-element list is written back
 * as an array.
 */
package com.zalvovo.alertable.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * CAP JSON gives a single object or value where a list holds only one entry. Adapter.FACTORY
 * reads such a value into a one-element list for List fields; arrays and null are read as usual.
 */
public final class SingleToArray {

    public static final class Adapter extends JsonAdapter<List<Object>> {

        public static final JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
            @Override
            public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
                // getRawType matches List<T> for any T; returning null leaves every other type and
                // annotated Lists to other factories.
                if (Types.getRawType(type) != List.class || !annotations.isEmpty()) return null;
                JsonAdapter<List<Object>> listAdapter = moshi.nextAdapter(this, type, annotations);
                // collectionElementType gives the T of List<T>, so a lone value is parsed exactly
                // as one array element would be.
                JsonAdapter<Object> elementAdapter = moshi.adapter(Types.collectionElementType(type, List.class));
                return new Adapter(listAdapter, elementAdapter);
            }
        };

        private final JsonAdapter<List<Object>> listAdapter;
        private final JsonAdapter<Object> elementAdapter;

        Adapter(JsonAdapter<List<Object>> listAdapter, JsonAdapter<Object> elementAdapter) {
            this.listAdapter = listAdapter;
            this.elementAdapter = elementAdapter;
        }

        @Override
        public List<Object> fromJson(JsonReader reader) throws IOException {
            JsonReader.Token token = reader.peek();
            // Example: an object in place of an array becomes a one-element list, while a
            // two-element array stays two; a JSON null goes to the list adapter instead of being
            // wrapped into a list.
            if (token == JsonReader.Token.BEGIN_ARRAY || token == JsonReader.Token.NULL) {
                return listAdapter.fromJson(reader);
            }
            // Any other token, such as an object, string or number, is read as one element of the
            // list's element type.
            List<Object> list = new ArrayList<>();
            list.add(elementAdapter.fromJson(reader));
            return list;
        }

        @Override
        public void toJson(JsonWriter writer, List<Object> value) throws IOException {
            listAdapter.toJson(writer, value);
        }
    }
}
