// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.ResourceApi): the Retrofit
// interface of the on-demand audio service (base URL DcaConstants.pdcaBaseUrl).
package com.quavador.dca.resource;

import com.quavador.dca.resource.bean.HttpResult;
import com.quavador.dca.resource.bean.comm.AlbumResult;
import com.quavador.dca.resource.bean.comm.TrackResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ResourceApi {

    /** A null source or filter leaves that parameter out; filter comes URL-encoded already. */
    @GET("resource/comm/albums")
    Call<HttpResult<AlbumResult>> getAlbums(@Query("type") String type,
                                            @Query("pageIndex") int pageIndex,
                                            @Query("pageSize") int pageSize,
                                            @Query("source") String source,
                                            @Query("extra") String extraParam,
                                            @Query(value = "filter", encoded = true) String filter);

    @GET("resource/comm/tracks")
    Call<HttpResult<TrackResult>> getTracks(@Query("type") String type,
                                            @Query("albumId") String albumId,
                                            @Query("pageIndex") int pageIndex,
                                            @Query("pageSize") int pageSize,
                                            @Query("source") String source,
                                            @Query("extra") String extraParam);
}
