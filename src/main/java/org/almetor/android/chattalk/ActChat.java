/*
 * Runs one chat session: it joins a room by HTTP, then opens a WebView that is not placed in the
 * layout, whose page pushes room events back through a JavaScript bridge. joinCallback builds the
 * ChatRoom and member list and only then starts the WebView. The bridge's chatTalk hands each JSON
 * event to TalkMessage on the UI thread, which updates the members and appends ChatData rows
 * through Add2Log to the list adapter. Outgoing talk and direct messages are AQuery posts answered
 * by talkCallBack, and leaving goes through ByeChat and byeCallback. Member thumbnails are fetched
 * one at a time from a queue and cached by user id for the list and the profile dialog.
 */
package org.almetor.android.chattalk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.ads.AdView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.DBG;
import org.almetor.android.chattalk.utils.Utils;

public class ActChat extends ActBase {

	private EditText et;
	private TextView tvinfo;
	private Button bt;
	private ProgressBar ppb;
	private Button bttalk;
	private Context ctx;
	private AQuery aq;
	private Button bt_dmr, bt_dm, bt_dm_send;
	private Dialog pDialog, bDialog, dmrDialog, dmDialog;
	private TextView ptv1, ptv2, dmr_tv1, dmr_tv2, dmtv_name;
	private EditText et_dm_mess;
	/**
	 * Set only when joinCallback gets a room; ByeChat sends nothing while it is false.
	 */
	private Boolean joinFlag = false;
	private ImageView iv_thumb;
	private String URI = Const.API_WEB;
	private ListView lv;
	private ListAdapter adapter;
	private WebView mWebView;
	/**
	 * token is filled by the bridge's initialize; myid and myname come from saved params in
	 * onCreate.
	 */
	private String token = "", myid = "", myname = "";
	List<ChatData> list = new ArrayList<ChatData>();
	/**
	 * Auto-scroll threshold in rows: Add2Log jumps to the newest row only when fewer than this
	 * many rows lie past the last visible one.
	 */
	private int ChatLog = 10;
	/**
	 * Counts messages sent by TalkIt; ByeChat reports it as the event value.
	 */
	private long chatCount = 0;
	int currentNum = 0;
	Handler mHandler = new Handler();

	LinearLayout mLinearLayout;
	/**
	 * Thumbnail cache keyed by user id, filled by setImgData and read by GetImage; AddImageTask
	 * skips any id already keyed here.
	 */
	private TreeMap<String, Bitmap> thumbs = new TreeMap<String, Bitmap>();
	/**
	 * Ids waiting for a thumbnail; the head is the one being fetched while isImgLoading is true.
	 */
	List<String> imgQueList = new ArrayList<String>();
	private Boolean isImgLoading = false;
	private String dm_target_name, dm_target_id;
	private InputMethodManager inputMethodManager;
private	ChatRoom room;
/**
 * Ids in the room, taken from the join reply and kept in step with room by join and leave events;
 * null until joinCallback runs.
 */
ArrayList<String> members ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		aq = new AQuery(this);
		ctx = getApplicationContext();
		myid = Utils.loadParams(ctx, Const.myid);
		myname = Utils.loadParams(ctx, Const.name);

		inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);

		// Ads stay shown unless the saved admode is missing or "off".
		String admode = Utils.loadParams(this, Const.admode);
		if (admode == null || admode.equals("off")) {
			AdView adView = (AdView) this.findViewById(R.id.ad);
			adView.setVisibility(View.GONE);
		}
		lv = (ListView) this.findViewById(R.id.chatlist);

		et = (EditText) this.findViewById(R.id.etmess);
		tvinfo = (TextView) this.findViewById(R.id.tv_info);

		bt = (Button) this.findViewById(R.id.btbye);
		bttalk = (Button) this.findViewById(R.id.bttalk);
		// The adapter wraps list itself, so adapter.add grows list and list.size() in Add2Log
		// counts every row.
		adapter = new ListAdapter(getApplicationContext(), list);
		lv.setAdapter(adapter);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PopBye();
			}
		});

		// A saved "already" marks a session in progress: this activity closes and returns to
		// ActMain instead of joining again. Otherwise the mark is set, the user's own thumbnail is
		// queued and the join request goes out.
		String roomStatusString = Utils.loadParams(ctx, Const.roomkey);
		if (roomStatusString != null
				&& roomStatusString.equals("already")) {
			finish();
			Intent i = new Intent(ctx, ActMain.class);
			startActivity(i);
		}else{
		Utils.saveParams(ctx, "already", Const.roomkey);

		AddImageTask(myid);
		onEvent("Chat", "lang", Utils.loadParams(ctx, Const.lang), 0);
		JoinChat();}
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Back opens the leave dialog, so pressing it does not close the screen without the leave
	 * request.
	 */
	public boolean onKeyDown(int keycode, KeyEvent event) {
		DBG.LogOut(Log.DEBUG, "KEY", ":" + keycode);

		if (keycode == KeyEvent.KEYCODE_BACK) {
			PopBye();
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Debug dump of the member ids; members is null until the join reply arrives.
	 */
	private void outputMember(){
		if(members!=null){
		for(int i=0;i<members.size();i++){
			DBG.LogOut(Log.DEBUG,"outputMember", i+":"+members.get(i));
		}}
	}
	
	private void setMemberNum(int i){
		currentNum = i;
		tvinfo.setText(currentNum + getString(R.string.joined));
	}

	/**
	 * Runs only from a successful join. The page at URI talks back through the JS object exposed
	 * as "roid", and its console output is routed to LogD.
	 */
	private void connectionStart() {
		onEvent("Chat", "join", "connect", 0);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new JS(), "roid");
		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				LogD(cm.message() + " -- From line " + cm.lineNumber()
						+ " of " + cm.sourceId());
				return true;
			}
		});
		mWebView.loadUrl(URI);
	}

	/**
	 * Methods called by the page's script as roid.*. Only chatTalk and loadend move their work
	 * onto the UI thread through mHandler.
	 */
	public class JS {
		public void chatTalk(final String message) {
			LogD("chatTalk:" + message);
			// Bridge calls come on a thread of the WebView's; the message is handled on the UI thread.
			mHandler.post(new Runnable() {
				public void run() {
					TalkMessage(message);
				}
			});
		}

		/**
		 * Stores the key the page hands back into token.
		 */
		public void initialize(String hashkey) {
			LogD("initialize:" + hashkey);
			token = hashkey;
		}

		/**
		 * Called when the page's connection is open; enables sending through InitChat and adds a
		 * notice, plus a second one when this user is alone in the room.
		 */
		public void onOpened() {
			LogD("onOpened");
			hideLoading();
			InitChat();
			ShowMessage("", "", getString(R.string.joinedmess2), 2);
			if (room.getUsers().size() == 1) {
				ShowMessage("", "", getString(R.string.joinedmess), 2);
			}
		}

		public void onError(String message) {
			LogD("onError" + message);
		}

		public void onClose() {
			LogD("onClose");
		}

		/**
		 * Once the page has loaded, asks it for a token for myid by running getNextToken in the
		 * WebView; loadUrl goes through mHandler so it runs on the UI thread.
		 */
		public void loadend() {
			LogD("loadend");
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							LogD("token:" + myid);
							mWebView.loadUrl("javascript:getNextToken('" + myid
									+ "')");
						}
					});
				}
			}).start();
		}
	}

	/**
	 * URL-decodes text from the page so encoded messages read plainly in the log.
	 */
	public void LogD(String mess) {
		try {
			mess = URLDecoder.decode(mess);
		} catch (IllegalArgumentException e) {
			// Not URL-encoded, such as a lone "%": logged as it came.
		}
		DBG.LogOut(Log.DEBUG, "LOGD", ":" + mess);
	}

	/**
	 * Handles one JSON room event from the page. Events carrying this user's own id are dropped,
	 * as TalkIt already shows own messages. mode 0 is a message, 1 a join, 2 a leave, 3 a notice
	 * and 5 a direct message; other modes are ignored. A missing key throws JSONException, which
	 * is printed and the event dropped.
	 */
	public void TalkMessage(String mess) {
		try {
			JSONObject jo = new JSONObject(mess);
			String uid = jo.getString("id");
			if (uid == null || uid.equals(myid))
				return;
			int mod = jo.getInt("mode");
			outputMember();
			if (mod == 0) {
				DBG.LogOut(Log.DEBUG, "talk id", ":" + jo.getString("id"));
				// members is assigned in joinCallback before connectionStart creates the bridge;
				// messages from ids not listed are not shown.
				if(members.contains(jo.getString("id")))
				ShowMessage(jo.getString("id"), jo.getString("uname"),
						jo.getString("message"), jo.getInt("mode"));
			} else if (mod == 1) {
				// A join from an id already listed changes nothing, so a repeated join event gives
				// no second notice or count.
				if(!members.contains(jo.getString("id"))){
					AddImageTask( jo.getString("id"));
				ShowMessage("", "", jo.getString("uname")
						+ getString(R.string.join), 2);
				members.add(jo.getString("id"));
				room.setUsers(members);
				setMemberNum(members.size());
				}
			} else if (mod == 2) {
				// A leave applies only to a listed id; the count shown is members.size() after
				// removal.
				if(members.contains(jo.getString("id"))){
					members.remove(jo.getString("id"));
					room.setUsers(members);
					setMemberNum(members.size());
				ShowMessage("", "", jo.getString("uname")
						+ getString(R.string.bye), 2);}

			} else if (mod == 3) {
				ShowMessage("", "", jo.getString("message"), 3);

			} else if (mod == 5) {

				ShowDM(jo.getString("id"), jo.getString("uname"),
						jo.getString("message"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// test
	private void testdata() {
		// Thirty rows cycling through modes 0 to 3 by i % 4, so every row layout appears.
		for (int i = 0; i < 30; i++) {
			ChatData c = new ChatData();
			c.setId("user");
			c.setMessage("わーいわーい" + i);
			c.setMode(i % 4);
			c.setName("おなまえ");
			Add2Log(c);
		}
	}
	
	/**
	 * Wraps text as a ChatData row; system rows pass an empty user and name, so their name line
	 * shows only the time.
	 */
	private void ShowMessage(String user, String uname, String mess, int mode) {
		DBG.LogOut(Log.DEBUG, "ShowMessage", mode + ":" + mess);
		ChatData c = new ChatData();
		c.setId(user);
		c.setMessage(mess);
		c.setMode(mode);
		
		// Time goes after the name: "name" at 9:05 gives "name 09:05".
		c.setName(uname + talkTime());

		Add2Log(c);
	}

	/**
	 * Builds " HH:mm" with a leading space from the current local time in 24-hour form, e.g. 9:05
	 * pm gives " 21:05".
	 */
	private String talkTime() {
		String s=" ";
		Calendar c = Calendar.getInstance();
		s += (add0(c.get(Calendar.HOUR_OF_DAY)) + ":" + add0(c
				.get(Calendar.MINUTE)));
		return s;
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 stays "12".
	 */
	private String add0(int r) {
		return (r < 10) ? "0" + r : Integer.toString(r);
	}

	/**
	 * Every add is posted through mHandler, so rows are added on the UI thread in the order
	 * posted.
	 */
	private void Add2Log(final ChatData c) {
		DBG.LogOut(Log.DEBUG, "Add2Log", ":" + c.getMessage());

		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						adapter.add(c);
						DBG.LogOut(Log.DEBUG, "getLastVisiblePosition", ":"
								+ lv.getLastVisiblePosition());

						DBG.LogOut(Log.DEBUG, "size", ":" + list.size());
						// Scrolls to the end only if the user is near it: with 25 rows and last
						// visible position 20, 25 - 20 = 5 < 10 jumps to the new row; scrolled
						// back to position 10, 15 is not below 10 and the view stays put.
						if ((list.size() - lv.getLastVisiblePosition()) < ChatLog) {
							lv.setSelection(list.size());
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Sending is hooked up only once the connection opens, so nothing can be sent before then.
	 */
	private void InitChat() {
		onEvent("Chat", "join", "success", 0);
		bttalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TalkIt();
			}
		});
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Key downs are consumed and the action happens on key up. Enter sends non-blank
				// text and hides the keyboard, back on the field is consumed, and any other key up
				// is consumed too.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					String mess = et.getText().toString().trim();
					if (mess.length() != 0) {

						TalkIt();
					}
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
					return true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}

				return event.getAction() == KeyEvent.ACTION_UP;
			}
		});
	}

	/**
	 * Sends the field's trimmed text as a room message: shown at once as an own row (mode 1),
	 * posted to API_TALK with an empty target, counted in chatCount, and the field cleared; the
	 * reply goes to talkCallBack.
	 */
	protected void TalkIt() {
		String mess = et.getText().toString().trim();
		if (mess.length() > 0) {
			// Over 250 chars keeps the first 250 and adds "...", so a 300-char text goes out as
			// 253 chars.
			if(mess.length()>250){
				mess = mess.substring(0, 250) +"...";
			}
			
			ShowMessage(myid, myname, mess, 1);
			String url = Const.API_TALK;
		 	Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", myid);
			params.put("message", mess);
			params.put("target", "");
			params.put("roomid", room.getId());
			aq.ajax(url, params, String.class, this, "talkCallBack");
			chatCount++;
			et.setText("");
			DBG.LogOut(Log.DEBUG, "TalkIt", ":SEND:" + mess+":"+room.getId());

		}
	}

	/**
	 * Sends the leave request only after a successful join and reports the number of sent
	 * messages; byeCallback handles the reply.
	 */
	protected void ByeChat() {

		if (joinFlag) {
			String url = Const.API_BYE;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", myid);
			showLoading(false);
			aq.ajax(url, params, String.class, this, "byeCallback");

			onEvent("Chat", "talk", "count", chatCount);
		}
	}

	/**
	 * Asks the server for a room with the saved user id, hash key and language; the JSON reply
	 * goes to joinCallback.
	 */
	private void JoinChat() {
		onEvent("Chat", "join", "call", 0);
		String url = Const.API_JOIN;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", myid);
		params.put("hashkey", Utils.loadParams(ctx, Const.token));
		params.put("lang", Utils.loadParams(ctx, Const.lang));
		params.put("lastroom", "");
		showLoading(false);

		aq.ajax(url, params, JSONObject.class, this, "joinCallback");
	}

	/**
	 * Only a trimmed reply of exactly "OKOK" counts as sent; a null or any other reply logs an
	 * error and leaves the chat through PopError. sendDM uses this callback too.
	 */
	public void talkCallBack(String url, String result, AjaxStatus status) {
		if (result == null)
			result = "NG";
		if (result.trim().equals("OKOK")) {
			DBG.LogOut(Log.DEBUG, "talkCallBack", ":OK:" + result + ":"
					+ status.getCode() + ":" + status.getMessage());
			onEvent("Chat", "talk", "success", 0);
		} else {
			DBG.LogOut(Log.DEBUG, "talkCallBack", ":NG:" + result + ":"
					+ status.getCode() + ":" + status.getMessage());
			onEvent("Chat", "talk", "error", 1);
			PopError();
		}
	}

	/**
	 * Leave confirmation dialog; its button sends the leave request, and byeCallback dismisses the
	 * dialog.
	 */
	private void PopBye() {
		View byeV = LayoutInflater.from(ctx).inflate(R.layout.popd, null);
		TextView tv = (TextView) byeV.findViewById(R.id.tv_name);
		tv.setText(getString(R.string.byeq));
		Button bt_close = (Button) byeV.findViewById(R.id.bt_close);

		bDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		bDialog.setContentView(byeV);
		bt_close.setText(getText(R.string.popbybbtn));

		bt_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ByeChat();
			}
		});
		bDialog.show();
	}

	/**
	 * A failed send ends the session: it leaves the room and tells the user.
	 */
	private void PopError() {
		DBG.LogOut(Log.DEBUG, "PopError", ":NG:");
		ByeChat();
		Toast.makeText(this, getString(R.string.errortm), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * On a reply, stores the room, takes its user list as members, shows the head count, queues
	 * every member's thumbnail and only then starts the WebView, so bridge events find room and
	 * members set. A null reply means the request failed: error toast and close.
	 */
	public void joinCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			joinFlag = true;
			room = new ChatRoom(json);
			members = room.getUsers();
			setMemberNum(room.getUsers().size());
			if (room.getUsers().size() == 1) {
				ShowMessage("", "", getString(R.string.joinedmess1), 2);
			} else {
				
				ShowMessage("", "", room.getUsers().size()
						+ getString(R.string.joined), 2);
			}
			Keepbase64(room.getUsers());
			connectionStart();
		} else {
			// ajax error, show error code
			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback", ":NG:"
					+ status.getCode() + ":" + status.getMessage());
			SVError();
		}
	}

	/**
	 * A trimmed reply of exactly four characters counts as left and closes the screen; anything
	 * else, null included, goes to SVError, which closes it as well.
	 */
	public void byeCallback(String url, String result, AjaxStatus status) {
		hideLoading();
		if (bDialog != null && bDialog.isShowing()) {
			bDialog.dismiss();
		}
		if (result == null)
			result = "";
		if (result.trim().length() == 4) {
			finish();
		} else {
			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback", ":NG:" + result
					+ ":" + result.trim().length());
			Toast.makeText(ctx, R.string.registerror, Toast.LENGTH_LONG);
			SVError();
		}
	}

	/**
	 * Shows the error toast and closes the activity.
	 */
	private void SVError() {
		Toast.makeText(ctx, R.string.registerror, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Queues a thumbnail fetch for each listed user.
	 */
	private void Keepbase64(ArrayList<String> users) {
		DBG.LogOut(Log.DEBUG, "Keepbase64", ":call");
		for (int i = 0; i < users.size(); i++) {
			String s = users.get(i);

			AddImageTask(s);

		}
	}

	// 画像を一度だけダウンロードするための制御
	private void startImgLoad() {
		DBG.LogOut(Log.DEBUG, "startImgLoad", imgQueList.size() + ":"
				+ isImgLoading);
		// isImgLoading keeps one fetch in flight; the next starts from setImgData or the null
		// branch of GetImageBy64, each of which first removes the finished id.
		if (imgQueList.size() > 0 && !isImgLoading) {
			isImgLoading = true;
			GetImageBy64(imgQueList.get(0));
		}
	}

	/**
	 * Queues an id unless its thumbnail is cached; an id already queued is not added twice, but
	 * the queue is started in case it is idle.
	 */
	private void AddImageTask(String uid) {
		DBG.LogOut(Log.VERBOSE, "AddImageTask", ":call;" + imgQueList.size());
		if (thumbs.containsKey(uid)) {
			DBG.LogOut(Log.VERBOSE, "AddImageTask", ":loaded;" + uid);
		} else if (imgQueList.contains(uid)) {
			DBG.LogOut(Log.VERBOSE, "AddImageTask", ":qued;" + uid);
			startImgLoad();

		} else {
			DBG.LogOut(Log.VERBOSE, "AddImageTask", ":que;" + uid);

			imgQueList.add(uid);
			startImgLoad();
		}
	}

	/**
	 * Fetches the user's image as text from API_IMG and strips a JPEG data-URI prefix before
	 * decoding. A null reply drops the id from the queue and moves on, so that id is fetched again
	 * only when queued again.
	 */
	public void GetImageBy64(final String uid) {

		String url = Const.API_IMG + "?userid=" + uid;

		DBG.LogOut(Log.VERBOSE, "GetImageBy64", ":call;" + url);

		aq.ajax(url, String.class, new AjaxCallback<String>() {
			public void callback(String url, String imgdata, AjaxStatus status) {

				DBG.LogOut(Log.DEBUG, "GetImageBy64", "get:" + url);

				if (imgdata != null) {
					String data = imgdata.replaceFirst(
							"data:image/jpeg;base64,", "");

					setImgData(data, uid);
				} else {
					imgQueList.remove(uid);
					isImgLoading = false;
					startImgLoad();
				}
			}
		});

	}

	/**
	 * Decodes the base64 image into the cache; whether decoding succeeds or throws, the id leaves
	 * the queue, the list redraws to pick up the thumbnail and the next fetch starts.
	 */
	protected void setImgData(String data, String uid) {

		DBG.LogOut(Log.DEBUG, "setImgData", ":" + uid);
		try {
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			thumbs.put(uid, bmp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		imgQueList.remove(uid);
		isImgLoading = false;
		adapter.notifyDataSetChanged();
		startImgLoad();
	}

	/**
	 * Cached thumbnail for an id, or null when none is cached, which leaves the ImageView empty.
	 */
	public Bitmap GetImage(String id) {
		return thumbs.get(id);
	}

	/**
	 * Draws each ChatData row by showing one of four sub-layouts chosen by mode.
	 */
	class ListAdapter extends ArrayAdapter<ChatData> {
		private TextView mMess, mUser;
		private ImageView mThumb;
		private LayoutInflater mInflater;

		public ListAdapter(Context context, List<ChatData> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Only other users' messages (mode 0) are enabled, so only they react to taps.
		 */
		public boolean isEnabled(int num) {
			ChatData item = getItem(num);

			return item.getMode() == 0;
		}

		@Override
		public View getView(int number, View view, ViewGroup parent) {
			final ChatData item = getItem(number);
			// Recycled rows keep their old visibility and click listener, so each branch sets all
			// four layouts and the listener.
			if (view == null) {
				view = mInflater.inflate(R.layout.listitem, null);
			}
			RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
			RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.rl2);
			RelativeLayout rl3 = (RelativeLayout) view.findViewById(R.id.rl3);
			RelativeLayout rl4 = (RelativeLayout) view.findViewById(R.id.rl4);
			if (item.getMode() == 0) {
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.GONE);
				rl3.setVisibility(View.GONE);
				rl4.setVisibility(View.GONE);
				mMess = (TextView) view.findViewById(R.id.tvmess1);
				mUser = (TextView) view.findViewById(R.id.tvuser1);
				mThumb = (ImageView) view.findViewById(R.id.iv1);
				// Shows the cached thumbnail if any and queues a fetch; setImgData then redraws
				// the list.
				mThumb.setImageBitmap(GetImage(item.getId()));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popProf(item.getId());
					}
				});

				mThumb.setVisibility(View.VISIBLE);
				mMess.setText(Utils.repLine(item.getMessage()));
				mUser.setText(Utils.repLine(item.getName()));

				AddImageTask(item.getId());
			} else if (item.getMode() == 1) {
				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.VISIBLE);
				rl3.setVisibility(View.GONE);
				rl4.setVisibility(View.GONE);
				mMess = (TextView) view.findViewById(R.id.tvmess2);
				mUser = (TextView) view.findViewById(R.id.tvuser2);
				mThumb = (ImageView) view.findViewById(R.id.iv2);
				mMess.setText(item.getMessage());
				mUser.setText(item.getName());
				mThumb.setVisibility(View.VISIBLE);
				mThumb.setImageBitmap(GetImage(item.getId()));
				AddImageTask(item.getId());
				view.setOnClickListener(null);

			} else if (item.getMode() == 2) {
				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.GONE);
				rl3.setVisibility(View.VISIBLE);
				rl4.setVisibility(View.GONE);
				mMess = (TextView) view.findViewById(R.id.tvmess3);
				mUser = (TextView) view.findViewById(R.id.tvuser3);
				mMess.setText(item.getMessage());
				mUser.setText(item.getName());
				view.setOnClickListener(null);
			} else if (item.getMode() == 3) {

				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.GONE);
				rl3.setVisibility(View.GONE);
				rl4.setVisibility(View.VISIBLE);

				mMess = (TextView) view.findViewById(R.id.tvmess4);
				mUser = (TextView) view.findViewById(R.id.tvuser4);
				mMess.setText(item.getMessage());
				mUser.setText(item.getName());
				view.setOnClickListener(null);
			}
			return view;
		}
	}

	/**
	 * Opens a profile dialog with only a spinner visible, then asks API_WHO about the user;
	 * whoCallback fills in the fields. Also sets the id a later direct message will target.
	 */
	protected void popProf(String id) {
		View loadingV = LayoutInflater.from(ctx).inflate(R.layout.prof, null);
		ptv1 = (TextView) loadingV.findViewById(R.id.tv_name);
		ptv2 = (TextView) loadingV.findViewById(R.id.tv_prof);
		iv_thumb = (ImageView) loadingV.findViewById(R.id.iv);
		ppb = (ProgressBar) loadingV.findViewById(R.id.prog);
		bt_dm = (Button) loadingV.findViewById(R.id.bt_close);
		dm_target_id = id;
		ptv1.setVisibility(View.GONE);
		ptv2.setVisibility(View.GONE);
		iv_thumb.setVisibility(View.GONE);
		bt_dm.setVisibility(View.GONE);
		ppb.setVisibility(View.VISIBLE);

		pDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		pDialog.setContentView(loadingV);

		pDialog.show();

		String url = Const.API_WHO;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", id);
		aq.ajax(url, params, JSONObject.class, this, "whoCallback");
	}

	/**
	 * Reveals name, profile and thumbnail from the reply and hides the spinner; the thumbnail
	 * comes from the cache by the reply's id. The button only closes the dialog. A reply lacking a
	 * key throws after the fields are revealed, so they stay partly filled.
	 */
	public void whoCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			try {
				DBG.LogOut(Log.DEBUG, "prof", ":json:" + json.toString());
				ptv1.setVisibility(View.VISIBLE);
				ptv2.setVisibility(View.VISIBLE);
				iv_thumb.setVisibility(View.VISIBLE);
				bt_dm.setVisibility(View.VISIBLE);
				ppb.setVisibility(View.GONE);
				iv_thumb.setImageBitmap(GetImage(json.getString("id")));
				ptv1.setText(json.getString("name"));
				ptv2.setText(json.getString("profile"));
				dm_target_name = json.getString("name");

				bt_dm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (pDialog.isShowing()) {
							pDialog.cancel();
						}
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// ajax error, show error code
			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback", ":NG:"
					+ status.getCode() + ":" + status.getMessage());
			Toast.makeText(this, getString(R.string.errorsv), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Decodes base64 text to a bitmap like setImgData, without caching or catching errors.
	 */
	private Bitmap bmpf64(String encodedImage) {
		byte[] decodedString = Base64
				.decode(encodedImage, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		return decodedByte;
	}

	/**
	 * Shows a received direct message, closing any open profile dialog first, and keeps the sender
	 * as the reply target; the reply button opens the compose dialog through openDm.
	 */
	private void ShowDM(String id, String uname, String mess) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		View loadingV = LayoutInflater.from(ctx).inflate(R.layout.recieve, null);
		dmr_tv1 = (TextView) loadingV.findViewById(R.id.tv_dmr_name);
		dmr_tv2 = (TextView) loadingV.findViewById(R.id.tv_dmr_mess);
		bt_dmr = (Button) loadingV.findViewById(R.id.bt_dmr);

		dmr_tv1.setText(uname);
		dmr_tv2.setText(mess);
		dm_target_name = uname;
		dm_target_id = id;

		bt_dmr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dmrDialog.isShowing()) {
					dmrDialog.dismiss();
					openDm();

				}
			}
		});
		dmrDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dmrDialog.setContentView(loadingV);

		dmrDialog.show();

	}

	/**
	 * Compose dialog addressed to dm_target_name; sending goes through sendDM.
	 */
	protected void openDm() {
		View loadingV = LayoutInflater.from(ctx).inflate(R.layout.dm, null);

		dmtv_name = (TextView) loadingV.findViewById(R.id.tv_to_name);
		dmtv_name.setText("To:" + dm_target_name);

		et_dm_mess = (EditText) loadingV.findViewById(R.id.et_dm_mess);
		bt_dm_send = (Button) loadingV.findViewById(R.id.bt_send);
		bt_dm_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDM();
			}
		});

		dmDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dmDialog.setContentView(loadingV);

		dmDialog.show();
	}

	/**
	 * Sends the text to dm_target_id through the same API_TALK call as room talk, with the same
	 * 250-char cut and talkCallBack. Unlike TalkIt, nothing is added to the list and chatCount is
	 * not raised. Blank text keeps the dialog open and asks for input.
	 */
	protected void sendDM() {

		String mess = et_dm_mess.getText().toString().trim();
		if (mess.length() > 0) {
			if(mess.length()>250){
				mess = mess.substring(0, 250) +"...";
			}
			
			String url = Const.API_TALK;
		 	Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", myid);
			params.put("message", mess);
			params.put("target", dm_target_id);
			params.put("roomid", room.getId());
			
			aq.ajax(url, params, String.class, this, "talkCallBack");
			et_dm_mess.setText("");
			DBG.LogOut(Log.DEBUG, "TalkIt", ":SEND:" + mess+":"+room.getId());

			dmDialog.dismiss();
			Toast.makeText(ctx, getString(R.string.dmsend), Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(ctx, getString(R.string.inputform),
					Toast.LENGTH_LONG).show();
		}
	}

}
