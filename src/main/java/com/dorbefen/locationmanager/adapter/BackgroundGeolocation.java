/*
 * Uploads the locations held in LocationStore to the url from TSConfig, and removes them once the
 * server accepts them. Each sync call queues one job on a single shared background thread, so jobs
 * run one after another in call order. A job reads the stored records and puts their JSON in an
 * array under "location" inside the config's params object. It then POSTs that as UTF-8 JSON and
 * reports to the TSSyncCallback from the same thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends the stored locations to the config's url. */
public class BackgroundGeolocation {

    /**
     * Static, so every instance shares this one thread; a second sync starts only after the first
     * has deleted or kept its records.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    public static BackgroundGeolocation getInstance(Context context) {
        // Each call builds a new wrapper that keeps only the application context, so an Activity
        // passed in is not held by a queued job.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Off the main thread, POSTs every stored location with the config's params. The records are
     * deleted only on a 2xx answer; the callback is called on the sync thread.
     */
    public void sync(final TSSyncCallback callback) {
        syncExecutor.execute(() -> {
            LocationStore store = LocationStore.getInstance(context);
            List<LocationModel> records = store.all();
            // Nothing stored: reports success with the empty list and makes no request.
            if (records.isEmpty()) {
                callback.onSuccess(records);
                return;
            }
            TSConfig config = TSConfig.getInstance(context);
            String url = config.getUrl();
            // An unset url reads as "" from TSConfig, so the sync fails before anything is
            // serialized, and the records stay stored.
            if (url.isEmpty()) {
                callback.onFailure("No url to sync to");
                return;
            }
            try {
                JSONArray locations = new JSONArray();
                for (LocationModel record : records) {
                    locations.put(record.getJson());
                }
                // getParams parses a fresh object on each call, so adding "location" here leaves
                // the saved config unchanged. With params {"device":"test-1"} and two records, the
                // body is {"device":"test-1","location":[{...},{...}]}.
                JSONObject body = config.getParams();
                body.put("location", locations);

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                // Only a 2xx deletes, and only the records read at the start of this job; a
                // location stored meanwhile stays for the next sync. A 500 keeps everything, so
                // the next sync resends it.
                if (status >= 200 && status < 300) {
                    store.destroy(records);
                    callback.onSuccess(records);
                } else {
                    callback.onFailure("HTTP status " + status);
                }
            } catch (IOException | JSONException e) {
                callback.onFailure(e.toString());
            }
        });
    }
}
