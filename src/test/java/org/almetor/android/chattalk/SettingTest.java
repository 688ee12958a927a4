/*
 * Tests the settings screen, ActSetting. Submitting sends name, profile and thumbnail to the
 * service, and the settings show them again. Photos come from the camera or the gallery: Device
 * answers for the device's media providers, and the resulting bitmap is checked by size and pixel
 * colour. An empty name and a refused submit keep the user on the screen with nothing saved.
 */
package org.almetor.android.chattalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.Utils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest extends AgainstService {

	/** The start of a new user, which ends on the settings. */
	private static ActSetting fromStart() throws Exception {
		Robolectric.buildActivity(ActSplash.class).setup();
		// A new user's splash leads straight to the settings.
		return (ActSetting) Host.next();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Bitmap photo(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
	}

	/** A JPEG whose top half is red and bottom half blue. */
	private static void writeJpeg(String path, int w, int h) throws Exception {
		// Fills the whole bitmap blue, then clips to the top half and fills that red; for a height
		// of 400, rows 0 to 199 are red.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLUE);
		c.clipRect(0, 0, w, h / 2);
		c.drawColor(Color.RED);
		try (FileOutputStream os = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		}
	}

	private static boolean reddish(int pixel) {
		// Loose bounds, since JPEG compression shifts colours a little.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void submitSendsTheProfileAndSettingsShowItAgain() throws Exception {
		ActSetting set = fromStart();
		((EditText) set.findViewById(R.id.et_name)).setText("Ann");
		((EditText) set.findViewById(R.id.etprof)).setText("Likes tea");
		((Spinner) set.findViewById(R.id.splang)).setSelection(3);
		set.findViewById(R.id.btsub).performClick();
		// The loading dialog shows while the submit is on its way.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Activity menu = Host.next();
		assertTrue(menu instanceof ActMain);
		// After a successful submit the settings close behind the menu.
		assertTrue(set.isFinishing());

		String id = Utils.loadParams(set, Const.myid);
		JSONObject who = new JSONObject(Host.call("/who", "userid", id));
		assertEquals("Ann", who.getString("name"));
		assertEquals("Likes tea", who.getString("profile"));
		// The service answers with a data URI. The MIME decoder also accepts line breaks in the
		// Base64 text.
		String thumb = Host.call("/getImage", "userid", id).replaceFirst("data:image/jpeg;base64,", "");
		byte[] jpeg = Base64.getMimeDecoder().decode(thumb);
		// FF D8 is the JPEG start-of-image marker.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
		assertEquals("fr", Utils.loadParams(set, Const.lang));

		menu.findViewById(R.id.btset).performClick();
		ActSetting again = (ActSetting) Host.next();
		assertEquals("Ann", text(again, R.id.et_name));
		assertEquals("Likes tea", text(again, R.id.etprof));
		// The settings reopened from the menu show a photo of the same width as the one sent.
		assertEquals(photo(set).getWidth(), photo(again).getWidth());
	}

	@Test
	public void cameraPhotoComesBackTurnedScaledAndSquare() throws Exception {
		ActivityController<ActSetting> screen = Robolectric.buildActivity(ActSetting.class).setup();
		ActSetting set = screen.get();
		// Registered under MediaStore's authority, so the media scanner call for the camera's file
		// reaches Device.call.
		Robolectric.buildContentProvider(Device.class).create(MediaStore.AUTHORITY);
		set.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_camera).performClick();
		IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The app names where the camera should write, and the test writes its photo there.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		writeJpeg(out.getPath(), 800, 400);
		ExifInterface exif = new ExifInterface(out.getPath());
		// The EXIF tag asks for a quarter turn, which the app must apply.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Recreated while the camera app is in front.
		set = screen.recreate().get();
		shadowOf(set).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());

		// Sample size max(800/200+1, 400/200+1) = 5: 160x80, turned to 80x160, cut to 80x80.
		Bitmap b = photo(set);
		assertEquals(80, b.getWidth());
		assertEquals(80, b.getHeight());
		// Turned a quarter clockwise: the red top now stands on the right.
		assertTrue(reddish(b.getPixel(70, 40)));
		// The left side must not be red, or the photo was not turned.
		assertFalse(reddish(b.getPixel(10, 40)));
	}

	/**
	 * The device's providers: the gallery, which serves one photo file under a content Uri with
	 * its DATA column, and the media scanner that the camera's file Uri is handed to, which leaves
	 * the Uri as it is.
	 */
	public static class Device extends ContentProvider {
		/**
		 * Static, so the test can set which file the provider serves before the app queries it.
		 */
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Answers any query with the one row whose DATA column is the file's path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file.getPath() });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// Gives back the file Uri of the scanned path, unchanged.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryPhotoComesBackSquare() throws Exception {
		ActSetting set = fromStart();
		// The file that the gallery pick points to.
		Device.file = new File(set.getCacheDir(), "picked.jpg");
		writeJpeg(Device.file.getPath(), 300, 600);
		// The authority matches the picked Uri below, so the app's query and open go to Device.
		Robolectric.buildContentProvider(Device.class).create("test.gallery");
		set.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_gallery).performClick();
		IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());

		Intent picked = new Intent().setData(Uri.parse("content://test.gallery/photo/1"));
		shadowOf(set).receiveResult(asked.intent, Activity.RESULT_OK, picked);
		// Sample size max(300/200+1, 600/200+1) = 4: 75x150, cut to 75x75.
		assertEquals(75, photo(set).getWidth());
		assertEquals(75, photo(set).getHeight());

		// A pick that is no image leaves the photo as it was.
		Files.write(Device.file.toPath(), "not a photo".getBytes(StandardCharsets.UTF_8));
		set.findViewById(R.id.iv_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_gallery).performClick();
		asked = shadowOf(set).getNextStartedActivityForResult();
		shadowOf(set).receiveResult(asked.intent, Activity.RESULT_OK, picked);
		assertEquals(75, photo(set).getWidth());
		// The failed decode must leave the old bitmap in use.
		assertFalse(photo(set).isRecycled());
	}

	@Test
	public void anEmptyNameSendsNothingAndARefusalShowsTheErrorPopup() throws Exception {
		ActSetting set = fromStart();
		// With an empty name, only the inputyourname toast appears and no loading dialog is shown.
		set.findViewById(R.id.btsub).performClick();
		assertEquals(set.getString(R.string.inputyourname), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// A wrong token makes the service refuse the submit.
		Utils.saveParams(set, "not-the-key", Const.token);
		((EditText) set.findViewById(R.id.et_name)).setText("Ann");
		set.findViewById(R.id.btsub).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Waits until the loading dialog has been replaced by the error popup.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != loading));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(set.getString(R.string.registerror), ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.bt_close).performClick();
		assertFalse(popup.isShowing());
		// After a refusal the settings stay open and no name is saved.
		assertFalse(set.isFinishing());
		assertNull(Utils.loadParams(set, Const.name));
	}
}
