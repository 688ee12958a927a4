/*
 * Home menu screen. Its three buttons open the chat, info and settings screens as new activities
 * on top of this one. Each time it returns to the foreground, it passes "init" with Const.roomkey
 * to Utils.saveParams.
 */
package org.almetor.android.chattalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.DBG;
import org.almetor.android.chattalk.utils.Utils;

public class ActMain extends ActBase {
	private Button btchat;
	private Button btinfo;
	/**
	 * Application context, used for the Utils storage call and as the package context for the
	 * explicit intents.
	 */
	private Context ctx;
	private Button btset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ctx=getApplicationContext();

		btchat=(Button)findViewById(R.id.btchat);
		btinfo=(Button)findViewById(R.id.btinfo);
		btset=(Button)findViewById(R.id.btset);


		btchat.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goChat();
			}
		});
		btinfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goInfo();
			}
		});
		btset.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goSet();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after coming back from chat or settings,
		// not only after creation.
		Utils.saveParams(ctx, "init", Const.roomkey);
	}
	private void goChat(){
		DBG.LogOut(Log.DEBUG, "goChat", ":");
		Intent i = new Intent(ctx, ActChat.class);
		startActivity(i);
	}
	private void goInfo(){
		DBG.LogOut(Log.DEBUG, "goInfo", ":");
		Intent i = new Intent(ctx, ActInfo.class);
		startActivity(i);
	}

	private void goSet(){
		DBG.LogOut(Log.DEBUG, "goSet", ":");
		Intent i = new Intent(ctx, ActSetting.class);
		startActivity(i);
	}


}
