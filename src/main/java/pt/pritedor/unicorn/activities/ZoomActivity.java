/*
 * Shows the bitmap held by UnicornApplication full screen in a touch-zoomable view, first trying
 * to correct its orientation using the saved photo path. Any failure while reorienting keeps the
 * bitmap as it was, and any failure while showing it is only logged. Pressing back passes null to
 * UnicornApplication.save after the normal back handling.
 */
package pt.pritedor.unicorn.activities;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.touch.TouchImageView;
import pt.pritedor.unicorn.utils.Utils;

public class ZoomActivity extends Activity {
    private Animator mCurrentAnimator;

    private int mShortAnimationDuration;

    private Bitmap bmp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_zoom);
        bmp = UnicornApplication.getBitmap();
        try {
			bmp = Utils.getCorrectlyOrientedImage(bmp,
					UnicornApplication.getSavePhotoPath());
		} catch (Exception e){
			e.printStackTrace();
		}
        
		try {
			TouchImageView imageView = (TouchImageView) findViewById(R.id.fotoviewer);
			imageView.setImageBitmap(bmp);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UnicornApplication.save(null, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as the current activity after the base class resumes.
		Globals.setCurrentActivity(this);
	}
	
}
