/*
 * Requests the skill list of a product version from the open platform over the SDK's shared OkHttp
 * client and reports the outcome to a DcaListener. The product id and version go in the query
 * string and the token goes in the Authorization header. Every response whose body is read,
 * whatever its status, reaches the listener through onError with the HTTP code and the raw body
 * text. Transport and read failures go to onFailure.
 */
package com.quavador.dca.skill;

import android.util.Log;

import com.quavador.dca.DcaConstants;
import com.quavador.dca.DcaListener;
import com.quavador.dca.DcaSdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class SkillManager {

    /**
     * 查询技能列表
     */
    public Call querySkillList(String productId, String productVersion, String token, final DcaListener listener) {
        Log.d("SkillManager", "querySkillListByProductVersion productId : " + productId + " productVersion : " + productVersion);
        String url = DcaConstants.openPlatformBaseUrl + "/store/product/skill/list";
        // HttpUrl.get throws IllegalArgumentException if openPlatformBaseUrl plus the path is not
        // a valid http or https URL.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.get(url).newBuilder();
        httpUrlBuilder.addQueryParameter("productId", productId);
        httpUrlBuilder.addQueryParameter("productVersion", productVersion);
        HttpUrl httpUrl = httpUrlBuilder.build();
        // OkHttp rejects a null header value, so token must be non-null.
        Request request = new Request.Builder()
                .addHeader("Authorization", token)
                .url(httpUrl)
                .build();
        Log.d("SkillManager", "querySkillListByProductVersion url : " + url);
        Call call = DcaSdk.getHttpClient().newCall(request);
        call.enqueue(new Callback() {
            // OkHttp runs these callbacks on its worker thread, so the listener must not touch
            // views directly.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SkillManager", "" + e.getMessage());
                if (listener != null) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("SkillManager", "onResponse " + response);
                int code = response.code();
                Log.d("SkillManager", "response.code()==" + code);
                String body;
                try {
                    // string() reads the whole body into memory and closes it.
                    body = response.body().string();
                } catch (IOException e) {
                    Log.e("SkillManager", "" + e.getMessage());
                    if (listener != null) {
                        listener.onFailure(e);
                    }
                    return;
                }
                Log.d("SkillManager", "body : " + body);
                if (listener != null) {
                    listener.onError(code, body);
                }
            }
        });

        return call;
    }
}
