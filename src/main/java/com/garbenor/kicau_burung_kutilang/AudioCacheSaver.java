/*
 * Saves a cache group on a worker thread. onHandleIntent looks up the map registered with
 * AudioCacheService under the intent's file name, and write stores it as JSON in the app's private
 * file of that name. A local broadcast ending in SAVED or ERROR reports the outcome along with the
 * file name. onCreate enters the foreground before any intent is handled, and AudioCacheUpdater
 * reuses both enterForeground and write.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache group registered with AudioCacheService under a file name to that file.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.garbenor.kicau_burung_kutilang.extra.FILENAME";
    private static final String BROADCAST = "com.garbenor.kicau_burung_kutilang.AudioCacheSaver.broadcast.";
    // Apart from AudioCacheService's notification, so ending this one leaves that one shown.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, so the notification goes up once, before the first queued intent is
        // handled.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            // A name with no registered group is handled like a failed write and broadcast as
            // ERROR.
            if (map == null)
                throw new IOException("No cache group registered as " + fileName);
            write(this, fileName, map);
            result.setAction(BROADCAST + "SAVED");
        }
        catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Shows the notification that a service started with startForegroundService must show.
     */
    static void enterForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services post under the same NOTIFICATION_ID.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Writes a cache group to the app's private file of that name, least recently used first.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try {
            JSONArray items = new JSONArray();
            // values() is iterated without get, so saving doesn't reorder the access-ordered map.
            // The file keeps least recently used first, which is the order AudioCacheLoader.read
            // puts items back in.
            for (CacheItem item : map.values()) {
                items.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("accessed", item.accessed));
            }
            // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
