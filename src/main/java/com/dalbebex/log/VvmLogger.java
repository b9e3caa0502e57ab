package com.dalbebex.log;

import android.content.Context;
import android.util.Log;

/**
 * VvmLogger is the logging class for the applications.</br>
 * This class is used as a wrapper for Google's Android.util.Log class with the intention of providing </br>
 * a way to easily switch logging on and off.</br>
 * </br></br>
 * 
 * To disable logging for release builds, always instantiate VvmLogger with the second</br>
 * constructor parameter 'loggingEnabled' set to 'false.'</br></br>
 * 
 * The methods of VvmLogger are similar to that of Android's Log class:</br>
 * 		/ v() / e() / d()</br>
 * With the additional parameter "VvmLogType" which is one of four possibilities:</br>
 * 		API</br>
 * 		MVN</br>
 * 		GA</br>
 * 		APPLICATION</br></br>
 */
public class VvmLogger {
	/**
	 * Fixed at construction. When it is false, every logging call does nothing, including the null
	 * check.
	 */
	private boolean mLoggingEnabled;
	
	public static enum VvmLogLevel {
		VERBOSE,
		ERROR,
		DEBUG
	}
	
	public static enum VvmLogType {
		APPLICATION,
		API,
		MVN,
		GA
	}
	
	/**
	 * Default constructor</br>
	 * Enables logging.
	 */
	public VvmLogger(Context context) {
		this(context, true);
	}
	
	/**
	 * VvmLogger constructor
	 *
	 * @param loggingEnabled boolean determining whether or not VvmLogger should operate.
	 */
	public VvmLogger(Context context, boolean loggingEnabled) {
		this.mLoggingEnabled = loggingEnabled;
	}
		
	/**
	 * Wrapper to Log.v where v equals verbose and debug-level information.
	 *
	 * @param logtype VvmLogType type of log method called
	 * @param logtag String logtag to be pased to Log
	 * @param logmsg String logmsg to be passed to Log
	 */
	public void v(VvmLogType logtype, String logtag, String logmsg) {
		if(mLoggingEnabled) {
			// A null message is logged as empty, with an extra error entry under the same tag.
			if (logmsg == null) { logmsg = ""; Log.e(logtag,"Log message is null"); }
			Log.v(logtag, logmsg);
		}
	}
	
	public void e(VvmLogType logtype, String logtag, String logmsg) {
		if(mLoggingEnabled) {
			if (logmsg == null) { logmsg = ""; Log.e(logtag,"Log message is null"); }
			Log.e(logtag, logmsg);
		}
	}
	
	public void d(VvmLogType logtype, String logtag, String logmsg) {
		if(mLoggingEnabled) {
			if(logmsg == null) { logmsg = ""; Log.e(logtag,"Log message is null"); }
			Log.d(logtag, logmsg);
		}
	}
}
