/*
 * Lets the user lay a big and a small line of text over one photo, pick a filter preset that also
 * restyles that text, and save the result. onCreate loads the photo either through ImageCropTask
 * from a URI extra or from getSourceBitmap on a worker thread. Both routes end in
 * setupImageLayout, which fits the preview, fills the filter thumbnails and adds the text view.
 * Filtering, thumbnails and the final render run on worker threads and post results back with
 * runOnUiThread. Tapping the text opens an editing panel laid out around the soft keyboard height,
 * which a global layout listener measures. The flags isLoading, isSaving, isTextPanelShown and
 * isBigTextSelected are shared by all these callbacks.
 */
package com.brinedor.wiw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.ad.FotoAdFactory;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.fotoproedit.activity.font.FontTFontView;
import com.brinedor.fotoproedit.view.ui.FontPreViewDialog;
import com.brinedor.fotoproedit.view.ui.ProEidtActionBarView;
import com.brinedor.global.ImageView_Color;
import com.brinedor.global.TCustomTextInputView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.wiw.view.TMultyColorView;
import com.brinedor.wiw.view.TWiwTextCenterView;
import com.brinedor.wiw.view.TWiwTextFilterItemView;
import com.brinedor.wiw.view.TWiwTextFilterScrollView;
import com.brinedor.wiw.view.TWiwTextGroupListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import unnamed.AppConfig;
import unnamed.Analytics;
import unnamed.AnalyticsTracker;
import unnamed.BitmapUtils;
import unnamed.Constants;
import unnamed.DensityUtils;
import unnamed.FilterItem;
import unnamed.FontCacheManager;
import unnamed.FontDownloadManager;
import unnamed.FontInfo;
import unnamed.ImageFilter;
import unnamed.ImageCropTask;
import unnamed.ImageFileWriter;
import unnamed.ImageSaveManager;
import unnamed.LoadingDialog;

/**
 * Every listener below is a field initialiser, so it exists before onCreate registers it, but it
 * reaches views that only exist once onCreate or setupImageLayout has run.
 */
public class TWiwActivity extends FullscreenActivity {
    FrameLayout actionBarContainer;
    /**
     * Spacer whose height animateLayoutForText grows to push the content up above an open panel
     * and shrinks back to zero on reset.
     */
    FrameLayout bottomViewContainer;
    /**
     * Parent of the preview ImageView and the text overlay; setupImageLayout resizes it to the
     * photo's aspect ratio and animateLayoutForText shifts its top margin.
     */
    FrameLayout contentContainer;
    /**
     * Ad banner area: set GONE in onCreate when ads are off, and hidden or shown as the text panel
     * opens and closes.
     */
    RelativeLayout bannerContainer;
    // Text group items
    List<TWiwTextGroupListView.TextItem> textGroupItems = new ArrayList<>();
    // Filter items
    List<FilterItem> filterItems = new ArrayList<>();
    /**
     * Tapping this view closes the text panel when it is open.
     */
    View maskView;
    // Views
    TWiwTextFilterScrollView filterScrollView;
    TWiwTextGroupListView textGroupList;
    // Cropping Task
    ImageCropTask imageLoadTask;
    ImageCropTask.CropCallback imageLoadListener;
    // Images
    ImageView previewImage;
    FrameLayout bottomLayout;
    TWiwTextCenterView textCenterView;
    ProEidtActionBarView actionBarView;
    // Information
    FilterItem currentFilterItem;
    /**
     * The unfiltered photo. Each filter renders from it afresh and the final render falls back to
     * it; the code never replaces it with a filtered result.
     */
    Bitmap originalBitmap;
    /**
     * Read from the ISDIRECTTOSAVE extra; decides how the image is loaded and what accept does
     * with the rendered result.
     */
    boolean isDirectToSave = false;
    /**
     * Captured when the panel first opens as containerBottomMargin plus the text's offset from the
     * bottom of its view; animateLayoutForText compares panel heights against it.
     */
    int curTextBottom;
    /**
     * Baselines set by setupImageLayout after centring; animateLayoutForText offsets from them and
     * restores them on reset.
     */
    int containerBottomMargin;
    int containerTopMargin;
    /**
     * True while the text panel (preset list or editor) is open; a first tap on the text opens the
     * preset list, later taps switch to editing.
     */
    boolean isTextPanelShown = false;
    TMultyColorView multiColorView;
    FontTFontView fontView;
    LinearLayout buttonFrame;
    FrameLayout editTextFrame;
    ImageView_Color editTextButton;
    FrameLayout editColorFrame;
    ImageView_Color editColorButton;
    FrameLayout editFontFrame;
    ImageView_Color editFontButton;
    RelativeLayout colorContainer;
    SeekBar alphaSeekBar;
    /**
     * EditText that takes focus to raise the keyboard while keyboardHeight is still 0; once the
     * keyboard is measured, focus moves to customTextInput's own field.
     */
    private EditText textEditor;
    /**
     * Its visibility gates the keyboard check in globalLayoutListener.
     */
    private RelativeLayout keyboardBottomContainer;
    TCustomTextInputView customTextInput;
    /**
     * Zero until checkKeyboardVisibility first sees the keyboard; afterwards panels are sized from
     * it and customTextInput is focused directly.
     */
    int keyboardHeight;
    /**
     * Full-size blur, computed on first use of the blur preset, reused afterwards and recycled in
     * onDestroy.
     */
    private Bitmap blurredBitmap;
    /**
     * Non-null only while the dialog is up, so showLoadingDialog never stacks a second one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Non-null while a font preview is open; onFontSelected checks it so repeated taps open only
     * one preview.
     */
    private FontPreViewDialog fontPreviewDialog;
    private FontInfo selectedFontInfo;
    LinearLayout editButtonsLayout;
    /**
     * Original width divided by displayed width, set by setupImageLayout; a 1280 px wide photo
     * shown 640 px wide gives 2.0.
     */
    float bitmapScale = 1.0f;
    float imageAspectRatio = 1.0f;
    float displayAspectRatio = 1.0f;
    /**
     * True from onCreate until setupImageLayout finds a usable bitmap; while set, filter taps and
     * accept are ignored.
     */
    boolean isLoading;
    /**
     * Selects which line the colour, alpha, font and text edits apply to; set when the user taps a
     * line to edit it.
     */
    boolean isBigTextSelected;
    /**
     * Choosing a preset pair replaces both lines at once.
     */
    TWiwTextGroupListView.GroupListener textGroupListener = new TWiwTextGroupListView.GroupListener() {
        @Override
        public void onTextGroupClicked(String strBig, String strSmall) {
            textCenterView.setContentText(strBig, strSmall);
        }
    };
    TWiwTextFilterItemView.Listener filterItemListener = new TWiwTextFilterItemView.Listener() {
        @Override
        public void onFilterItemSelected(FilterItem filterItem) {
            // A filter needs the loaded image, so a tap while it loads is ignored.
            if (!isLoading) {
                applyFilterItem(filterItem);
            }
        }
    };
    /**
     * Advanced by updateTextStyle to cycle through the preset pairs.
     */
    private int textGroupIndex = 0;
    /**
     * Set once the user confirms typed text; from then on filter changes keep the user's words and
     * only restyle them.
     */
    private boolean isTextEdited = false;
    /**
     * Reopens the text input with the colour tab selected; the field that gets focus depends on
     * whether the keyboard height is known yet.
     */
    View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            customTextInput.setVisibility(View.VISIBLE);
            keyboardBottomContainer.setVisibility(View.VISIBLE);
            colorContainer.setVisibility(View.VISIBLE);
            fontView.setVisibility(View.INVISIBLE);
            editColorButton.setSelected(true);
            editFontButton.setSelected(false);
            if (keyboardHeight > 0) {
                requestFocusAndShowKeyboard(customTextInput.getEditText());
            } else {
                requestFocusAndShowKeyboard(textEditor);
            }
        }
    };
    /**
     * The colour and font panels share space, so showing one hides the other and the tab selection
     * follows.
     */
    View.OnClickListener editColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            colorContainer.setVisibility(View.VISIBLE);
            fontView.setVisibility(View.INVISIBLE);
            editColorButton.setSelected(true);
            editFontButton.setSelected(false);
        }
    };
    View.OnClickListener editFontClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            colorContainer.setVisibility(View.INVISIBLE);
            fontView.setVisibility(View.VISIBLE);
            editColorButton.setSelected(false);
            editFontButton.setSelected(true);
        }
    };
    /**
     * Three routes: a local font is applied at once; a remote or preview-required font comes from
     * the cache when cached; otherwise a preview dialog offers a download. The typeface goes to
     * the big or the small line according to isBigTextSelected.
     */
    FontTFontView.Callback fontViewCallback = new FontTFontView.Callback() {
        @Override
        public void onFontSelected(FontInfo fontInfo) {
            selectedFontInfo = fontInfo;
            if (selectedFontInfo.isRemote || selectedFontInfo.isPreviewRequired) {
                if (FontCacheManager.getInstance().isFontCached(selectedFontInfo)) {
                    Typeface typeface = FontCacheManager.getInstance().getCachedTypeface(selectedFontInfo);
                    if (typeface != null) {
                        if (isBigTextSelected) {
                            textCenterView.setBigTextTypeface(typeface);
                        } else {
                            textCenterView.setSmallTextTypeface(typeface);
                        }
                    }
                } else {
                    // The null check keeps a second preview from opening while one is up;
                    // onDismissed clears it again.
                    if (fontPreviewDialog == null) {
                        fontPreviewDialog = FontPreViewDialog.newInstance();
                        fontPreviewDialog.setCallback(fontPreviewCallback);
                        fontPreviewDialog.setFontInfo(selectedFontInfo);
                        fontPreviewDialog.show(getSupportFragmentManager(), "preview");
                    }
                }
            } else {
                if (selectedFontInfo != null) {
                    if (isBigTextSelected) {
                        textCenterView.setBigTextTypeface(selectedFontInfo.getTypeface());
                    } else {
                        textCenterView.setSmallTextTypeface(selectedFontInfo.getTypeface());
                    }
                }
            }
        }
    };
    /**
     * Each path clears fontPreviewDialog so the next uncached font can open a fresh preview.
     */
    FontPreViewDialog.Callback fontPreviewCallback = new FontPreViewDialog.Callback() {
        @Override
        public void onDismissed() {
            fontPreviewDialog = null;
        }

        @Override
        public void onFontConfirmed(FontInfo info) {
            // The callback is detached before dismissing so this dialog no longer reports back to
            // the activity.
            fontPreviewDialog.setCallback(null);
            fontPreviewDialog.dismissAllowingStateLoss();
            fontPreviewDialog = null;
            // The callback is set on the shared manager before the download starts, and
            // isBigTextSelected is read when the download finishes, so the font lands on whichever
            // line is selected at that moment.
            FontDownloadManager.getInstance(TWiwActivity.this).setDownloadCallback(new FontDownloadManager.DownloadCallback() {
                @Override
                public void onDownloadSuccess(Typeface typeface) {
                    if (isBigTextSelected) {
                        textCenterView.setBigTextTypeface(typeface);
                    } else {
                        textCenterView.setSmallTextTypeface(typeface);
                    }
                    fontView.refreshFontList();
                }

                @Override
                public void onDownloadFailed() {
                    Toast.makeText(VideoStickerCamApplication.appContext, VideoStickerCamApplication.appContext.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                }
            });
            FontDownloadManager.getInstance(TWiwActivity.this).download(info, true);
        }

        @Override
        public void onFontRejected(Boolean isNeedToTry) {
            fontPreviewDialog.setCallback(null);
            fontPreviewDialog.dismissAllowingStateLoss();
            fontPreviewDialog = null;
        }
    };
    /**
     * Only colour selection matters here; the pick start and end hooks do nothing.
     */
    TMultyColorView.Listener multiColorListener = new TMultyColorView.Listener() {
        @Override
        public void onPickStart() {
        }

        @Override
        public void onPickEnd() {
        }

        @Override
        public void onColorSelected(int clr) {
            if (isBigTextSelected) {
                textCenterView.setBigTextColor(clr);
            } else {
                textCenterView.setSmallTextColor(clr);
            }
        }
    };
    /**
     * Drives the panel's two stages and closes the panel on a tap outside the text.
     */
    TWiwTextCenterView.Listener textCenterListener = new TWiwTextCenterView.Listener() {
        @Override
        public void onTextClicked(String tipString, boolean isBigText) {
            if (!isTextPanelShown) {
                isTextPanelShown = true;
                // Captured before any layout shift so animateLayoutForText measures from the
                // text's resting position.
                curTextBottom = getCurrentTextBottom();
                // First stage: lift the content by the preset list's height and slide the list in.
                animateLayoutForText(textGroupList.getHeight(), 300, false);
                textGroupList.setVisibility(View.VISIBLE);
                animateViewVisibility(textGroupList, R.anim.view_tag_list_push_in, 300, true);
            } else {
                // Second stage: lift the content by the colour panel plus the button row, hide the
                // preset list and open the editor on the tapped line.
                animateLayoutForText(colorContainer.getHeight() + buttonFrame.getHeight(), 300, false);
                textGroupList.setVisibility(View.INVISIBLE);
                textCenterView.setTextViewSelected(isBigText);
                keyboardBottomContainer.setVisibility(View.VISIBLE);
                customTextInput.setVisibility(View.VISIBLE);
                buttonFrame.setVisibility(View.VISIBLE);
                colorContainer.setVisibility(View.VISIBLE);
                fontView.setVisibility(View.INVISIBLE);
                editColorButton.setSelected(true);
                editFontButton.setSelected(false);

                isBigTextSelected = isBigText;
                if (isBigText) {
                    customTextInput.setMaxLength(4);
                    alphaSeekBar.setProgress(textCenterView.getBigTextItem().alpha);
                } else {
                    customTextInput.setMaxLength(20);
                    alphaSeekBar.setProgress(textCenterView.getsmallTextItem().alpha);
                }

                customTextInput.setDisplayText(tipString);
                // With the keyboard already measured, panels are sized before it opens and focus
                // goes straight to customTextInput; otherwise textEditor raises it so
                // checkKeyboardVisibility can measure it.
                if (keyboardHeight > 0) {
                    adjustForKeyboard(keyboardHeight);
                    textEditor.clearFocus();
                    requestFocusAndShowKeyboard(customTextInput.getEditText());
                } else {
                    requestFocusAndShowKeyboard(textEditor);
                }
            }
        }

        @Override
        public void onBlankClicked() {
            if (isTextPanelShown) {
                hideTextPanel();
            }
        }
    };
    /**
     * Writes the confirmed text to the selected line, marks the text as edited and closes the
     * keyboard from whichever field held focus.
     */
    TCustomTextInputView.Listener textInputListener = new TCustomTextInputView.Listener() {
        @Override
        public void onTextConfirmed(String string) {
            isTextEdited = true;
            if (isBigTextSelected) {
                textCenterView.setStrBig(string);
            } else {
                textCenterView.setStrSmall(string);
            }
            if (keyboardHeight > 0) {
                hideKeyboardFromView(customTextInput.getEditText());
                customTextInput.getEditText().clearFocus();
            } else {
                hideKeyboardFromView(textEditor);
                textEditor.clearFocus();
            }
            keyboardBottomContainer.setVisibility(View.INVISIBLE);
            customTextInput.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Set in onDestroy; stops the thumbnail chain in applyFilterPreview.
     */
    boolean isDestroyed = false;
    /**
     * Set on accept and cleared once the render finishes on the regular path, or when the
     * direct-to-save path fails; repeat accepts are ignored meanwhile.
     */
    boolean isSaving = false;
    /**
     * Fires on every layout pass; the keyboard is checked only while keyboardBottomContainer is
     * visible, which the editing paths arrange.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

       @Override
        public void onGlobalLayout() {
            if (keyboardBottomContainer.getVisibility() == View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkKeyboardVisibility();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so taps before the image is ready are ignored.
        this.isLoading = true;

        this.setContentView(R.layout.activity_proedit_wiw);
        // Must run before loadImagesFromUris, which hands imageLoadListener to the crop task.
        initImageLoadCallback();
        bottomLayout = (FrameLayout) this.findViewById(R.id.wiwbottom);
        bottomLayout.setVisibility(View.VISIBLE);
        // The bottom toolbar slides up as the screen opens.
        Animation ani = AnimationUtils.loadAnimation(this, R.anim.scenebottom_push_up_in);
        bottomLayout.startAnimation(ani);
        maskView = findViewById(R.id.maskview);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTextPanelShown) {
                    hideTextPanel();
                }
            }
        });


        actionBarContainer = (FrameLayout) this.findViewById(R.id.ly_action_bar);
        bottomViewContainer = (FrameLayout) this.findViewById(R.id.bottom_view);
        contentContainer = (FrameLayout) this.findViewById(R.id.container);
        bannerContainer = (RelativeLayout) findViewById(R.id.bannerContainerID);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
        // Without ads the banner is removed and the content gets a 5 dp top margin instead.
        if (!AppConfig.shouldShowAd(this)) {
            rlp.topMargin = DensityUtils.dip2px(this, 5.0F);
            bannerContainer.setVisibility(View.GONE);
        }

        filterScrollView = (TWiwTextFilterScrollView) findViewById(R.id.filter_scroll_view);
        filterScrollView.setOnWiwTextFilterItemViewLisener(filterItemListener);
        // The items must exist before the scroll view is filled with them.
        this.initFilterItems();
        filterScrollView.fillScrollViewWithTextFilterItems(filterItems);
        textGroupList = (TWiwTextGroupListView) findViewById(R.id.text_grouplist);
        textGroupList.setTWiwTextGroupListLisener(textGroupListener);
        // The field's initial empty list is replaced by the list the view owns.
        textGroupItems = textGroupList.getTextGroupItems();
        keyboardBottomContainer = (RelativeLayout) findViewById(R.id.keyboard_bottom_contianer);
        colorContainer = (RelativeLayout) findViewById(R.id.color_container);
        alphaSeekBar = (SeekBar) findViewById(R.id.color_alpha);
        // Alpha runs from 0 to 255 and starts fully opaque.
        alphaSeekBar.setMax(255);
        alphaSeekBar.setProgress(255);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes apply only while the panel is open and the text view exists;
                // setupImageLayout creates it.
                if (isTextPanelShown && textCenterView != null) {
                    if (isBigTextSelected) {
                        textCenterView.setBigTextAlpha(progress);
                    } else {
                        textCenterView.setSmallTextAlpha(progress);
                    }
                }
            }
        });

        multiColorView = (TMultyColorView) findViewById(R.id.multy_color_view);
        multiColorView.setOnMultyColorSelectorLisener(multiColorListener);

        fontView = (FontTFontView) findViewById(R.id.font_view);
        fontView.setCallback(fontViewCallback);

        textEditor = (EditText) findViewById(R.id.textEditor);
        buttonFrame = (LinearLayout) this.findViewById(R.id.button_frame);
        editTextFrame = (FrameLayout) this.findViewById(R.id.edit_text_frame);
        editTextFrame.setOnClickListener(editTextClickListener);

        editTextButton = (ImageView_Color) this.findViewById(R.id.btn_edit_text);
        editColorFrame = (FrameLayout) this.findViewById(R.id.edit_color_frame);
        editColorFrame.setOnClickListener(editColorClickListener);

        editColorButton = (ImageView_Color) this.findViewById(R.id.btn_edit_color);
        editFontFrame = (FrameLayout) this.findViewById(R.id.edit_font_frame);
        editFontFrame.setOnClickListener(editFontClickListener);

        editFontButton = (ImageView_Color) this.findViewById(R.id.btn_edit_font);
        customTextInput = (TCustomTextInputView) findViewById(R.id.custom_text_input_view);
        customTextInput.setTCustomTextInputLisener(textInputListener);
        // Lets the activity track the keyboard height as the window layout changes.
        keyboardBottomContainer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        textEditor.clearFocus();

        editButtonsLayout = (LinearLayout) findViewById(R.id.btn_edit_layout);
        // The small and big edit buttons show only while a panel is open; animateLayoutForText
        // toggles them.
        editButtonsLayout.setVisibility(View.INVISIBLE);
        FrameLayout btnSmallEditLayout = (FrameLayout) findViewById(R.id.btn_edit_small);
        btnSmallEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textCenterView != null) {
                    textCenterView.setSamllTextClicked();
                }
            }
        });

        FrameLayout btnBigEditLayout = (FrameLayout) findViewById(R.id.btn_edit_big);
        btnBigEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textCenterView != null) {
                    textCenterView.setBigTextClicked();
                }
            }
        });

        // The keyboard stays hidden when the screen first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        actionBarView = (ProEidtActionBarView) findViewById(R.id.proEidtActionBarView);
        actionBarView.setActionBarTitle("字中字");
        actionBarView.setOnAcceptListener(new ProEidtActionBarView.Listener() {
            @Override
            public void onCancel() {
                cancelAndFinish();
            }

            @Override
            public void onAccept() {
                // Accept taps are ignored while the image loads and while a save is in progress.
                if (!isSaving && !isLoading) {
                    // Set before the worker starts so a second tap during rendering is ignored.
                    isSaving = true;
                    if (!isDirectToSave) {
                        Analytics.logEvent("WordInWord");
                        showLoadingDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Rendered at the original bitmap's pixel size, not the on-screen
                                // size.
                                final Bitmap bmp = renderResultBitmap(originalBitmap.getWidth(), originalBitmap.getHeight());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cleared as soon as rendering ends, before the save
                                        // result arrives.
                                        isSaving = false;
                                        // A null result (allocation failure) skips saving
                                        // entirely and closes the loading dialog.
                                        if (bmp != null) {
                                            ImageSaveManager.getInstance().saveImage(bmp, new ImageSaveManager.SaveCallback() {
                                                @Override
                                                public void onSaveSuccess() {
                                                    // Success posts to the UI thread before dismissing
                                                    // the dialog and finishing with RESULT_OK.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissLoadingDialog();
                                                            setResult(Activity.RESULT_OK);
                                                            finish();
                                                            overridePendingTransition(0, R.anim.fade_out);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onSaveFailed() {
                                                    dismissLoadingDialog();
                                                    Toast.makeText(VideoStickerCamApplication.appContext, getString(R.string.save_image_fail_tip), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } else {
                                            dismissLoadingDialog();
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // Direct-to-save: the result is written to SAVE_DIR and its file name is
                        // handed to the camera screen.
                        FlurryAgent.logEvent("PhotoSave_WordInWord");
                        showLoadingDialog();
                        // Shared by both failure routes: clears isSaving so accept works again and
                        // closes the dialog.
                        final Runnable saveFailed = new Runnable() {
                            @Override
                            public void run() {
                                isSaving = false;
                                dismissLoadingDialog();
                            }
                        };
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bmp = renderResultBitmap(originalBitmap.getWidth(), originalBitmap.getHeight());
                                if (bmp != null) {
                                    try {
                                        // Any exception from writing the file goes to saveFailed.
                                        final String filename = ImageFileWriter.saveBitmap(Constants.SAVE_DIR, bmp);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoadingDialog();
                                                // The saved file name and a ProEditTemp flag go to
                                                // the camera screen, and this activity finishes
                                                // without setting a result.
                                                Intent it = new Intent(TWiwActivity.this, VideoStickerCamActivity.class);
                                                it.putExtra("FileName", filename);
                                                it.putExtra("ProEditTemp", true);
                                                startActivity(it);
                                                finish();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(saveFailed);
                                    }
                                } else {
                                    runOnUiThread(saveFailed);
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        if (this.getIntent() != null) {
            Intent it = this.getIntent();
            isDirectToSave = it.getBooleanExtra("ISDIRECTTOSAVE", false);
            if (isDirectToSave) {
                String uriString = it.getStringExtra("KIMAGEURISTRING");
                // Without a URI string nothing is loaded and isLoading stays true, so filters and
                // accept stay disabled.
                if (uriString != null) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    Uri uri = Uri.parse(uriString);
                    uris.add(uri);
                    this.loadImagesFromUris(uris);
                }
            } else {
                // Regular path: the source bitmap is fetched off the UI thread, then the layout is
                // built from it on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        originalBitmap = getSourceBitmap();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupImageLayout();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Shows the processing dialog once; cancelling it only closes the dialog and leaves any render
     * in progress running.
     */
    private void showLoadingDialog() {
        String str = getResources().getString(R.string.processing_tip);
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this, str, true, false, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoadingDialog();
                }
            }, false);
        }
    }

    /**
     * A second call after the dialog is gone does nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Builds ten presets whose index field matches their list position; only the first passes true
     * as its final argument, and the rest each name a GPU filter type.
     */
    private void initFilterItems() {
        FilterItem blurFilter = new FilterItem("模糊", 0xff, 0xffffff, 0xff, 0xffffff, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_BEGIN, true);
        blurFilter.index = 0;
        filterItems.add(blurFilter);

        FilterItem travelFilter = new FilterItem("旅行", 0x7f, 0x000000, 0x7f, 0x000000, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING, false);
        travelFilter.index = 1;
        filterItems.add(travelFilter);

        FilterItem womenFilter = new FilterItem("我们", 0x99, 0xffffff, 0xcc, 0xffffff, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_WOMEN, false);
        womenFilter.index = 2;
        filterItems.add(womenFilter);

        FilterItem graduationFilter = new FilterItem("毕业", 0xff, 0xffefca, 0xff, 0xffefca, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_BIYE, false);
        graduationFilter.index = 3;
        filterItems.add(graduationFilter);

        FilterItem meFilter = new FilterItem("这是我", 0xff, 0xffffff, 0xff, 0xffffff, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_ZHESHIWO, false);
        meFilter.index = 4;
        filterItems.add(meFilter);

        FilterItem xiaoqueFilter = new FilterItem("小确幸", 0xff, 0xf0dcca, 0xff, 0xf0dcca, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING, false);
        xiaoqueFilter.index = 5;
        filterItems.add(xiaoqueFilter);

        FilterItem guimiFilter = new FilterItem("闺蜜", 0xff, 0xfe819f, 0xff, 0xfcabbe, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_GUIMI, false);
        guimiFilter.index = 6;
        filterItems.add(guimiFilter);

        FilterItem shenghuoFilter = new FilterItem("生活", 0xad, 0, 0xad, 0, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_SHENGHUO, false);
        shenghuoFilter.index = 7;
        filterItems.add(shenghuoFilter);

        FilterItem chunvzuoFilter = new FilterItem("处女座", 0xff, 0xfffc94, 0xff, 0xfffc94, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_CHUNVZUO, false);
        chunvzuoFilter.index = 8;
        filterItems.add(chunvzuoFilter);

        FilterItem shouziFilter = new FilterItem("瘦子", 0xff, 0xe64997, 0xff, 0xe64997, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_SHOUZI, false);
        shouziFilter.index = 9;
        filterItems.add(shouziFilter);
    }

    /**
     * Marks the activity dead so the thumbnail chain stops, frees the cached blur and detaches the
     * crop callback so a late load result is not delivered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.isDestroyed = true;
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        if (imageLoadTask != null) {
            imageLoadTask.setCropCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is built on every resume while ads are enabled.
        if (AppConfig.shouldShowAd(this)) {
            FotoAdFactory.createAdBanner(this, bannerContainer);
        }

        // Page view tracking
        AnalyticsTracker.getInstance().logPageView(VideoStickerCamApplication.appContext, "字中字页面");
    }

    /**
     * Renders thumbnails one preset at a time: each runs on its own worker thread and the next
     * starts only after the previous result is set on the UI thread, so they finish in list order.
     * The blur preset uses radius 5 here against 10 for the full-size image.
     */
    private void applyFilterPreview(final Bitmap bmp, final int presentIndex) {
        if (isDestroyed) return;
        // An index equal to the list size ends the recursion.
        if (presentIndex < filterItems.size()) {
            final FilterItem item = filterItems.get(presentIndex);
            if (item.isBlur) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap newBmp = BitmapUtils.blur(bmp, 5);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filterScrollView.setBmpByFilterItem(item, newBmp);
                                applyFilterPreview(bmp, presentIndex + 1);
                            }
                        });
                    }
                }).start();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh GPUImage and filter are built for each preset, at full
                        // intensity.
                        GPUImage gpuImage = new GPUImage(TWiwActivity.this);
                        ImageFilter gpuFilter = GPUImageBeautyFilterFactory.createFilter(TWiwActivity.this.getBaseContext(), item.filterType);
                        gpuFilter.setIntensity(1.0f);
                        gpuImage.setFilter(gpuFilter);
                        final Bitmap newBmp = gpuImage.getBitmapWithFilterApplied(bmp);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                filterScrollView.setBmpByFilterItem(item, newBmp);
                                applyFilterPreview(bmp, presentIndex + 1);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Cancels with RESULT_CANCELED; the fade exit transition is skipped on the direct-to-save
     * path.
     */
    private void cancelAndFinish() {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
        if (!this.isDirectToSave)
            this.overridePendingTransition(0, R.anim.alpha_opaque_transparent);
    }

    /**
     * Builds the crop-task callback that feeds a loaded image into setupImageLayout.
     */
    private void initImageLoadCallback() {
        this.imageLoadListener = new ImageCropTask.CropCallback() {
            @Override
            public void StartProcessing(int requestCode) {
                return;
            }

            @Override
            public void DidProcessed(ArrayList<Bitmap> cropedBitmaps, int requestCode) {
                // Only the first result is used, matching the single URI loaded on the
                // direct-to-save path; a null there ends the activity with an error toast.
                Bitmap bmp = cropedBitmaps.get(0);
                if (bmp == null) {
                    cancelAndFinish();
                    Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
                } else {
                    originalBitmap = bmp;
                    setupImageLayout();
                }
            }
        };
    }

    /**
     * Turns a loaded bitmap into the editor screen: on null it cancels and finishes; otherwise it
     * clears isLoading, seeds the thumbnails, sizes the content area to the photo, and stacks the
     * preview and text views.
     */
    @SuppressLint("ShowToast")
    private void setupImageLayout() {
        if (originalBitmap == null) { // if the image loading is failed...
            Log.e("configView", "The bitmap is null");
            cancelAndFinish();
        } else {
            // A recycled bitmap skips the thumbnails and leaves isLoading true, though the layout
            // below still proceeds.
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                isLoading = false;
                // Every thumbnail first shows the plain 120 by 120 scaled image, then
                // applyFilterPreview replaces them one by one.
                Bitmap bitmap = BitmapUtils.scale(originalBitmap, 120, 120);
                for (FilterItem item : filterItems) {
                    filterScrollView.setBmpByFilterItem(item, bitmap);
                }
                applyFilterPreview(bitmap, 0);
            }

            // Adjust the image and size params
            imageAspectRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
            DisplayMetrics metric = getResources().getDisplayMetrics();
            float displayWidth = metric.widthPixels - (rlp.leftMargin + rlp.rightMargin);
            float displayHeight = metric.heightPixels - (rlp.topMargin + rlp.bottomMargin);
            displayAspectRatio = displayWidth / displayHeight;
            float width, height;

            // Fits the photo inside the available area at its own ratio. For a 1080 by 1600 area
            // (ratio 0.675) and a 1280 by 960 photo (ratio 1.333), the photo is wider, so width is
            // 1080 and height 810; the spare 790 px adds 395 to both the top and bottom margins.
            if (imageAspectRatio > displayAspectRatio) {
                width = displayWidth;
                height = width / imageAspectRatio;
            } else {
                height = displayHeight;
                width = height * imageAspectRatio;
            }
            // In that example bitmapScale is 1280 / 1080, about 1.185.
            bitmapScale = originalBitmap.getWidth() / width;

            float dW = displayWidth - width;
            float dH = displayHeight - height;
            rlp.width = (int) width;
            rlp.height = (int) height;
            rlp.leftMargin = (int) (rlp.leftMargin + dW / 2);
            rlp.rightMargin = (int) (rlp.rightMargin + dW / 2);
            rlp.bottomMargin = (int) (rlp.bottomMargin + dH / 2);
            rlp.topMargin = (int) (rlp.topMargin + dH / 2);
            contentContainer.setLayoutParams(rlp);
            // These centred margins are the baselines animateLayoutForText moves from and returns
            // to.
            containerBottomMargin = rlp.bottomMargin;
            containerTopMargin = rlp.topMargin;
            // The preview and the text view share one size and centre, so the overlay lines up
            // with the photo.
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(rlp.width, rlp.height);
            dlp.gravity = Gravity.CENTER;

            previewImage = new ImageView(this);
            contentContainer.addView(previewImage, dlp);
            previewImage.setImageBitmap(originalBitmap);

            textCenterView = new TWiwTextCenterView(this);
            // Starts with the first preset pair, so the preset list must not be empty.
            textCenterView.setContentText(textGroupItems.get(0).bigText, textGroupItems.get(0).smallText);
            textCenterView.setLisener(textCenterListener);
            contentContainer.addView(textCenterView, dlp);
        }
    }

    /**
     * Filters from originalBitmap on a worker thread, then swaps the preview and restyles the text
     * on the UI thread.
     */
    private void applyFilterItem(final FilterItem filterItem) {
        filterScrollView.setSelectedByFilterItem(filterItem);
        currentFilterItem = filterItem;
        if (filterItem.isBlur) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Render blur effect
                    if (blurredBitmap == null) {
                        // The full-size blur is computed once and reused on later taps of the blur
                        // preset.
                        blurredBitmap = BitmapUtils.blur(originalBitmap, 10);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { // Update UI
                            previewImage.setImageBitmap(blurredBitmap);
                            updateTextStyle(filterItem);
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Render other type of filter effect
                    final GPUImage gpuImage = new GPUImage(TWiwActivity.this);
                    // Each non-blur tap builds its own GPUImage and filter at full intensity; no
                    // result is cached.
                    ImageFilter gpuFilter = GPUImageBeautyFilterFactory.createFilter(getBaseContext(), filterItem.filterType);
                    gpuFilter.setIntensity(1.0f);
                    gpuImage.setFilter(gpuFilter);
                    final Bitmap newBmp = gpuImage.getBitmapWithFilterApplied(originalBitmap);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { // Update UI
                            previewImage.setImageBitmap(newBmp);
                            updateTextStyle(filterItem);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Applies the preset's colours and alphas to both lines and, unless the user has typed text,
     * moves to the next preset pair. With 5 pairs, the first filter tap raises textGroupIndex from
     * 0 to 1 and shows pair 1; the fifth tap gives 5 % 5 = 0 and wraps to pair 0.
     */
    private void updateTextStyle(FilterItem filterItem) {
        textCenterView.setBigTextAlpha(filterItem.bigTextAlpha);
        textCenterView.setBigTextColor(filterItem.bigTextColor);
        textCenterView.setSmallTextAlpha(filterItem.smallTextAlpha);
        textCenterView.setSmallTextColor(filterItem.smallTextColor);
        if (!isTextEdited) {
            textGroupIndex++;
            int index = textGroupIndex % textGroupItems.size();
            TWiwTextGroupListView.TextItem textItem = textGroupItems.get(index);
            textCenterView.setStrBig(textItem.bigText);
            textCenterView.setStrSmall(textItem.smallText);
        }
    }

    /**
     * Closes the whole panel: hides the keyboard from whichever field was used, deselects the
     * text, slides the list, buttons and panels out, then restores the content position.
     */
    private void hideTextPanel() {
        if (keyboardHeight > 0) {
            hideKeyboardFromView(customTextInput.getEditText());
            customTextInput.getEditText().clearFocus();
        } else {
            hideKeyboardFromView(textEditor);
            textEditor.clearFocus();
        }
        textCenterView.cancelSelected();
        // animateViewVisibility animates only visible views, so each slide-out is started before
        // its view is set invisible.
        if (textGroupList.getVisibility() == View.VISIBLE) {
            animateViewVisibility(textGroupList, R.anim.view_tag_list_push_out, 300, false);
        }
        keyboardBottomContainer.setVisibility(View.INVISIBLE);
        customTextInput.setVisibility(View.INVISIBLE);

        // Slides the button row down by its own height plus the content height.
        translateViewAnimated(buttonFrame, 0, buttonFrame.getHeight() + contentContainer.getHeight(), 300, false);
        buttonFrame.setVisibility(View.INVISIBLE);
        animateViewVisibility(colorContainer, R.anim.view_tag_list_push_out, 300, false);
        colorContainer.setVisibility(View.INVISIBLE);
        animateViewVisibility(fontView, R.anim.view_tag_list_push_out, 300, false);
        fontView.setVisibility(View.INVISIBLE);

        // Reset mode restores the banner and the container margins; curTextBottom plays no part
        // here.
        animateLayoutForText(containerBottomMargin, 300, true);
        isTextPanelShown = false;
    }

    /**
     * Sizes the editor around a keyboard of the given height: the input field and button row sit
     * above it, and the colour grid and font list take its height.
     */
    public void adjustForKeyboard(int keyboardHeight) {
        // Adjust the bottom margin of two bottom layouts
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) customTextInput.getLayoutParams();
        lp.bottomMargin = keyboardHeight;

        FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) buttonFrame.getLayoutParams();
        blp.bottomMargin = keyboardHeight;

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) multiColorView.getLayoutParams();
        // The colour picker fills the keyboard height minus the alpha bar and a 10 dp gap. For
        // example, 820 - 60 - 30 gives 730 px, laid out as up to 4 rows across the screen width.
        mlp.height = keyboardHeight - alphaSeekBar.getHeight() - DensityUtils.dip2px(this, 10.0F);
        multiColorView.setMaxSizeWithMultyLine(4, DensityUtils.getScreenWidth(getApplicationContext()), mlp.height);

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fontView.getLayoutParams();
        flp.height = keyboardHeight;
    }

    /**
     * Treats the gap between the screen height and the visible window frame as the keyboard. On a
     * 2000 px screen with a visible frame from 0 to 1180, the gap is 820, over the 100 px
     * threshold, so keyboardHeight becomes 820.
     */
    private void checkKeyboardVisibility() {
        Rect r = new Rect();
        keyboardBottomContainer.getWindowVisibleDisplayFrame(r);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int heightDifference = screenHeight - (r.bottom - r.top);
        Log.e("TWiwActivity", "heightDifference：" + heightDifference);
        if (heightDifference > 100) { // A large gap means the soft keyboard is shown
            boolean isNeedSetView;
            // Only the first measurement, while keyboardHeight is still 0, can trigger the layout
            // lift below.
            if (keyboardHeight == 0) {
                isNeedSetView = true;
            } else {
                isNeedSetView = false;
            }
            keyboardHeight = heightDifference;
            adjustForKeyboard(keyboardHeight);
            customTextInput.setVisibility(View.VISIBLE);
            if (isNeedSetView && textEditor.isFocused()) {
                // First time only: lift the content above the keyboard plus the button row, then
                // after 10 ms move focus from textEditor to customTextInput's field.
                animateLayoutForText(keyboardHeight + buttonFrame.getHeight(), 300, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textEditor.clearFocus();
                        customTextInput.getEditText().requestFocus();
                    }
                }, 10);
            } else {
                customTextInput.getEditText().requestFocus();
            }
        } else {
            // With no keyboard seen, the custom input is hidden; keyboardHeight keeps its last
            // value.
            customTextInput.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The keyboard is requested only when the view actually took focus.
     */
    private void requestFocusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Delegates to hideSoftInput, which closes the keyboard through the window's currently focused
     * view.
     */
    private void hideKeyboardFromView(View view) {
        hideSoftInput();
    }

    private void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // If nothing holds focus, getCurrentFocus returns null and the resulting exception is
            // caught and printed.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an asynchronous crop load capped by the image-quality preference: setting 0 allows
     * 1280 px (960 on low-end devices), any other value 960 px (640). Results arrive through
     * imageLoadListener; if setup throws, the error is printed, nothing loads and isLoading stays
     * true.
     */
    private void loadImagesFromUris(ArrayList<Uri> uris) {
        try {
            this.imageLoadTask = new ImageCropTask();
            this.imageLoadTask.setCropCallback(imageLoadListener);
            this.imageLoadTask.setUris(uris);

            int nReso = getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("setting_func_img_quality", 0);
            if (nReso == 0) {
                int nMaxResolution = 1280;
                if (VideoStickerCamApplication.isLowEndDevice)
                    nMaxResolution = 960;
                this.imageLoadTask.setMaxResolution(nMaxResolution);
            } else {
                int nMaxResolution = 960;
                if (VideoStickerCamApplication.isLowEndDevice)
                    nMaxResolution = 640;
                this.imageLoadTask.setMaxResolution(nMaxResolution);
            }
            this.imageLoadTask.execute(uris);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread started in onCreate; prefers a live originalBitmap, otherwise
     * takes the bitmap ImageSaveManager currently holds, and a null there ends the activity in
     * setupImageLayout.
     */
    public Bitmap getSourceBitmap() {
        if (this.originalBitmap != null && !this.originalBitmap.isRecycled()) {
            return this.originalBitmap;
        } else {
            return ImageSaveManager.getInstance().getCurrentBitmap();
        }
    }

    /**
     * Draws the preview's current bitmap, which carries the chosen filter, at the origin, or
     * originalBitmap when that bitmap is null or recycled, then lets the text view draw the
     * overlay for the given size. bmp stays null if allocation fails; a failure after that returns
     * the bitmap as drawn so far, and callers treat only null as failure.
     */
    private Bitmap renderResultBitmap(int width, int height) {
        Log.e("TWiwActivity", "TWiwActivity:scale " + bitmapScale);
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4);
            Bitmap drawBitmap = ((BitmapDrawable) previewImage.getDrawable()).getBitmap();
            if (drawBitmap == null || drawBitmap.isRecycled()) {
                canvas.drawBitmap(originalBitmap, 0, 0, paint);
            } else {
                canvas.drawBitmap(drawBitmap, 0, 0, paint);
            }
            textCenterView.drawResultInCanvas(canvas, width, height);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } catch (OutOfMemoryError err) {
            Crashlytics.logException(err);
        }
        return bmp;
    }

    /**
     * Plays the animation only on a currently visible view and sets the final visibility from
     * isShowView when it ends; any exception is swallowed.
     */
    private void animateViewVisibility(final View view, int animRes, long animTime, final boolean isShowView) {
        try {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), animRes);
                ani.setDuration(animTime);
                ani.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation anim) {
                    }

                    public void onAnimationEnd(Animation anim) {
                        if (isShowView && view != null) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }

                    public void onAnimationRepeat(Animation anim) {
                    }
                });
                view.startAnimation(ani);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern with a vertical translation from fromY to toY pixels.
     */
    private void translateViewAnimated(final View view, int fromY, int toY, long duration, final boolean showWhenDone) {
        try {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                TranslateAnimation ani = new TranslateAnimation(0, 0, fromY, toY);
                ani.setDuration(duration);
                ani.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (showWhenDone && view != null) {
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                view.startAnimation(ani);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives the text's bottom as containerBottomMargin plus the text's offset from the bottom of
     * its own view.
     */
    private int getCurrentTextBottom() {
        return containerBottomMargin + (int) textCenterView.getCurTextFormBomttom();
    }

    /**
     * Opening mode shows the edit buttons at the given bottom margin, hides the banner and, if the
     * panel would reach past the text, raises the content. Reset mode hides the buttons, brings
     * the banner back and returns the content to its baseline.
     */
    private void animateLayoutForText(int bottom, long duration, boolean reset) {
        Log.e("make animation", "containerBottom : " + containerBottomMargin + ", bottom:" + bottom + ", curtextbuttom : " + curTextBottom);
        if (!reset) {
            editButtonsLayout.setVisibility(View.VISIBLE);
            animateViewVisibility(bannerContainer, R.anim.anim_font_top_bar_hidden, duration, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editButtonsLayout.getLayoutParams();
            lp.bottomMargin = bottom;
            editButtonsLayout.requestLayout();
        } else {
            // The banner comes back only where ads are shown; without them it stays gone.
            if (AppConfig.shouldShowAd(this)) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
            editButtonsLayout.setVisibility(View.INVISIBLE);
            animateViewVisibility(bannerContainer, R.anim.anim_font_top_bar_show, duration, true);
        }
        // Example: with curTextBottom 500, bottom 820 and 20 dp as 60 px, the spacer becomes 380
        // px; coming from 0, d_h is 380, the top margin drops by 380 and the animation starts the
        // content 380 px lower so it glides up. On reset d_h is negative and it glides back down.
        if (curTextBottom < bottom || reset) {
            try {
                RelativeLayout.LayoutParams blp = (RelativeLayout.LayoutParams) bottomViewContainer.getLayoutParams();
                int d_h = blp.height;
                if (reset) {
                    blp.height = 0;
                } else {
                    blp.height = bottom - curTextBottom + DensityUtils.dip2px(this, 20.0F);
                }
                // d_h is the change in spacer height, used as the animation's start offset so the
                // move looks continuous from the old position.
                d_h = blp.height - d_h;
                RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
                clp.topMargin = containerTopMargin - blp.height;
                bottomViewContainer.requestLayout();
                contentContainer.requestLayout();

                TranslateAnimation ani = new TranslateAnimation(0, 0, d_h, 0);
                ani.setDuration(duration);
                contentContainer.startAnimation(ani);
            } catch (Exception e) {
            }
        }
    }

}
