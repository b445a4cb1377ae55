package com.brinedor.selfieplus.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public class VideoStickerCamApplication extends Application {
    public static VideoStickerCamApplication instance;
    public static Context context;
    public static Context appContext;
    public static boolean isLowEndDevice;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        appContext = getApplicationContext();
        isLowEndDevice = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }
}
