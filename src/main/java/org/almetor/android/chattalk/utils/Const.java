/*
 * Holds the preference key names used with Utils.saveParams and Utils.loadParams (Utils.SetL reads
 * the lang key), and the service base URL with the endpoint URLs built from it.
 */
package org.almetor.android.chattalk.utils;

public class Const {
	
	static final public String admode = "admode";
	static public String token  = "TOKEN";
	static public String myid   = "myid";
	static public String name   = "name";
	static public String thumb  = "thumb";
	static public String lang   = "lang";
	static public String prof   = "prof";
	static public String lastroom = "lastroom";
	static public String roomkey = "roomkey";
	
  // Service URL
	static public String SV = "https://service.example";

	// API
	static public String API_REGIST = SV + "/regist";
	/**
	 * These endpoints are joined with SV once, when the class initializes, so assigning SV later
	 * does not change them.
	 */
	static public String API_UPPROF = SV + "/upProf";
	static public String API_JOIN   = SV + "/join";
	static public String API_BYE    = SV + "/bye";
	static public String API_WHO    = SV + "/who";
	static public String API_TALK   = SV + "/talk";
	static public String API_WEB    = SV + "/webview";
	static public String API_IMG    = SV + "/getImage";
	static public String API_BOOT   = SV + "/boot";

}
