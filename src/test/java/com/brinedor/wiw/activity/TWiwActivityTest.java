/*
 * Robolectric tests that drive the TWiwActivity text-on-photo screen from start to finish. Before
 * each test, a two-tone 400x200 photo is handed over through the ImageSaveManager singleton. The
 * activity is then built, and the main looper is pumped until textCenterView exists. Helpers then
 * send taps and clicks, idle the looper so posted work runs, and poll for results that arrive from
 * background work. The tests cover filter thumbnails and previews, text groups and the edit panel,
 * palette, alpha and font choices, remote font download from a local ContentServer, save, cancel,
 * the direct-to-save path, and taps made before the photo has loaded.
 */
package com.brinedor.wiw.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import camera.video.msqrd.face.swap.stickers.R;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.fotoproedit.activity.ProEditZongYiActivityTest;

import contentserver.ContentServer;
import unnamed.Constants;
import unnamed.FontCacheManager;
import unnamed.FontDownloadManager;
import unnamed.FontInfo;
import unnamed.ImageSaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TWiwActivityTest {
    /**
     * Source image for every test: the left half is (200,90,60) and the right half is (60,90,180),
     * so blur shows at the seam at x=200 and filters show on either side.
     */
    Bitmap photo;

    @Before
    public void setUp() {
        photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 90, 60));
        Paint blue = new Paint();
        blue.setColor(Color.rgb(60, 90, 180));
        new Canvas(photo).drawRect(200, 0, 400, 200, blue);
        // Must run before the activity is built, because start with an empty Intent shows this
        // exact instance; openFitsPhoto checks it with assertSame.
        ImageSaveManager.getInstance().setImage(photo, null, false, null);
    }

    /**
     * Polls up to 1000 times, sleeping 10 ms and draining the main looper each round, so results
     * posted from worker threads get delivered; that is about 10 s plus idle time. If the
     * condition still fails, the test fails.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup() runs create, start and resume. textCenterView only appears once the photo has
     * loaded, as the load-order test shows, so waiting for it means the screen is ready.
     */
    static TWiwActivity start(Intent intent) throws Exception {
        final TWiwActivity a = Robolectric.buildActivity(TWiwActivity.class, intent).setup().get();
        await(() -> a.textCenterView != null);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * A DOWN and an UP at the same time and point with no move between them count as one tap. x
     * and y are local to v.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapBigText(TWiwActivity a) {
        // Aims 5 px above the middle of textCenterView; the tests rely on that point hitting the
        // big text item.
        tap(a.textCenterView, a.textCenterView.getWidth() / 2f, a.textCenterView.getHeight() / 2f - 5);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the thumbnail's parent item and waits until the preview holds a different Bitmap
     * instance. The check is by reference, so a choice that leaves the same bitmap shown would
     * wait until failure.
     */
    static void chooseFilter(final TWiwActivity a, int i) throws Exception {
        final Bitmap before = shown(a.previewImage);
        ((View) thumb(a, i).getParent()).performClick();
        await(() -> shown(a.previewImage) != before);
    }

    /**
     * Throws if the view's drawable is missing or is not a BitmapDrawable.
     */
    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Walks filterScrollView to its single child row, then to item i, then to that item's first
     * child.
     */
    static ImageView thumb(TWiwActivity a, int i) {
        return (ImageView) ((ViewGroup) ((ViewGroup) a.filterScrollView.getChildAt(0)).getChildAt(i)).getChildAt(0);
    }

    @Test
    public void openFitsPhotoAndRendersEveryFilterThumbnail() throws Exception {
        final TWiwActivity a = start(new Intent());
        // The unfiltered thumbnail at the same 120x120 size, used as the reference pixel source.
        Bitmap plain = unnamed.BitmapUtils.scale(photo, 120, 120);
        // Thumbnails render in the background; waiting for the last of the ten (index 9) means all
        // are drawn.
        await(() -> shown(thumb(a, 9)).getPixel(80, 60) != plain.getPixel(80, 60));
        for (int i = 0; i < 10; i++) {
            Bitmap t = shown(thumb(a, i));
            assertEquals(120, t.getWidth());
            // Filter 0 blurs, which changes little in flat areas, so it is sampled at x=60, the
            // scaled seam; the other filters are sampled at x=80.
            assertNotEquals("filter " + i, plain.getPixel(80, 60), t.getPixel(i == 0 ? 60 : 80, 60));
        }
        assertSame(photo, shown(a.previewImage));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) a.contentContainer.getLayoutParams();
        // The container keeps the photo's 2:1 aspect within 1 px.
        assertEquals(2 * a.contentContainer.getHeight(), a.contentContainer.getWidth(), 1);
        // The top margin less 5 dp equals the bottom margin less 126 dp, so the container is
        // centred in the space left after 5 dp above and 126 dp below.
        assertEquals(lp.topMargin - dp(a, 5), lp.bottomMargin - dp(a, 126), 1);
        assertEquals(a.textGroupItems.get(0).bigText, a.textCenterView.getBigTextItem().text);
    }

    @Test
    public void choosingFilterShowsItWithItsTextColoursAndNextGroup() throws Exception {
        TWiwActivity a = start(new Intent());
        chooseFilter(a, 6);
        assertNotEquals(photo.getPixel(300, 100), shown(a.previewImage).getPixel(300, 100));
        // Filter 6 sets fixed 24-bit colours, without alpha, for both the big and the small text.
        assertEquals(0xfe819f, a.textCenterView.getBigTextItem().color);
        assertEquals(0xfcabbe, a.textCenterView.getsmallTextItem().color);
        // Choosing a filter also moves the text to the next group, here index 1.
        assertEquals(a.textGroupItems.get(1).smallText, a.textCenterView.getsmallTextItem().text);
    }

    @Test
    public void blurIsComputedOnceAndKept() throws Exception {
        TWiwActivity a = start(new Intent());
        chooseFilter(a, 0);
        Bitmap blurred = shown(a.previewImage);
        assertNotEquals(photo.getPixel(198, 100), blurred.getPixel(198, 100));
        chooseFilter(a, 3);
        chooseFilter(a, 0);
        assertSame(blurred, shown(a.previewImage));
    }

    @Test
    public void tappingTextOpensGroupsThenTheEditPanelForIt() throws Exception {
        TWiwActivity a = start(new Intent());
        // The first tap on the text opens the group list, not the edit panel.
        tapBigText(a);
        assertEquals(View.VISIBLE, a.textGroupList.getVisibility());
        ((ViewGroup) a.textGroupList.getChildAt(0)).getChildAt(2).performClick();
        assertEquals(a.textGroupItems.get(2).smallText, a.textCenterView.getsmallTextItem().text);
        // A second tap on the text after picking group 2 opens the edit panel, prefilled with that
        // group's big text.
        tapBigText(a);
        assertEquals(View.VISIBLE, a.colorContainer.getVisibility());
        assertEquals(a.textGroupItems.get(2).bigText, a.customTextInput.getEditText().getText().toString());
        a.customTextInput.getEditText().setText("WOW!!");
        click(a, R.id.input_done);
        // Confirming stores text that differs from the typed "WOW!!" by its last '!'.
        assertEquals("WOW!", a.textCenterView.getBigTextItem().text);
        // The palette is drawn offscreen so the expected colour can be read at the same spot the
        // tap hits (40% across, 30% down).
        Bitmap palette = Bitmap.createBitmap(a.multiColorView.getWidth(), a.multiColorView.getHeight(), Bitmap.Config.ARGB_8888);
        a.multiColorView.draw(new Canvas(palette));
        tap(a.multiColorView, palette.getWidth() * 0.4f, palette.getHeight() * 0.3f);
        assertEquals(palette.getPixel(palette.getWidth() * 4 / 10, palette.getHeight() * 3 / 10) & 0xffffff, a.textCenterView.getBigTextItem().color);
        // setProgress fires the listener, and the progress value is stored directly as the text's
        // alpha.
        a.alphaSeekBar.setProgress(100);
        assertEquals(100, a.textCenterView.getBigTextItem().alpha);
        click(a, R.id.edit_font_frame);
        ((ViewGroup) a.fontView.getChildAt(0)).getChildAt(1).performClick();
        // Font row 1 gives serif; assertSame holds because Typeface.create returns the same cached
        // instance.
        assertSame(Typeface.create("serif", Typeface.NORMAL), a.textCenterView.getBigTextItem().typeface);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void underATallKeyboardThePaletteIsOnScreenAndItsLastCellPicksItsColour() throws Exception {
        TWiwActivity a = start(new Intent());
        tapBigText(a);
        tapBigText(a);
        // Simulates a keyboard height of 280 while the input is open; closing the input with done
        // must leave the palette fully inside the window.
        a.adjustForKeyboard(280);
        click(a, R.id.input_done);
        View decor = a.getWindow().getDecorView();
        int[] at = new int[2];
        a.multiColorView.getLocationInWindow(at);
        assertTrue(at[1] + a.multiColorView.getHeight() <= decor.getHeight());
        Bitmap palette = Bitmap.createBitmap(a.multiColorView.getWidth(), a.multiColorView.getHeight(), Bitmap.Config.ARGB_8888);
        a.multiColorView.draw(new Canvas(palette));
        // Picks a point 11/12 across and 7/8 down, which is in the palette's last cell.
        int x = palette.getWidth() * 11 / 12;
        int y = palette.getHeight() * 7 / 8;
        // The tap is sent through the decor view in window coordinates, so it only reaches the
        // palette if nothing covers it there.
        tap(decor, at[0] + x, at[1] + y);
        assertEquals(palette.getPixel(x, y) & 0xffffff, a.textCenterView.getBigTextItem().color);
    }

    /**
     * Port 0 gives a free port, and the app is pointed at whichever port the server bound.
     */
    static HttpServer serveFonts(File dir) throws Exception {
        HttpServer server = ContentServer.start(0, dir);
        ProEditZongYiActivityTest.pointAppAt(server.getAddress().getPort());
        return server;
    }

    static FontInfo arvo() {
        // Only the file name is set; the download and cache lookups in these tests key on it.
        return new FontInfo("", "Arvo-Regular.ttf", "", true, false);
    }

    static File arvoFile() {
        return FontDownloadManager.getFontFile(RuntimeEnvironment.getApplication(), arvo());
    }

    static TWiwActivity pickRemoteFont() throws Exception {
        // Deleting the cached file makes sure the font must be downloaded.
        arvoFile().delete();
        TWiwActivity a = start(new Intent());
        tapBigText(a);
        // Two taps: the first opens the group list, the second opens the edit panel that holds the
        // font button.
        tapBigText(a);
        click(a, R.id.edit_font_frame);
        ((ViewGroup) a.fontView.getChildAt(0)).getChildAt(3).performClick();
        // Lets the dialog show before its positive button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return a;
    }

    @Test
    public void remoteFontIsDownloadedOnConfirmAndApplied() throws Exception {
        HttpServer server = serveFonts(new File("stubs/server"));
        try {
            final TWiwActivity a = pickRemoteFont();
            // The typeface leaves Typeface.DEFAULT only once the download has finished and the
            // font is applied.
            await(() -> a.textCenterView.getBigTextItem().typeface != Typeface.DEFAULT);
            assertTrue(arvoFile().isFile());
            ViewGroup rows = (ViewGroup) a.fontView.getChildAt(0);
            assertEquals("Arvo", ((TextView) rows.getChildAt(3)).getText().toString());
            // Switching to local row 1 and back to row 3 must not ask again; the latest dialog
            // stays the one from row 1's click.
            rows.getChildAt(1).performClick();
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            rows.getChildAt(3).performClick();
            assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
            // The applied typeface is the instance held by FontCacheManager, not a freshly created
            // one.
            assertSame(FontCacheManager.getInstance().getCachedTypeface(arvo()), a.textCenterView.getBigTextItem().typeface);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fontDownloadFailureShowsToast() throws Exception {
        // An empty served directory makes the font request fail.
        HttpServer server = serveFonts(Files.createTempDirectory("nofonts").toFile());
        try {
            pickRemoteFont();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void blankTapOrMaskHidesThePanel() throws Exception {
        TWiwActivity a = start(new Intent());
        // Round 0 closes the panel with a tap on a blank corner (2,2); round 1 closes it by
        // clicking the mask. Both must collapse the panel in the same way.
        for (int i = 0; i < 2; i++) {
            tapBigText(a);
            tapBigText(a);
            if (i == 0) tap(a.textCenterView, 2, 2);
            else click(a, R.id.maskview);
            assertFalse(a.isTextPanelShown);
            assertEquals(View.INVISIBLE, a.colorContainer.getVisibility());
            assertEquals(View.INVISIBLE, a.buttonFrame.getVisibility());
            assertEquals(0, a.bottomViewContainer.getLayoutParams().height);
            // Closing the panel restores the container's original top margin.
            assertEquals(a.containerTopMargin, ((ViewGroup.MarginLayoutParams) a.contentContainer.getLayoutParams()).topMargin);
        }
    }

    @Test
    public void acceptSavesPhotoWithTextsAtFullSize() throws Exception {
        final TWiwActivity a = start(new Intent());
        click(a, R.id.action_accept);
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap saved = ImageSaveManager.getInstance().getCurrentBitmap();
        // The saved image has the full 400x200 size, not the preview size.
        assertEquals(400, saved.getWidth());
        assertEquals(200, saved.getHeight());
        int changed = 0;
        // Samples every 4th pixel on row 90, 100 samples in all. More than 10 differences shows
        // the text was drawn into the saved image.
        for (int x = 0; x < 400; x += 4) changed += saved.getPixel(x, 90) == photo.getPixel(x, 90) ? 0 : 1;
        assertTrue(changed > 10);
    }

    @Test
    public void failedSaveShowsToast() throws Exception {
        TWiwActivity a = start(new Intent());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), a.getString(R.string.app_name));
        // With external storage mounted, the save goes under Pictures/<app name>; otherwise it
        // goes to the files directory.
        File blocker = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? dir : a.getFilesDir();
        deleteTree(blocker);
        blocker.getParentFile().mkdirs();
        // A plain file in place of the save directory makes the save fail.
        assertTrue(blocker.createNewFile());
        click(a, R.id.action_accept);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
        // On failure the screen stays open and the progress dialog is dismissed.
        assertFalse(a.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Deletes depth first. listFiles gives null for a plain file or a missing path, which ends the
     * recursion.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    @Test
    public void cancelReturnsCanceled() throws Exception {
        TWiwActivity a = start(new Intent());
        click(a, R.id.action_cancel);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void directToSaveLoadsTheFileAtTheQualityResolutionAndDoneOpensTheCameraScreenWithIt() throws Exception {
        // A 2000x1000 image, larger than the resolution the quality setting allows.
        Bitmap big = Bitmap.createScaledBitmap(photo, 2000, 1000, false);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Quality setting 1 limits the loaded width to at most 960 in this test, with the 2:1
        // aspect kept within 2 px.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putInt("setting_func_img_quality", 1).commit();
        TWiwActivity a = start(new Intent().putExtra("ISDIRECTTOSAVE", true).putExtra("KIMAGEURISTRING", Uri.fromFile(file).toString()));
        assertTrue(a.originalBitmap.getWidth() <= 960);
        assertEquals(2 * a.originalBitmap.getHeight(), a.originalBitmap.getWidth(), 2);
        click(a, R.id.action_accept);
        // Done on the direct-to-save path opens the camera screen instead of just finishing with a
        // result.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoStickerCamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ProEditTemp", false));
        assertTrue(a.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String saved = next.getStringExtra("FileName");
        assertTrue(saved.startsWith(Constants.SAVE_DIR));
        // The written file keeps the loaded resolution.
        assertEquals(a.originalBitmap.getWidth(), BitmapFactory.decodeFile(saved).getWidth());
    }

    @Test
    public void aFilterOrDoneTappedBeforeThePhotoHasLoadedIsIgnored() throws Exception {
        // The latch holds the content stream open, so the photo load stays blocked until
        // countDown.
        CountDownLatch loading = new CountDownLatch(1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/9");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                loading.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(jpeg.toByteArray());
        });
        // The screen is built without start, since textCenterView only appears after the load.
        TWiwActivity a = Robolectric.buildActivity(TWiwActivity.class,
                new Intent().putExtra("ISDIRECTTOSAVE", true).putExtra("KIMAGEURISTRING", uri.toString())).setup().get();
        View item = (View) thumb(a, 6).getParent();
        item.performClick();
        click(a, R.id.action_accept);
        // While loading, the filter click does not select the item and done shows no dialog.
        assertFalse(item.isSelected());
        assertNull(ShadowDialog.getLatestDialog());
        loading.countDown();
        await(() -> a.textCenterView != null);
        // Once loaded, the preview shows originalBitmap, so the earlier filter tap had no effect.
        assertSame(a.originalBitmap, shown(a.previewImage));
    }

    @Test
    public void withoutAdsTheBannerIsGoneAndNoAdIsAsked() throws Exception {
        TWiwActivity a = start(new Intent());
        assertEquals(View.GONE, a.bannerContainer.getVisibility());
        // No log entry carries the ad factory's tag, showing no ad was requested.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertNotEquals("FotoAdFactory", l.tag);
    }

    static int dp(Context c, float dp) {
        // Converts dp to px with the app's own helper, so expected margins match its rounding.
        return unnamed.DensityUtils.dip2px(c, dp);
    }
}
