/*
 * Tests the caption editor ProEditZongYiActivity against a local content server started from
 * ContentServer for each test. setUp starts the server on a free port, points the app's base URL
 * at it through pointAppAt, and puts a 400x300 blue bitmap in ImageSaveManager as the image to
 * edit. Tests open the activity with extras that select a caption or a save mode. They then poll
 * with await, which mixes real sleeps with main-looper time so that background network and save
 * threads can finish. Several tests stop or replace the server partway through to cover cached,
 * offline and failed requests.
 */
package com.brinedor.fotoproedit.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

import com.brinedor.fotobeauty.NewPhotoShareActivity;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.fotoproedit.activity.zimu.TZiMuViewCell;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import unnamed.Constants;
import unnamed.ImageSaveManager;
import unnamed.StickerShareHelper;

@RunWith(RobolectricTestRunner.class)
public class ProEditZongYiActivityTest {
    /**
     * Replaced by tests that restart the server, so tearDown always stops the latest one.
     */
    HttpServer server;
    Bitmap photo;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from the server's
        // address.
        server = ContentServer.start(0);
        pointAppAt(server.getAddress().getPort());
        photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The activity edits the manager's current image, so it must be set before any open.
        ImageSaveManager.getInstance().setImage(photo, null, false, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** AppConfig reads the server's base URL from the string resource core_content_server_url of appContext. */
    public static void pointAppAt(int port) {
        Context app = RuntimeEnvironment.getApplication();
        final Resources r = app.getResources();
        final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.core_content_server_url ? "http://127.0.0.1:" + port + "/" : super.getString(id);
            }
        };
        // Replaces the static appContext with a wrapper that delegates everything to the
        // application except getResources.
        VideoStickerCamApplication.appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /**
     * Runs up to 500 rounds of a 10 ms real sleep plus 10 ms of looper time, so about 5 s. The
     * final assertion turns a timeout into a failure.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), ProEditZongYiActivity.class);
    }

    /**
     * Returns only after composeView has been assigned, so callers can use it at once.
     */
    static ProEditZongYiActivity open(Intent it) throws Exception {
        ProEditZongYiActivity a = Robolectric.buildActivity(ProEditZongYiActivity.class, it).setup().get();
        await(() -> a.composeView != null);
        return a;
    }

    /**
     * Depth-first and in pre-order. The root is included whatever its own visibility, but children
     * are searched only when VISIBLE, so anything under a hidden child is skipped.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The texts of the shown text views under v, joined by "|". */
    static String shownText(View v) {
        // The order follows find's traversal, which checks such as "Variety|Mood|Plain|" depend
        // on.
        List<String> texts = new ArrayList<>();
        for (TextView t : find(v, TextView.class)) texts.add(t.getText().toString());
        return String.join("|", texts);
    }

    static View cell(ProEditZongYiActivity a, String name) {
        // Matches a cell whose whole shown text equals name. If none matches, it fails with the
        // name as the message.
        for (TZiMuViewCell c : find(a.libraryView, TZiMuViewCell.class)) if (shownText(c).equals(name)) return c;
        throw new AssertionError(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(Activity a) {
        // Calls onKeyDown directly rather than dispatching, so only the activity's own key
        // handling runs.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openFitsPhotoAndOpensLibraryOrAddsNamedCaption() throws Exception {
        ProEditZongYiActivity a = open(intent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.glContainer.getLayoutParams();
        // 400x300 in the 320x361 px between the margins (5 dp top, 104 dp bottom): 320x240, centred
        assertEquals(320, lp.width);
        assertEquals(240, lp.height);
        // Centring the 240 px height in 361 px leaves (361 - 240) / 2 = 60 after integer division,
        // on top of the 5 px top margin.
        assertEquals(5 + 60, lp.topMargin);
        assertNotNull(((ImageView) a.glContainer.getChildAt(0)).getDrawable());
        // The photo view sits at index 0 and the caption layer over it at index 1.
        assertSame(a.composeView, a.glContainer.getChildAt(1));
        // With no caption id given, the library opens by itself.
        await(() -> a.libraryView.getVisibility() == View.VISIBLE);

        // A caption id adds that caption directly. Two seconds later the library is still hidden.
        ProEditZongYiActivity b = open(intent().putExtra("KDOWNLOADRESID", 102));
        await(() -> b.composeView.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, b.libraryView.getVisibility());
    }

    @Test
    public void withoutACurrentImageTheScreenClosesCanceled() throws Exception {
        // With no current image the activity closes at once with RESULT_CANCELED.
        ImageSaveManager.getInstance().setImage(null, null, false, null);
        ProEditZongYiActivity a = Robolectric.buildActivity(ProEditZongYiActivity.class, intent()).setup().get();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void libraryShowsServerTypesWithPicturesAndCachesThem() throws Exception {
        ProEditZongYiActivity a = open(intent());
        // Server types appear in served order. The three pictures load asynchronously, hence the
        // separate wait.
        await(() -> shownText(a.libraryView).contains("Variety|Mood|Plain|"));
        await(() -> find(a.libraryView, ImageView.class).stream().filter(v -> v.getDrawable() != null).count() == 3);
        assertNotNull(VideoStickerCamApplication.dataCacheManager.getJson("json_zimuLibrary"));
        // With the server down, the second screen rebuilds the library from the cached JSON.
        server.stop(0);
        ProEditZongYiActivity b = open(intent());
        await(() -> shownText(b.libraryView).contains("Variety|Mood|Plain|"));
        ProEditZongYiActivity c = open(intent().putExtra("KDOWNLOADRESID", 211)); // a served caption, found in the cached library
        await(() -> c.composeView.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, c.libraryView.getVisibility());
    }

    @Test
    public void offlineLibraryShowsShippedTypes() throws Exception {
        // With no active network, the shipped types are shown.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ProEditZongYiActivity a = open(intent());
        await(() -> a.libraryView.getVisibility() == View.VISIBLE);
        assertTrue(shownText(a.libraryView).startsWith("Classic|Loud|Refresh|Close|Subtitle|"));
    }

    @Test
    public void failedRequestKeepsShippedTypes() throws Exception {
        server.stop(0);
        // A server over an empty folder fails the library request. The load still counts as done
        // and the shipped types remain.
        server = ContentServer.start(0, Files.createTempDirectory("empty").toFile());
        pointAppAt(server.getAddress().getPort());
        ProEditZongYiActivity a = open(intent());
        await(() -> a.isLibraryLoaded && a.libraryView.getVisibility() == View.VISIBLE);
        assertTrue(shownText(a.libraryView).startsWith("Classic|Loud|Refresh|Close|Subtitle|"));
    }

    @Test
    public void chosenCaptionGoesOverPhoto() throws Exception {
        ProEditZongYiActivity a = open(intent());
        await(() -> shownText(a.libraryView).contains("Shock"));
        cell(a, "Shock").performClick();
        await(() -> a.libraryView.getVisibility() == View.INVISIBLE);
        View caption = a.composeView.getChildAt(0);
        // The chosen caption is laid out within the caption layer, clear of its top and bottom
        // edges.
        assertTrue(caption.getWidth() > 0 && caption.getTop() > 0 && caption.getBottom() < a.composeView.getHeight());
    }

    @Test
    public void tappedCaptionTakesTextAboveKeyboard() throws Exception {
        ProEditZongYiActivity a = open(intent().putExtra("KDOWNLOADRESID", 101));
        await(() -> a.composeView.getChildCount() == 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.glContainer.getLayoutParams();
        int top = lp.topMargin;
        View caption = a.composeView.getChildAt(0);
        int width = caption.getWidth();
        caption.performClick();
        EditText edit = a.textInputView.getEditText();
        // A new caption's editable text starts as its default text.
        assertEquals("Say something", edit.getText().toString());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(170); // a 300 px keyboard
        // one layout pass; idling would not end, as each pass with the keyboard up asks for another
        a.glContainer.getViewTreeObserver().dispatchOnGlobalLayout();
        // The display is 5 + 361 + 104 = 470 px tall, so at height 170 the keyboard takes 300 px.
        // The input bar sits that far up, and the photo moves up with it.
        assertEquals(View.VISIBLE, a.textInputView.getVisibility());
        assertTrue(lp.topMargin < top);
        assertEquals(300, ((FrameLayout.LayoutParams) a.textInputView.getLayoutParams()).bottomMargin);
        edit.setText("Much longer than sixteen");
        // Input is cut to 16 characters, and "Much longer than" is exactly 16.
        assertEquals("Much longer than", edit.getText().toString());
        a.findViewById(R.id.input_done).performClick();
        // Done restores the photo's margin and hides the keyboard. After layout the caption widens
        // to fit the longer text.
        assertEquals(top, lp.topMargin);
        assertFalse(shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        idle();
        assertTrue(caption.getWidth() > width);
    }

    @Test
    public void captionFontIsDownloadedFromServer() throws Exception {
        ProEditZongYiActivity a = open(intent());
        await(() -> shownText(a.libraryView).contains("Arvo"));
        cell(a, "Arvo").performClick();
        View caption = a.composeView.getChildAt(0);
        caption.performClick();
        // A caption whose font is not yet present asks to download it, giving the name and size.
        // Cancel hides the tip, and tapping again shows it once more.
        assertTrue(shownText(a.fontDownloadTipView).contains("Arvo (39 KB)"));
        a.findViewById(R.id.font_tip_cancel).performClick();
        await(() -> a.fontDownloadTipView.getVisibility() == View.INVISIBLE);
        caption.performClick();
        assertEquals(View.VISIBLE, a.fontDownloadTipView.getVisibility());
        server.stop(0);
        // With the server down the download fails with a toast. After a restart it succeeds: the
        // tip hides, the caption re-measures with the new font, and the keyboard opens.
        a.findViewById(R.id.font_tip_download).performClick();
        await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        server = ContentServer.start(0);
        pointAppAt(server.getAddress().getPort());
        int width = caption.getWidth();
        a.findViewById(R.id.font_tip_download).performClick();
        await(() -> a.fontDownloadTipView.getVisibility() == View.INVISIBLE && caption.getWidth() != width);
        assertTrue(shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void acceptRendersCaptionsAtPhotoSizeAndReturnsOk() throws Exception {
        // Mounted storage lets the save reach the public Pictures folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Face Swap Stickers");
        dir.getParentFile().mkdirs();
        dir.createNewFile(); // a file where the folder should be: the first save fails
        ProEditZongYiActivity a = open(intent().putExtra("KDOWNLOADRESID", 111));
        await(() -> a.composeView.getChildCount() == 1 && a.composeView.getChildAt(0).getWidth() > 0);
        View c = a.composeView.getChildAt(0);
        a.findViewById(R.id.action_accept).performClick();
        await(() -> "Failed to save image".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save the progress mask is hidden again, so Accept can be pressed once
        // more.
        assertEquals(View.INVISIBLE, a.indicateMask.getVisibility());
        dir.delete();
        a.findViewById(R.id.action_accept).performClick();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The output keeps the photo's 400x300 size, and a corner pixel is still the photo's blue.
        Bitmap out = ImageSaveManager.getInstance().getCurrentBitmap();
        assertEquals(400, out.getWidth());
        assertEquals(300, out.getHeight());
        assertEquals(Color.BLUE, out.getPixel(5, 5));
        // The view is 320 px wide, so 400 / 320 = 1.25. A caption at left 100 and width 120 is
        // sampled at x = (100 + 60) * 1.25 = 200, two view pixels below its top.
        float s = 400 / 320f; // photo pixels per view pixel
        assertEquals(Color.parseColor("#D32F2F"), out.getPixel((int) ((c.getLeft() + c.getWidth() / 2) * s), (int) ((c.getTop() + 2) * s)));
    }

    @Test
    public void directShareOpensShareScreenWithScannedFile() throws Exception {
        // With direct share, Accept opens the share screen with the saved file, and the file's
        // path has been handed to the media scanner.
        ProEditZongYiActivity a = open(intent().putExtra("KDOWNLOADRESID", 111).putExtra(ProEditZongYiActivity.DIRECT_SHARE_KEY, true));
        await(() -> a.composeView.getChildCount() == 1);
        a.findViewById(R.id.action_accept).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewPhotoShareActivity.class.getName(), next.getComponent().getClassName());
        Uri uri = Uri.parse(next.getStringExtra("PhotoShareActivity_ToShareImageUri"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(uri.getPath()));
        NewPhotoShareActivity share = Robolectric.buildActivity(NewPhotoShareActivity.class, next).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());
        share.findViewById(R.id.share_button).performClick();
        // The started intent holds the send intent under EXTRA_INTENT, as a chooser intent does.
        // That send intent carries the same file uri as its stream.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void directSaveCropsGivenImageAndOpensCameraScreenWithFile() throws Exception {
        // The given image is a JPEG of the same blue photo, passed by file uri together with the
        // direct-save flag.
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ProEditZongYiActivity a = open(intent().putExtra("KDOWNLOADRESID", 111)
                .putExtra("KISDERECTEDTOSAVE_STRING", true).putExtra("KIMAGEURI", Uri.fromFile(jpeg).toString()));
        await(() -> a.composeView.getChildCount() == 1);
        a.findViewById(R.id.action_accept).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        // Direct save closes this screen and opens the camera screen with a file under SAVE_DIR,
        // shown 400 px wide.
        assertEquals(VideoStickerCamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(next.getStringExtra("FileName").startsWith(Constants.SAVE_DIR));
        VideoStickerCamActivity cam = Robolectric.buildActivity(VideoStickerCamActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) cam.findViewById(R.id.saved_image)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
    }

    @Test
    public void shareBroadcastUnlocksStyleInLibrary() throws Exception {
        ProEditZongYiActivity a = open(intent());
        await(() -> shownText(a.libraryView).contains("Share to unlock"));
        // The style id is sent as a string, yet it is stored as shared under the number 203. The
        // locked cell then shows its name instead of the unlock prompt.
        a.sendBroadcast(new Intent("ACTION_MAG_MATERIAL_SHARETOWECHAT").putExtra("sharesucceed", true).putExtra("shareInfoStyleId", "203"));
        idle();
        assertTrue(StickerShareHelper.isStyleShared(203));
        assertTrue(shownText(a.libraryView).contains("Gold"));
        assertFalse(shownText(a.libraryView).contains("Share to unlock"));
    }

    @Test
    public void backClosesLibraryThenInputThenScreen() throws Exception {
        ProEditZongYiActivity a = open(intent().putExtra("KDOWNLOADRESID", 101));
        await(() -> a.composeView.getChildCount() == 1);
        // With a caption already added, the banner container is GONE.
        assertEquals(View.GONE, a.bannerContainer.getVisibility());
        a.addButton.performClick();
        assertEquals(View.VISIBLE, a.libraryView.getVisibility());
        // Back first closes the library, which hides after a delay, hence the wait. Next it closes
        // the text input without finishing. Only the third press finishes with RESULT_CANCELED.
        back(a);
        await(() -> a.libraryView.getVisibility() == View.INVISIBLE);
        a.composeView.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.textInputView.getVisibility());
        back(a);
        assertEquals(View.INVISIBLE, a.textInputView.getVisibility());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
