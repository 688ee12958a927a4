/*
 * Base activity for the other screens. It reports each screen's start and stop to the EasyTracker
 * analytics tracker and forwards custom events to it. It also owns a full-screen loading dialog
 * with a frame animation. onCreate builds that dialog through initLoading, so subclasses must call
 * super.onCreate before they use showLoading or hideLoading.
 */
package org.almetor.android.chattalk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

public class ActBase extends Activity {
	/**
	 * Created along with the activity, so its posts run on the thread that builds it, normally the
	 * main thread; showLoading uses it to start the animation.
	 */
	Handler mHandler = new Handler();
	private Dialog loadDialog;
	private AnimationDrawable anim;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//context for events
		EasyTracker.getInstance().setContext(getApplicationContext());
		initLoading();
	}
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	public void onEvent(String cat , String act, String lavel,long val){
		EasyTracker.getTracker().sendEvent(cat, act, lavel,val);
	}
	public void initLoading(){

		View loadingV = LayoutInflater.from(this).inflate(R.layout.loader, null);
		loadDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		loadDialog.setContentView(loadingV);
		ImageView lo = (ImageView) loadingV.findViewById(R.id.lo);
		anim = (AnimationDrawable)getResources().getDrawable(R.drawable.load);
		lo.setImageDrawable(anim);
	}
	public void showLoading(boolean b){
		loadDialog.setCancelable(b);
		loadDialog.show();
		// The worker thread only posts anim.start() back through mHandler, so the animation starts
		// as a later message on that thread, after show() has been called.
		new Thread(new Runnable() {
			public void run() {
				mHandler.post(new Runnable() {
				    public void run() {
				    	anim.start();
				    }

				});
			}
		}).start();
	}
	public void hideLoading(){
		anim.stop();
		loadDialog.dismiss();
	}


}
