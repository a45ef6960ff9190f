/*
 * Holds one URI string and converts it to and from JSON through a Gson TypeAdapter, whose write
 * and read just delegate to writeEndpoint and readEndpoint. The JSON form is an object with a
 * single "uri" key, and a null Endpoint maps to JSON null in both directions.
 */
package com.sylemex.shadow.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class Endpoint {
    private String uri;

    /**
     * Package-private, so code outside this package gets instances from the adapter instead of
     * constructing them.
     */
    Endpoint(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public static class EndpointAdapter extends TypeAdapter<Endpoint> {

        @Override
        public void write(JsonWriter out, Endpoint value) throws IOException {
            writeEndpoint(out, value);
        }

        public void writeEndpoint(JsonWriter out, Endpoint value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // A null uri is handed to JsonWriter.value as null, and readEndpoint's null check
            // turns that back into a null uri.
            out.beginObject();
            out.name("uri").value(value.uri);
            out.endObject();
        }

        @Override
        public Endpoint read(JsonReader in) throws IOException {
            return readEndpoint(in);
        }

        /**
         * Accepts a JSON null or an object; unknown keys are skipped, and a missing or null "uri"
         * yields an Endpoint whose uri is null.
         */
        public Endpoint readEndpoint(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            String uri = null;
            while (in.hasNext()) {
                String name = in.nextName();
                // Null values are consumed before the switch, so they never reach nextString or
                // skipValue.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    continue;
                }
                switch (name) {
                    case "uri":
                        uri = in.nextString();
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return new Endpoint(uri);
        }
    }

}
