/*
 * Wraps a Retrofit ResourceApi to fetch paged media albums and their tracks, and delivers results
 * through the SDK Callback. queryAlbums stamps each returned Album with the requested ResCommType,
 * and queryTracks later reads that type to build its request, so albums should come from
 * queryAlbums before their tracks are queried. Both methods enqueue asynchronously and return the
 * Call so the caller can cancel it. A cancelled call produces no callback.
 */
package com.quavador.dca.resource;

import android.util.Log;

import com.quavador.dca.Callback;
import com.quavador.dca.DcaConstants;
import com.quavador.dca.resource.bean.HttpResult;
import com.quavador.dca.resource.bean.comm.Album;
import com.quavador.dca.resource.bean.comm.AlbumResult;
import com.quavador.dca.resource.bean.comm.ResCommType;
import com.quavador.dca.resource.bean.comm.TrackResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ResourceManager {

    private ResourceApi api;

    public ResourceManager(ResourceApi api) {
        this.api = api;
    }


    /**
     * Returns null without invoking the callback when album is null. Body code 0 gives onSuccess
     * with the track list, or null if the result is absent. A nonzero body code gives onError with
     * that code, an empty body gives onError with the HTTP status, and a network failure gives
     * code 1.
     */
    public Call queryTracks(Album album, int pageIndex, int pageSize, final Callback<List<Object>> callback) {
        if (album == null) {
            Log.e("ResourceManager", "invalid album, album is null");
            return null;
        }
        Call<HttpResult<TrackResult>> call = api.getTracks(album.getResCommType().getType(),
                album.getId(),
                pageIndex, pageSize, album.getSource(),
                DcaConstants.extraParam);
        call.enqueue(new retrofit2.Callback<HttpResult<TrackResult>>() {
            @Override
            public void onFailure(Call<HttpResult<TrackResult>> call, Throwable t) {
                // Cancellation also arrives in onFailure; skipping it keeps a caller who cancelled
                // from getting an error.
                if (!call.isCanceled()) {
                    callback.onError(1, t.getMessage());
                }
            }

            @Override
            public void onResponse(Call<HttpResult<TrackResult>> call, Response<HttpResult<TrackResult>> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        List tracks = null;
                        if (response.body().getResult() != null ) {
                            tracks = response.body().getResult().getTracks();
                        }
                        callback.onSuccess(tracks);
                    } else {
                        callback.onError(response.body().getCode(), response.body().getMsg());
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so the HTTP status and
                    // reason phrase are reported instead.
                    callback.onError(response.code(), response.message());
                }
            }
        });
        return call;
    }

    /**
     * resCommType must be non-null, since its getType() is called unconditionally to build the
     * request.
     */
    public Call queryAlbums(final ResCommType resCommType, int pageIndex, int pageSize, final Callback<List<Album>> callback) {
        String filter = null;
        // 儿歌故事传入筛选字段
        if (resCommType == ResCommType.STORY || resCommType == ResCommType.CHILD_SONG) {
            filter = "[\"breeze\"]";
            try {
                // Example: ["breeze"] becomes %5B%22breeze%22%5D. UTF-8 is a charset every Java
                // platform must support, so the catch branch is not expected to run.
                filter = URLEncoder.encode(filter, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // 忽略
                e.printStackTrace();
            }
        }
        // Only the three spoken-word types pass a source value, a fixed Chinese category name;
        // every other type passes null.
        String source = null;
        if (resCommType == ResCommType.XIANG_SHENG) {
            source = "相声";
        } else if (resCommType == ResCommType.XIAO_PIN) {
            source = "小品";
        } else if (resCommType == ResCommType.PING_SHU) {
            source = "评书";
        }
        Log.i("ResourceManager", "source is " + filter);
        Call<HttpResult<AlbumResult>> call = api.getAlbums(resCommType.getType(), pageIndex, pageSize, source, DcaConstants.extraParam, filter);
        call.enqueue(new retrofit2.Callback<HttpResult<AlbumResult>>() {
            @Override
            public void onResponse(Call<HttpResult<AlbumResult>> call, Response<HttpResult<AlbumResult>> response) {
                if (response.body() != null) {
                    if (response.body().getCode() == 0) {
                        List<Album> albums = null;
                        if (response.body().getResult() != null) {
                            albums = response.body().getResult().getAlbums();
                            if (albums != null) {
                                for (Album album : albums) {
                                    // Stamping the requested type here is what lets queryTracks
                                    // later build its request from album.getResCommType().
                                    album.setResCommType(resCommType);
                                }
                            }
                        }
                        callback.onSuccess(albums);
                    } else {
                        callback.onError(response.body().getCode(), response.body().getMsg());
                    }
                } else {
                    callback.onError(response.code(), response.message());
                }
            }

            @Override
            public void onFailure(Call<HttpResult<AlbumResult>> call, Throwable t) {
                if (!call.isCanceled()) {
                    callback.onError(1, t.getMessage());
                }
            }
        });
        return call;
    }

}
