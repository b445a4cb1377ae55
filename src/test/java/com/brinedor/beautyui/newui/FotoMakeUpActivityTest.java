/*
 * Exercises the makeup editor in Robolectric: it builds small JPEGs in the cache, opens the
 * activity on them through intents, and drives looks, strength, parts, compare, fine-tuning,
 * saving and leaving. The editor's engine jobs run on its "workExecutor", so settle drains that
 * executor and the main looper in turn before each check. Results are judged by comparing the
 * shown bitmap with ImageSaveManager's original, pixel by pixel or by identity.
 */
package com.brinedor.beautyui.newui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.ImageSaveManager;
import unnamed.MakeUpEngine;

@RunWith(RobolectricTestRunner.class)
public class FotoMakeUpActivityTest {
    /**
     * Writes a 300x201 JPEG, blue with a skin-toned oval when face is true, into the cache and
     * returns its file URI; the odd height comes back even once the editor loads it.
     */
    static Uri jpeg(String name, boolean face) throws Exception {
        Bitmap b = Bitmap.createBitmap(300, 201, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF3050A0);
        Paint p = new Paint();
        p.setColor(0xFFE0AC8A);
        if (face) c.drawOval(90, 20, 210, 180, p);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(f);
    }

    static Intent intent(Uri uri) {
        return new Intent(RuntimeEnvironment.getApplication(), FotoMakeUpActivity.class)
                .putExtra(FotoMakeUpActivity.sourceFromKey, 2).putExtra(FotoMakeUpActivity.selectedImageUriKey, uri.toString());
    }

    static FotoMakeUpActivity start(Intent i) throws Exception {
        return settle(Robolectric.buildActivity(FotoMakeUpActivity.class, i).setup().get());
    }

    /** Runs the queued engine jobs and the UI work they post, twice over. */
    static FotoMakeUpActivity settle(FotoMakeUpActivity a) throws Exception {
        for (int i = 0; i < 3; i++) {
            // Waiting on an empty task lets queued engine jobs go first; idling then runs the UI
            // work they posted, which may queue further jobs, hence the repeated rounds.
            ReflectionHelpers.<ExecutorService>getField(a, "workExecutor").submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    static Bitmap shown(Activity a) {
        // Reads the bitmap of the main image view, which must hold a BitmapDrawable or the cast
        // throws.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageview_touch)).getDrawable()).getBitmap();
    }

    static ViewGroup looks(Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.view_themedetail)).getChildAt(0);
    }

    /**
     * Counts differing pixels over x's size, so y must be at least as large as x.
     */
    static int diff(Bitmap x, Bitmap y) {
        int n = 0;
        for (int i = 0; i < x.getWidth(); i++)
            for (int j = 0; j < x.getHeight(); j++)
                if (x.getPixel(i, j) != y.getPixel(i, j)) n++;
        return n;
    }

    static FotoMakeUpActivity withLook() throws Exception {
        FotoMakeUpActivity a = start(intent(jpeg("face.jpg", true)));
        // Picks the first look, then settles so its result is shown.
        looks(a).getChildAt(0).performClick();
        return settle(a);
    }

    static void release(SeekBar bar, int progress) {
        // setProgress alone does not end a drag, so the stop-tracking callback is called by hand;
        // the editor acts on release.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void opensRotatedEvenImageAndListsLooks() throws Exception {
        Uri uri = jpeg("face.jpg", true);
        ExifInterface exif = new ExifInterface(uri.getPath());
        // EXIF orientation 90 turns the loaded 300x201 image to 201x300, and the editor trims it
        // to an even 200x300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        FotoMakeUpActivity a = start(intent(uri));
        Bitmap original = ImageSaveManager.getInstance().getOriginalBitmap();
        assertEquals(200, original.getWidth());
        assertEquals(300, original.getHeight());
        // Before any look the view shows the original bitmap itself, not a copy.
        assertSame(original, shown(a));
        assertEquals(4, looks(a).getChildCount());
        Bitmap shared = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ImageSaveManager.getInstance().setImage(shared, null, false, null);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FotoMakeUpActivity.class);
        // Source 1 without a URI shows the bitmap already held by ImageSaveManager.
        assertSame(shared, shown(start(new Intent(i).putExtra(FotoMakeUpActivity.sourceFromKey, 1))));
        // With neither extra the editor finishes at once.
        assertTrue(start(i).isFinishing());
        File bad = new File(uri.getPath());
        // Truncating the file to zero bytes makes it undecodable, which also finishes the editor.
        new FileOutputStream(bad).close();
        assertTrue(start(intent(uri)).isFinishing());
    }

    @Test
    public void choosingALookPaintsACopyOfTheOriginal() throws Exception {
        FotoMakeUpActivity a = withLook();
        assertTrue(looks(a).getChildAt(0).isSelected());
        // Some pixel must differ, so the look was painted on a separate bitmap while the original
        // kept its pixels.
        assertTrue(diff(ImageSaveManager.getInstance().getOriginalBitmap(), shown(a)) > 0);
    }

    @Test
    public void strengthFollowsTheSeekBarOnRelease() throws Exception {
        FotoMakeUpActivity a = withLook();
        Bitmap original = ImageSaveManager.getInstance().getOriginalBitmap();
        SeekBar bar = a.findViewById(R.id.seekbar_caizhuang);
        // Strength 0 must leave the image equal to the original; 100 must change it again.
        release(bar, 0);
        settle(a);
        assertEquals(0, diff(original, shown(a)));
        release(bar, 100);
        settle(a);
        assertTrue(diff(original, shown(a)) > 0);
    }

    @Test
    public void partsTurnedOffDropTheirThemes() throws Exception {
        FotoMakeUpActivity a = withLook();
        a.findViewById(R.id.btnpartselected).performClick();
        ViewGroup parts = a.findViewById(R.id.viewpartselected);
        assertEquals(View.VISIBLE, parts.getVisibility());
        // The panel has four part toggles; turning all four off leaves no theme, so the image
        // matches the original.
        for (int i = 0; i < 4; i++) parts.getChildAt(i).performClick();
        settle(a);
        Bitmap original = ImageSaveManager.getInstance().getOriginalBitmap();
        assertEquals(0, diff(original, shown(a)));
        // Turning the second part back on alone is enough to change the image again.
        parts.getChildAt(1).performClick();
        settle(a);
        assertTrue(diff(original, shown(a)) > 0);
    }

    @Test
    public void compareShowsTheOriginalWhilePressed() throws Exception {
        FotoMakeUpActivity a = withLook();
        Bitmap result = shown(a);
        View compare = a.findViewById(R.id.btncompare);
        // Pressing compare swaps in the original at once.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertSame(ImageSaveManager.getInstance().getOriginalBitmap(), shown(a));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // After release the result returns on a 300 ms delay: not yet at 299 ms, and shown after
        // one more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertNotSame(result, shown(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertSame(result, shown(a));
    }

    @Test
    public void fineTuneSaveReplacesTheResultAndBackKeepsIt() throws Exception {
        FotoMakeUpActivity a = withLook();
        Bitmap before = shown(a);
        // btnpart opens the fine-tune panel on the current result; adjust_image shows the tuned
        // preview.
        a.findViewById(R.id.btnpart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        release((SeekBar) a.findViewById(R.id.adjust_seekbar), 100);
        Bitmap tuned = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.adjust_image)).getDrawable()).getBitmap();
        assertTrue(diff(before, tuned) > 0);
        a.findViewById(R.id.adjust_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tuned, shown(a));
        // Saving closes the panel, so its views are gone, and the tuned bitmap becomes the shown
        // result.
        assertNull(a.findViewById(R.id.adjust_save));
        a.findViewById(R.id.btnpart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening and backing out closes the panel without touching the saved result.
        a.findViewById(R.id.adjust_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.adjust_back));
        assertSame(tuned, shown(a));
    }

    @Test
    public void noFaceAsksForTheEyes() throws Exception {
        // A share intent carrying the stream instead of the editor's own extras; the plain image
        // has no oval, so no face is found.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), FotoMakeUpActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpeg("plain.jpg", false));
        FotoMakeUpActivity a = start(send);
        // Yes on the no-face dialog leads to the manual find-face screen, and its OK lets looks
        // apply.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.findface_ok).performClick();
        settle(a);
        assertNull(a.findViewById(R.id.findface_ok));
        looks(a).getChildAt(0).performClick();
        settle(a);
        assertTrue(diff(ImageSaveManager.getInstance().getOriginalBitmap(), shown(a)) > 0);

        FotoMakeUpActivity b = start(send);
        // No on the same dialog finishes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        FotoMakeUpActivity c = start(send);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out of the find-face screen finishes the editor too.
        c.findViewById(R.id.findface_back).performClick();
        settle(c);
        assertTrue(c.isFinishing());
    }

    static void next(Activity a) throws Exception {
        a.findViewById(R.id.btnnext).performClick();
        // Waits up to 100 rounds of 10 ms for the editor to finish or show a toast, whichever
        // comes first.
        for (int i = 0; i < 100 && !a.isFinishing() && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void nextSavesTheShownImageOrToastsTheFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Swap Stickers");
        dir.getParentFile().mkdirs();
        dir.createNewFile(); // a file where the folder should be: the save fails
        FotoMakeUpActivity a = withLook();
        next(a);
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The failure toast comes with the progress dialog already dismissed and the editor still
        // open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        dir.delete();
        // Clears the toast so next waits for the second attempt's outcome, not the first toast.
        ShadowToast.reset();
        Bitmap result = shown(a);
        next(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The returned image is the very bitmap shown, and the folder now holds a JPEG file.
        assertSame(result, ImageSaveManager.getInstance().getCurrentBitmap());
        assertTrue(dir.list()[0].endsWith(".jpg"));
    }

    @Test
    public void backReleasesTheEngineAndCancels() throws Exception {
        FotoMakeUpActivity a = start(intent(jpeg("face.jpg", true)));
        MakeUpEngine engine = ReflectionHelpers.getField(a, "makeUpEngine");
        // The face JPEG gives the engine one face; backing out brings the count to zero.
        assertEquals(1, engine.getFaceCount());
        a.findViewById(R.id.btnback).performClick();
        settle(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(0, engine.getFaceCount());
    }

    @Test
    public void leavingAfterNextReleasesTheEngine() throws Exception {
        ActivityController<FotoMakeUpActivity> controller = Robolectric.buildActivity(FotoMakeUpActivity.class, intent(jpeg("face.jpg", true))).setup();
        FotoMakeUpActivity a = settle(controller.get());
        MakeUpEngine engine = ReflectionHelpers.getField(a, "makeUpEngine");
        next(a);
        assertTrue(a.isFinishing());
        controller.pause().stop().destroy();
        // awaitTermination only returns true once the executor was shut down and its jobs ended,
        // so destroy must have shut it down.
        assertTrue(ReflectionHelpers.<ExecutorService>getField(a, "workExecutor").awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(0, engine.getFaceCount());
    }

    @Test
    public void speedCheckMarksTheFastPhoneOnce() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0);
        FotoMakeUpActivity a = start(intent(jpeg("face.jpg", true)));
        // The first start runs the speed check: here it marks the phone fast, counts one check and
        // sets the engine's fastMode.
        assertTrue(prefs.getBoolean("isfastphone", false));
        assertEquals(1, prefs.getInt("checkcount", 0));
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(a, "makeUpEngine"), "fastMode"));
        // With the count preset to 100 no check runs: the count stays and the not-fast flag leaves
        // fastMode off.
        prefs.edit().putBoolean("isfastphone", false).putInt("checkcount", 100).commit();
        a = start(intent(jpeg("face.jpg", true)));
        assertEquals(100, prefs.getInt("checkcount", 0));
        assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(a, "makeUpEngine"), "fastMode"));
    }
}
