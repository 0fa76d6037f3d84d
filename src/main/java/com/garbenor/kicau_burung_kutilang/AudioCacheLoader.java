/*
 * Loads a saved cache group on a worker thread. onHandleIntent takes the file name from the
 * intent, and read turns that private file's JSON into an AudioCacheMap, which is then registered
 * with AudioCacheService under the same name. The outcome goes back as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR, and the broadcast carries the request's file
 * name and merge flag. AudioCacheUpdater also calls read directly for groups that aren't
 * registered.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache group file into a map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.garbenor.kicau_burung_kutilang.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garbenor.kicau_burung_kutilang.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.garbenor.kicau_burung_kutilang.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only passed back; nothing here acts on it, so the receiver decides
        // what a LOADED group with the flag means.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result.setAction(BROADCAST + "LOADED");
        }
        catch (FileNotFoundException e) {
            result.setAction(BROADCAST + "FILE_NOT_FOUND");
        }
        catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the cache group saved in the app's private file of that name.
     *
     * @throws FileNotFoundException if there is no such file
     * @throws IOException if the file can't be read or holds no cache group
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        if (fileName == null || fileName.length() <= 0)
            throw new FileNotFoundException("No cache group file name");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        try {
            // The map has no delete callback. Items go in in the file's order, least recently used
            // first, which rebuilds the access order. If the file holds more items than the
            // default size, the oldest ones are evicted as they are put, and their downloaded
            // files are deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("uri"));
                item.path = json.optString("path");
                // valueOf throws IllegalArgumentException for a name that isn't in
                // CacheItem.Status, and the catch below turns that into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.optInt("progress");
                item.accessed = json.optBoolean("accessed");
                map.put(item.uri, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + " holds no cache group", e);
        }
    }
}
