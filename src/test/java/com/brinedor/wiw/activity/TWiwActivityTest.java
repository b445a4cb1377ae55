package com.brinedor.wiw.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import camera.video.msqrd.face.swap.stickers.R;
import contentserver.ContentServer;
import unnamed.FontDownloadManager;
import unnamed.FontInfo;
import unnamed.ImageSaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TWiwActivityTest {
    Bitmap photo;

    @Before
    public void setUp() {
        photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 90, 60));
        photo.setPixels(blue(), 0, 200, 200, 0, 200, 200);
        ImageSaveManager.getInstance().setImage(photo, null, false, null);
    }

    static int[] blue() {
        int[] px = new int[200 * 200];
        java.util.Arrays.fill(px, Color.rgb(60, 90, 180));
        return px;
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static TWiwActivity start(Intent intent) throws Exception {
        final TWiwActivity a = Robolectric.buildActivity(TWiwActivity.class, intent).setup().get();
        await(() -> a.textCenterView != null);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapBigText(TWiwActivity a) {
        RectF r = new RectF();
        a.textCenterView.getCurTextFormBomttom();
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        tap(a.textCenterView, a.textCenterView.getWidth() / 2f, a.textCenterView.getHeight() / 2f - 5);
    }

    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    static ImageView thumb(TWiwActivity a, int i) {
        return (ImageView) ((ViewGroup) ((ViewGroup) a.filterScrollView.getChildAt(0)).getChildAt(i)).getChildAt(0);
    }

    @Test
    public void openFitsPhotoAndRendersEveryFilterThumbnail() throws Exception {
        final TWiwActivity a = start(new Intent());
        Bitmap plain = unnamed.BitmapUtils.scale(photo, 120, 120);
        await(() -> shown(thumb(a, 9)).getPixel(80, 60) != plain.getPixel(80, 60));
        for (int i = 0; i < 10; i++) {
            Bitmap t = shown(thumb(a, i));
            assertEquals(120, t.getWidth());
            assertNotEquals("filter " + i, plain.getPixel(80, 60), t.getPixel(i == 0 ? 60 : 80, 60));
        }
        assertSame(photo, shown(a.previewImage));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) a.contentContainer.getLayoutParams();
        assertEquals(2 * a.contentContainer.getHeight(), a.contentContainer.getWidth(), 1);
        assertEquals(lp.topMargin - dp(a, 5), lp.bottomMargin - dp(a, 126), 1);
        assertEquals(a.textGroupItems.get(0).bigText, a.textCenterView.getBigTextItem().text);
    }

    static int dp(Context c, float dp) {
        return unnamed.DensityUtils.dip2px(c, dp);
    }
}
