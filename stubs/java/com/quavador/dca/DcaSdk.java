// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.DcaSdk): the entry point that hands
// out the SDK's shared HTTP client and its skill and resource managers.
package com.quavador.dca;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.quavador.dca.resource.ResourceApi;
import com.quavador.dca.resource.ResourceManager;
import com.quavador.dca.skill.SkillManager;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class DcaSdk {

    private static OkHttpClient httpClient;
    private static SkillManager skillManager;
    private static ResourceManager resourceManager;
    private static String resourceBaseUrl;

    /** One client for every SDK request, at most DcaConstants.maxConnections at once per host. */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(DcaConstants.maxConnections);
            httpClient = new OkHttpClient.Builder().dispatcher(dispatcher).build();
        }
        return httpClient;
    }

    public static synchronized SkillManager getSkillManager() {
        if (skillManager == null) {
            skillManager = new SkillManager();
        }
        return skillManager;
    }

    /** Follows DcaConstants.pdcaBaseUrl: a changed base URL gets a new manager. */
    public static synchronized ResourceManager getResourceManager() {
        String base = DcaConstants.pdcaBaseUrl.endsWith("/") ? DcaConstants.pdcaBaseUrl : DcaConstants.pdcaBaseUrl + "/";
        if (resourceManager == null || !base.equals(resourceBaseUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base)
                    .client(getHttpClient())
                    .addConverterFactory(new GsonConverterFactory())
                    .build();
            resourceManager = new ResourceManager(retrofit.create(ResourceApi.class));
            resourceBaseUrl = base;
        }
        return resourceManager;
    }

    /** The maker of the device the SDK runs on, as the DCA pages ask for it. */
    public static String getManufacture() {
        return Build.MANUFACTURER;
    }

    /** Reads reply bodies as JSON with Gson. */
    private static final class GsonConverterFactory extends Converter.Factory {
        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    try {
                        return adapter.fromJson(body.charStream());
                    } finally {
                        body.close();
                    }
                }
            };
        }
    }
}
