/*
 * Profile settings screen. It fills name, profile text, language and photo from stored values and
 * lets the user replace the photo from the camera or a gallery pick. A pick flows from photoSelect
 * to onActivityResult, which decodes a downscaled and rotated image, crops it square and keeps it
 * in bitmap. CheckData JPEG-encodes that bitmap and posts everything to Const.API_UPPROF under the
 * ActBase loading dialog. jsonCallback then either stores the plain values and returns to ActMain,
 * or shows an error toast and dialog.
 */
package org.almetor.android.chattalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.almetor.android.chattalk.utils.Const;
import org.almetor.android.chattalk.utils.DBG;
import org.almetor.android.chattalk.utils.Utils;

public class ActSetting extends ActBase {
	private EditText etname;
	private Bitmap bitmap;
	/**
	 * Language codes sent to the server, kept index-aligned with the spinner's display names so a
	 * selected position maps to a code.
	 */
	private ArrayList<String> spdata;
	private ArrayAdapter<String> spshow;
	private Spinner sp;
	/**
	 * Base64 JPEG of the current photo, filled by CheckData and stored as the thumb value only
	 * after the server accepts the update.
	 */
	private String imgbase64="";
	/**
	 * Target edge in pixels that CalSize divides the image dimensions by.
	 */
	private int ImageWH=200;
	private Button bt;
	private ImageView iv_photo;
	/**
	 * The two request codes tell onActivityResult which picker returned.
	 */
	protected static final int REQUEST_CODE_CAMERA = 1;
	protected static final int REQUEST_CODE_GALLERY = 2;
	private Uri bitmapUri;
	private Context ctx;
	/**
	 * Camera/gallery choice dialog, kept as a field so onActivityResult can close it when either
	 * picker returns.
	 */
	private Dialog pDialog;
	private AQuery aq;
	private EditText etprof;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		aq = new AQuery(this);
		ctx=getApplicationContext();
		if(savedInstanceState!=null){
			bitmapUri=savedInstanceState.getParcelable("bitmapUri");
		}
		etname=(EditText)findViewById(R.id.et_name);
		etprof=(EditText)findViewById(R.id.etprof);
		sp=(Spinner)findViewById(R.id.splang);
		iv_photo=(ImageView)findViewById(R.id.iv_photo);
		bt=(Button)findViewById(R.id.btsub);
		spdata=new ArrayList<String>();
		ArrayAdapter<String> spshow=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item);

		spdata.add("en");spshow.add("English");
		spdata.add("es");spshow.add("‪Español‬");
		spdata.add("de");spshow.add("‪Deutsch‬");
		spdata.add("fr");spshow.add("‪Français‬");
		spdata.add("ru");spshow.add("‪Русский‬");
		spdata.add("ko");spshow.add("‪한국어‬");
		spdata.add("ja");spshow.add("日本語");
		spdata.add("zh");spshow.add("‪中文（简体）");
		// Preselects the entry whose code equals the device language; if none matches, e.g. a
		// device set to "it", sel stays 0 and English is shown.
		int sel=0;
		String deflang=getResources().getConfiguration().locale.getLanguage();
		for (int i = 0; i < spdata.size(); i++) {
			if(spdata.get(i).equals(deflang)){
				sel=i;
			}
		}
		sp.setAdapter(spshow);
		sp.setSelection(sel);
		// Stored name and profile are plain text; only the request body carries them
		// Base64-encoded.
		String n=Utils.loadParams(ctx, Const.name);
		if(n!=null){
			etname.setText(n);
		}
		String p=Utils.loadParams(ctx, Const.prof);
		if(p!=null){
			etprof.setText(p);
		}
		p=Utils.loadParams(ctx, Const.thumb);
		if(p!=null){
			// Strips a JPEG data-URI prefix when present; values written by GetImage64 carry none,
			// so the replace changes nothing for them.
			String data=p.replaceFirst("data:image/jpeg;base64,", "");
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// If showing the decoded photo throws, the launcher icon is decoded and used instead.
			try{
				iv_photo.setImageBitmap(bitmap);
			}catch(Exception e){
				Resources r = getResources();
				bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_launcher);
				iv_photo.setImageBitmap(bitmap);
				e.printStackTrace();
			}
		}else{

			// With no stored photo, the launcher icon becomes the bitmap that CheckData uploads
			// unless the user picks another.
			Resources r = getResources();
			bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_launcher);
			iv_photo.setImageBitmap(bitmap);
		}
		bt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				CheckData();
			}
		});
		iv_photo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				photoSelect();
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("bitmapUri", bitmapUri);
	}

	/**
	 * Shows a two-button choice dialog; each button starts an external activity for a result.
	 */
	protected void photoSelect() {
		DBG.LogOut(Log.DEBUG, "ActSet", "photoSelect");
		View popView = LayoutInflater.from(ctx).inflate(R.layout.choice, null);
		Button bt_camera = (Button) popView.findViewById(R.id.bt_camera);
		Button bt_gallery = (Button) popView.findViewById(R.id.bt_gallery);
		bt_camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onEvent("Setting","photo","camera",0);
				// カメラを起動
	    		File mediaStorageDir = new File(
		                Environment.getExternalStoragePublicDirectory(
		                        Environment.DIRECTORY_PICTURES), "PictureSaveDir");
		        // Create the storage directory if it does not exist
		        if (! mediaStorageDir.exists()){
		            if (! mediaStorageDir.mkdirs()){
		                Log.d("TAG", "Failed to create directory");
		            }
		        }
		    	File dir=Environment.getExternalStorageDirectory();
		    	File bitmapFile;
		    	// The current time in milliseconds names the file, e.g. <millis>.JPG under the
		    	// external storage root.
		    	String timeStamp = Long.toString(System.currentTimeMillis());
		    	// 保存先のファイルパス
		    	bitmapFile = new File(dir.getPath() + File.separator + timeStamp + ".JPG");
		    	// Kept in a field, and in the saved state should the screen be recreated meanwhile,
		    	// because the camera result intent does not return the path; onActivityResult reads
		    	// it back.
		    	bitmapUri = Uri.fromFile(bitmapFile);
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	i.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
				startActivityForResult(i, REQUEST_CODE_CAMERA);
			}
		});

		bt_gallery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onEvent("Setting","photo","gallery",0);
				// ギャラリーを起動
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(i, REQUEST_CODE_GALLERY);
			}
		});

		pDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		pDialog.setContentView(popView);
		pDialog.show();


	}

	/**
	 * Maps the file's EXIF orientation tag to a clockwise rotation of 0, 90, 180 or 270 degrees;
	 * other values, a missing tag or an unreadable file give 0.
	 */
	private int getRotateDegree(String filePath){

		int degree=0;
	    try {
	        ExifInterface exifInterface = new ExifInterface(filePath);
	        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	            ExifInterface.ORIENTATION_UNDEFINED);

	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                degree = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                degree = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                degree = 270;
	                break;
	        }

	        if (degree !=0) {
	            // The tag is rewritten in the file itself, so a later call on the same file finds
	            // no rotation and returns 0.
	            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
	            exifInterface.saveAttributes();
	        }

	    } catch (IOException e) {
	        degree = 0;
	        e.printStackTrace();
	    }

	    return (degree);
	}

	// 結果を戻す
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, including a cancel, closes the choice dialog; only RESULT_OK goes on to
		// decode.
		int degree=0;
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		if (Activity.RESULT_OK == resultCode) {
			// The previous bitmap is kept until a new one is decoded, then recycled; if decoding
			// fails it stays in use.
			Bitmap old = bitmap;
			// The first decode only fills outWidth and outHeight; CalSize then switches the same
			// options to a real, subsampled decode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // 画像サイズの取得
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:
				// The camera writes to the path passed as EXTRA_OUTPUT, so the image is read from
				// bitmapUri rather than from the result intent.
				BitmapFactory.decodeFile(bitmapUri.getPath(), options);
				options=CalSize(options);
				String pathPhoto= bitmapUri.getPath();
				degree = getRotateDegree(pathPhoto);

				// Rotation is applied while copying. If createBitmap throws, for example because
				// the decode returned null, the unrotated or null result stays in bitmap.
				Matrix mat = new Matrix();
			    mat.postRotate(degree);
			    bitmap = BitmapFactory.decodeFile(pathPhoto, options);

			    try{
			    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			    }catch(Exception e){
			    	e.printStackTrace();
			    }

				break;
			case REQUEST_CODE_GALLERY:


				try {
					ContentResolver cr = getContentResolver();

					String[] columns = { MediaStore.Images.Media.DATA };

					Cursor c = cr.query(data.getData(), columns,null, null, null);

					c.moveToFirst();
					c.close();

					// In this bounds-only pass decodeStream returns no bitmap, only sizes. The
					// stream is consumed, so a second stream is opened for the real decode.
					InputStream is = getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();



					options=CalSize(options);

					is = getContentResolver().openInputStream(data.getData());
					bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
				}catch (Exception e) {
					// A failure leaves bitmap as it was at that point, which may be null; the
					// check below then falls back to old.
					e.printStackTrace();
				}

				break;
			}


			// bitmap still equals old when the request code matched neither case; that bitmap is
			// on screen and must not be recycled.
			if (bitmap == null || bitmap == old) {
				bitmap = old;
			} else {
				bitmap = TrimBitmap(bitmap);
				iv_photo.setImageBitmap(bitmap);
				if (old != null) {
					old.recycle();
				}
			}


		}
	}

	/**
	 * Cuts the largest centred square: for 300x200 the size is 200 and the crop starts at x=50,
	 * y=0; the identity matrix means no scaling.
	 */
	private Bitmap TrimBitmap(Bitmap bmp){
		int w=bmp.getWidth();
		int h=bmp.getHeight();
		Bitmap dstbmp=bmp;
		Matrix matrix=new Matrix();
		int size=Math.min(w, h);
		dstbmp=Bitmap.createBitmap(bmp, (w-size)/2, (h-size)/2, size, size, matrix, true);

		return dstbmp;

	}


	/**
	 * Picks a sample size that fits both edges within ImageWH. For 3000x4000, scaleW = 3000/200+1
	 * = 16 and scaleH = 4000/200+1 = 21, so 21 is requested. Because of the +1, even a 200x100
	 * image gets 2. It also clears inJustDecodeBounds so the next decode returns pixels.
	 */
	private Options CalSize(Options options){
		int scaleW = options.outWidth / ImageWH + 1;
		int scaleH = options.outHeight / ImageWH + 1;
		int scale = Math.max(scaleW, scaleH); // どちらも収まるサイズに
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return options;
	}

	/**
	 * AQuery delivers the reply to the method named "jsonCallback" on this activity, so that name
	 * and its signature must stay as they are.
	 */
	protected void CheckData() {
		String nm=etname.getText().toString().trim();
		String prof=etprof.getText().toString().trim();

		nm=Utils.repLine(nm);

		// Base64 of an empty string is empty, so the length check below still rejects a blank name
		// after encoding; getBytes uses the platform default charset.
		nm=Base64.encodeToString(nm.getBytes(), Base64.DEFAULT);
		prof=Base64.encodeToString(prof.getBytes(), Base64.DEFAULT);

		imgbase64=GetImage64();
		if(nm.length()>0){
			String url = Const.API_UPPROF;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", Utils.loadParams(ctx, Const.myid));
			params.put("hashkey", Utils.loadParams(ctx, Const.token));
			// The spinner position indexes spdata, so both lists must keep the same order.
			params.put("ulang", spdata.get(sp.getSelectedItemPosition()));
			params.put("uname", nm);
			params.put("profile", prof);
			params.put("thumb", imgbase64);
			DBG.LogOut(Log.DEBUG, "sp set", ":"+spdata.get(sp.getSelectedItemPosition()));
			DBG.LogOut(Log.DEBUG, "sp nm", ":"+nm);
			DBG.LogOut(Log.DEBUG, "sp prof", ":"+prof);
			DBG.LogOut(Log.DEBUG, "sp myid", ":"+Utils.loadParams(ctx, Const.myid));
			// Not cancelable, so the user cannot dismiss it; jsonCallback hides it first thing.
			showLoading(false);
			aq.ajax(url, params, String.class, this, "jsonCallback");
		}else{
			Toast.makeText(ctx, R.string.inputyourname, Toast.LENGTH_LONG).show();
		}
	}

	// Bitmapオブジェクト→Base64
	private String GetImage64(){
		// Whatever bitmap holds is compressed as JPEG at quality 100. After a successful update
		// the text is stored, and onCreate decodes it back.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		String base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

		return base64;
	}

	/**
	 * Only a reply whose trimmed length is exactly four characters counts as success; a null reply
	 * falls into the error branch.
	 */
	public void jsonCallback(String url, String str, AjaxStatus status)  {
		hideLoading();
		if(str!=null && str.trim().length()==4){

			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback",":OK");
			// Saved values are read from the widgets again as plain text, not the Base64 request
			// values.
			Utils.saveParams(ctx, spdata.get(sp.getSelectedItemPosition()), Const.lang);
			Utils.saveParams(ctx, etprof.getText().toString().trim(), Const.prof);
			Utils.saveParams(ctx, etname.getText().toString().trim(), Const.name);
			Utils.saveParams(ctx, imgbase64, Const.thumb);

			// ActMain is opened and this screen finished, so Back does not return to the settings
			// form.
			Intent i = new Intent(getApplication(), ActMain.class);
			startActivity(i);
			finish();
		}else{
			DBG.LogOut(Log.DEBUG, "ActSplash:jsonCallback",":NG:"+str+":"+(str==null ? 0 : str.trim().length()));
			Toast.makeText(ctx, R.string.registerror, Toast.LENGTH_LONG).show();
			PopError();
		}
	}
    /**
     * Non-cancelable error dialog with a fixed message; its button only closes the dialog, leaving
     * the form filled for a retry.
     */
    private void PopError() {
    	View byeV = LayoutInflater.from(ctx).inflate(R.layout.popd, null);
    	TextView tv = (TextView)byeV.findViewById(R.id.tv_name);
    	tv.setText("通信エラー。再度お試しください。");
    	Button bt_close = (Button)byeV.findViewById(R.id.bt_close);
    	final Dialog bDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    	bDialog.setContentView(byeV);
    	bDialog.setCancelable(false);
    	bt_close.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			bDialog.cancel();
    			}
    		});
    	bDialog.show();
    	}
}
