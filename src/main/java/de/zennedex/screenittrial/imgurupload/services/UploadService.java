/*
 * Posts one image file as multipart to /3/image with a Client-ID Authorization header. A new
 * Retrofit adapter is built on every call, so a changed endpoint setting applies from the next
 * upload on.
 */
package de.zennedex.screenittrial.imgurupload.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.zennedex.screenittrial.R;
import de.zennedex.screenittrial.imgurupload.imgurmodel.ImageResponse;
import de.zennedex.screenittrial.imgurupload.imgurmodel.Upload;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Laedt ein Bild zur imgur API hoch. Die Adresse der API steht in den "settings" unter
 * "imgur_api_url", Standard ist die oeffentliche API. Retrofit ruft den Callback auf dem
 * Main-Thread auf; ohne Netzwerk wird failure(null) gemeldet.
 */
public class UploadService {

    public static final String TAG = UploadService.class.getSimpleName();

    public static final String IMGUR_API_URL = "https://api.imgur.com";

    private Context mContext;

    /**
     * Retrofit generates this interface's implementation; because the method takes a Callback and
     * returns void, the request runs asynchronously.
     */
    interface ImgurAPI {
        @Multipart
        @POST("/3/image")
        void postImage(@Header("Authorization") String auth, @Part("image") TypedFile image, Callback<ImageResponse> cb);
    }

    public UploadService(Context context) {
        this.mContext = context;
    }

    public void Execute(Upload upload, Callback<ImageResponse> callback) {
        if (!isConnected()) {
            // This failure is delivered at once on the calling thread, before any preference is
            // read or any request is sent.
            callback.failure(null);
            return;
        }

        String endpoint = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("imgur_api_url", IMGUR_API_URL);
        Log.i(TAG, "Upload to: " + endpoint);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .build();

        restAdapter.create(ImgurAPI.class).postImage(
                "Client-ID " + mContext.getString(R.string.imgur_client_id),
                new TypedFile("image/*", upload.image),
                callback);
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Both cases count as offline: no active network at all, or an active network that is not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
