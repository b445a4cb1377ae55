/*
 * Loads one photo, runs a face makeup engine on it, and lets the user pick a look, set its
 * strength and switch face parts on or off before saving the result. The photo comes from intent
 * extras or a shared image stream. It is scaled down to a limit chosen from CPU count and memory
 * and kept as originalBitmap; each render copies that original and draws the engine output onto
 * the copy, which becomes currentBitmap. Engine jobs run on one single-thread executor, so init,
 * apply, refresh and release happen in the order they are queued, and results are shown on the UI
 * thread behind a progress dialog. When no face is found, a dialog leads to a fragment for marking
 * the eyes by hand; a second fragment offers fine adjustment through a callback that exposes the
 * engine and both bitmaps. The Next button saves the shown bitmap through ImageSaveManager and
 * finishes with RESULT_OK.
 */
package com.brinedor.beautyui.newui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.NewTouchImageView;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.makeup.MakeUpAdjustDetailFragment;
import com.brinedor.makeup.MakeUpPartSelectedView;
import com.brinedor.makeup.MakeUpThemeDetailScrollView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.MakeUpEngine;
import unnamed.MakeUpTheme;
import unnamed.MakeUpGroup;
import unnamed.MakeUpLook;
import unnamed.StorageFiles;
import unnamed.ImageSaveManager;
import unnamed.BitmapUtils;
import unnamed.LoadingDialog;
import unnamed.FacePoint;
import unnamed.MakeUpThemeType;
import unnamed.MakeUpOperation;
import unnamed.Analytics;
import unnamed.MakeUpCallback;
import unnamed.MakeUpPartState;
import unnamed.MakeUpDataManager;
import unnamed.ImageCropTask;

public class FotoMakeUpActivity extends FullscreenActivity {
    static {
        // Constructs one engine object when the class is first loaded, before onCreate of any
        // instance runs; the object is not kept anywhere.
        new MakeUpEngine();
    }

    /**
     * Log tag used when the strength is printed on look selection.
     */
    private final String logTag = "FotoMakeUpActivity";
    /**
     * Tag under which the manual find-face fragment is added in showManualFindFace.
     */
    private final String basicBeautyTag = "basicbeauty";
    private final String mainFragmentTag = "mainfrag";

    /**
     * Extra that picks the image source in onCreate. 1 takes the current bitmap from
     * ImageSaveManager. 2 decodes the uri under selectedImageUriKey. Any other value, 0 by
     * default, also decodes that uri but lets an ACTION_SEND image stream replace it.
     */
    public static String sourceFromKey = "sorce_from_where";
    /**
     * Extra holding the image uri as a string; read for source 2 and for the default source.
     */
    public static String selectedImageUriKey = "FotoBeautyActivity_SelectedImageUri";
    public static String needReturnUriKey = "FotoBeautyActivity_NeedReturnUri";
    public static String returnImageUriKey = "FotoBeautyActivity_ReturnImageUri";
    public static String presetFilterSelectKey = "preset_filter_select";
    public static String presetSoftSelectKey = "preset_soft_select";
    /**
     * Extra read into useForFlurry, 0 when absent.
     */
    public static String useForFlurryKey = "use_for_flurry";
    public static String saveThreeSuccessKey = "save_three_success";
    public static String threeUriKey = "activitycamera_threeuri";

    private ImageView backImageView;
    private Button partButton;
    private MakeUpThemeDetailScrollView themeDetailScrollView;
    private FrameLayout seekBarContainer;
    private FrameLayout rightButtonContainer;
    private FrameLayout leftButtonContainer;

    private Button partSelectedButton;
    private MakeUpPartSelectedView partSelectedView;

    private SeekBar makeUpSeekBar;

    private ImageView nextButton;

    private String sourceTag;
    private TextView titleView;
    private FrameLayout imageAreaLayout;
    private NewTouchImageView touchImageView;
    private FrameLayout waitingContainer;
    private Button compareButton;
    private String currentLookName;

    /**
     * Set in onCreate when the intent carries MNewFotoBeautyActivity.needReturnUriKey, whatever
     * its value.
     */
    private boolean needReturnResult = false;
    private boolean startCameraFromShortcut = false;
    private boolean useDefaultBackground = false;
    private int useForFlurry;

    /**
     * Created in onCreate only after a source image was loaded; it is null before that, which is
     * why the worker jobs check it.
     */
    private MakeUpEngine makeUpEngine = null;

    /**
     * Decoded source photo; every render copies it rather than drawing on it, so effects start
     * from the same pixels each time.
     */
    private Bitmap originalBitmap;
    /**
     * Bitmap on screen: the latest rendered copy, or the bitmap handed back by the adjust
     * fragment's save.
     */
    private Bitmap currentBitmap;
    /**
     * Single worker thread shared by the init, apply, refresh and release jobs, so the engine is
     * used by one job at a time, in submission order.
     */
    private ExecutorService workExecutor = Executors.newSingleThreadExecutor();

    /**
     * Themes of the chosen look, replaced as a whole on each selection; getEnabledThemes filters a
     * copy and leaves this list as it is.
     */
    private ArrayList<MakeUpTheme> selectedThemes = new ArrayList<MakeUpTheme>();

    /**
     * Face part switches; the object handed to the part view in onCreate is updated in place
     * through copyFrom rather than replaced.
     */
    private MakeUpPartState partState = new MakeUpPartState();

    /**
     * Offset of the chosen look, passed unchanged to every applyThemes and refreshThemes call.
     */
    private float makeUpOffset = 0.0f;
    /**
     * Makeup strength from 0 to 1; the seek bar shows it as progress times 100, so 0.7 appears as
     * 70 when the bar's max is 100.
     */
    private float makeUpValue = 0.7f;

    private MakeUpThemeDetailScrollView.Listener themeDetailListener = new MakeUpThemeDetailScrollView.Listener() {
        @Override
        public void onItemSelected(Object itemObj) {
            // Clearing first makes the new look replace the previous look's themes instead of
            // adding to them.
            selectedThemes.clear();
            MakeUpLook lookObj = (MakeUpLook) itemObj;
            currentLookName = lookObj.name;
            selectedThemes.addAll(lookObj.themes);
            // The look brings its own strength and offset, overriding whatever the user last set
            // on the bar.
            makeUpValue = lookObj.alpha;
            makeUpOffset = lookObj.offset;
            makeUpSeekBar.setProgress((int) (makeUpValue * 100));
            Log.e(logTag, "mMakeupValue = " + makeUpValue);
            // A changed theme list goes through applyMakeUp, which calls applyThemes, not the
            // refresh path.
            applyMakeUp();

            // Move the seek bar to the look's strength
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // SeekBar ignores a setProgress equal to its current value. Going to 0 first
                    // makes the move to the strength a real change even when the bar already sits
                    // there.
                    makeUpSeekBar.setProgress(0);
                    makeUpSeekBar.setProgress((int) (makeUpValue * 100));
                }
            });
        }

        @Override
        public void onScrollStarted() {
        }

        @Override
        public void onScrollStopped() {

        }
    };

    /**
     * Acts only when the finger lifts, so one render runs per drag instead of one per progress
     * step.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == makeUpSeekBar) {
                Map<String, String> parma = new HashMap<String, String>();
                // Example: progress 45 is logged as 0.45.
                parma.put("MakeUpSeekBarValue", "" + seekBar.getProgress() / 100.0f);
                FlurryAgent.logEvent("BaseSeekBarValueChanged", parma);

                makeUpValue = seekBar.getProgress() / 100.0f;
            }

            // Runs for any bar using this listener, even when the value did not change; it calls
            // refreshThemes with the same theme list instead of applyThemes.
            refreshMakeUp();
        }
    };

    private MakeUpPartSelectedView.OnPartStateChangedListener partSelectedListener = new MakeUpPartSelectedView.OnPartStateChangedListener() {
        @Override
        public void onPartStateChanged(MakeUpPartState state) {
            // Copies into the existing partState so getEnabledThemes sees the new switches, then
            // re-renders through applyMakeUp.
            partState.copyFrom(state);
            applyMakeUp();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) { //获取当前点击的按钮内容
                case R.id.btnpartselected: {
                    FlurryAgent.logEvent("MakeUp_Part_Clicked");

                    // The selected state of partButton records whether the part panel is open;
                    // each click flips it.
                    partButton.setSelected(!partButton.isSelected());
                    if (partButton.isSelected()) {
                        partSelectedView.setVisibility(View.VISIBLE);
                        // Grows the panel vertically from 0 to full height over 300 ms, pivoting
                        // at its top edge by default; the else branch sets it invisible first and
                        // runs the reverse, shrinking animation.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 0f, 1f);
                        scaleAnimation.setDuration(300);

                        partSelectedView.startAnimation(scaleAnimation);
                    } else {
                        partSelectedView.setVisibility(View.INVISIBLE);
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 1f, 0f);
                        scaleAnimation.setDuration(300);

                        partSelectedView.startAnimation(scaleAnimation);
                    }
                }
                break;
                case R.id.btnnext: {
                    // Saves the bitmap now on screen and finishes; see startCrop.
                    startCrop();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The speed test runs synchronously on the UI thread before the layout is set, so its
        // result is in preferences when initEngine reads it later.
        checkDeviceSpeed();

        setContentView(R.layout.activity_makeup);

        imageAreaLayout = (FrameLayout) findViewById(R.id.ly_imgae_area);
        touchImageView = (NewTouchImageView) findViewById(R.id.imageview_touch);
        waitingContainer = (FrameLayout) findViewById(R.id.waittingcontainer);
        compareButton = (Button) findViewById(R.id.btncompare);

        backImageView = (ImageView) findViewById(R.id.btnback);
        partButton = (Button) findViewById(R.id.btnpart);
        themeDetailScrollView = (MakeUpThemeDetailScrollView) findViewById(R.id.view_themedetail);

        seekBarContainer = (FrameLayout) findViewById(R.id.seekbarcontainer);
        rightButtonContainer = (FrameLayout) findViewById(R.id.rbbtncontainer);
        leftButtonContainer = (FrameLayout) findViewById(R.id.leftbtncontainer);

        partSelectedButton = (Button) findViewById(R.id.btnpartselected);
        partSelectedView = (MakeUpPartSelectedView) findViewById(R.id.viewpartselected);

        makeUpSeekBar = (SeekBar) findViewById(R.id.seekbar_caizhuang);

        nextButton = (ImageView) findViewById(R.id.btnnext);
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views that use the same drawable resource.
        nextButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.unselected_bg), PorterDuff.Mode.SRC_IN);

        titleView = (TextView) findViewById(R.id.caizhuang);
        titleView.setText(R.string.caizhuang);

        partButton.setText(R.string.weitiao);
        compareButton.setText(R.string.compare_string);

        partSelectedButton.setText(R.string.part);

        // The panel starts hidden and is shown by the part toggle in clickListener.
        partSelectedView.initSetting(partState, partSelectedListener);
        partSelectedView.setVisibility(View.INVISIBLE);

        makeUpSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Scales the default strength to the bar's max, so 0.7 with max 100 gives 70. The listener
        // set just before acts only on touch release, so this triggers no render.
        makeUpSeekBar.setProgress((int) (makeUpValue * makeUpSeekBar.getMax()));


        partSelectedButton.setOnClickListener(clickListener);
        // The image view takes no touches itself; touchListener on the surrounding layout forwards
        // each event to it.
        touchImageView.setClickable(false);


        nextButton.setOnClickListener(clickListener);

        imageAreaLayout.setOnTouchListener(touchListener);

        themeDetailScrollView.setListener(themeDetailListener);

        backImageView.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("MakeUP_Back_Clicked");
                cancelAndExit();
            }
        });

        partButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the adjust fragment with the currently enabled themes, not the look's full
                // list.
                showAdjustFragment(getEnabledThemes(), makeUpValue, partState);
            }
        });

        // 默认为静止画面(即不应显示原图)，如果需要touch，再显示原图
        waitingContainer.setVisibility(View.GONE);
        // Holding the compare button shows the original; releasing it restores the rendered
        // result.
        compareButton.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FlurryAgent.logEvent("MakeUp_BtnCompare_Clicked_Down");

                        // Reads the original from ImageSaveManager, which onCreate set up with
                        // originalBitmap; when it holds none, the screen does not change.
                        Bitmap originbmp = ImageSaveManager.getInstance().getOriginalBitmap();

                        if (originbmp != null) {
                            touchImageView.setImageBitmap(originbmp);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;

                    // Up, cancel and any other action restore currentBitmap after 300 ms, so even
                    // a quick tap shows the original briefly.
                    default: {
                        FlurryAgent.logEvent("MakeUp_Btncompare_Clicked_Up");
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                touchImageView.setImageBitmap(currentBitmap);
                            }
                        }, 300);

                    }
                }

                // Consuming ACTION_DOWN is what lets this view receive the later up event.
                return true;
            }
        });


        // Each early return below finishes the activity before any engine is created or
        // initialized.
        if (originalBitmap == null) {
            useDefaultBackground = false;

            if (!useDefaultBackground) {
                Bundle bundle = getIntent().getExtras();
                String action = getIntent().getAction();
                String type = getIntent().getType();

                // Without extras there is no image to work on.
                if (bundle == null) {
                    finish();
                    return;
                }

                sourceTag = bundle.getString(MNewFotoBeautyActivity.sourceTagKey);
                startCameraFromShortcut = bundle.getBoolean("StartCameraFromShortCut");
                useForFlurry = bundle.getInt(useForFlurryKey, 0);

                int sorceFrom = bundle.getInt(sourceFromKey, 0);
                // Source 1 reuses the bitmap already held by ImageSaveManager without decoding
                // anything.
                if (sorceFrom == 1) {
                    originalBitmap = ImageSaveManager.getInstance().getCurrentBitmap();
                } else if (sorceFrom == 2) {
                    String uriString = bundle.getString(selectedImageUriKey);

                    Uri uri = Uri.parse(uriString);
                    originalBitmap = loadSelectedBitmap(uri);

                } else {
                    String uriString = bundle.getString(selectedImageUriKey);

                    // Only the presence of this extra matters, not its value.
                    if (bundle.getString(MNewFotoBeautyActivity.needReturnUriKey) != null) {
                        needReturnResult = true;
                    }
                    // A share intent with an image type swaps in its EXTRA_STREAM uri; a share
                    // without a stream ends the activity.
                    if (Intent.ACTION_SEND.equals(action) && type != null) {
                        if (type.startsWith("image/")) {
                            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                            if (imageUri == null) {
                                finish();
                                return;
                            } else {

                                uriString = imageUri.toString();
                            }
                        }
                    }

                    // Reached when neither the extra nor a share intent supplied a uri.
                    if (uriString == null) {
                        finish();
                        return;
                    }

                    Uri uri = Uri.parse(uriString);
                    originalBitmap = loadSelectedBitmap(uri);

                }
            } else {
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gr_bg);
            }

            // loadSelectedBitmap returns null when decoding fails, so an unreadable uri ends the
            // activity here.
            if (originalBitmap == null) {
                finish();
                return;
            }

            // Both fields point at the same bitmap until the first render makes a copy.
            currentBitmap = originalBitmap;
            // Registers the source with ImageSaveManager; the compare button reads the original
            // back from it.
            ImageSaveManager.getInstance().setImage(originalBitmap, null, false, null);
            touchImageView.setImageBitmap(currentBitmap);
        }


        // initEngine queues init first on the single worker, so any apply, refresh or release job
        // queued later runs after it.
        makeUpEngine = new MakeUpEngine();
        initEngine();

        // Waits for the first layout so the view has its final size when setUseMatrix runs; the
        // listener removes itself, so this happens once.
        touchImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 on; older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    touchImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    touchImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                touchImageView.setUseMatrix();
            }
        });
    }

    /**
     * Callback handed to the adjust fragment: it exposes the engine and both bitmaps and takes
     * back the fine-tuned result.
     */
    private MakeUpCallback adjustListener = new MakeUpCallback() {
        @Override
        public MakeUpEngine getMakeUpEngine() {
            return makeUpEngine;
        }

        @Override
        public Bitmap getCurrentBitmap() {
            return currentBitmap;
        }

        @Override
        public Bitmap getOriginalBitmap() {
            return originalBitmap;
        }

        @Override
        public void onSave(Bitmap bitmap) {
            FlurryAgent.logEvent("Fine-tune_Save_clicked");
            getSupportFragmentManager();
            // The saved bitmap becomes the shown and current one while originalBitmap is kept, so
            // a later apply or refresh renders from the original again and replaces it.
            touchImageView.setImageBitmap(bitmap);
            currentBitmap = bitmap;
            popBackStackOrFinish();
        }

        @Override
        public void onBack() {
            FlurryAgent.logEvent("Fine-tune_Back_Clikced");
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() == 1) {
            }

            // Pops the fragment, or finishes the activity when the back stack is empty.
            popBackStackOrFinish();
        }
    };

    /**
     * Queues the release behind any pending engine job, then finishes on the UI thread with
     * RESULT_CANCELED and a fade out.
     */
    private void cancelAndExit() {
        showProgressDialog();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null)
                    makeUpEngine.release();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);
                        dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * The worker updates the engine with the enabled themes, strength and offset; then the UI
     * thread draws into a fresh mutable ARGB_8888 copy of the original, so effects never stack
     * over an earlier render.
     */
    private void applyMakeUp() {
        showProgressDialog();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.applyThemes(getEnabledThemes(), makeUpValue, false, makeUpOffset);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs after the engine job, because the job posts it only once it
                        // has finished.
                        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        makeUpEngine.drawTo(currentBitmap);
                        touchImageView.setImageBitmap(currentBitmap);
                        dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Same flow as applyMakeUp but calls refreshThemes; used after a strength change, when the
     * theme list has not changed.
     */
    private void refreshMakeUp() {
        showProgressDialog();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null) {
                    makeUpEngine.refreshThemes(getEnabledThemes(), makeUpValue, false, makeUpOffset);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        makeUpEngine.drawTo(currentBitmap);
                        touchImageView.setImageBitmap(currentBitmap);
                        dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Returns a new list holding the selected themes minus those whose face part is switched off.
     * Example: with lips off, [EYESHADOW, LIPSTICK, BLUSH] becomes [EYESHADOW, BLUSH].
     */
    private ArrayList<MakeUpTheme> getEnabledThemes() {
        ArrayList<MakeUpTheme> tempMakeupthemes = new ArrayList<MakeUpTheme>();

        tempMakeupthemes.addAll(selectedThemes);

        // Walking from the end keeps the indices still to visit valid after a removal.
        for (int i = tempMakeupthemes.size() - 1; i >= 0; i--) {
            MakeUpTheme theme = tempMakeupthemes.get(i);

            // The eyes switch covers four types: eyeshadow, eyeliner, eyelash and eyebrow. Types
            // not named in these checks are never removed.
            if ((!partState.eyesEnabled) && (theme.type == MakeUpThemeType.EYESHADOW ||
                    theme.type == MakeUpThemeType.EYELINER ||
                    theme.type == MakeUpThemeType.EYELASH ||
                    theme.type == MakeUpThemeType.EYEBROW)) {
                tempMakeupthemes.remove(theme);
            } else if (!partState.lipsEnabled && theme.type == MakeUpThemeType.LIPSTICK) {
                tempMakeupthemes.remove(theme);
            } else if (!partState.blushEnabled && theme.type == MakeUpThemeType.BLUSH) {
                tempMakeupthemes.remove(theme);
            } else if (!partState.foundationEnabled && theme.type == MakeUpThemeType.FOUNDATION) {
                tempMakeupthemes.remove(theme);
            }
        }

        return tempMakeupthemes;
    }

    /**
     * Dismisses any open dialog before showing a new one, so at most one progress dialog exists.
     * Cancelling it only clears the field; the worker job keeps going.
     */
    private void showProgressDialog() {
        String progressMessage = getResources().getString(R.string.processing_tip);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = LoadingDialog.show(this, progressMessage, true, false, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissProgressDialog();
            }
        }, false);
    }

    /**
     * Does nothing when no dialog is open; clearing the field lets later calls see that none is
     * showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Benchmarks the engine on a 200x200 gray bitmap once per launch, until the device is marked
     * fast or 100 runs are counted; results go to the private "setting" preferences.
     */
    private void checkDeviceSpeed() {
        try {
            SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            int checkcount = settings.getInt("checkcount", 0);
            if (checkcount < 100) {
                boolean isfastphone = settings.getBoolean("isfastphone", false);
                if (!isfastphone) {
                    Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawColor(Color.GRAY);

                    MakeUpEngine speedTestEngine = new MakeUpEngine();
                    speedTestEngine.init(getAssets(), bmp);
                    speedTestEngine.setFastMode(true);

                    // Measures thread CPU time, not wall time, so time spent blocked or preempted
                    // is not counted; the release call falls inside the measured span.
                    long startTime = Debug.threadCpuTimeNanos();

                    speedTestEngine.process(MakeUpOperation.SPEED_TEST, null);

                    speedTestEngine.release();

                    long endTime = Debug.threadCpuTimeNanos();

                    // Converts nanoseconds to milliseconds: 150,000,000 ns gives 150 ms, under the
                    // 200 ms limit, so the device is marked fast and later launches skip the test.
                    long totalTime = (endTime - startTime) / 1000 / 1000;
                    if (totalTime < 200) {
                        ed.putBoolean("isfastphone", true);
                        ed.apply();
                    }
                    // The count rises on every run, fast or not, so a slow device stops testing
                    // after 100 launches.
                    ed.putInt("checkcount", checkcount + 1);
                    ed.apply();
                }
            }
        } catch (Exception e) {
            // Any failure is printed and reported to Crashlytics instead of stopping onCreate.
            e.printStackTrace();
            Crashlytics.logException(e);
            if (makeUpEngine != null)
                makeUpEngine.setFastMode(false);
        }
    }

    /**
     * Initializes the engine on the worker with the original photo, prepares the first detected
     * face and applies the stored speed flag. The UI thread then asks for manual face marking when
     * no face was found, or fills the look list.
     */
    private void initEngine() {
        showProgressDialog();
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                makeUpEngine.init(getAssets(), originalBitmap);
                int faceCount = makeUpEngine.getFaceCount();
                if (faceCount > 0) {
                    // Only the face at index 0 is used, even when several are detected.
                    makeUpEngine.selectFace(0);
                    makeUpEngine.process(MakeUpOperation.PREPARE_FACE, null);
                }

                SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
                boolean isFastPhone = setting.getBoolean("isfastphone", false);
                makeUpEngine.setFastMode(isFastPhone);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The face count is read again after PREPARE_FACE; zero or less opens the
                        // dialog.
                        if (makeUpEngine.getFaceCount() <= 0) {
                            showDefectFaceDialog();
                        } else {
                            loadMakeUpGroups();
                        }
                        dismissProgressDialog();
                    }
                });
            }
        });
    }

    /**
     * Needs at least one group, since the first group's name is logged.
     */
    private void loadMakeUpGroups() {
        ArrayList<MakeUpGroup> groups = MakeUpDataManager.getInstance().getGroups(this);
        loadThemeGroups(groups);

        Map<String, String> parma = new HashMap<String, String>();
        parma.put("MakeUpGroupName", groups.get(0).name);
        FlurryAgent.logEvent("MakeUpGroupSelected", parma);
    }

    /**
     * Flattens the looks of every group into one list in group order, skipping groups with no
     * looks, and passes currentLookName along; that name is null until a look is picked.
     */
    private void loadThemeGroups(final ArrayList<MakeUpGroup> makeUpGroups) {
        if (makeUpGroups == null) {
            return;
        }

        ArrayList<MakeUpLook> totalList = new ArrayList<MakeUpLook>();

        for (int i = 0; i < makeUpGroups.size(); ++i) {
            MakeUpGroup tempGroup = makeUpGroups.get(i);

            ArrayList<MakeUpLook> grouplist = MakeUpDataManager.getInstance().getLooks(tempGroup.name);
            if (grouplist != null) {
                totalList.addAll(grouplist);
            }
        }

        themeDetailScrollView.resetItemList(totalList, false, currentLookName);

    }

    /**
     * Chooses the longest side allowed from CPU count and total memory, then decodes, returning
     * null instead of throwing on any failure. Examples: one core with memory 250 gives 300; four
     * cores with 1000 give 960; four cores with 1500 give 1280.
     */
    public Bitmap loadSelectedBitmap(Uri selectedUri) {
        int cpu_amount = StorageFiles.getCpuCount();
        int memory_amount = StorageFiles.getTotalMemory();
        int maxLength = 640;
        if (cpu_amount == 1) {
            if (memory_amount < 300) {
                maxLength = 300;
            } else if (memory_amount < 600) {
                maxLength = 640;
            } else {
                maxLength = 640;
            }
        } else {
            if (memory_amount < 900) {
                maxLength = 800;
            } else if (memory_amount < 1200) {
                maxLength = 960;
            } else {
                maxLength = 1280;
            }
        }

        Bitmap tmpBmp = null;
        try {
            tmpBmp = decodeScaledBitmap(selectedUri, maxLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpBmp;
    }

    /**
     * Reads the rotation from EXIF for file uris or from MediaStore for content uris, decodes a
     * sampled bitmap, turns it upright, scales its longest side down to KMaxPix and makes both
     * sides even.
     */
    private Bitmap decodeScaledBitmap(Uri itemUri, int KMaxPix) throws Exception {
        // -1 means unknown; schemes other than file and content keep it, and rotation is skipped.
        int orientation = -1;
        String targetScheme = itemUri.getScheme();
        if (targetScheme.equalsIgnoreCase("file")) {

            ExifInterface exif = new ExifInterface(
                    itemUri.getPath());
            int exifrotation = (exif
                    .getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL));
            orientation = (int) ImageCropTask.exifToDegrees(exifrotation);
        } else if (targetScheme.equalsIgnoreCase("content")) {
            orientation = queryImageOrientation(this, itemUri);
        }


        // Two separate streams over the same uri are handed to the decoder.
        Bitmap bitMap = BitmapUtils.decodeSampledBitmap(
                getContentResolver().openInputStream(
                        itemUri),
                getContentResolver().openInputStream(
                        itemUri), KMaxPix, KMaxPix);

        // Rotation is skipped for 0 and unknown. createBitmap sizes the result to the rotated
        // bounds, so a 90 degree turn swaps width and height.
        if (orientation != -1 && orientation != 0) {
            Bitmap oriBmp = bitMap;
            Matrix m = new Matrix();
            m.setRotate(orientation, oriBmp.getWidth(),
                    oriBmp.getHeight());
            bitMap = Bitmap.createBitmap(oriBmp, 0, 0,
                    oriBmp.getWidth(), oriBmp.getHeight(), m,
                    true);
        }

        int cropWidth = bitMap.getWidth();
        int cropHeight = bitMap.getHeight();
        // Example with KMaxPix 960: a 1500x1000 bitmap has ratio 1.5, so the width becomes 960 and
        // the height 960 / 1.5 = 640; a 1000x1500 one becomes 640x960.
        if (bitMap != null
                && Math.max(bitMap.getWidth(), bitMap.getHeight()) > KMaxPix) {
            float scale = (float) bitMap.getWidth() / bitMap.getHeight();
            if (scale > 1.0f) {
                cropWidth = cropWidth > KMaxPix ? KMaxPix : cropWidth;
                cropHeight = (int) (cropWidth / scale);
            } else {
                cropHeight = cropHeight > KMaxPix ? KMaxPix : cropHeight;
                cropWidth = (int) (cropHeight * scale);
            }

        }

        // An odd side loses one pixel, so 1000x667 becomes 1000x666.
        if (cropWidth % 2 != 0 || cropHeight % 2 != 0) {
            if (cropWidth % 2 != 0)
                cropWidth -= 1;
            if (cropHeight % 2 != 0)
                cropHeight -= 1;
        }
        return Bitmap.createScaledBitmap(bitMap, cropWidth,
                cropHeight, true);
    }

    /**
     * Returns the MediaStore orientation in degrees, or -1 when the query gives no cursor or no
     * row; the finally block closes the cursor on every path, including the early returns.
     */
    protected static int queryImageOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(photoUri,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor == null) {
                return -1;
            }

            if (!cursor.moveToFirst()) {
                return -1;
            }

            return cursor.getInt(0);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the adjust fragment only while the back stack is empty, so repeated taps open at most
     * one; commitAllowingStateLoss lets it commit even after state has been saved.
     */
    private void showAdjustFragment(ArrayList<MakeUpTheme> themes, float alpha, MakeUpPartState state) {
        FlurryAgent.logEvent("Fine—tune_Clicked");

        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() < 1) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            MakeUpAdjustDetailFragment frag = MakeUpAdjustDetailFragment.newInstance(themes, alpha, state);
            frag.setCallback(adjustListener);
            fragmentTransaction.setCustomAnimations(0, R.anim.fade_out, 0, R.anim.fade_out);
            fragmentTransaction.add(R.id.content_frame, frag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Listener of the manual face fragment: confirmed eye centers go to the engine and the look
     * list is loaded; going back leaves the activity.
     */
    private MNewFindFaceFragment.Listener findFaceListener = new MNewFindFaceFragment.Listener() {

        @Override
        public void onEyesConfirmed(PointF leftEyeCenter, PointF rightEyeCenter) {
            FlurryAgent.logEvent("Manual_Find_Face_Save_Clicked");
            // The fragment is closed before the engine receives the points.
            popBackStackOrFinish();
            if (makeUpEngine != null) {
                FacePoint leftE = new FacePoint();
                leftE.setX(leftEyeCenter.x);
                leftE.setY(leftEyeCenter.y);

                FacePoint rightE = new FacePoint();
                rightE.setX(rightEyeCenter.x);
                rightE.setY(rightEyeCenter.y);

                makeUpEngine.setEyeCenters(leftE, rightE);
                loadMakeUpGroups();
            }
        }

        @Override
        public Bitmap getBitmap() {
            // The fragment marks the eyes on whatever bitmap is currently shown.
            return currentBitmap;
        }

        @Override
        public void onBack() {
            FlurryAgent.logEvent("Manual_Find_Face_Back_Clicked");
            cancelAndExit();
        }
    };

    /**
     * Adds the face fragment under basicBeautyTag on the back stack, so popBackStackOrFinish can
     * remove it.
     */
    private void showManualFindFace() {
        FlurryAgent.logEvent("Manual_Find_Face_Clicked");
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        MNewFindFaceFragment frag = MNewFindFaceFragment.newInstance();
        frag.setListener(findFaceListener);
        fragmentTransaction.setCustomAnimations(0, R.anim.fade_out, 0, R.anim.fade_out);
        fragmentTransaction.add(R.id.content_frame, frag, basicBeautyTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Pops the newest back stack entry by its id, inclusive, so only that fragment is removed;
     * with an empty stack the activity finishes.
     */
    public void popBackStackOrFinish() {
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan.getBackStackEntryCount() > 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragMan.popBackStack(fragMan.getBackStackEntryAt(fragMan.getBackStackEntryCount() - 1).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    /**
     * Returns the last fragment the manager lists, or null when there is none.
     */
    private Fragment getTopFragment() {
        Fragment f = null;
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                f = fragments.get(fragments.size() - 1);
            }
        }

        return f;
    }

    /**
     * Reads the image view's bitmap on a new thread, then saves it on the UI thread; what gets
     * saved is what is on screen at that moment.
     */
    private void startCrop() {
        Analytics.logEvent("Crop");
        try {

            showProgressDialog();

            new Thread(new Runnable() {
                public void run() {
                    // Casts the view's drawable to BitmapDrawable, the type setImageBitmap
                    // installs.
                    final Bitmap tempbmp = ((BitmapDrawable) touchImageView.getDrawable()).getBitmap();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            saveAndFinish(tempbmp);
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        }
    }

    /**
     * Builds the dialog only when none is open. OK opens manual face marking and Cancel finishes
     * the activity; both clear the field so the dialog can be built again.
     */
    protected void showDefectFaceDialog() {
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getText(R.string.tip_defect_face));
            builder.setTitle(getText(R.string.tip));

            builder.setPositiveButton(getText(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showManualFindFace();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            });

            builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            });

            alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * Forwards every touch on the image area to the image view and consumes it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            touchImageView.setViewTouchEvent(event);
            return true;
        }
    };

    @Override
    protected void onPause() {
        // The face dialog is closed when the activity pauses and is not rebuilt on resume;
        // clearing the field lets showDefectFaceDialog create it anew.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Face dialog; non-null means one is showing, which showDefectFaceDialog and onKeyDown rely
     * on.
     */
    private AlertDialog alertDialog;

    /**
     * The single progress dialog, or null when none is showing.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is closed here so none stays tied to the finished activity.
        dismissProgressDialog();
        // The engine is released after any job still queued, and then the worker thread ends.
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (makeUpEngine != null)
                    makeUpEngine.release();
            }
        });
        workExecutor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the face dialog is open, any key closes it and the event is reported as not
        // handled; otherwise default key handling applies.
        Fragment fragment = getTopFragment();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
            return false;
        } else if (fragment == null) {

            return super.onKeyDown(keyCode, event);

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Ignores a null or recycled bitmap; otherwise saves through ImageSaveManager and, on success,
     * finishes with RESULT_OK and a fade out.
     */
    private void saveAndFinish(final Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) {
            return;
        }

        showProgressDialog();
        ImageSaveManager.getInstance().saveImage(bmp, new ImageSaveManager.SaveCallback() {
            @Override
            public void onSaveSuccess() {
                // The success work is posted to the UI thread, since it closes the dialog and
                // finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);

                    }
                });
            }

            @Override
            public void onSaveFailed() {
                // On failure the activity stays open with the dialog closed, and a long toast is
                // shown through the application context.
                dismissProgressDialog();
                Toast.makeText(VideoStickerCamApplication.appContext, getString(R.string.save_image_fail_tip), Toast.LENGTH_LONG).show();
            }
        });
    }
}
