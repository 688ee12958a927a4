package org.almetor.android.chattalk;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the service's page /webview in ActChat's WebView, where Robolectric runs no script: over the
 * page's own calls to the service it opens the user's channel and hands each waiting message to the
 * `roid` bridge that ActChat registered.
 */
final class Page {
	final ShadowWebView web;
	final ActChat.JS roid;
	private String token;

	Page(ActChat chat) throws ReflectiveOperationException {
		// The WebView field is private; renaming mWebView in ActChat breaks this.
		Field f = ActChat.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		web = shadowOf((WebView) f.get(chat));
		roid = (ActChat.JS) web.getJavascriptInterface("roid");
	}

	/** The page has loaded: the app names its user through getNextToken, the channel opens. */
	void open() throws Exception {
		roid.loadend();
		String call = "javascript:getNextToken('";
		// The app answers loadend by loading getNextToken('<id>'); the id is cut out of that URL.
		Host.runUntil(() -> web.getLastLoadedUrl().startsWith(call));
		String id = web.getLastLoadedUrl().substring(call.length()).replace("')", "");
		token = Host.call("/channel", "userid", id);
		// initialize comes before onOpened, in the order the page calls them.
		roid.initialize(token);
		roid.onOpened();
	}

	/**
	 * Hands on each message waiting for the user, as its JSON text, from a thread of its own, as a
	 * WebView's bridge calls arrive.
	 */
	void deliver() throws Exception {
		JSONArray list = new JSONArray(Host.call("/messages", "token", token));
		// Bridge calls arrive off the main thread; the join makes sure every message has been
		// handed on before this returns.
		Thread bridge = new Thread(() -> {
			for (int i = 0; i < list.length(); i++) roid.chatTalk(list.optJSONObject(i).toString());
		});
		bridge.start();
		bridge.join();
	}
}
