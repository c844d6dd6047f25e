/*
 * Builds one Retrofit service on first use and runs every call through Request. Request sorts each
 * reply into success, reported error or no answer, and hands it to a listener on the main thread.
 * One Gson instance, set to the server's date format, serves both Retrofit's converter and the
 * conversion of each envelope's data. The static helpers wrap strings and files as multipart parts
 * for ApiService.
 */
package dev.ralvilin.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ralvilin.R;
import dev.ralvilin.api.listener.ResponseAsyncListener;
import dev.ralvilin.api.model.response.ObjectResponse;
import dev.ralvilin.common.Contextor;

import java.io.File;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entry point to the API server: the Retrofit service and the one way its calls are run.
 */
public class ApiRequester {
    /** The server's date format, for both the envelope's data and the models built from it. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType IMAGE = MediaType.parse("image/*");

    // Looks the main looper up on every post rather than holding one Handler, because the
    // service is kept for the process while a test host may swap the main looper.
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * Null until the first getService call, then kept for the life of the process.
     */
    private static ApiService service;

    /**
     * Synchronized so that two threads calling it for the first time at once cannot build two
     * services.
     */
    public static synchronized ApiService getService() {
        if (service == null) {
            // Needs Contextor to hold a context already, as MainApplication.onCreate provides. The
            // base URL is read only once, so later resource changes never reach the cached
            // service.
            String baseUrl = Contextor.getInstance().getContext().getString(R.string.api_base_url);
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    // Retrofit only knows the main thread on a real device; naming it here makes
                    // the listeners run there wherever the app is hosted.
                    .callbackExecutor(MAIN_THREAD)
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }

    /**
     * Runs the call in the background and answers on the main thread: the envelope's data as
     * cls to OnSuccess, a failure the server reports to OnError, no answer to OnFailure.
     */
    public static <T> void Request(Call<ObjectResponse> call, final Class<T> cls, final ResponseAsyncListener<T> listener) {
        call.enqueue(new Callback<ObjectResponse>() {
            @Override
            public void onResponse(Call<ObjectResponse> call, Response<ObjectResponse> response) {
                // On a non-2xx reply body() is null, so the envelope is looked for in the error
                // body instead.
                ObjectResponse body = response.isSuccessful() ? response.body() : readErrorEnvelope(response.errorBody());
                // For example, a 200 with success false and message X gives OnError(X). A 500
                // whose body is not JSON gives OnError with "500" followed by the status message.
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    listener.OnSuccess(GSON.fromJson(body.getData(), cls));
                } else if (body != null && body.getMessage() != null) {
                    listener.OnError(body.getMessage());
                } else {
                    // No envelope to explain it (e.g. a proxy's error page): the HTTP status says it.
                    listener.OnError(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<ObjectResponse> call, Throwable t) {
                // getMessage() may be null, so listeners get the Throwable as well.
                listener.OnFailure(t.getMessage(), t);
            }
        });
    }

    /** A refused call still carries the server's envelope, in the error body. */
    private static ObjectResponse readErrorEnvelope(ResponseBody errorBody) {
        try {
            return errorBody != null ? GSON.fromJson(errorBody.charStream(), ObjectResponse.class) : null;
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    public static RequestBody createRequestBodyParam(String value) {
        // A missing value (e.g. no location known yet) is sent as an empty field.
        return RequestBody.create(TEXT, value != null ? value : "");
    }

    public static RequestBody createRequestBodyImage(File file) {
        // OkHttp reads the file when the request is written, so the file must still exist when the
        // call runs.
        return RequestBody.create(IMAGE, file);
    }

    public static MultipartBody.Part createFormData(String name, String fileName, RequestBody body) {
        return MultipartBody.Part.createFormData(name, fileName, body);
    }
}
