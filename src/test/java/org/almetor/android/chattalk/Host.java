package org.almetor.android.chattalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.almetor.android.chattalk.utils.Const;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part under Robolectric: runs the main looper while the app's requests complete,
 * starts each activity that the app asks for, and talks to the service as another device would.
 */
final class Host {

	/** Runs the main looper until done holds or 10 s have passed; returns whether it holds. */
	static boolean runUntil(BooleanSupplier done) {
		// The deadline is real time: each round idles the looper 20 ms and sleeps 10 ms so the
		// app's network threads can finish.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}

	/** The next activity intent that the app starts, or null when none comes. */
	static Intent nextIntent() {
		Intent[] next = new Intent[1];
		// The array carries the intent out of the lambda; it stays null when none comes within 10
		// s.
		runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the next activity that the app asks for; null when it asks for none. */
	static Activity next() throws ClassNotFoundException {
		Intent i = nextIntent();
		if (i == null) return null;
		Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent is passed on so its extras reach the started activity.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The texts that a view tree shows, one a line. */
	static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		// A hidden view is left out with all its children.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** A form POST to the service, as another device would send it; returns the reply's body. */
	static String call(String path, String... nameValue) throws IOException {
		StringBuilder form = new StringBuilder();
		// Arguments come as name, value pairs; only values are encoded, so ("userid", "a b") gives
		// "userid=a+b". An odd count throws.
		for (int i = 0; i < nameValue.length; i += 2) {
			if (i > 0) form.append('&');
			form.append(nameValue[i]).append('=').append(URLEncoder.encode(nameValue[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Const.SV + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Replies of 400 and above are read from the error stream, so their body is still
		// returned.
		try (InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
