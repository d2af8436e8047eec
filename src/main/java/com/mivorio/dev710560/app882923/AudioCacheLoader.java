package com.mivorio.dev710560.app882923;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads a cache file (extra FILENAME, in the app's files dir) for {@link AudioCacheService}: the
 * map read is registered with AudioCacheService.putCacheMap before LOADED is broadcast. A missing
 * file gives FILE_NOT_FOUND, a file that cannot be read ERROR. FILENAME and MERGE_AND_DELETE are
 * sent back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app882923.extra.FILENAME");
        String result;
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (FileInputStream in = openFileInput(filename)) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(in));
                result = "LOADED";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev710560.app882923.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.mivorio.dev710560.app882923.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
