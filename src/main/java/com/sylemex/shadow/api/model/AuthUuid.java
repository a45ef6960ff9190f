/*
 * Gson adapter for AuthUuid that carries no data: reading skips the whole JSON value and returns a
 * new empty AuthUuid, and writing always emits JSON null.
 */
package com.sylemex.shadow.api.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AuthUuid {

    public static class AuthUuidAdapter extends TypeAdapter<AuthUuid> {
        @Override
        public void write(JsonWriter out, AuthUuid value) throws IOException {
            out.nullValue();
        }

        @Override
        public AuthUuid read(JsonReader in) throws IOException {
            in.skipValue();
            return new AuthUuid();
        }
    }
}
