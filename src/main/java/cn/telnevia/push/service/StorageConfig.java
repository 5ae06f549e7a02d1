/*
 * Holds the external-storage root directory that PushService creates on startup.
 */
package cn.telnevia.push.service;

import android.os.Environment;

interface StorageConfig {
    String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.xc/";
}
