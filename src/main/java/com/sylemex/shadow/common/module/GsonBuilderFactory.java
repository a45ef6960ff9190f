/*
 * Builds the shared GsonBuilder configuration: field filters, a date style, an API version, and
 * custom adapters for Uri and the API model types. GsonCreator turns this configuration into a
 * Gson.
 */
package com.sylemex.shadow.common.module;

import android.net.Uri;

import com.sylemex.shadow.api.Endpoint;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.api.model.AuthUuid;
import com.sylemex.shadow.api.exception.ServiceError;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.text.DateFormat;

abstract class GsonBuilderFactory {

    private static class UriTypeAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.value(value.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            // Peeking first lets a JSON null map to a null Uri instead of failing in nextString.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return Uri.parse(in.nextString());
        }
    }

    static GsonBuilder createBuilder() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE)
                .registerTypeAdapter(Uri.class, new UriTypeAdapter())
                .registerTypeAdapter(VmConfig.class, new VmConfig.VmConfigAdapter())
                .registerTypeAdapter(User.class, new User.UserAdapter())
                .registerTypeAdapter(ServiceError.class, new ServiceError.ServiceErrorAdapter())
                .registerTypeAdapter(AuthUuid.class, new AuthUuid.AuthUuidAdapter())
                .registerTypeAdapter(Endpoint.class, new Endpoint.EndpointAdapter())
                .setDateFormat(DateFormat.LONG)
                .setVersion(245d);
    }
}
