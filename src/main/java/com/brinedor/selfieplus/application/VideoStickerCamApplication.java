/*
 * On application start, stores the application object, its context (in two fields), a
 * DataCacheManager built on that context and the system's low-RAM flag in static fields; these are
 * null or false until onCreate has run, so readers must run after the application is created.
 */
package com.brinedor.selfieplus.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import unnamed.DataCacheManager;

public class VideoStickerCamApplication extends Application {
    public static VideoStickerCamApplication instance;
    public static Context context;
    public static Context appContext;
    public static boolean isLowEndDevice;
    public static DataCacheManager dataCacheManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        appContext = getApplicationContext();
        dataCacheManager = new DataCacheManager(appContext);
        isLowEndDevice = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }
}
