package dev.ralvilin.api.listener;

/**
 * Answer of ApiRequester.Request, always delivered on the main thread.
 */
public interface ResponseAsyncListener<T> {
    /** The envelope's data converted to the requested type. */
    void OnSuccess(T result);

    /** The server answered but reported a failure; its message. */
    void OnError(String errMsg);

    /** The call never got an answer (no connection, timeout, unreadable reply). */
    void OnFailure(String errMsg, Throwable t);
}
