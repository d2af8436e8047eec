package com.mivorio.dev710560.app882923;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app882923.CacheItem.CacheState;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a track downloaded for a cache file that is not the current one (action
 * SET_DOWNLOADED, its only one: extras AUDIO_CACHE_FILENAME, KEY = track uri, PATH = downloaded file) in that
 * file's map, registered or read from the file, and writes the file. It broadcasts SAVED or ERROR
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT sent back. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    /** Id of this service's own foreground notification. */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                try (FileInputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.load(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setCachePath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.save(out);
            }
            result = "SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev710560.app882923.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.KEY", key);
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.PATH", path);
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY",
            intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT");
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
