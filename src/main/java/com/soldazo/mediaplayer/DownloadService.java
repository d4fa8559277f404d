package com.soldazo.mediaplayer;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The playlist server: a playlist's name answers with plain text, one "timestamp,url" line per
 * entry.
 */
public interface DownloadService {
    @GET("{name}")
    Call<ResponseBody> getlangPlaylists(@Path("name") String name);
}
