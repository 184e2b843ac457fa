/*
 * Reports whether external storage is mounted read-write; a read-only mount or any other state
 * gives false.
 */
package com.mivorio.dev842139.app1022815;

import android.os.Environment;

public final class StorageUtils {

    /**
     * True when the external storage, where the audio cache keeps its files, is mounted for
     * reading and writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
