/*
 * Gson fills the three fields of every reply; ApiRequester checks success and message and converts
 * data itself.
 */
package dev.ralvilin.api.model.response;

import com.google.gson.JsonElement;

/**
 * The API server's reply envelope. data stays raw JSON here because its type depends on the call;
 * ApiRequester converts it to the type the caller asks for.
 */
public class ObjectResponse {
    /**
     * A reply that leaves out success keeps it false, and so counts as a failure.
     */
    private boolean success;
    private String message;
    private JsonElement data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
