/*
 * Base for the REST clients. The constructor builds one Gson instance that is shared by every
 * adapter this object creates, and initRestAdapter wires it into a Retrofit RestAdapter together
 * with an OkHttp client and the log level from Settings. Result is the server's generic JSON
 * reply, read by Gson into its fields by name.
 */
package pl.meldalia.autostop.mobile.restapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.meldalia.autostop.mobile.configuration.Settings;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RetrofitRestApi {

    /**
     * No field annotations are used, so the JSON keys must match the field names, such as
     * "mSuccess" and "mToken"; a missing mId reads as 0.
     */
    static public class Result {

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getErrorField() {
            return mErrorField;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getToken() { return mToken; }

        public int getId() { return mId; }


        boolean mSuccess;
        String mErrorField;
        String mMessage;
        String mToken;
        int mId;

    }

    private static final String LOG_TAG = "" + RetrofitRestApi.class.getSimpleName();

    protected Gson mGson = null;

    protected final String mRestServerApiUrl = Settings.REST_SERVER_API_URL;


    public RetrofitRestApi() {
        mGson = new GsonBuilder().
                registerTypeAdapter(Boolean.class, new JsonSerializer<Boolean>() {
                    @Override
                    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
                        // Booleans in request bodies are written as the JSON strings "true" and
                        // "false" rather than as JSON booleans.
                        return new JsonPrimitive(src ? "true" : "false");
                    }
                }).
                setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    public RestAdapter initRestAdapter(String endpoint) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Connecting gives up after 500 ms, and waiting for a reply gives up after 5000 ms.
        okHttpClient.setConnectTimeout(500, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(5000, TimeUnit.MILLISECONDS);

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(Settings.getRetrofilLogLevel())
                .setClient(new OkClient(okHttpClient))
                .setConverter(new GsonConverter(mGson))
                .build();

        return adapter;
    }


    /**
     * Returns the value of the first header whose name equals the given one exactly, case
     * included, or null when none matches or there are no headers.
     */
    public static String getResponseHeaderParamValue(String headerParamName, Response response) {
        List<Header> headers = response.getHeaders();
        if (headers != null) {
            for (Header header : headers) {
                if (header.getName() != null && header.getName().equals(headerParamName)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    protected String getRestServerApiUrl() {
        return mRestServerApiUrl;
    }


}
