/*
 * Exception holding an integer error code and a message, read from and written to the JSON object
 * {"err_code": ..., "err": ...} by ServiceErrorAdapter. The private constructor is reached in this
 * class only by readServiceError. getMessage and getLocalizedMessage both return the stored
 * message.
 */
package com.sylemex.shadow.api.exception;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ServiceError extends Exception {
    private final int errCode;
    private final String message;

    /**
     * No message is passed to super, so Throwable's own detail message stays null; the getMessage
     * override is what exposes this message field.
     */
    private ServiceError(int errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        // The switch has only a default branch, so every error code yields the plain message.
        switch (errCode) {
            default:
                return message;
        }
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static class ServiceErrorAdapter extends TypeAdapter<ServiceError> {

        @Override
        public void write(JsonWriter out, ServiceError value) throws IOException {
            writeServiceError(out, value);
        }

        public void writeServiceError(JsonWriter out, ServiceError value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            out.name("err_code").value(value.errCode);
            out.name("err").value(value.message);
            out.endObject();
        }

        @Override
        public ServiceError read(JsonReader in) throws IOException {
            return readServiceError(in);
        }

        public ServiceError readServiceError(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            // If "err_code" is absent, the code stays 0.
            int errCode = 0;
            String message = null;
            while (in.hasNext()) {
                String name = in.nextName();
                switch (name) {
                    case "err_code":
                        errCode = in.nextInt();
                        break;
                    case "err":
                        message = in.nextString();
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return new ServiceError(errCode, message);
        }
    }
}
