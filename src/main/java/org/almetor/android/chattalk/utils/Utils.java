/*
 * Stores and reads string settings in a private SharedPreferences file named after the package
 * plus ".Setting", and sets the language used by the app's resources. SetL chooses the language: a
 * value saved under Const.lang goes to SetLang, and with none saved SetDefault reapplies the
 * language of the current default locale. Both paths build a Locale, make it the JVM default and
 * push it into the context's resource configuration.
 */
package org.almetor.android.chattalk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class Utils {

	/*--------------------------------------------------
	 * save shared preferences
	 -------------------------------------------------*/
	public static void saveParams(Context con, String value, String name ) {
		  // The file name comes from the package name, so loadParams opens the same file; value
		  // must be non-null because trim is called on it.
		  SharedPreferences sp1 = con.getSharedPreferences(con.getPackageName()+".Setting", Context.MODE_PRIVATE);
			DBG.LogOut(Log.DEBUG, "saveParams:"+name, value);
			//save Data
		  SharedPreferences.Editor edit = sp1.edit();
		  // Only the value is trimmed.
		  edit.putString(name, value.trim());
		  // commit writes synchronously and returns only after the change is stored.
		  edit.commit(); 		
	}

	/*--------------------------------------------------
	 * remove line breaks
	 -------------------------------------------------*/
  public 	static String repLine(String s) {

  	// A Windows line end is fully removed, for example "a\r\nb" becomes "ab".
  	return s.replaceAll("\n", "").replaceAll("\r", "");

  }
	
	// load shared preferences
	public static String loadParams(Context con, String name ) {
		  SharedPreferences sp1 = con.getSharedPreferences(con.getPackageName()+".Setting", Context.MODE_PRIVATE);
			// Returns null when the key was never saved, which lets SetL tell "unset" apart from a
			// stored value.
			String value = sp1.getString(name,null);
			if (value != null) DBG.LogOut(Log.DEBUG, "loadParams:"+name, value);
			return 	value;		
	}
	
  public static void SetLang(Context ctx, String lang) {
    Locale locale     = new Locale(lang);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale    = locale;
    ctx.getResources().updateConfiguration(config, null);
  }
  
  public static void SetL(Context ctx) {
  	// A language saved under Const.lang (by the settings) wins; otherwise the current default
  	// locale is reapplied.
  	String st = Utils.loadParams(ctx, Const.lang);
  	DBG.LogOut(Log.DEBUG, "setL", ":"+st);
  	if (st != null) {
  	  SetLang(ctx,st);
  	} else {
  		SetDefault(ctx);
  	}
  }
  
  public static void SetDefault(Context ctx) {
  	Locale lo = Locale.getDefault();
  	String st = lo.getLanguage();
    // Only the language is kept, so a default of en_US is reapplied as plain en.
    Locale locale     = new Locale(st);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale    = locale;
    ctx.getResources().updateConfiguration(config, null);  	
  }
  
}
