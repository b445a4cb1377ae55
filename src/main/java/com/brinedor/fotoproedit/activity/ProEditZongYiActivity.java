/*
 * Lets the user place ZiMu items from a downloadable library onto a photo and export the combined
 * image. The photo arrives either by cropping a Uri passed in the launch intent (the direct-save
 * path) or from the bitmap held by ImageSaveManager. configView then sizes a container to the
 * photo's aspect ratio and stacks the photo view and a TZiMuComposeView in it at the same size.
 * When text input opens, the screen measures the soft keyboard through a global layout listener
 * and slides the container up. On accept, the photo and overlay are drawn on a background thread
 * into a bitmap at the source resolution. That bitmap goes to one of three places: the share
 * screen, ImageSaveManager, or the camera activity.
 */
package com.brinedor.fotoproedit.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.ad.FotoAdFactory;
import com.brinedor.comlib.util.ImageCache;
import com.brinedor.fotobeauty.FullscreenActivity;
import com.brinedor.fotobeauty.NewPhotoShareActivity;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.fotoproedit.activity.zimu.TZiMuComposeView;
import com.brinedor.fotoproedit.activity.zimu.TZiMuMainLibraryView;
import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;
import com.brinedor.fotoproedit.activity.zimu.TZiMuViewCell;
import com.brinedor.fotoproedit.view.ui.ProEidtActionBarView;
import com.brinedor.global.TCustomFontDownloadTipView;
import com.brinedor.global.TCustomTextInputView;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AnalyticsTracker;
import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.Constants;
import unnamed.DataCacheManager;
import unnamed.DensityUtils;
import unnamed.FontDownloadManager;
import unnamed.FontInfo;
import unnamed.HttpRequest;
import unnamed.ImageCropTask;
import unnamed.ImageFileWriter;
import unnamed.ImageSaveManager;
import unnamed.ImageWorker;
import unnamed.JsonHelper;
import unnamed.LoadingDialog;
import unnamed.MediaSaver;
import unnamed.ResponseCallback;
import unnamed.StickerShareHelper;
import unnamed.ZiMuDataManager;
import unnamed.ZiMuTypeInfo;
import unnamed.ZiMuTypeParser;

public class ProEditZongYiActivity extends FullscreenActivity {

	//直接点击分享
	public static String DIRECT_SHARE_KEY = "DIRECT_SHARE";
	/**
	 * Kept as a field so onDestroy can detach its callback from a crop that is still running.
	 */
	ImageCropTask imageCropTask;
	/**
	 * The photo being edited. It is set by the crop callback or by the loader thread, and
	 * renderResult draws it at its own pixel size.
	 */
	private Bitmap sourceBitmap;
	private RelativeLayout keyboardContainer;
	private EditText textEditor;
	private DataCacheManager dataCache;

	private LoadingDialog loadingDialog;
	View maskView;

	ProEidtActionBarView actionBarView;

	FrameLayout glContainer;
	FrameLayout indicateMask;
	ProgressBar progressBar;
	TextView progressLabel;

	RelativeLayout bannerContainer;
	
	private String logTag="ProEditZongYiActivity";
	/**
	 * Measured keyboard height in pixels, or 0 until adjustForKeyboard first sees a keyboard.
	 * Several branches use a non-zero value as the sign that the input view's own EditText holds
	 * focus rather than the hidden textEditor.
	 */
	int keyboardHeight = 0;

	ImageView addButton;
	TZiMuMainLibraryView libraryView;
	
	TCustomTextInputView textInputView;
	/**
	 * Margins left after configView centres the container; moveForInput with restore brings the
	 * bottom margin back to bottomOffset.
	 */
	int bottomOffset ;
	int topOffset;
	private ImageView photoImageView;
	
	TZiMuComposeView composeView;
	
	ImageWorker imageWorker = null;
	private List<ZiMuTypeInfo>  zimuList= new ArrayList<ZiMuTypeInfo>();
	/**
	 * False only while a network request for the library is in flight. It gates openLibrary and
	 * onReloadRequested so a second request is not started.
	 */
	boolean isLibraryLoaded = true;
	boolean isDirectSave = false;
	/**
	 * Limits the reload of the default image to one retry when the bitmap comes back null.
	 */
	boolean isDefaultImageReloaded = false;
	/**
	 * True during the 300 ms hide animation of the library, so a second hide cannot start on top
	 * of it.
	 */
	boolean isLibraryAnimating = false;
	
	boolean isInputShown = false;
	/**
	 * Source pixels per on-screen pixel of the container. renderResult passes it to the compose
	 * view so the overlay is drawn at full resolution.
	 */
	float bitmapScale = 1.0f;
	float bitmapAspect = 1.0f;
	float viewAspect = 1.0f;
	private BroadcastReceiver shareReceiver = null;
	/**
	 * Resource id from the launch intent; -1 means none was given.
	 */
	int resId = -1;
	
	private boolean isDirectShare = false ;
	
	// font download
	TCustomFontDownloadTipView fontDownloadTipView;
	/**
	 * Font waiting for download, set when the compose view asks for input in a font that is not
	 * yet present.
	 */
	FontInfo fontInfo = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the views are bound first, dataCache is assigned before
		// requestLibraryData reads it, and the image is loaded last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_edit_zongyi);
		maskView = findViewById(R.id.maskview);
		maskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInputShown) {
					hideTextInput();
				}
				
			}
		});
		glContainer = (FrameLayout)findViewById(R.id.gl_container);
		bannerContainer = (RelativeLayout)findViewById(R.id.bannerContainerID);
		
		
		// 广告显示
        FrameLayout.LayoutParams rlp = ( FrameLayout.LayoutParams) glContainer.getLayoutParams();
        // With ads off, the banner is hidden and the container gets a 5 dp top margin. configView
        // later adds its centring offset on top of that margin.
        if( !AppConfig.shouldShowAd( this ) ){
            rlp.topMargin  = DensityUtils.dip2px( this , 5.0f );
            bannerContainer.setVisibility(View.GONE);
        }
		actionBarView = (ProEidtActionBarView)findViewById(R.id.proEidtActionBarView);
		actionBarView.setActionBarTitle("");
		
		indicateMask = (FrameLayout)findViewById(R.id.indicate_mask);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressLabel = (TextView)findViewById(R.id.progressLabel);

		fontDownloadTipView = (TCustomFontDownloadTipView)findViewById(R.id.custom_fontdownloadview);
		fontDownloadTipView.setLisener(fontDownloadListener);
		
		libraryView = (TZiMuMainLibraryView)findViewById(R.id.mainlibraryview);
		
		// The loading mask starts hidden.
		showLoading(false, "");
		
		addButton = (ImageView)findViewById(R.id.btn_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLibrary();
			}
		});
		
		keyboardContainer = (RelativeLayout)findViewById(R.id.keyboard_bottom_contianer);
		textEditor = (EditText)findViewById(R.id.textEditor);
		textInputView = (TCustomTextInputView)findViewById(R.id.custom_text_input_view);
		textInputView.setTCustomTextInputLisener(textInputListener);
		
		// Fires on every layout pass of the window; layoutListener uses this to notice the soft
		// keyboard opening and closing.
		keyboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener );

		
		textInputView.clearFocus();
		
		actionBarView.setOnAcceptListener(actionBarListener);
		// Reads the launch options: direct share, direct save, the image Uri and the resource id
		// to add at start.
		if (getIntent()!=null) {
			Intent it = getIntent();
			isDirectShare = it.getBooleanExtra(DIRECT_SHARE_KEY, false);
			isDirectSave = it.getBooleanExtra("KISDERECTEDTOSAVE_STRING", false);
			String  uriString = it.getStringExtra("KIMAGEURI");
			resId = it.getIntExtra("KDOWNLOADRESID", -1);
			// The crop runs asynchronously, and cropListener calls configView when it ends.
			if (this.isDirectSave && uriString != null) {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				Uri uri = Uri.parse(uriString);
				uris.add(uri);
				cropImages(uris);
			}
		}
		
		// Must be set before requestLibraryData, which reads the cached library JSON from it.
		dataCache = VideoStickerCamApplication.dataCacheManager;
		
		setupLibrary();
		requestLibraryData();
		
		// On the direct-save path the bitmap comes from the crop instead, so the default image is
		// not loaded.
		if (!isDirectSave) {
			loadDefaultImage();
		}
		
		// After a successful share, records the style id unless it is empty or "0", then reloads
		// the library so its items reflect the share.
		shareReceiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();
                if (action!= null && action.equalsIgnoreCase("ACTION_MAG_MATERIAL_SHARETOWECHAT")) {
                	boolean success = intent.getBooleanExtra("sharesucceed", false);
                	if (success) {
                		String infoShareStyleId = intent.getStringExtra("shareInfoStyleId");
						
						if (infoShareStyleId != null && infoShareStyleId.length()> 0  && !infoShareStyleId.equalsIgnoreCase("0")) {
							
							StickerShareHelper.onStyleShared(infoShareStyleId);
							
						}
						libraryView.reload();
					}
                }
            }
        };
        // Paired with unregisterReceiver in onDestroy.
        registerShareReceiver();
		
	}

	//注册分享成功的通知observer
    protected void registerShareReceiver() {
    	IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_MAG_MATERIAL_SHARETOWECHAT");
		registerReceiver(shareReceiver, filter);
	}

    /**
     * Lifts the input view so it sits just above a keyboard of the given height.
     */
    public void setInputBottomMargin(int keyboardHeight) {
    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)textInputView.getLayoutParams();
    	lp.bottomMargin = keyboardHeight;
    	textInputView.requestLayout();
    	
    }
    
	/**
	 * Passes the confirmed text to the compose view, closes the keyboard and hides both input
	 * panels.
	 */
	TCustomTextInputView.Listener textInputListener = new TCustomTextInputView.Listener() {
		@Override
		public void onTextConfirmed(String inputText) {
			composeView.setTextInputFinished(inputText);
			if (keyboardHeight > 0) {
				hideSoftKeyboardFor(textInputView.getEditText());

			}else {
				hideSoftKeyboardFor(textEditor);
			}
			keyboardContainer.setVisibility(View.INVISIBLE);
			textInputView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Clears the input flag and slides the font tip out. It then closes the keyboard, hides both
	 * input panels and tells the compose view to hide its label line.
	 */
	public void hideTextInput() {
		isInputShown = false;
		animateView(fontDownloadTipView,R.anim.push_up_out,300,false);
		if (keyboardHeight > 0) {
			hideSoftKeyboardFor(textInputView.getEditText());
		}else {
			hideSoftKeyboardFor(textEditor);
		}
		
		keyboardContainer.setVisibility(View.INVISIBLE);
		textInputView.setVisibility(View.INVISIBLE);
		composeView.setLabelLineHidden();
	}

    
	TZiMuComposeView.ComposeViewListener composeListener = new TZiMuComposeView.ComposeViewListener() {
		@Override
		public void onHideTextInput() {
			hideTextInput();
		}

		//show input listener
		public void onShowTextInput(FontInfo fontInfoInput, boolean isNeedDownload, String originalText, int maxTextChar) {
			

			// Two paths follow: if the font is present, the input panels open; if the font must be
			// downloaded, the download tip slides in instead and the keyboard is closed.
			isInputShown = true;
			if (!isNeedDownload) {
				
				textInputView.setVisibility(View.VISIBLE);
				keyboardContainer.setVisibility(View.VISIBLE);
				
				textInputView.setMaxLength(maxTextChar);
				textInputView.setDisplayText(originalText);
				
				
				// Once the keyboard height is known, the input view is placed at once and the
				// keyboard is requested 300 ms later. On the first opening the keyboard is shown
				// directly, and adjustForKeyboard measures it.
				if (keyboardHeight > 0) {
					setInputBottomMargin(keyboardHeight);
					textInputView.getEditText().clearFocus();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showSoftKeyboard(textEditor);
						}
					} , 300);
				}else {
					showSoftKeyboard(textEditor);
				}
				
			}else {
				// With no font info, only isInputShown changes and nothing is shown.
				if (fontInfoInput != null) {
					fontInfo = fontInfoInput;
					fontDownloadTipView.setDisplayName(fontInfo.displayName);
					fontDownloadTipView.setSize(fontInfo.size);
					animateView(fontDownloadTipView,R.anim.push_up_in,300 , true);
					
					forceHideSoftKeyboard();
				}
				
				
			}
		}
		
		// If the compose view reports that its item would be covered, the container is moved up by
		// the keyboard height plus the input view's height; otherwise it slides back.
		public void onInputPositionChanged(boolean isNeedChange) {
			if (isNeedChange) {
				moveForInput(keyboardHeight + textInputView.getHeight(),300,false);
			}else {
				moveForInput(0,300,true);
			}
			
		}
	};
	
	
	
	/**
	 * Acts only while the keyboard container is visible, so layout passes at other times leave the
	 * input state alone.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (keyboardContainer.getVisibility() == View.VISIBLE) {
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adjustForKeyboard();
					}
				});
			}
		}
	};
	
	/**
	 * Set to false when moveForInput starts a shift and to true when the upward shift animation
	 * ends. adjustForKeyboard closes the input only once this is true, so layout passes during the
	 * slide do not close it.
	 */
	private boolean isAnimationSettled = false;
	/**
	 * Takes the keyboard height as the screen height minus the visible window frame. For example,
	 * on a 1920 px screen with a visible frame from 0 to 1100, the difference is 820. Anything
	 * over 100 is treated as an open keyboard, so small gaps such as a status bar are not.
	 */
	private void adjustForKeyboard(){
		Rect r = new Rect();
		
		keyboardContainer.getWindowVisibleDisplayFrame(r);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int heightDifference = screenHeight - (r.bottom - r.top);
		
		Log.e("ZongYiActivity", "keyboardheight "+heightDifference );
		if (heightDifference> 100) {
			// True only on the first measurement, before any keyboard height has been stored.
			boolean isNeedSetView = keyboardHeight==0?true:false;
			keyboardHeight =heightDifference;
			setInputBottomMargin(keyboardHeight);
			textInputView.setVisibility(View.VISIBLE);
			// On the first opening, the hidden textEditor holds focus. The container is shifted,
			// and 10 ms later focus moves to the input view's EditText, which then receives the
			// typing.
			if (isNeedSetView && textEditor.isFocused()) {
				moveForInput(keyboardHeight + textInputView.getHeight(),300,false);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						textInputView.getEditText().requestFocus();
						
					}
				} , 10);
			}else {
				textInputView.getEditText().requestFocus();
			}
             
		}else { // soft keyboard disappeared
			// The keyboard has closed, so the input view is hidden. The rest of the input closes
			// only after a shift animation has settled.
			textInputView.setVisibility(View.INVISIBLE);
			if (isAnimationSettled) {
				if (keyboardHeight > 0) {
					hideSoftKeyboardFor(textInputView.getEditText());

				}else {
					hideSoftKeyboardFor(textEditor);
				}
				

				keyboardContainer.setVisibility(View.INVISIBLE);
				textInputView.setVisibility(View.INVISIBLE);
				composeView.setLabelLineHidden();
				
			}
			
		}
	}
	
	
	/**
	 * Asks for the keyboard only if the view actually takes focus; SHOW_IMPLICIT lets the system
	 * decline.
	 */
	private void showSoftKeyboard( View view ){
		view.setFocusableInTouchMode(true);
		if (view.requestFocus())
		{
			Log.e(logTag,"showSoftKeyboard");
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);  
		}
	}
	
	/**
	 * Delegates to forceHideSoftKeyboard, which closes the keyboard by the window token.
	 */
	private void hideSoftKeyboardFor( View view ){
		forceHideSoftKeyboard();	
	}
	
	/**
	 * Both editors lose focus first, so nothing asks for the keyboard again right after it closes.
	 * Any exception is only printed.
	 */
	private void forceHideSoftKeyboard(){
		try
		{
			textEditor.clearFocus();
			textInputView.clearFocus();
			Log.e(logTag,"forceHideSoftKeyBoard");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The decor view's token is taken, since no view may hold focus after the clearFocus
			// calls above.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}


	/**
	 * Only the first cropped bitmap is used. If it is null, the screen exits with a toast;
	 * otherwise configView builds the editor around it.
	 */
	ImageCropTask.CropCallback cropListener = new ImageCropTask.CropCallback() {
		@Override
		public void DidProcessed(ArrayList<Bitmap> cropedBitmaps,
				int requestCode) {
			showLoading(false, "");
			Bitmap bmp = cropedBitmaps.get(0);
			if (bmp == null) {
				cancelAndExit();
				Toast.makeText(getApplicationContext(), R.string.error_crop_image, Toast.LENGTH_SHORT).show();
			}else{
				sourceBitmap = bmp;
				configView();
			}
		}
		
		@Override
		public void StartProcessing(int requestCode) {
		}
	};
	
	/**
	 * The output resolution is capped by AppConfig. Exceptions while starting the task are
	 * printed, and the screen is then left without a bitmap.
	 */
	private void cropImages( ArrayList<Uri> uris ) {
		try
        {
            imageCropTask = new ImageCropTask();
            imageCropTask.setCropCallback( cropListener );
            imageCropTask.setUris( uris );
            int nMaxResolution = AppConfig.getMaxResolution( -1 );
            imageCropTask.setMaxResolution( nMaxResolution );
            imageCropTask.execute( uris );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
		
	}
	
	/**
	 * Shows the default type list until library data arrives, and keeps the view hidden until
	 * openLibrary.
	 */
	private void setupLibrary() {
		libraryView.setItemClickLisener(libraryItemListener);
		libraryView.initWithImageWorker(getImageWorker());
		libraryView.setIsFinishLoad(false);
		libraryView.handleData( ZiMuDataManager.getInstance().getDefaultTypeList() );
		libraryView.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Fetches the bitmap off the UI thread and builds the views back on the UI thread, since
	 * configView touches views.
	 */
	private void loadDefaultImage() {
		
		showLoading(true,VideoStickerCamApplication.appContext.getString(R.string.loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				sourceBitmap = getSourceBitmap();
				
				runOnUiThread(new Runnable() {
					public void run() {
						showLoading(false,"");
						configView();
					};
				});
			}
		}).start();
	}
	

	@SuppressLint("ShowToast")
	private void configView() {
		// With no bitmap, the normal path reloads the default image once and then exits, as the
		// direct-save path does at once.
		if (sourceBitmap == null) {
			Log.e("configView","The bitmap is null");
			if (!isDirectSave && !isDefaultImageReloaded) {
				isDefaultImageReloaded = true;
				loadDefaultImage();
			}else {
				cancelAndExit();
			}
			Toast.makeText(getApplicationContext(), "The bitmap is null", Toast.LENGTH_SHORT);
		}else {
			// Fits the bitmap inside the free area. Example: a 4000x3000 bitmap (aspect 1.333) in
			// a 1080x1700 area (aspect 0.635) is wider, so it gets width 1080 and height 810.
			// bitmapScale is then 4000/1080, about 3.70, and the spare 890 px of height adds 445
			// to both the top and bottom margins.
			bitmapAspect = (float)sourceBitmap.getWidth() / (float)sourceBitmap.getHeight();
			FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams)glContainer.getLayoutParams();
			
			rlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			
			DisplayMetrics metric = getResources().getDisplayMetrics();
			float displayWidth = metric.widthPixels - (rlp.leftMargin + rlp.rightMargin);
			float displayHeight = metric.heightPixels - ( rlp.topMargin + rlp.bottomMargin);
			viewAspect = displayWidth / displayHeight;
			
			float d_w = 0.0f;
			float d_h = 0.0f;
			float width = 0;
			float height = 0;
			if (bitmapAspect > viewAspect) {
				width = displayWidth;
				height = width / bitmapAspect;
			}else {
				height = displayHeight;
				width = height * bitmapAspect;
			}
			
			bitmapScale = (float)sourceBitmap.getWidth() / width;
			d_w = displayWidth - width;
			d_h = displayHeight - height;
			
			rlp.width = (int)width;
			rlp.height = (int)height;
			rlp.topMargin = (int)(rlp.topMargin + d_h / 2.0f);
			rlp.leftMargin = (int)(rlp.leftMargin + d_w / 2.0f);
			rlp.bottomMargin = (int)(rlp.bottomMargin + d_h / 2.0f);
			rlp.rightMargin = (int)(rlp.rightMargin + d_w / 2.0f);
			
			glContainer.setLayoutParams(rlp);
			// Stored so moveForInput can return the container to this centred spot.
			bottomOffset = rlp.bottomMargin;
			topOffset = rlp.topMargin;
			
			
			// Photo and compose view share one size and position, so overlay coordinates line up
			// with the photo. Only bitmapScale is needed to map them to source pixels.
			FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(rlp.width, rlp.height);
			dlp.gravity = Gravity.CENTER;
			
			photoImageView = new ImageView(this);
			glContainer.addView(photoImageView,dlp);
			photoImageView.setImageBitmap(sourceBitmap);
			
			composeView = new TZiMuComposeView(this);
			composeView.setComposeViewLisener(composeListener);
			glContainer.addView(composeView,dlp);
			
			// A resource id from the intent is added to the compose view 10 ms after being posted
			// to the handler. With no id, or an unknown one, the add button shakes and the library
			// opens.
			if( resId != -1)
			{
				final TZiMuResInfo webResInfo = ZiMuDataManager.getInstance().getResInfoById(resId);
				if ( webResInfo != null && composeView != null)
				{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							composeView.addZiMuWithInfo(webResInfo, false);
						}
					} , 10);
				}
				else
				{
					shakeAddButton();
				}
			}
			else
			{
				shakeAddButton();
			}
			
		}
	}
	
	/**
	 * Falls back to ImageSaveManager's current bitmap when the field is null or recycled. The
	 * loader thread reads it while the field is still null.
	 */
	public Bitmap getSourceBitmap() {
		return sourceBitmap != null &&  !sourceBitmap.isRecycled()?sourceBitmap : ImageSaveManager.getInstance().getCurrentBitmap();
	}
	
	/**
	 * Callbacks from the library view that tie its loading, closing and selection back to this
	 * screen.
	 */
	TZiMuViewCell.ZiMuCellListener libraryItemListener = new TZiMuViewCell.ZiMuCellListener() {
		
		@Override
		public void onCloseLibrary() {
			hideLibrary( true);
		}
		
		@Override
		public void onLoadFinished( boolean isSucess ) {
			showLoading(false, "");
		}
		
		@Override
		public void onReloadRequested(boolean isShowLoading) {
			if (isShowLoading) {
				if (isLibraryLoaded) {
					requestLibraryData();
				}
			}else {
				libraryView.reload();
			}
		}

		@Override
		public void onItemSelected(TZiMuResInfo resInfo,boolean isAddWebView) {
			showLoading(false,"");
			if (resInfo != null) {
				hideLibrary( true);
				composeView.addZiMuWithInfo(resInfo,true);
			}
		}

		@Override
		public void onStartLoading() {
			showLoading(true,"");
		}
	
	};
	
	
	/**
	 * Slides the library out and marks it invisible after 300 ms. While it is already hidden or
	 * mid-animation, the call does nothing.
	 */
	private void hideLibrary(boolean withAnimation) {
		
		if (libraryView.getVisibility() != View.INVISIBLE && !isLibraryAnimating) {
			
			if (withAnimation) {
				
				try {
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
					libraryView.startAnimation(animation);
					isLibraryAnimating = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							libraryView.setVisibility(View.INVISIBLE);
							isLibraryAnimating = false;
						}
					}, 300);
					
				} catch (Exception e) {}
				
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// 显示广告
		if ( AppConfig.shouldShowAd( this ) )
		{
			FotoAdFactory.createAdBanner(ProEditZongYiActivity.this, bannerContainer);
		}
		
		AnalyticsTracker.getInstance().logPageView(VideoStickerCamApplication.appContext, "\u7efc\u827a\u5b57\u5e55\u9875\u9762");
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the register in onCreate.
		unregisterReceiver( shareReceiver );
		super.onDestroy();
		
		// Detaching the callback stops a late crop result from reaching this finished activity.
		if (imageCropTask != null) {
			imageCropTask.setCropCallback(null);
		}
	}
	
	/**
	 * Back closes the open library first, then the visible input view (sliding the container
	 * back), and only then leaves the screen.
	 */
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean retBool=false;
		if (key == KeyEvent.KEYCODE_BACK) {
			
			if (libraryView.getVisibility() == View.VISIBLE) {
				hideLibrary( true);
			}
			else if (textInputView!=null && textInputView.getVisibility()==View.VISIBLE) {
				textInputView.setVisibility(View.INVISIBLE);
				moveForInput(0,300,true);
			}
			else {
				cancelAndExit();
				retBool = super.onKeyDown(key, event);
			}
		}else {
			retBool = super.onKeyDown(key, event);
		}
		return retBool;
	}
	
	/**
	 * Reports cancel to the caller. The fade-out transition is skipped on the direct-save path.
	 */
	private void cancelAndExit() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		if (!isDirectSave) {
			overridePendingTransition(0, R.anim.alpha_opaque_transparent);
		}
	}
	
	/**
	 * Action bar buttons: cancel leaves, and accept renders and exports through one of three
	 * paths.
	 */
	ProEidtActionBarView.Listener actionBarListener = new ProEidtActionBarView.Listener() {
		public void onCancel() {
			
			cancelAndExit();
			
		};
		
		public void onAccept() {
			// Accept is ignored while the loading mask shows, while the library is open, or when
			// there is no usable bitmap.
			if (indicateMask.getVisibility() == View.VISIBLE ) {
				return;
			}

			if (libraryView!= null && libraryView.getVisibility() == View.VISIBLE) {
				return;
			}
			if (sourceBitmap == null || sourceBitmap.isRecycled()) {
				return;
			}
			
			// The three outputs are the share screen for direct share, ImageSaveManager for a
			// normal edit, and a file handed to the camera activity for direct save.
			if ( isDirectShare )
            {
				showLoading(true,"");
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// 渲染结果
							Bitmap bmp = renderResult(sourceBitmap.getWidth(), sourceBitmap.getHeight());
							
							// A null file means the save failed; the user gets a toast and the
							// mask is cleared.
							File file = MediaSaver.saveBitmapToFile( bmp );

							if( file == null ) // save fail
							{
								runOnUiThread( new Runnable() {
									@Override
									public void run() {
										Toast.makeText( ProEditZongYiActivity.this , R.string.photo_share_save_fail , Toast.LENGTH_SHORT ).show();
										showLoading(false,"");
									}
								});
							}
							else
							{
								// Scans the file into the media store before the share screen
								// opens with its file Uri.
								MediaSaver.scanFile( file.getAbsolutePath() , ProEditZongYiActivity.this );
								final Uri newuri = Uri.fromFile( file );
								runOnUiThread( new Runnable() {
									@Override
									public void run() {
										showLoading(false,"");
										Intent intent = new Intent( ProEditZongYiActivity.this, NewPhotoShareActivity.class );

							            intent.putExtra("PhotoShareActivity_ToShareImageUri", newuri.toString());
							            startActivity( intent );
									}
								});
							}
						}catch (Exception e) {
							// Any failure in rendering or saving closes the screen.
							runOnUiThread( new Runnable() {
								@Override
								public void run() {
									showLoading(false,"");
									finish();
									overridePendingTransition(0, R.anim.alpha_opaque_transparent);
								}
							});
						}
					}
				}).start();
            }
			else if (!isDirectSave ) {
				// Renders on a worker thread, then saves through ImageSaveManager on the UI
				// thread. Success returns RESULT_OK and finishes; failure clears the mask and
				// shows a toast.
				Analytics.logSaveEvent( "zimu" );
				showLoading(true, "");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// 渲染结果
						final Bitmap bmp = renderResult(sourceBitmap.getWidth(), sourceBitmap.getHeight());
						runOnUiThread(new Runnable() {
							
							public void run() {
								
								if (bmp != null) {
									ImageSaveManager.getInstance().saveImage(bmp,new ImageSaveManager.SaveCallback() {
										@Override
										public void onSaveSuccess() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dismissLoading();
													setResult(Activity.RESULT_OK);
													finish();
													overridePendingTransition(0, R.anim.fade_out);
												}
											});
										}
										public void onSaveFailed() {
											showLoading(false, "");
											Toast.makeText(VideoStickerCamApplication.appContext, getString(R.string.save_image_fail_tip), Toast.LENGTH_LONG).show();
										};
									});
								}else {
									showLoading(false,"");
								}
								
								
							}
						});
					}
				}).start();
			}else {
				// Writes the result into Constants.SAVE_DIR and opens the camera activity with
				// that file name and the temp flag, then finishes. A render or write failure only
				// clears the mask.
				FlurryAgent.logEvent("PhotoSave_Zongyi");
				showLoading(true, "");
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// 渲染结果
						final Bitmap bmp = renderResult(sourceBitmap.getWidth(), sourceBitmap.getHeight());
						if (bmp != null) {
							try {
								final String filename = ImageFileWriter.saveBitmap(Constants.SAVE_DIR,bmp);
								runOnUiThread(new Runnable() {
									
									public void run() {
										Intent it =  new Intent(ProEditZongYiActivity.this, VideoStickerCamActivity.class);
										it.putExtra("FileName", filename);
										it.putExtra("ProEditTemp", true);
										startActivity(it);
										finish();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									
									public void run() {
										showLoading(false, "");
									}
								});
								
							}
						}else {
							runOnUiThread(new Runnable() {
								
								public void run() {
									showLoading(false, "");
								}
							});
						}
						
					}
				}).start();
				
			}
		};
		
	};
	
	/**
	 * Created once on first use and then shared. It has a disk cache in PNG format, and the memory
	 * cache is set to 0.05 of the available share.
	 */
	private ImageWorker getImageWorker() {
		if (imageWorker == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, ImageCache.CACHE_DIR_NAME);
			cacheParams.diskCacheEnabled = true;
			cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
			cacheParams.setMemCacheSizePercent(0.05f);
			
			imageWorker = new ImageWorker(this, 200);
			imageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
		}
		
		return imageWorker;
	}
	
	
	/**
	 * Shows the library, animating only when asked. A view that is already visible is left alone.
	 */
	private void showLibrary(boolean withAnimation) {
		if (libraryView.getVisibility() != View.VISIBLE) {
			try {
				libraryView.setVisibility(View.VISIBLE);
				if (withAnimation) {
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
					libraryView.startAnimation(animation);
					
				}
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * If the list is already loaded and non-empty, it is shown; if loaded but empty, a request
	 * starts. While a request is in flight, the view is told loading has not finished.
	 */
	private void openLibrary() {
		showLibrary(true);
		if (isLibraryLoaded) {
			if (zimuList.size()>0) {
				libraryView.setIsFinishLoad(isLibraryLoaded);
				libraryView.handleData(zimuList);
			}else {
				requestLibraryData();
			}
		}else {
			libraryView.setIsFinishLoad(false);
		}
	}

	/**
	 * Shakes the add button and opens the library 1100 ms later, unless the user opened it first.
	 */
	private void shakeAddButton() {
		try {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake_y);
			addButton.startAnimation(animation);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (libraryView.getVisibility() != View.VISIBLE) {
						openLibrary();	
					}
				}
			} , 1100);
		} catch (Exception e) {}
	}
	
	@SuppressLint("ShowToast")
	private void requestLibraryData(){
		boolean isNetWorkConnect = DensityUtils.isNetworkConnected( this );
		if (!isNetWorkConnect) {

			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT);
			isLibraryLoaded = true;
			libraryView.setIsFinishLoad( isLibraryLoaded );
		}else {
			boolean isNeedRequest = false;
			JSONObject jsonObject = dataCache.getJson( "json_zimuLibrary" );
			if( jsonObject != null ){
				boolean isSuccess = parseLibraryResponse(jsonObject);
				if (isSuccess) {
					isNeedRequest = false;
				}else {
					isNeedRequest = true;
				}
			}else{
				isNeedRequest = true;
			}
			if ( isNeedRequest ){
				String requestURL = AppConfig.getZiMuLibraryUrl();
				HttpRequest client = new HttpRequest();
				// Uses a 20 s timeout. isLibraryLoaded stays false until either callback runs.
				client.setTimeout( 20000 );
				isLibraryLoaded = false;
				FlurryAgent.logEvent("ZiMuRequestStart");
				client.get( VideoStickerCamApplication.appContext,requestURL, new ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// Only a 200 response that parses is cached (replacing the old entry, with
						// 300 as its lifetime argument), so a bad response never overwrites good
						// data.
						isLibraryLoaded = true;
						if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
							boolean  isSuccess = parseLibraryResponse(response);
							if (isSuccess) {
								dataCache.remove( "json_zimuLibrary" );
								dataCache.putJson( "json_zimuLibrary" , response , 300 );
							}
						}
					}
					@Override
					public void onFailure(int statusCode, String errorResponse) {
						isLibraryLoaded = true;
						libraryView.setIsFinishLoad( isLibraryLoaded );

						Map<String,String> map = new HashMap<String,String>();
						map.put("errorcode", statusCode + "");
						FlurryAgent.logEvent("ZiMuRequestFailed",map);
						if (errorResponse != null) {
							Log.v("tag", "tagonFailure errorResponse:"+errorResponse);
						}
					}
				});
			}
		}
	}
	
	/**
	 * A non-empty "data" array replaces zimuList with each parsed entry, skipping nulls, and
	 * appends the extra type last. Example: three entries, one of which the parser rejects, give 2
	 * + 1 = 3 items. An empty array shows the default list and returns false, as does any
	 * exception.
	 */
	private boolean parseLibraryResponse(final JSONObject response) {
		boolean isSucced = false;
		try {
			isSucced = false;
			isLibraryLoaded = true;
			if( response instanceof JSONObject && response.length() >0 ){
				JSONArray dataArray = JsonHelper.getJSONArray(response, "data");
				if (dataArray != null && dataArray.length() > 0) {
					zimuList.clear();
					if (dataArray != null && dataArray.length() > 0) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject jsonObject = JsonHelper.getJSONObject(dataArray, i);
							if (jsonObject != null && jsonObject instanceof JSONObject ) {
								 ZiMuTypeInfo typeInfo = ZiMuTypeParser.parse(jsonObject);
								if (typeInfo != null) {
									 zimuList.add( typeInfo );
								}
							}
						}
					}
					zimuList.add(ZiMuDataManager.getInstance().getExtraTypeInfo());
					// The view is updated here only while visible; otherwise openLibrary hands it
					// zimuList later.
					if (libraryView.getVisibility() == View.VISIBLE && zimuList.size() > 0) {
						libraryView.setIsFinishLoad( isLibraryLoaded );
						libraryView.handleData(zimuList);
					}
					isSucced = true;
				}else {
					libraryView.setIsFinishLoad( isLibraryLoaded );
					libraryView.handleData( ZiMuDataManager.getInstance().getDefaultTypeList() );
				}
			}
		} catch (Exception e) {
		}
		return isSucced;
	}
	
	/**
	 * Toggles the full-screen loading mask. The label text changes only when showing.
	 */
	private void showLoading(boolean show, String str) {
		if (show) {
			indicateMask.setVisibility(View.VISIBLE);
			progressLabel.setText(str);
		}else {
			indicateMask.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Dismisses the dialog only if one is held, then drops the reference.
	 */
	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	// font download dialog
	TCustomFontDownloadTipView.FontDownloadTipListener fontDownloadListener = new TCustomFontDownloadTipView.FontDownloadTipListener() {
		
		// Download with no font info just hides the tip. Otherwise a callback is set on the shared
		// download manager before the download starts, and success hands the typeface to the
		// compose view. Declining hides the tip and the label line.
		public void onButtonClicked(boolean isDownload) {
			if (isDownload ) {
				if (fontInfo == null) {
					animateView(fontDownloadTipView,R.anim.push_up_out,300,false);
				}else {
					
					FontDownloadManager.getInstance(ProEditZongYiActivity.this).setDownloadCallback(new FontDownloadManager.DownloadCallback() {
						public void onDownloadSuccess(Typeface typeface) {
							
							animateView(fontDownloadTipView,R.anim.push_up_out,300,false);
							composeView.setFontDownloadFinished(typeface);
						};
						
						public void onDownloadFailed() {
							Toast.makeText(VideoStickerCamApplication.appContext, VideoStickerCamApplication.appContext.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
						};
					});
					
					FontDownloadManager.getInstance(ProEditZongYiActivity.this).download(fontInfo,true);
				}
				
			}else {
				
				animateView(fontDownloadTipView,R.anim.push_up_out,300 , false);
				composeView.setLabelLineHidden();
			}
		}
	};

	/**
	 * Does nothing when the view is already in the target state. When showing, it makes the view
	 * visible first so the animation is seen; the end listener sets the final visibility. A GONE
	 * view being hidden still animates and ends INVISIBLE.
	 */
	private	void animateView( final View view , int anim, long animTime,final boolean isShowView ) {
		try {
			
			if (view== null) {
				return ;
			}
			
			if (view.getVisibility() == View.VISIBLE && isShowView) {
				return ;
			}else if (view.getVisibility() == View.INVISIBLE && !isShowView) {
				return ;
			}
			
			if (view.getVisibility() == View.INVISIBLE && isShowView) {
				view.setVisibility(View.VISIBLE);
			}
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),anim);
			animation.setDuration(animTime);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation arg0) {}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					if (isShowView && view != null) {
						view.setVisibility(View.VISIBLE);
					}else {
						view.setVisibility(View.INVISIBLE);
					}
				}
			});
			
			
			view.startAnimation(animation);
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Compares bottom with the container's bottom margin plus composeView.getCurZiMuViewBottom(),
	 * and moves the container up by the difference. Example: bottom 900 against 445 + 300 = 745
	 * gives a 155 shift, so the top margin goes 445 to 290 and the bottom 445 to 600. Restore then
	 * computes 445 - 600 = -155 and returns both margins to 445.
	 */
	private void moveForInput(int bottom, int duration, boolean restore) {
		if (composeView != null ) {
			FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams)glContainer.getLayoutParams();
			int textBottomToView = clp.bottomMargin + composeView.getCurZiMuViewBottom();
			
			isAnimationSettled = false;
			
			if (restore) {
				int d_h = bottomOffset - clp.bottomMargin;
				//	d_h = bottomOffset - bottomMargin
				//	topMargin = topMargin - d_h
				//	bottomMargin = bottomMargin + d_h
				clp.topMargin = clp.topMargin - d_h;
				clp.bottomMargin += d_h;
				glContainer.requestLayout();
				
				// Margins change at once. The translate animation starts offset by d_h and ends at
				// zero, so the container appears to slide from its old place.
				TranslateAnimation ani = new TranslateAnimation(0, 0, d_h, 0);
				ani.setDuration(duration);
				glContainer.startAnimation(ani);
			}else {
				// When the item is already above that line, nothing moves.
				if (bottom >= textBottomToView) {
					int d_h = bottom - textBottomToView;
					clp.topMargin -= d_h;
					clp.bottomMargin += d_h;
					glContainer.requestLayout();
					
					TranslateAnimation ani = new TranslateAnimation(0, 0, d_h, 0);
					
					ani.setDuration(duration);
					glContainer.startAnimation(ani);
					ani.setAnimationListener(new Animation.AnimationListener() {
						
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							isAnimationSettled = true;
						}
					});
				}
			}
			
		}
		
	}
	
	// 渲染结果到图片上
	private Bitmap renderResult(final int width, final int height) {
		// Draws the source at 1:1 on a new ARGB bitmap of the given size, then the compose overlay
		// rendered at bitmapScale on top. Exceptions and OutOfMemoryError are logged, and whatever
		// bitmap exists is returned: null if allocation failed, or possibly without the overlay.
		Bitmap bmp = null;
		try {
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(4f);
		c.drawBitmap(sourceBitmap, 0, 0, paint);
		
		Bitmap composeBmp = composeView.saveDecorationViewAsBmp(bitmapScale);
		c.drawBitmap(composeBmp, 0, 0, paint);
		
		}catch (Exception e) {
			Crashlytics.logException(e);
		}catch (OutOfMemoryError err) {
			Crashlytics.logException(err);
		}
		
		return bmp;
	}

}
