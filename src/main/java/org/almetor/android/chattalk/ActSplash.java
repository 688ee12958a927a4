/*
 * Startup screen that asks the server whether the service may be used, then registers the user.
 * bootCallback reads the mode under chattalk.status and either continues to registration, shows a
 * maintenance notice, or shows a notice that may lead to the store listing. callappengineBoot
 * posts a user id to Const.API_REGIST, using the stored one or a fresh one. jsonCallback stores
 * the returned key, id and name, then opens ActMain when a name exists and ActSetting otherwise.
 */
package org.almetor.android.chattalk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.DBG;
import org.almetor.android.chattalk.utils.Utils;

public class ActSplash extends ActBase {

	/**
	 * Set by jsonCallback to true when the server returned a non-empty name; splashHandler reads
	 * it to pick the next screen.
	 */
	private Boolean mode=false;
	private Context ctx;
	private Boolean apistatus=false;
	private AQuery aq;
	Dialog bDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		ctx=getApplicationContext();

		DBG.LogOut(Log.DEBUG, "ActSplash",":");
		Utils.SetL(this);
		aq = new AQuery(this);
		// AQuery calls the public method named "bootCallback" by name, so its name and signature
		// must match.
		aq.ajax(Const.API_BOOT, JSONObject.class, this, "bootCallback");
	}
	private void callappengineBoot(){
		String url = Const.API_REGIST;
		Map<String, Object> params = new HashMap<String, Object>();
		String myid=Utils.loadParams(ctx, Const.myid);
		// A first run has no stored id, so a random UUID is sent; the id is kept only when
		// jsonCallback saves the one in the reply.
		if(myid==null){
			DBG.LogOut(Log.DEBUG, "ActSplash:myid",":null");
			myid=UUID.randomUUID().toString();
		}
		DBG.LogOut(Log.DEBUG, "ActSplash:myid","2:"+myid);
		params.put("userid", myid);

		String token=Utils.loadParams(ctx, Const.token);
		if(token==null){
			// A missing token is sent as an empty hashkey rather than left out.
			params.put("hashkey", "");
		}else{
			params.put("hashkey", Utils.loadParams(ctx, Const.token));
		}
		aq.ajax(url, params, JSONObject.class, this, "jsonCallback");
	}
	public void bootCallback(String url, JSONObject json, AjaxStatus status)  {
		DBG.LogOutF(Log.VERBOSE, "boot", ":bootCallback");
		if (json != null){
			try {
				// Expects chattalk.status with string keys mode and ad; a missing key throws
				// JSONException and ends the screen through SVError.
				JSONObject jostatus=json.getJSONObject("chattalk").getJSONObject("status");
				String statusString=jostatus.getString("mode");
				String ad=jostatus.getString("ad");
				Utils.saveParams(this, ad, Const.admode);
				DBG.LogOutF(Log.VERBOSE, "boot", ":"+statusString);

				if(statusString.equals("ok")){
					callappengineBoot();

				}else if(statusString.equals("ng")){
					showMainte(jostatus.getString("message"));
				}else if(statusString.equals("atten")){
					showNotif(jostatus.getString("message"),jostatus.getInt("goPlay"));
				}else{
					// Any mode other than ok, ng or atten is handled like "ok".
					callappengineBoot();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				DBG.LogOutF(Log.VERBOSE, "ActSplash:jsonCallback", ":NG2");
				SVError();
			}
		} else {
			// A failed boot request does not stop startup; registration is still attempted.
			DBG.LogOutF(Log.VERBOSE, "ActSplash:jsonCallback", ":NG:"+status.getCode()+":"+status.getMessage());
			apistatus=true;
			callappengineBoot();
		}
	}

	private void showMainte(String string) {
		DBG.LogOut(Log.DEBUG, "showMainte", string);
		View byeV = LayoutInflater.from(ctx).inflate(R.layout.popd, null);
		TextView tv = (TextView)byeV.findViewById(R.id.tv_name);
		tv.setText(string);
		Button bt_close = (Button)byeV.findViewById(R.id.bt_close);
		// The only button finishes the activity and the dialog cannot be cancelled, so startup
		// stops here.
		bDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    	bDialog.setContentView(byeV);
    	bt_close.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
				finish();
			}
		});
    	bt_close.setText(getString(R.string.close));
    	bDialog.setCancelable(false);
    	bDialog.show();
		}
	/**
	 * A goPlay value of 1 makes the button open the store listing and finish the screen; any other
	 * value just closes the notice and continues with registration.
	 */
	private void showNotif(String string,final int i) {
		DBG.LogOut(Log.DEBUG, "showNotif", string);
		View byeV = LayoutInflater.from(ctx).inflate(R.layout.popd, null);

		TextView tv = (TextView)byeV.findViewById(R.id.tv_name);
		tv.setText(string);
		Button bt_close = (Button)byeV.findViewById(R.id.bt_close);
		bDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    	bDialog.setContentView(byeV);
    	bt_close.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			bDialog.dismiss();
    			if(i==1){
    				Uri uri = Uri.parse("market://details?id=org.almetor.android.chattalk");
    			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    			    startActivity(intent);
    			    finish();
				}else{
					callappengineBoot();
				}
			}
		});
    	if(i==1){
			bt_close.setText("go Google Play");
		}else{
			bt_close.setText(getString(R.string.close));
		}
    	bDialog.setCancelable(false);
    	bDialog.show();
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status)  {

		if (json != null){
			try {
				// All three keys must be present; the name is saved only when non-empty, otherwise
				// an earlier stored name is left as it was.
				Utils.saveParams(ctx, json.getString("hashkey"), Const.token);
				Utils.saveParams(ctx, json.getString("id"), Const.myid);
				String uname=json.getString("name");
				if(uname.length()>0){
					Utils.saveParams(ctx, json.getString("name"), Const.name);
					mode=true;
				}else{
					mode=false;
				}
				DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback",":OK");
				Handler hdl=new Handler();
				hdl.postDelayed(new splashHandler() , 10);
			} catch (JSONException e) {
				e.printStackTrace();
				DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback",":NG2");
				SVError();
			}
		} else {
			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback",":NG:"+status.getCode()+":"+status.getMessage());
			SVError();
		}
	}
	/**
	 * Shared failure path after the boot check: a toast, then the splash closes without opening
	 * another screen.
	 */
	private void SVError(){
		Toast.makeText(ctx, R.string.registerror, Toast.LENGTH_LONG).show();
		finish();
	}


	/**
	 * Inner class so it can read mode and finish the splash once the next screen has been started.
	 */
	class splashHandler implements Runnable {
		public void run() {
			DBG.LogOut(Log.DEBUG, "ActSplash:splashHandler",":"+String.valueOf(mode));
			Intent i=null;
			if(mode){
				i = new Intent(getApplication(), ActMain.class);
			}else{
				i = new Intent(getApplication(), ActSetting.class);
			}
			startActivity(i);
			finish();
		}
	}
}
