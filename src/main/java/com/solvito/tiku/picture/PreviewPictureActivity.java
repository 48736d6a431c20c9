/*
 * Shows one image full screen, loaded through the shared image loader from the "previewURL" extra,
 * and makes it zoomable once loading completes. A PhotoViewAttacher then drives three inner
 * listeners. A tap on the photo toasts the tap position as percentages, each matrix change writes
 * the displayed rectangle into a text view, and a tap outside the photo closes the activity.
 * onDestroy cleans up the attacher if one was made.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.ccbp.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity{
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
		 // The title-less window feature is requested before super.onCreate and setContentView,
		 // because window features must be set before any content is added.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 this.getWindow().setFormat(PixelFormat.TRANSPARENT);
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_preview_picture);  
        // Views are bound before initData, because the loading listener later attaches to
        // mImageView.
        findViewById();
        initData();
    } 
	
	private void findViewById(){
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}
	
	private void initData(){
		// getExtras() is dereferenced directly, so the starting intent must carry extras. The URL
		// goes to the loader with the app-wide Utils.options.
		String url=getIntent().getExtras().getString("previewURL");
		ExamApplication.imageLoader.displayImage(url, mImageView,
				Utils.options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The attacher is created only here, so a failed or cancelled load leaves
						// mAttacher null and the image without zoom or tap handling.
						mAttacher = new PhotoViewAttacher(mImageView);
				      	mAttacher.setOnViewTapListener(new ViewTapListener());
				        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}
	
	@Override  
    public void onDestroy() {  
        super.onDestroy();  
        // Need to call clean-up  
        if (null != mAttacher) {  
            // mAttacher is still null when the image never finished loading, which is why the call
            // sits behind the null check.
            mAttacher.cleanup();  
        } 
    } 

	
	/**
	 * The doubled %% prints a literal percent sign after each two-decimal value.
	 */
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private Toast mCurrentToast; 
	
	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private TextView mCurrMatrixTv;
	private TextView mBack;
	private class PhotoTapListener  implements PhotoViewAttacher.OnPhotoTapListener{
		 
		@Override  
        public void onPhotoTap(View view, float x, float y) {  
            // Multiplying by 100 turns fractional tap coordinates into percentages, so 0.25 and
            // 0.5 print as 25.00 % and 50.00 %.
            float xPercentage = x * 100f;  
            float yPercentage = y * 100f;  
  
            // The previous toast is cancelled so that rapid taps replace it rather than queue up
            // behind it.
            if (null != mCurrentToast) {  
                mCurrentToast.cancel();  
            }  
            mCurrentToast = Toast.makeText(PreviewPictureActivity.this, String.format(
                    PHOTO_TAP_TOAST_STRING, xPercentage, yPercentage), Toast.LENGTH_SHORT);
            mCurrentToast.show();
        } 

	}
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener{
		@Override  
        public void onMatrixChanged(RectF rect) {  
            // Shows the RectF's string form each time zooming or panning changes the display
            // matrix.
            mCurrMatrixTv.setText(rect.toString());  
        } 
	}
	
	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener{
		@Override  
        public void onViewTap(View view, float x, float y) {  
			// A tap outside the photo closes the preview. The transition pair must be set right
			// after finish() to replace the default exit animation.
			finish();
			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
	    }
	}




}
