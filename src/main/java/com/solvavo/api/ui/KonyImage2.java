package com.solvavo.api.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.flex.KonyFlexLayout;
import com.solvavo.api.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import support.BitmapSource;
import support.AssetStreams;
import support.Base64Decoder;
import support.BitmapDrawableWrapper;
import support.AsyncLoadTask;
import support.LayoutUtil;
import support.ColorParser;
import support.ImageLoader;
import support.Widget;
import support.BlurEffect;
import support.AccessibilityConfig;
import support.BadgeDrawable;
import support.BitmapUtil;

public class KonyImage2 extends ImageView implements Widget {

	public static final String TAG = "KonyImage";				// Tag for log messages
	/**
	 * Holds this image and is what getViewObject returns; applyLayout adds the image to it only
	 * once.
	 */
	private LinearLayout containerLayout = null;				// The parent layout
	private LinearLayout.LayoutParams imageLayoutParams = null;	// Layout parameters
	private LinearLayout.LayoutParams fullLayoutParams = null;	// Layout parameters
	private final static int SPIN_DURATION = 1000;				// Duration for spin animation
	public static final int KONY_WIDGET_POS_TOP_LEFT = 51;
	public static final int KONY_WIDGET_POS_TOP_CENTER = 49;
	public static final int KONY_WIDGET_POS_TOP_RIGHT = 53;
	public static final int KONY_WIDGET_POS_MIDDLE_LEFT = 19;
	public static final int KONY_WIDGET_POS_MIDDLE_CENTER = 17;
	public static final int KONY_WIDGET_POS_MIDDLE_RIGHT = 21;
	public static final int KONY_WIDGET_POS_BOTTOM_LEFT = 83;
	public static final int KONY_WIDGET_POS_BOTTOM_CENTER = 81;
	public static final int KONY_WIDGET_POS_BOTTOM_RIGHT = 85;
	
	// Fields to save gif info
	private long gifStartTime;
	private int gifFrameTime=0;

	// Download Modes
	public static final int DOWNLOAD_WHEN_IN_FOCUS = 0;
	public static final int DOWNLOAD_IMMEDIATELY = 1;
	
	private static final boolean LOGGING_ENABLED = true;
	private boolean fitToDimensionsEnabled = false;				// flag for fit to dimensions display
	private boolean cropToDimensionsEnabled = false;			// flag for crop to dimensions display

	// Loading State
	public static final int STATE_IDLE = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_LOADED = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_READY = 5;
	private Integer loadState = STATE_IDLE;						// Loading status
	// Pending bytes for GIF
	private byte[] pendingBytes = null;
	private String imageUri = null;								// The URI of the image
	private int[] margins = new int[] {0,0,0,0};				// The margins
	private Rect padding = null;
	private Bitmap decodedBitmap = null;						// The underlying bitmap
	private Drawable currentDrawable = null;					// The drawable
	//GIF params
	private byte[] gifBytes = null;
	//Image on key press
	private Drawable focusDrawable = null;	
	private int tintColor;
	private PorterDuff.Mode tintMode;
	private boolean tintEnabled = false;
	private StateListDrawable stateDrawable;
	private boolean highlightOnParentState = false;
	private boolean isGif = false;
	private boolean bytesReady = false; 
	private final static int TYPE_URL = 1;
	private final static int TYPE_RESOURCE = 2;
	public static RotateAnimation loadingAnimation;				// Spinning animation
	private Drawable loadingDrawable;							// Spinning image
	private Drawable errorDrawable;								// Error image
	private float translateX = 0;// x position to start GIF drawing
	private float translateY = 0;// y position to start GIF drawing
	private int downloadMode = DOWNLOAD_WHEN_IN_FOCUS;			// Mode
	private ImageDownloadTask downloadTask;							// Download task
	private static int createCount = 0;							// Num Image objects
	//maintain download queue in case there are more than 20 images to download at a time
	private static int taskCount = 0;
	/**
	 * Exists only on SDK 3 and below; all uses are guarded by the same version check.
	 */
	private static Queue<ImageDownloadTask> pendingTasks = null;
	
	// Download queue needed only for SDK version 3 and below
	static {
		if(KonyMain.mSDKVersion<=Build.VERSION_CODES.CUPCAKE)
			pendingTasks = new LinkedList<ImageDownloadTask>();
	}

	private final int MAX_TASKS = 20;
	private BlurEffect blurEffect = null;
	private boolean imageReady;
	private boolean isVisibleFlag = true;  // default visibility value is true
	// The decoder for GIF-type images
	private Movie gifMovie;
	private float scaleX = 1;
	private float scaleY = 1;
	private ImageSource defaultImageSource = null;
	private ImageSource errorImageSource = null;
	public boolean layoutApplied = false;
	private int referenceHeight = -1;
	private int referenceWidth = -1;
	private DownloadCompleteListener downloadListener;			// Listener for download complete
	private boolean attachedToWindow = false;
	public boolean dynamicImageLoaded = false;
	
	private boolean hasBadge=false;
	private BadgeDrawable badgeDrawable = null;
	private Boolean networkCacheEnabled = true;
	
	private int paddingPercent;								// The padding value in percentage
	private boolean paddingInPixels = false;					// The padding value is in pixels or percentage
	public Matrix centerMatrix = new Matrix();
	
	/**
	 * Containing View for Pinch and Zoom functionality
	 */
	private PinchAndZoomView pinchView = null;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Layout Parameters of the Scroll container
	 */
	private KonyFlexLayout.LayoutParams pinchLayoutParams;
	/**
	 * LayoutParams of this image
	 */
	private KonyFlexLayout.LayoutParams pinchChildParams;
	/**
	 * Default minimum zoom
	 */
	public float defaultMinZoom = 1;
	/**
	 * Default maximum zoom
	 */
	public float defaultMaxZoom = 100;
	public int touchMode = 0;
	public float currentZoom = 1.0f;
	/**
	 * Pending Application of zoom. Zoom is applied during onMeasure 
	 */
	public float pendingZoom = -1;
	public float maxZoom = defaultMaxZoom;
	public float minZoom = defaultMinZoom;
	/**
	 * Flag to indicate whether Zoom is enabled
	 */
	public boolean zoomEnabled = true;
	/**
	 * Measured height of this view
	 */
	public int viewHeight;
	/**
	 * Measured width of this view
	 */
	public int viewWidth;
	public float origHeight;
	public float origWidth;
	public Matrix zoomMatrix;
	public PointF previousTouchPoint = new PointF();
	public PointF touchPoint = new PointF();
	public float[] matrixValues;
	/**
	 * Overlay Widgets added by the user.
	 */
	public HashSet<View> overlayWidgets;
	/**
	 * Last measured height of the view
	 */
	public int lastHeight;
	/**
	 * Last measured width of the view
	 */
	public int lastWidth;
	public boolean zoomChanged = false;
	
	public OnDragListener dragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent event) {

            if(view == null) {
                return false;
            }

            Drawable backgroundShape = view.getBackground();

            switch(event.getAction()){
                case DragEvent.ACTION_DRAG_STARTED:
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                        return true;
                    else
                        return false;

                case DragEvent.ACTION_DRAG_ENTERED:
                    if(backgroundShape != null)
                        backgroundShape.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
                    view.invalidate();
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;

                case DragEvent.ACTION_DRAG_EXITED:
                    if(backgroundShape != null)
                        backgroundShape.clearColorFilter();
                    view.invalidate();
                    return true;

                case DragEvent.ACTION_DROP:
                    // When Dropped;
                    if(backgroundShape != null)
                        backgroundShape.clearColorFilter();
                    view.invalidate();
                    View draggedView = (View) event.getLocalState();
                    ViewGroup oldParent = (ViewGroup) draggedView.getParent();
                    // The dragged view is moved to the drop target and centred on the drop point;
                    // the target must be a KonyFlexLayout.
                    oldParent.removeView(draggedView);
                    KonyFlexLayout newContainer = (KonyFlexLayout) view;
                    newContainer.addView(draggedView);
                    float x = event.getX();
                    float y = event.getY();
                    draggedView.setX(x - draggedView.getWidth() / 2.0f);
                    draggedView.setY(y - draggedView.getHeight() / 2.0f);
                    draggedView.setVisibility(View.VISIBLE);
                    return true;

                case DragEvent.ACTION_DRAG_ENDED:
                    if(backgroundShape != null)
                        backgroundShape.clearColorFilter();
                    draggedView = (View) event.getLocalState();
                    // When the drop fails, the view hidden in onLongClick is shown again.
                    if (!event.getResult()) {
                        draggedView.setVisibility(View.VISIBLE);
                    }
                    view.invalidate();
                    return true;

                default:
                    return false;

            }

        }
    };

	public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData.Item item = new ClipData.Item((CharSequence) v.getTag());
            ClipData dragData = new ClipData(v.getTag().toString(), clipDescription, item);
            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
            v.startDrag(dragData, myShadow, v, 0);
            // The overlay is hidden while dragged and shown again by the drop or drag-end handler.
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    };

    public boolean isChildOfModelContainer = false;

	public KonyImage2(Context context) {
		super(context);
		containerLayout = new LinearLayout(context);
		imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		fullLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		loadingDrawable = ImageLoader.loadDrawable("ic_image_loading_icon.png");
		errorDrawable = ImageLoader.loadDrawable("ic_image_error_icon.png");
		setImageDrawable(loadingDrawable);
		if(loadingAnimation == null) {
			loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			loadingAnimation.setRepeatCount(Animation.INFINITE);
			loadingAnimation.setDuration(SPIN_DURATION);
		}
		setAdjustViewBounds(true);
		createCount++;
		KonyApplication.getKonyLoggerInstance().log(0,TAG,"####################################Image create count = " + createCount);
	}

	public class PinchAndZoomView extends KonyFlexLayout{

		public PinchAndZoomView(Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			boolean ret = super.dispatchTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(scaleDetector!=null)
					getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				if(scaleDetector!=null)
					getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			return ret;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			super.onTouchEvent(ev);
			return true;
		}
	}
	
	public void setDownloadMode(int mode) {
		downloadMode = mode;
	}

	public void setDefaultImage(Object imageObj){
		defaultImageSource = new ImageSource(imageObj);
	}
	
	public void setErrorImage(Object imageObj){
		errorImageSource = new ImageSource(imageObj);
	}
	
	/**
	 * Use this method to set the URL location for an image stored
	 * in a string. If there is a current network image loading in the 
	 * background, then this is cancelled. 
	 * 
	 * @param imageUri The URL location of the image to be loaded
	 */
	public void setImageUri(String imageUri) {
		// The comparison ignores case, so a URI that differs only in letter case does not trigger
		// a reload.
		if(this.imageUri !=null && this.imageUri.equalsIgnoreCase(imageUri))
			return;
		// A blank URI is treated as null: the image is hidden and any running download is
		// cancelled.
		if(imageUri !=null && imageUri.trim().equals("")){
			imageUri = null;
		}
		//check if the previous imageUri was http..if it was, then cancel the download, if still in progress
		boolean isHttp = false;
		String lowerUri = null;
		boolean cancelReq = false;
		if(this.imageUri != null) {
			lowerUri = this.imageUri.trim().toLowerCase();
			isHttp = (lowerUri.startsWith("http") || lowerUri.startsWith("https"));
			// A download can only be running while the state is IDLE, LOADING or LOADED; once
			// READY or ERROR has been reached there is nothing to cancel.
			cancelReq = (isHttp && getLoadState() <= STATE_LOADED); 
		}
		if(cancelReq) 
			cancelDownload();
		clearBitmap();
		this.imageUri = imageUri;
		if (imageUri == null) {
			setBackgroundDrawable(null);
			setVisible(false);
		} else {
			setVisible(true);
			setLoadState(STATE_IDLE);
			KonyApplication.getKonyLoggerInstance().log(0,TAG,"Initiated loading from setImageUri " + this.imageUri);
			// In DOWNLOAD_WHEN_IN_FOCUS mode, loading starts only once the view is attached;
			// onAttachedToWindow then calls refresh while the state is still IDLE.
			if (downloadMode == DOWNLOAD_IMMEDIATELY || attachedToWindow ) {
				refresh();
			}
		}
	}

	/**
	 * Changes the load state of the image
	 * @param state
	 */
	public void setLoadState(int state) {
		// This locks on the Integer object currently held in loadState, and the assignment swaps
		// that object, so two threads may hold different locks. The block makes the write visible
		// but does not give mutual exclusion.
		synchronized(loadState) {
			loadState = state;
		}
	}
	
	/**
	 * Gets the current load state for this image
	 * 
	 * @return one of the states defined above
	 */
	public int getLoadState() {
		synchronized(loadState) {
			return loadState;
		}
	}
	
	/**
	 * Gets the URI for the current image
	 * 
	 * @return String representation of the image URL
	 */
	public String getImageUri() {
		return imageUri;
	}
	
	/**
	 * Sets visibility of component
	 * 
	 * @param visible boolean visibility state
	 */
	public void setVisible(boolean visible){
		setVisibility(visible ? View.VISIBLE: View.GONE);
		containerLayout.setVisibility(visible?View.VISIBLE: LinearLayout.INVISIBLE);
	}
	
	/**
	 * Sets visibility of widget
	 * @param mode when -1, any value other than visible hides the image with GONE
	 * @param visibility visibility value
	 */
	public void setWidgetVisibility(int mode, int visibility){
		isVisibleFlag = visibility == View.VISIBLE;
		if(mode == -1)
			setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
		else
			setVisibility(visibility);
		containerLayout.setVisibility(visibility);
	}
	
	/**
	 * Sets the weight of the image
	 * 
	 * @param weight
	 */
	public void setWeight(float weight) {
		imageReady = true;
		imageLayoutParams.width = 0;
		imageLayoutParams.weight = weight;

		requestLayout();
	}
	
	/**
	 * Sets the height of the component
	 * 
	 * @param height 
	 */
	public void setHeight(int height) {
		imageLayoutParams.height = height;
		containerLayout.setLayoutParams(imageLayoutParams);
	}
	
	/**
	 * Sets parent layout of the image
	 * 
	 * @param x
	 * @param y
	 */
	public void setParentLayout(boolean x, boolean y) {
		imageLayoutParams.width = x ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT;
		imageLayoutParams.height = y ? LinearLayout.LayoutParams.MATCH_PARENT
				: LinearLayout.LayoutParams.WRAP_CONTENT;
	}
	
	
	/**
	 * Sets the alignment (gravity param) of the Image view
	 * 
	 * @param alignment
	 */
	public void setAlign(int alignment) {
		imageLayoutParams.gravity = alignment;
		containerLayout.setGravity(alignment);
	}
	/**
	 * Sets the margins for the image
	 * 
	 * @param margins
	 */
	public void setMargins(int[] margins) {
		for(int i = 0; i < 4; i++) {
			this.margins[i] = margins[i];
		}
		LayoutUtil.applyMargins(this.margins, containerLayout, imageLayoutParams);
		containerLayout.setLayoutParams(imageLayoutParams);
	}
	
	/**
	 * Sets the padding for the image
	 * 
	 * @param padding
	 */
	public void setPadding(int[] padding) {
		this.padding = new Rect();
		this.padding.left = padding[0];
		this.padding.top = padding[1];
		this.padding.right = padding[2];
		this.padding.bottom = padding[3];
		this.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
	}

	/**
	 * Applies the layout for the image. Should be called after
	 * setting the appropriate attributes for the image.
	 */
	public void applyLayout() {
		if (layoutApplied) {
			return;
		}
		containerLayout.setLayoutParams(imageLayoutParams);
		containerLayout.addView(this, fullLayoutParams);
		setDefaultDrawable();
		layoutApplied = true;
	}
	
	/**
	 *  Gets the view object for this image
	 */
	public View getViewObject() {
		return containerLayout;
	}

	//Set the default image 
	public void setDefaultDrawable(){
		// A placeholder is shown only while nothing has been applied yet; READY and ERROR images
		// are left as they are.
		if (getLoadState() <= STATE_LOADED) {
			if (defaultImageSource != null) {
				setAnimation(null);
				InputStream stream;
				if(ImageSourceType.GIF_IMAGE == defaultImageSource.getType()) {
					stream = defaultImageSource.openStream();
					if(stream!=null){
						setGifFromStream(stream);
						CommonUtil.closeQuietly(stream);
					}
				} else {
					Drawable drawable;
					if((drawable = defaultImageSource.getDrawable())!=null){
						setImageDrawable(drawable);
					}
				}
			} else {
				setAnimation(loadingAnimation);
				loadingAnimation.start();
			}
		}
	}
	
	/**
	 * Applies a drawable or a gif
	 */
	private void applyDrawable() {
		setAnimation(null);
		isGif = false;
		// When highlightOnParentState and a focus image are both set, the image is shown through a
		// StateListDrawable, so the tint branch and STATE_READY are skipped.
		if(highlightOnParentState && focusDrawable!=null && currentDrawable!=null){
			updateFocusState();
		 }else if(currentDrawable != null) {
	    	if (currentDrawable instanceof BitmapDrawable)
				((BitmapDrawable) currentDrawable).setAntiAlias(true);
	    	
	    	 if(tintEnabled){
		    	 KonyApplication.getKonyLoggerInstance().log(0,TAG,"#################################### Tint Config Enabled");   
		    	 if(tintColor!=0){
		    		 // The drawable is wrapped and mutated before tinting, so the tint does not
		    		 // spread to other users of the same drawable state.
		    		 currentDrawable = DrawableCompat.wrap(currentDrawable);
		    		 DrawableCompat.setTint(currentDrawable.mutate(), tintColor);
		    		 DrawableCompat.setTintMode(currentDrawable, tintMode);
		    	 }else{
		    		 // A tint colour of 0 means no tint: any wrapper is removed and the tint list
		    		 // is cleared.
		    		 currentDrawable = DrawableCompat.unwrap(currentDrawable);
		    		 DrawableCompat.setTintList(currentDrawable, null);
		    	 }
			 }
			
	    	 setImageDrawable(currentDrawable);
	        setLoadState(STATE_READY);
		} else {
			showErrorImage();
		}
		 
		// An image hidden as INVISIBLE by an earlier load is shown again once content is applied,
		// unless the caller made it invisible through setWidgetVisibility.
		if (containerLayout.getVisibility() == View.INVISIBLE && isVisibleFlag) {
			setVisible(true);
		}
	}
	
	public void showErrorImage() {
		// Clearing imageUri means a later attach or refresh does not retry the failed source.
		imageUri = null;
		decodedBitmap = null;
		currentDrawable = null;
		setAnimation(null);
		if(errorImageSource!=null) {
			InputStream stream;
			if(ImageSourceType.GIF_IMAGE == errorImageSource.getType()) {
				stream = errorImageSource.openStream();
				if(stream!=null){
					setGifFromStream(stream);
					CommonUtil.closeQuietly(stream);
				}
			} else {
				if(errorImageSource.getDrawable()!=null){
					setImageDrawable(errorImageSource.getDrawable());
				} else {
					setImageDrawable(errorDrawable);
				}
			}
			
		} else {
			setImageDrawable(errorDrawable);
		}
		setLoadState(STATE_ERROR);
	}
	/**
	 * Set the accessibility hint  of the Image view
	 * @param hint the accessibility hint
	 */
	public void setAccessibilityHint(final String hint) {
		if(KonyMain.mSDKVersion > Build.VERSION_CODES.CUPCAKE) {
			if(hint!=null ) {
				setFocusable(true);
				setContentDescription(hint);
			} else {
				setFocusable(false);
				setContentDescription("");
			}
		}
	}
	
	/**
	 * resetting the accessibility hint of the Image view 
	 *          			
	 */
	public void resetAccessibilityHint() {
		setFocusable(false);
		setContentDescription(null);
	}

	/**
	 * Decodes and applies a base64 encoded byte array to the image component.
	 * 
	 * @param base64Bytes base64 encoded data for the image
	 */
	public void setBase64Image(String base64Bytes) {
		setAnimation(null);		
		imageUri=null;
		 
		try {
			byte[] bytes = Base64Decoder.decode(base64Bytes);
			clearBitmap();	
			ByteArrayInputStream bas = new ByteArrayInputStream(bytes);
			Bitmap bitmap = BitmapFactory.decodeStream(bas);	
			if(KonyMain.mSDKVersion >= Build.VERSION_CODES.HONEYCOMB && bitmap!=null){
				bitmap = BitmapUtil.adjustBitmap(bytes, bitmap);
			}
			decodedBitmap = bitmap;
			currentDrawable = (bitmap!=null ? new BitmapDrawableWrapper(bitmap) : null);
			bas.close();
		} catch (IOException e) {
			KonyApplication.getKonyLoggerInstance().log(0,TAG,""+e.getMessage());
		}
		applyDrawable();	
	}
	
	public void setTintConfig(String color,PorterDuff.Mode mode){
	    tintEnabled = true;
	    int colorParsed = 0;
	    if(color!=null) colorParsed = ColorParser.parseColor(color);
	    KonyApplication.getKonyLoggerInstance().log(0, TAG,"#################################### Tint Color Applied: "+color + " Tint Mode: "+ mode );	
	 	// A new configuration is applied at once only when an image is already READY; otherwise
	 	// applyDrawable picks up the stored values on the next load.
	 	if(colorParsed!=tintColor || mode != tintMode){
	 		tintColor = colorParsed;
	 		tintMode = mode;
	 		
	 		if (loadState == STATE_READY) {
	 			//re-apply tint and tint modes if image already loaded by setting the applied image again
	 			applyDrawable();			
	 		}
	 	}
	}
	
	/**
	 * Reads an image from the passed in URI. 
	 * @param imageUri the location of the image to be loaded
	 */
	public void setImageFromFile(Uri imageUri) {
		setAnimation(null);
		this.imageUri = null;
		clearBitmap();
		if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())
				|| ContentResolver.SCHEME_FILE.equals(imageUri.getScheme())) {
			
			Bitmap bitmap = BitmapUtil.decodeUri(imageUri, null);
			if(bitmap!=null){
				// Pre-decoding support for file or captured image
				if(KonyMain.mSDKVersion >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && !imageUri.toString().contains("contacts")){
					bitmap = BitmapUtil.adjustBitmapFromUri(imageUri, bitmap);
				}
				decodedBitmap = bitmap;
				currentDrawable = new BitmapDrawableWrapper(bitmap);		
			} else {
				currentDrawable = null;
			}
		}
		else if(ContentResolver.SCHEME_ANDROID_RESOURCE.equals(imageUri.getScheme())) {
			// For android.resource URIs, the last path segment is a numeric resource id or, in the
			// type/name form, the name of a resource of that type in the URI's package.
			String resource = imageUri.getLastPathSegment();
			int resourceId = TextUtils.isDigitsOnly(resource) ? Integer.parseInt(resource)
					: KonyMain.getAppContext().getResources().getIdentifier(resource, imageUri.getPathSegments().get(0), imageUri.getAuthority());
			currentDrawable = KonyMain.getAppContext().getResources().getDrawable(resourceId);
		} 
		else {
			currentDrawable = Drawable.createFromPath(imageUri.toString());
		}
		applyDrawable();
	}
	
	/**
	 * Loads an image from an {@link InputStream}. The stream is processed
	 * in the background
	 * @param stream the input source
	 */
	public void setImageFromStream(InputStream stream) {
		if(stream==null) {
			return;
		}
		setAnimation(null);		
		imageUri=null;
		clearBitmap();
		StreamDecodeTask decodeTask = new StreamDecodeTask();
		decodeTask.execute(stream);
	}
	
	/**
	 * Clears the current bitmap for this image
	 */
	private void clearBitmap() {
		decodedBitmap = null;
	}
	
	/**
	 * Sets a byte array on the image. The byte array must encode a valid
	 * image resource
	 * @param bytes The byte array encoding the image
	 */
	public void setImageBytes(byte[] bytes) {
		setAnimation(null);
		
		clearBitmap();
		Bitmap decoded = BitmapUtil.decodeBytes(bytes,referenceWidth,referenceHeight);
		if(KonyMain.mSDKVersion >= Build.VERSION_CODES.HONEYCOMB && decoded!=null){
			decoded = BitmapUtil.adjustBitmap(bytes, decoded);
		}
		decodedBitmap = decoded;
		if(decoded != null)
			currentDrawable = new BitmapDrawableWrapper(decoded);
		else
			currentDrawable = null;
		applyDrawable(); 
	}
		
	public Bitmap getImageAsBitmap() {
		return decodedBitmap;
	}
	
	/**
	 * Cancels the download thread if there is one currently in progress. Loading
	 * state is reset accordingly
	 */
	private void cancelDownload() {
		if (getLoadState() <= STATE_LOADED) {
			KonyApplication.getKonyLoggerInstance().log(0,TAG,"Cancelling loading of image " + imageUri);
			String lowerUri = imageUri.trim().toLowerCase();
			if(lowerUri.startsWith("http://") || lowerUri.startsWith("https://")){
				if (downloadTask != null && !downloadTask.isCancelled()) {
					synchronized (this) {
						downloadTask.cancel();
					}
					// If the cancelled task was still queued, removing it from pendingTasks is
					// enough; only a task that was already running held a slot, so only then is
					// taskCount decremented.
					if(KonyMain.mSDKVersion<=Build.VERSION_CODES.CUPCAKE && pendingTasks!=null){
						if(!pendingTasks.remove(downloadTask)){
							taskCount--;
							KonyApplication.getKonyLoggerInstance().log(0,TAG,"Task count = "+taskCount);
						}
					}
					downloadTask = null;
				}
			}
			
			setLoadState(STATE_IDLE);
		}
	}
	
	
	
	/**
	 * Releases the drawables and resources held by this image.
	 */
	public void cleanup(){
		if(loadingDrawable!=null)
			loadingDrawable.setCallback(null);
		loadingDrawable = null;
		if(errorDrawable!=null)
			errorDrawable.setCallback(null);
		errorDrawable = null;
		cleanUpDrawables();

		createCount--;
		KonyApplication.getKonyLoggerInstance().log(0,TAG,"Image destroy count = " + createCount
		+" ####################################");
		removeBlurOnWidget();
	}
	
	public void cleanUpDrawables(){
		if(imageUri != null){
			cancelDownload();
		}
		if(stateDrawable!=null){
			stateDrawable.setCallback(null);
		}
		stateDrawable = null;
		imageUri = null;
		clearBitmap();
		if(defaultImageSource != null) {
			defaultImageSource.releaseDrawable();
			defaultImageSource = null;
		}
		if(errorImageSource != null) {
			errorImageSource.releaseDrawable();
			errorImageSource = null;
		}
		setImageDrawable(null);
	}
	
	public static void cleanCache(){
		ImageLoader.clearCache();
	}
	
	/**
	 * Invalidates the view in order to force a draw call
	 */
	private void invalidateView() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			postInvalidateOnAnimation();
		else 
			invalidate();
	}
	
	/**
	 * Sets time for Gif frames to be displayed. Called in onDraw of ImageView.
	 */
	private void updateGifFrame() {
		long now = SystemClock.uptimeMillis();
		// A gifStartTime of 0 marks the first frame, and setToDefaultGifIdentifiers resets it to
		// 0. A movie with duration 0 is given a 1000 ms loop so the modulo never divides by zero.
		// Example: 2500 ms elapsed with a 1000 ms movie shows frame time 500.
		if(gifStartTime == 0) {
			gifStartTime = now;
		}
		int duration = gifMovie.duration();
		if(duration == 0) duration = 1000;
		gifFrameTime = (int)((now - gifStartTime)%duration);
	}
	
	/**
	 * The onDraw method. Overridden to support drawing of GIF images
	 */
	@Override
	public void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// The frame time is set before updateGifFrame advances it, so each draw shows the time
		// computed on the previous draw. The final invalidate keeps asking for redraws so the
		// animation keeps running.
		if(isGif && gifMovie!=null) {
			super.onDraw(canvas);
			gifMovie.setTime(gifFrameTime);
			canvas.save();
			updateGifFrame();
			canvas.scale(scaleX, scaleY);
			// Both offsets are divided by scaleX. That matches the translation only while scaleX
			// equals scaleY, which is the aspect-ratio case.
			gifMovie.draw(canvas, translateX/scaleX, translateY/scaleX);
			canvas.restore();
			invalidate();
		} else {
			if(drawable !=null && drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				// A recycled or missing bitmap would throw inside ImageView.onDraw, so the draw is
				// skipped instead.
				if(bitmap==null || bitmap.isRecycled()) {
					KonyApplication.getKonyLoggerInstance().log(0,TAG,"***************************Draw for image " + imageUri + "*******************************");
					return;
				}
			}
			
			super.onDraw(canvas);		
			if(hasBadge)
				badgeDrawable.draw(canvas);
		}
	}
	
	public void setIsAttachedToWindow(boolean attached) {
		attachedToWindow = attached;
	}
	
	@Override
	public void onAttachedToWindow() {
		attachedToWindow = true;
		if (downloadMode == DOWNLOAD_WHEN_IN_FOCUS) {
			if(getLoadState() == STATE_IDLE) { // load not already in progress
				KonyApplication.getKonyLoggerInstance().log(0,TAG,"Image not loaded.. Initiating loading " + imageUri);
				refresh();
			}
		}
		super.onAttachedToWindow();
	}
	
	/**
	 * Sets if the image is loaded from the dynamic switch case or not
	 * 
	 * @param value
	 */
	public void setDynamicImageLoaded(boolean value){
		this.dynamicImageLoaded = value;
	}
	
	/**
	 * Reloads image from source
	 */
	public void refresh() {
		// Any GIF state left from the previous source is reset first, so a static image is never
		// drawn over by an old movie.
		setToDefaultGifIdentifiers();
		currentDrawable = null;
		if (imageUri != null) {
			try {			
				setLoadState(STATE_LOADING);
				
				String lowerUri = null;
				//check for cached data first
				
				boolean http = false;
				// For dynamically loaded HTTP images a cache hit returns straight away, without
				// showing the placeholder first.
				if(dynamicImageLoaded){
					lowerUri = imageUri.trim().toLowerCase();
					http = lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
					if (http){
						Object data = ImageLoader.getCachedImage(imageUri, networkCacheEnabled);
						if (data != null) {
							if (data instanceof BitmapDrawable) {
								currentDrawable = (BitmapDrawable) data;
								setImageDrawable(currentDrawable);
								setLoadState(STATE_LOADED);
								applyDrawable();
								return;
							} else if (data instanceof byte[]) {
								setGifFromBytes((byte[]) data);
								return;
							}
						}
					}
				}
				
				if(defaultImageSource != null) {
					if (ImageSourceType.GIF_IMAGE == defaultImageSource.getType()) {
						setGifFromStream(defaultImageSource.openStream());
					} else {
						if(defaultImageSource.getDrawable()!= null){
							setImageDrawable(defaultImageSource.getDrawable());
						}
						else{
							setImageDrawable(loadingDrawable);
							setAnimation(loadingAnimation);
							loadingAnimation.start();
						}
					}
				} else {
					setImageDrawable(loadingDrawable);
					setAnimation(loadingAnimation);
					loadingAnimation.start();
				}
				lowerUri = imageUri.trim().toLowerCase();
				http = lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
				if(http) {					
					Object data = ImageLoader.getCachedImage(imageUri,networkCacheEnabled);					
					bytesReady = false;
                    if(data != null) {
                        if(data instanceof BitmapDrawable){
                            isGif = false;
                            currentDrawable = (BitmapDrawable)data;
                        }
                        else if(data instanceof byte[]){
                            // Above API 27 cached GIF bytes go through setGifFromStream; both
                            // paths end in setGifFromBytes.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                setGifFromStream(new ByteArrayInputStream((byte[]) data));
                            } else {
                                setGifFromBytes((byte[]) data);
                            }
                            return;
                        }
                        // A cached drawable is applied through a post to the activity handler, so
                        // refresh returns before the image is applied.
                        KonyMain.postToActivityHandler(new Runnable() {
                            @Override
                            public void run() {
                                downloadTaskComplete();
                            }
                        });
                        return;
                    }else {
						downloadTask = new ImageDownloadTask();
						if(KonyMain.mSDKVersion > Build.VERSION_CODES.CUPCAKE) {
							downloadTask.execute();
							KonyApplication.getKonyLoggerInstance().log(0,TAG,"........Executing Image Download task.........");
						} else {
							// taskCount can go below zero when cancelDownload and onPostExecute
							// both decrement for the same task, so it is clamped back to zero
							// before it is compared with MAX_TASKS.
							if(taskCount<0) taskCount = 0;
							// At most MAX_TASKS (20) downloads run at once on SDK 3 and below;
							// further tasks wait in pendingTasks until a running task finishes.
							if(taskCount<MAX_TASKS){
								downloadTask.execute();
								taskCount++;
							}
							else{
								pendingTasks.offer(downloadTask);
								KonyApplication.getKonyLoggerInstance().log(0,TAG,"........Queueing Image Download task.........TaskCount = "+ taskCount);
							}
						}						
					}
				} else {
					// Local sources are set to LOADED at once; applyDrawable then moves the state
					// to READY or ERROR.
					setLoadState(STATE_LOADED);
					
					ImageSource imageSource = new ImageSource(imageUri);
					if(ImageSourceType.GIF_IMAGE == imageSource.getType()) {
						InputStream is = null;
						// App type 3 reads images from assets by name; other app types look up a
						// raw resource id, where a value of 0 or less means the resource is
						// missing.
						if (KonyMain.getAppType() == 3) {
							is = AssetStreams.openStream(imageUri);
							if(is != null)
								setGifFromStream(is);
							else{
								currentDrawable = null;
								applyDrawable();
								return;
							}
						} else {
							int nResourceID = KonyMain.getActivityContext().getResourceID(imageUri);							
							if(nResourceID > 0) {
								is = getResources().openRawResource(nResourceID);
								if(is!=null) {
									setGifFromStream(is);
									return;
								}
							}
							currentDrawable = null;
							applyDrawable();
						}
						setAnimation(null);
						requestLayout();
						return;						     	
					}
					currentDrawable = imageSource.getDrawable();
					applyDrawable();
				}		
			} catch (Exception e) {	
				KonyApplication.getKonyLoggerInstance().log(3,TAG,e.getMessage());
			}
		} else {
			KonyApplication.getKonyLoggerInstance().log(3,TAG,"Image URI is empty");
			clearBitmap();
			setAnimation(null);
			setVisible(false);
		}
	}
	
	/**Set GIF properties for parsing a byte stream
	 * 
	 * @param bytes GIF stream
	 */
	private void setGifFromBytes(byte[] bytes) {
		isGif = true;
		setImageDrawable(null);
		
		// GIFs are rendered in software mode
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		gifMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
		setAnimation(null);
		requestLayout();
		invalidate();
	}
	
	/**
	 * Set GIF properties for parsing input stream
	 * 
	 * @param stream GIF stream
	 */
	private void setGifFromStream(InputStream stream) {
		if (null != stream) {
			byte[] bytes = ImageLoader.readBytes(stream);
			setGifFromBytes(bytes);
			CommonUtil.closeQuietly(stream);
		}
	}
	
	/**
	 * @param image
	 */
	public void setFocusImage(String image){	
		 if(image!=null){			
			focusDrawable = ImageLoader.loadDrawable(image);
		}
		else {
			focusDrawable = null;
		}
		updateFocusState();			 
	 }
	
	public void setHighLightOnParentState(boolean status){
		this.highlightOnParentState = status;
		containerLayout.setDuplicateParentStateEnabled(status);
		this.setDuplicateParentStateEnabled(status);
		updateFocusState();
	}
	
	private void updateFocusState(){
		if(highlightOnParentState && focusDrawable!=null && currentDrawable!=null){
			setImageDrawable(null);	
			stateDrawable = new StateListDrawable();
			// State order matters: StateListDrawable uses the first state set that matches, so the
			// focused and pressed sets must come before the plain ENABLED set.
			stateDrawable.addState(ImageView.PRESSED_ENABLED_FOCUSED_STATE_SET, focusDrawable);
			stateDrawable.addState(ImageView.FOCUSED_STATE_SET, focusDrawable);
			stateDrawable.addState(ImageView.PRESSED_ENABLED_STATE_SET, focusDrawable);
			stateDrawable.addState(ImageView.ENABLED_STATE_SET, currentDrawable);
			setImageDrawable(stateDrawable);
			((DrawableContainer.DrawableContainerState) stateDrawable.getConstantState()).setConstantSize(true);
		} 
	}
	
	/**
	 * Sets the download complete listener for this image
	 * 
	 * @param listener the download complete listener
	 */
	public void setOnDownloadCompleteListener(DownloadCompleteListener listener) {
		this.downloadListener = listener;
	}
	
	/**
	 * Callback Method invoked from the download task after the image has been downloaded
	 */
	public void downloadTaskComplete(){
		// bytesReady is set by the download task when it received raw bytes; in that case the
		// image is drawn as a GIF and success is reported without checking currentDrawable.
		if(bytesReady && gifBytes!=null) {
			// For Android 3.0 and above GIFs have to be rendered in Software mode
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			setGifFromBytes(gifBytes);
			if(downloadListener != null){
				downloadListener.onDownloadComplete(imageUri, true);
			}
		}else{
			// showErrorImage clears imageUri, so the URL is kept for the listener first.
			String downloadedUri = imageUri;
			applyDrawable();
			if(downloadListener!=null)
				downloadListener.onDownloadComplete(downloadedUri, currentDrawable != null);
		}
	}

	/**
	 * If this method is invoked, it sets the config as maintain aspect ratio.
	 */
	public void maintainAspectRatio(){
		fitToDimensionsEnabled = false;
		cropToDimensionsEnabled = false;
		setAdjustViewBounds(true);
		setScaleType(ScaleType.CENTER_INSIDE);		
	}
	
	/**
	 * If this method is invoked, it sets the config as fit to dimensions config.
	 */
	public void fitToDimensions(){
		fitToDimensionsEnabled = true;
		cropToDimensionsEnabled = false;
		setAdjustViewBounds(false);		
		setScaleType(ScaleType.FIT_XY);	
	}
	
	/**
	 * If this method is invoked, it sets the config as crop to dimensions config
	 */
	public void cropToDimensions(){   
		cropToDimensionsEnabled = true;		
		fitToDimensionsEnabled = false;
		setAdjustViewBounds(false);
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * Sets reference width for image
	 * 
	 * @param reference image width
	 */
	public void setReferanceImageWidth(int referenceImageWidth) {
		// Negative reference sizes are kept as they are and switch off the clamp in onMeasure;
		// values of zero or more are converted to pixels.
		if(referenceImageWidth >= 0)
			this.referenceWidth = ImageLoader.toPixels(referenceImageWidth);
		else
			this.referenceWidth = referenceImageWidth;
		requestLayout();
	}
			
	
	/**
	 * Sets reference height for image
	 * 
	 * @param reference image height
	 */
	public void setReferanceImageHeight(int referenceImageHeight) {
		if(referenceImageHeight >= 0)
			this.referenceHeight = ImageLoader.toPixels(referenceImageHeight);
		else
			this.referenceHeight = referenceImageHeight;
		requestLayout();
	}
	
	public void setDefaultImage(Drawable defaultDrawable) {
		this.defaultImageSource = new ImageSource(defaultDrawable);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The reference size acts as an upper bound: AT_MOST becomes EXACTLY at min(size,
		// reference), and UNSPECIFIED becomes EXACTLY at the reference. Example: AT_MOST 500 with
		// a reference of 300 gives EXACTLY 300.
		if(referenceWidth >=0){
			int wMode = MeasureSpec.getMode(widthMeasureSpec);
			int wSize = MeasureSpec.getSize(widthMeasureSpec);
			switch(wMode){
				case MeasureSpec.AT_MOST:
					wSize = Math.min(wSize, referenceWidth);
					wMode = MeasureSpec.EXACTLY;
					break;
				case MeasureSpec.EXACTLY:
					wSize = Math.min(wSize, referenceWidth);
					break;
				case MeasureSpec.UNSPECIFIED:
					wSize = referenceWidth;
					wMode = MeasureSpec.EXACTLY;
					break;
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(wSize, wMode);
		}
		
		if(referenceHeight >=0){
			int hMode = MeasureSpec.getMode(heightMeasureSpec);
			int hSize = MeasureSpec.getSize(heightMeasureSpec);
			switch(hMode){
				case MeasureSpec.AT_MOST:
					hSize = Math.min(hSize, referenceHeight);
					hMode = MeasureSpec.EXACTLY;
					break;
				case MeasureSpec.EXACTLY:
					hSize = Math.min(hSize, referenceHeight);
					break;
				case MeasureSpec.UNSPECIFIED:
					hSize = referenceHeight;
					hMode = MeasureSpec.EXACTLY;
					break;
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(hSize, hMode);
		}
		
		// Where the parent gives no limit, the bound becomes the drawable's intrinsic size, so
		// adjustViewBounds cannot grow the view beyond the image.
		if (KonyMain.targetSDKVersion > Build.VERSION_CODES.JELLY_BEAN_MR1 && KonyMain.mSDKVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && this.getAdjustViewBounds()) {
			Drawable d = getDrawable();
			if (d != null) {
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();

				int widthMode = MeasureSpec.getMode(widthMeasureSpec);
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);

				if (widthMode == MeasureSpec.UNSPECIFIED) {
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
				}
				if (heightMode == MeasureSpec.UNSPECIFIED) {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
				}
			}
		}
		
		// For GIF images, compute the scale and offset used when drawing the movie
		if(this.isGif && gifMovie != null){
			int w = gifMovie.width();
			int h = gifMovie.height();
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);

			if (fitToDimensionsEnabled) {
				scaleX = (float) widthSize / w;
				scaleY = (float) heightSize / h;
			} else if (cropToDimensionsEnabled) {
				scaleX = 1.0f;
				scaleY = 1.0f;
			} else {
				// In aspect-ratio mode the GIF is scaled to fit the smaller side and centred along
				// the other. Example: a 100x50 movie in a 200x400 view gets scale 2 and translateY
				// (400-100)/2 = 150.
				if (widthSize < heightSize) {
					scaleX = (float) widthSize / w;
					scaleY = scaleX;
					translateX = 0; 
					translateY = Math.max((heightSize - (scaleX * h)) / 2.0f, 0);
				} else {
					scaleY = (float) heightSize / h;
					scaleX = scaleY;
					translateX = Math.max((widthSize - (scaleY * w)) / 2.0f, 0);
					translateY = 0; 
				}
			}
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
			}
			if (heightMode == MeasureSpec.UNSPECIFIED) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(pinchView!=null){
			viewWidth = MeasureSpec.getSize(widthMeasureSpec);
			viewHeight = MeasureSpec.getSize(heightMeasureSpec);
			// The zoom is recomputed only after an explicit zoom change or a real size change; a
			// 0x0 pass is ignored, and a zoom change then waits for the next real size.
			if((zoomChanged || lastWidth != viewWidth || lastHeight != viewHeight) && viewWidth!=0 && viewHeight!=0){
				lastHeight = viewHeight;
				lastWidth = viewWidth;
				if (currentZoom >= 1){
					Drawable drawable = getDrawable();
					if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) 
						return;
					int bmWidth = drawable.getIntrinsicWidth();
					int bmHeight = drawable.getIntrinsicHeight();

					// minZoom is the fit-to-view scale, and currentZoom is treated as a multiple
					// of it. Example: a 1000-pixel-wide image in a 500-pixel view with currentZoom
					// 1 gives 0.5.
					minZoom = Math.min((float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
					pendingZoom = (currentZoom >= 1 ? currentZoom : minZoom) * minZoom;
					currentZoom = pendingZoom;

					zoomMatrix.setScale(pendingZoom, pendingZoom);
					float redundantWidth = viewWidth - (pendingZoom * bmWidth);
					float redundantHeight = viewHeight - (pendingZoom * bmHeight);
					zoomMatrix.postTranslate(redundantWidth / 2, redundantHeight / 2);

					origWidth = bmWidth;
					origHeight = bmHeight;
					setImageMatrix(zoomMatrix);
				}
				constrainMatrix();
				zoomChanged = false;
			}
		}
		
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(blurEffect != null){
			blurEffect.updateBounds(left, top, right, bottom);
		}
		Drawable drawable = super.getDrawable();
		if(drawable == null) return;
        if (ScaleType.MATRIX == getScaleType()) {
            float tx = 0;
            float ty = 0;
            int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
            int dwidth = drawable.getIntrinsicWidth();
            int dheight = drawable.getIntrinsicHeight();

            // A drawable smaller than the view on either side is centred; the translation is never
            // negative, so a larger image is pinned to the top-left. In pinch mode the zoom matrix
            // owns the image matrix instead.
            if (dwidth < vwidth || dheight < vheight) {
                tx = (int) ((vwidth - dwidth) * 0.5f + 0.5f);
                ty = (int) ((vheight - dheight) * 0.5f + 0.5f);
                if (tx < 0) tx = 0;
                if (ty < 0) ty = 0;
            }
            centerMatrix.reset();
            centerMatrix.setTranslate(tx, ty);
            if(pinchView==null)
            	setImageMatrix(centerMatrix);
        }
	}
	
	 @Override
    public void dispatchDraw(Canvas canvas) {
	        super.dispatchDraw(canvas);
	        if(blurEffect!=null){
	        	blurEffect.refresh();
	        }
	   }
    
	public void setBadge(String badgeText, ImageLoader badgeImage){
		if(badgeText != null && badgeText.trim().length()>0){
			
			if(badgeDrawable==null)
				badgeDrawable = new BadgeDrawable(this);
			
			badgeDrawable.setBadgeText(badgeText);
			if(badgeImage!=null)
				badgeDrawable.setBadgeImage(badgeImage);
			hasBadge = true;
		}
		else{
			if(badgeDrawable!=null)
			badgeDrawable.setBadgeText("");	
			hasBadge = false;
		}
		this.postInvalidate();
	}
	
	public void setImageObjectDrawable(Object imageObj) {
		imageUri = null;
		currentDrawable = ImageLoader.getDrawableFromObject(imageObj);
		
		if(currentDrawable!=null){
			applyDrawable();
		}
	}
	
	public void setImageBitmap(Bitmap referenceBitmap){	
	    imageUri = null;
	    clearBitmap();	    
	    Bitmap bitmap = BitmapUtil.scaleBitmap(referenceBitmap, referenceWidth, referenceHeight);
		decodedBitmap = bitmap;
		if(decodedBitmap!=null){
			currentDrawable = new BitmapDrawableWrapper(decodedBitmap);
		}else{
			currentDrawable = null;
		}
		applyDrawable();
	}
	
	public void setToDefaultGifIdentifiers(){
		isGif = false;
		gifMovie = null;
		translateX = 0;
		translateY = 0;
		gifBytes = null;
		gifFrameTime = 0;
		gifStartTime = 0;
		pendingBytes = null;
	}
	
	public void setNetworkImageCacheDisabled(Boolean disabled){
		networkCacheEnabled = !disabled;
	}
	
	/**
	 * Applies the stored padding scaled by the stored padding percentage.
	 */
	@Override
	public void determinePadding() {
		determinePadding(paddingPercent);
	}
	
	public void determinePadding(int paddingPercent) {
		this.paddingPercent = paddingPercent;
		if (padding != null) {
			int top = padding.top;
			int left  = padding.left;
			int bottom  = padding.bottom;
			int right = padding.right;
			top = top * paddingPercent / 100;
			left = left * paddingPercent / 100;
			bottom = bottom *paddingPercent / 100;
			right = right * paddingPercent / 100;
			setPadding(left, top, right, bottom);
		}
		
	}
	
	public void setIsPaddingInPixels(boolean isSpecified) {
		paddingInPixels = isSpecified;
	}
	
	@Override
	public boolean isPaddingInPixels() {
		return paddingInPixels;
	}
	
	public void setBlurOnWidget(float radius, float alpha){
		if(blurEffect == null){  
			blurEffect = new BlurEffect();
			
		}
		blurEffect.apply(this, radius, (int)alpha);
	}
	public void removeBlurOnWidget(){
		if(blurEffect !=null){
			blurEffect.release();
			blurEffect = null;
			
		}
	}
	/**
	 * Get the Container View which encloses image and other elements.
	 * @return Container View containing
	 */
	public ViewGroup getPinchAndZoomView(){
		if(pinchView!=null)
			return pinchView;
		pinchView = new PinchAndZoomView(KonyMain.getActivityContext());
		pinchView.createAsScrollContainer(false);
		pinchView.setEnableScrolling(false);
		pinchView.setScrollDirection(4);
		pinchView.setLayoutType(1);
		pinchView.showFadingEdges(false);
		pinchView.setFlexLayoutParams(pinchLayoutParams);
		pinchView.addView(this, pinchChildParams);
		pinchView.setOnDragListener(dragListener);

		// initPinchZoom switches to MATRIX scaling, which sets up the fields used in onMeasure and
		// by the touch handling.
		initPinchZoom();
		return pinchView;
	}
	
	/**
	 * Set the layout parameters for the image
	 * @param layoutParams Layout parameters for Pinch view
	 * @param childParams Layout parameters for the image
	 */
	public void setPinchAndZoomLayoutParams(KonyFlexLayout.LayoutParams layoutParams, KonyFlexLayout.LayoutParams childParams){
		pinchLayoutParams = layoutParams;
		pinchChildParams = childParams;
	}

	private void initPinchZoom() {
		final KonyMain activity = KonyMain.getActivityContext();
		super.setClickable(true);
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
		zoomMatrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(zoomMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);            
		zoomMatrix.postTranslate(0, 0);
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				PointF current = new PointF(event.getX(),event.getY());
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					touchPoint.set(current);
					previousTouchPoint.set(touchPoint);
					touchMode = 1;
					break;
				case MotionEvent.ACTION_UP:
					int deltaY = (int) Math.abs(current.y - previousTouchPoint.y);
					int deltaX = (int) Math.abs(current.x - previousTouchPoint.x);
					// A release that moved less than 3 pixels on both axes counts as a tap. A
					// longer release falls through to MOVE and applies the final drag step.
					if(deltaX < 3 && deltaY < 3){
						touchMode = 0;
						break;					
					}
				case MotionEvent.ACTION_MOVE:
					// Drag started on the image
					if(touchMode == 1){
						float dx = current.x - touchPoint.x;
						float dy = current.y - touchPoint.y;
						dx = getDragDelta(dx, viewWidth, origWidth * currentZoom);
						dy = getDragDelta(dy, viewHeight, origHeight * currentZoom);
						zoomMatrix.postTranslate(dx, dy);
						translateOverlays(dx, dy);
						constrainMatrix();
						touchPoint.set(current.x, current.y);
						// Once the constrained matrix shows no more movement, touch interception
						// is handed back to the parent so it can scroll.
						if(getImageMatrix().equals(zoomMatrix) && scaleDetector!=null){
							pinchView.getParent().requestDisallowInterceptTouchEvent(false);
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = 0;   
					break;
				}
				setImageMatrix(zoomMatrix);
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Returns zoom adjusted drag delta
	 * 
	 * @param d the drag delta
	 * @param scrSize screen size
	 * @param bmpSize the size of the image to be modified
	 * @return
	 */
	public float getDragDelta(float d, float scrSize, float bmpSize) {
		if (bmpSize <= scrSize) {
			// bmp smaller than screen, no margin: the delta is fixed to zero
			return 0;
		}
		return d;
	}

	/**
	 * Calculates the delta between the size of the image and the available size
	 * for pinch zoom view
	 * 
	 * @param d delta between image size and screen size
	 * @param scrSize screen size
	 * @param bmpSize the size of the image to be modified
	 * @return amount to make adjustment by. This is the amount of pixels left empty
	 */
	public float getBoundedDelta(float d, float scrSize, float bmpSize) {
		float delta = 0;
		float scrMargin = 0;
		float bmpMargin = 0;

		// This returns the correction that keeps the image edges inside the view. Example: a
		// 1000-pixel image in a 400-pixel view allows a translation from -600 to 0, so d = -700
		// gives +100.
		if (bmpSize <= scrSize) {
			// bmp smaller than screen, no margin
			scrMargin = 0;
			bmpMargin = scrSize - bmpSize;
		} else {
			// bmp larger than screen, allow margin to hit screen edges
			scrMargin = scrSize - bmpSize;
			bmpMargin = 0;
		}

		if (d < scrMargin) {
			// move left
			delta = -d + scrMargin;
		} else if (d > bmpMargin) {
			// move right
			delta = -d + bmpMargin;
		} else {
			// no change
			delta = 0;
		}

		return delta;
	}
	
	/**
	 * Translates overlay widgets when the original image is translated
	 * 
	 * @param x shift in x
	 * @param y shift in y
	 */
	private void translateOverlays(float x, float y) {
		if(overlayWidgets == null) return;
		for(View widget: overlayWidgets){
			widget.setX(widget.getX() + x);
			widget.setY(widget.getY() + y);
		}
	}
	
	/**
	 * Scale overlays 
	 * 
	 * @param scale
	 * @param px
	 * @param py
	 */
	private void scaleOverlays(float scale,float px, float py){
		if(overlayWidgets == null) return;
		for(View widget: overlayWidgets){
			// Each overlay takes the pivot less its own half size, so its centre scales about it.
			float pivotX = px - (widget.getWidth()/2);
			float pivotY = py - (widget.getHeight()/2);
			widget.setX((widget.getX() - pivotX) * scale + pivotX);
			widget.setY((widget.getY() - pivotY) * scale + pivotY);
		}
	}

	/**
	 * Constrains the matrix translation in pinch and zoom view
	 */
	public void constrainMatrix() {
		zoomMatrix.getValues(matrixValues);
		float x = matrixValues[Matrix.MTRANS_X];
		float y = matrixValues[Matrix.MTRANS_Y];

		float tempZoom = currentZoom;
		// A zoom computed in onMeasure but not yet taken up by a gesture decides the bounds.
		if(pendingZoom != -1){
			tempZoom = pendingZoom;
		}
		x = getBoundedDelta(x, viewWidth, origWidth * tempZoom);
		y = getBoundedDelta(y, viewHeight, origHeight * tempZoom);

		if (x != 0 || y != 0){
			zoomMatrix.postTranslate(x, y);
			translateOverlays(x, y);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = 2;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float deltaScale = detector.getScaleFactor();
			// Zoom set in onMeasure is taken over at the first scale event, and -1 marks that no
			// zoom is pending.
			if(pendingZoom != -1){
				currentZoom = pendingZoom;
				pendingZoom = -1;
			}
			float prevZoom = currentZoom;
			currentZoom *= deltaScale;                                                                               
			// When the zoom is clamped, deltaScale is recomputed so the matrix reaches exactly the
			// limit.
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
				deltaScale = maxZoom / prevZoom;
			} else if (currentZoom < minZoom) {
				currentZoom = minZoom;
				deltaScale = minZoom / prevZoom;
			}
			float cx = viewWidth / 2;
			float cy = viewHeight / 2;
			// While the zoomed image does not fill the view on one axis, it scales about the view
			// centre; otherwise it scales about the gesture focus.
			if(origWidth * currentZoom <= viewWidth|| origHeight * currentZoom <= viewHeight ){ 
				zoomMatrix.postScale(deltaScale, deltaScale, cx, cy);
			} else { 	
				cx = detector.getFocusX();
				cy = detector.getFocusY();
				zoomMatrix.postScale(deltaScale, deltaScale,cx,cy);
			}
			scaleOverlays(deltaScale, cx, cy);
			constrainMatrix();
			return true;
			
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
		}
	}
	/**
	 * Set the maximum zoom allowed on pinch and zoom view
	 * @param zoom  maximum Zoom value
	 */
	public void setMaxZoom(float zoom){
		if(zoom > 0)
			maxZoom = zoom;
		else
			maxZoom =  defaultMaxZoom;
	}
	/**
	 * Set the minimum zoom allowed on pinch and zoom view
	 * @param zoom Minimum zoom value
	 */
	public void setMinZoom(float zoom){
		if(zoom > 0)
			minZoom = zoom;
		else
			minZoom =  defaultMinZoom;
	}
	/**
	 * Set Current zoom on the pinch and zoom view
	 * @param zoom float value specifying default zoom
	 */
	public void setCurrentZoomZoom(float zoom){
		if(zoom > 0)
			currentZoom = zoom;
		else
			currentZoom =  defaultMinZoom;
		if(zoomMatrix != null){
			zoomMatrix.reset();
			setImageMatrix(zoomMatrix);
		}
		forceLayout();
		zoomChanged = true;
	}
	/**
	 * Add a widget to Overlay
	 * @param widget The widget to add over image
	 */
	public void addOverlayWidget(View widget){
		if(overlayWidgets == null)
			overlayWidgets = new HashSet<View>();
		// Set Tag to the View added over image
		widget.setTag(overlayWidgets.size()+"");
		widget.setOnLongClickListener(longClickListener);
		overlayWidgets.add(widget);
	}
	/**
	 * Remove the given widget from Overlay if present
	 * @param widget Widget to remove from Overlay
	 */
	public void removeOverlayWidget(View widget){
		if(overlayWidgets != null && overlayWidgets.contains(widget)){
			overlayWidgets.remove(widget);
		}
	}
	/**
	 * Remove all widgets from Overlay
	 */
	public void removeAllOverlayWidget(){
		if(overlayWidgets !=null){
			overlayWidgets.clear();
		}
	}
	
	/**
	 * Forces refresh to pinch and zoom view
	 */
	public void refreshPinchAndZoomView(){
		if(pinchView!=null){
			pinchView.forceLayout();
			pinchView.requestLayout();
		}
	}
	
	public void cleanupOverlayWidgets(){
		if(overlayWidgets == null) return;
		for(View widget : overlayWidgets){
			widget.setOnLongClickListener(null);
		}
		overlayWidgets.clear();
	}

	public String getKonyWidgetType() {
		return "KonyImage2";
	}

	
	public void setChildOfModelContainer(boolean isChildOfModelContainer) {
		this.isChildOfModelContainer = isChildOfModelContainer;
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) 
	{
		// With accessibility on, actions are handled only for children of a model container; every
		// other action is refused.
		if(!AccessibilityConfig.accessibilityEnabled) return super.performAccessibilityAction(action, arguments); 
		if(isChildOfModelContainer)
			return super.performAccessibilityAction(action, arguments); 

		return false;
	}

	public enum ImageSourceType {
		STATIC_IMAGE,
		GIF_IMAGE;
	}
	
	
	/**
	 * Wraps a default or error image given as a String name, a Drawable or a BitmapSource. GIF
	 * names keep only the uri and open a fresh stream on each use; other sources hold a drawable.
	 */
	public class ImageSource {
		private Drawable drawable = null;
		private String uri = null;
		private ImageSourceType type = ImageSourceType.STATIC_IMAGE;
		
		public ImageSource(Object objImageSrc) {		
				if(objImageSrc instanceof String) {
					uri = (String)objImageSrc;
					type = resolveType(objImageSrc);
					if(ImageSourceType.GIF_IMAGE == type) {
						drawable = null;
					} else {
						drawable = ImageLoader.loadDrawable(uri);
						if(drawable instanceof BitmapDrawable) {
							((BitmapDrawable)drawable).setAntiAlias(true);
						}
					}
				} else if(objImageSrc instanceof Drawable) {
					drawable = (Drawable)objImageSrc;
				} else if(objImageSrc instanceof BitmapSource) {
					//image reference size specified as widget properties overrides reference size on image
					Bitmap bitmap = BitmapUtil.scaleBitmap(((BitmapSource)objImageSrc).getBitmap(), referenceWidth, referenceHeight);
					if(bitmap!=null)
						drawable = new BitmapDrawableWrapper(bitmap);
				}
			
		}
		
		public boolean hasUri() {
			return uri != null;
		}
		
		public boolean hasDrawable() {
			return drawable != null;
		}
		
		public Drawable getDrawable() {
			return drawable;
		}
		
		public ImageSourceType getType() {
			return type;
		}
		
		public InputStream openStream() {
			if(uri!=null) {
				InputStream is = null;
				if (KonyMain.getAppType() == 3) {
					is = AssetStreams.openStream(uri);
				} else {
					int nResourceID = KonyMain.getActivityContext().getResourceID(uri);							
					if(nResourceID > 0) {
						is = getResources().openRawResource(nResourceID);
					}
				}
				return is;
			} else {
				return null;
			}
		}
		
		public void releaseDrawable() {
			if(drawable != null){
				drawable.setCallback(null);
			}
		}
		
		/**
		 * Returns image type of the input object. Only String sources are checked for GIF content.
		 * @param imageSrc the image source object
		 * @return The image type of the input object
		 */
		public ImageSourceType resolveType(Object imageSrc) {
			// This clears the outer image's pendingBytes each time a String source is resolved.
			pendingBytes = null;
			InputStream in = null;
			ImageSourceType type = ImageSourceType.STATIC_IMAGE;
			if (imageSrc instanceof String) {
				int lastIndexofDot;
				String ext = null;
				String name = (String) imageSrc;
				// Only a dot after the first character counts as an extension, so ".gif" alone is
				// not recognised. Without an extension, the content is sniffed from the resource
				// stream, except for app type 3.
				if ((lastIndexofDot = name.lastIndexOf("."))>0){
					ext = name.substring(lastIndexofDot);}
				//Determining the extension for determining whether the image is Local or Server.
				if (!TextUtils.isEmpty(ext)) {
					if (ext.toLowerCase().contains("gif")) {
						type = ImageSourceType.GIF_IMAGE;
					}
				} else {
					KonyMain konyMain = KonyMain.getActivityContext();
					if (konyMain != null) {
						if (KonyMain.getAppType() == 3) {
							KonyApplication.getKonyLoggerInstance().log(
									0,
									TAG,
									"Error :: resource Name should explicitly specify by extension. Example :: \" img.png\" if image type is of png");
							type = ImageSourceType.STATIC_IMAGE;
						} else {
							in = konyMain.getResourceStream(name);
							if(in != null){
								try {
									String mime = URLConnection.guessContentTypeFromStream(in);
									if (mime!=null && mime.contains("gif")) {
										type = ImageSourceType.GIF_IMAGE;
									} else {
										CommonUtil.closeQuietly(in);
										type = ImageSourceType.STATIC_IMAGE;
									}
								} catch (IOException e) {
									CommonUtil.closeQuietly(in);
								} finally {
									CommonUtil.closeQuietly(in);
								}
							}
						}
					}
				}
			}
			return type;
		}
		
	}

	public static Drawable assignDrawable(KonyImage2 image, Drawable drawable) {
		image.currentDrawable = drawable;
		return drawable;
	}

	public static void applyDrawableState(KonyImage2 image) {
		image.applyDrawable();
	}

	public static Queue getDownloadQueue() {
		return pendingTasks;
	}

	public static int getTaskCount() {
		return taskCount;
	}

	public static int decrementTaskCount() {
		// This returns the count before the decrement.
		return taskCount--;
	}

	public static Boolean getNetworkCacheEnabled(KonyImage2 image) {
		return image.networkCacheEnabled;
	}

	public class StreamDecodeTask extends AsyncLoadTask<InputStream,Integer,Bitmap> {
		@Override
		public Bitmap doInBackground(InputStream... params) {
			if(params[0]==null) return null;
			InputStream stream = params[0];
			Bitmap bitmap = null;
			if(stream!=null) {
				bitmap = BitmapFactory.decodeStream(stream);
				try {
					stream.close();
				} catch (IOException e) {
					KonyApplication.getKonyLoggerInstance().log(0, TAG, ""+e.getMessage());
				}
			}
			return bitmap;
		}
		
		@Override
		public void onPostExecute(Bitmap result) {
			if(result==null) return;
			// The decoded bitmap is scaled to the reference size on the main thread before it is
			// applied.
			decodedBitmap = BitmapUtil.scaleBitmap(result, referenceWidth, referenceHeight);
			if(decodedBitmap!=null) {
				currentDrawable = new BitmapDrawableWrapper(decodedBitmap);
			} else {
				currentDrawable = null;
			}
			applyDrawable();
		}
	}
	

	/**
	 * Interface for listening to download complete event.
	 */
	public interface DownloadCompleteListener {
		public void onDownloadComplete(String imageUrl, boolean success);
	}
	
	/**
	 * AsyncTask that downloads the image in the background. Notifies the
	 * image upon completion, so that it can be invalidated.
	 */
	public class ImageDownloadTask extends AsyncLoadTask<String, Void, Void> {
		
		/**
		 * Called when the task is cancelled
		 */
		@Override
		public void onCancelled() {
			super.onCancelled();
			// cancelDownload has already reset the state and let go of this task; a new image
			// may be READY by now.
			if(downloadTask == this)
				setLoadState(STATE_IDLE);
			KonyApplication.getKonyLoggerInstance().log(0,TAG,"........Cancelling task.........");
		}
		
		/**
		 * Called when the task completes
		 */
		@Override
		public void onPostExecute(Void result) {
			class ResultRunnable implements Runnable {
				@Override
				public void run() {
					downloadTaskComplete();
				}
			}
			// The completion callback touches views, so it runs directly only on the main thread
			// and is otherwise posted there; downloadTaskComplete must never be called from a
			// worker thread.
			if(Thread.currentThread() == Looper.getMainLooper().getThread()){
				downloadTaskComplete();
			}else{
				KonyMain.runOnMainThread(new ResultRunnable());
			}
			// On SDK 3 and below a finished task hands its slot to the next queued task, so
			// taskCount stays unchanged; the count drops by one only when the queue is empty.
			if(KonyMain.mSDKVersion<=Build.VERSION_CODES.CUPCAKE){
				ImageDownloadTask nextTask = pendingTasks.poll();
				if(nextTask!=null) {
					nextTask.execute();
					KonyApplication.getKonyLoggerInstance().log(0,TAG,"........Executing next Image Download Task from Queue.........TaskCount = "+ taskCount);
				} else {
					decrementTaskCount();
					KonyApplication.getKonyLoggerInstance().log(0,TAG,"Task count = "+taskCount);
				}
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Called right before starting the task. Moves the image from
		 * STATE_LOADING to STATE_LOADED
		 */
		@Override
		public void onPreExecute() {
			// The state moves to LOADED only from LOADING, so a state set meanwhile (for example
			// IDLE after a cancel) is not overwritten.
			if(getLoadState() == STATE_LOADING) {
				setLoadState(STATE_LOADED);
			}
			super.onPreExecute();
		}
		
		@Override
		public Void doInBackground(String... params){
			Object data = ImageLoader.downloadImage(getImageUri(), getNetworkCacheEnabled(KonyImage2.this));
			
			// This runs off the main thread and only stores the result in fields; the views are
			// updated later by downloadTaskComplete. A byte array is treated as GIF data, and a
			// null result clears currentDrawable so that completion reports failure. A task that
			// cancelDownload cancelled, under the same lock, leaves the fields to the new image.
			synchronized (KonyImage2.this) {
				if(isCancelled())
					return null;
				if(data != null){
					if(data instanceof byte[]) {
						bytesReady = true;
						gifBytes = (byte[])data;
					} else if(data instanceof BitmapDrawable){
						// Any BitmapDrawable result is cast to BitmapDrawableWrapper, so ImageLoader
						// must return that type here.
						assignDrawable(KonyImage2.this, (BitmapDrawableWrapper)data);
					}
				} else {
					assignDrawable(KonyImage2.this, null);
				}
			}
			return null;
		}
		
	}
}
