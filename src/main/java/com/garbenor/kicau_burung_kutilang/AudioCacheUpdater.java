/*
 * Records a finished download in a named cache group on a worker thread. It takes the registered
 * map, or reads the group from its file when none is registered, then sets the item's path,
 * accessed flag and DOWNLOADED status. It writes the group back with AudioCacheSaver.write and
 * broadcasts SAVED or ERROR.
 */
package com.garbenor.kicau_burung_kutilang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache group other than the current one and saves that group.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.garbenor.kicau_burung_kutilang.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.KEY");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so the receiver gets the file name, key and path back
        // along with the action.
        result.putExtras(intent.getExtras());
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = AudioCacheLoader.read(this, fileName);
            map.setPath(key, intent.getStringExtra("com.garbenor.kicau_burung_kutilang.extra.PATH"));
            map.setAccessed(key, true);
            // Status is set last because setStatus tells the status listener, which then finds
            // path and accessed already set, so isCached is true for the key.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result.setAction(BROADCAST + "SAVED");
        }
        catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
