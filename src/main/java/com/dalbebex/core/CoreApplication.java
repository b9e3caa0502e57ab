/*
 * Sets up process-wide state when the application starts. It creates the cache helpers, picks a
 * compile level, derives the base domain and logging flag from that level, builds the shared
 * logger, then records a local IP address and an image resolution chosen from screen density.
 * onCreate fixes the order: the compile level must exist before the domain switch, LOGGING_ENABLED
 * must be set before the logger is built from it, and the IP and resolution steps log through that
 * logger. The static getters return null until onCreate has run.
 */
package com.dalbebex.core;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalbebex.log.VvmLogger;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.util.CacheHelper;
import com.dalbebex.util.FileCacheHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CoreApplication extends Application {
	/*
	 * Application Domain Variables
	 */
	protected CompileLevel compileLevel;
	protected int imageResolution;
	protected String baseDomain;
	protected String ipAddress;
	
	private static final String LOGTAG = "CoreApplication";
	
	/**
	 * Boxed flag written only by setBaseDomain, so it stays null until then. Passing it to the
	 * VvmLogger constructor unboxes it, so it must be set first.
	 */
	public static Boolean LOGGING_ENABLED;
	
	private static VvmLogger vvmLogger;
	private static CacheHelper vvmCacheHelper;
	private static FileCacheHelper vvmFileCacheHelper;
	
	/*
	 * Static Classes
	 */
	public enum CompileLevel {
		DEBUG,
		QA,
		RELEASE,
		RC;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		vvmFileCacheHelper = new FileCacheHelper(this);
		vvmCacheHelper = new CacheHelper();
		setCompileLevel();
		setBaseDomain();
		vvmLogger = new VvmLogger(this, LOGGING_ENABLED);
		vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Compile level set to " + compileLevel);
		vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Base domain: " + baseDomain);
		
		setLocalIpAddress();
		setImageResolution();
	}
	
	/*
	 * Public Accessors
	 */
	public String getBaseDomain() { return baseDomain; }
	public String getLocalIpAddress() { return ipAddress; }
	public int getImageResolution() { return imageResolution; }
	public CompileLevel getCompileLevel() { return compileLevel; }
	/*
	 * Private Setters
	 */
	private void setBaseDomain() {
		// Each compile level maps to a domain string resource and a logging flag. RC shares the
		// release domain but keeps logging on, while RELEASE turns it off. A null compileLevel
		// would throw here.
		switch (this.compileLevel) {
		case DEBUG:
			this.baseDomain = getString(R.string.base_domain_debug);
			LOGGING_ENABLED = true;
			break;
		case QA:
			this.baseDomain = getString(R.string.base_domain_qa);
			LOGGING_ENABLED = true;
			break;
		case RELEASE:
			this.baseDomain = getString(R.string.base_domain_release);
			LOGGING_ENABLED = false;
			break;
		case RC:
			this.baseDomain = getString(R.string.base_domain_release);
			LOGGING_ENABLED = true;
			break;
		}
	}
	/**
	 * Keeps overwriting ipAddress, so it ends up holding the last non-loopback address across all
	 * interfaces. If there is none it stays null, and a SocketException is only logged.
	 */
	private void setLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ipAddress=inetAddress.getHostAddress();
					}
				}
			}
			vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Local Ip Address: " + ipAddress);
		} catch (SocketException ex) {
			vvmLogger.e(VvmLogType.APPLICATION, LOGTAG, ex.toString());
		}
	}
	private void setImageResolution() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int screenLayout = getResources().getConfiguration().screenLayout;
		vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Metrics: " + metrics.toString());
		vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Screen Layout: " + screenLayout);
		// The density bucket, not the physical dpi, picks the resolution. Any bucket not listed
		// falls to the default.
		switch(metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			// LOW
			imageResolution = 125;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			// HIGH
			imageResolution = 120;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			// VERY HIGH
			imageResolution = 120;
			break;
		default:
			// MEDIUM
			imageResolution = 119;
			break;
		}
		vvmLogger.v(VvmLogType.APPLICATION, LOGTAG, "Image Resolution: " + imageResolution);
	}
	/*
	 * Protected Setters
	 */
	protected void setCompileLevel() {
		compileLevel = CompileLevel.RELEASE;
	}
	
	/**
	 * Returns null before onCreate has built the logger, so code that logs during early startup
	 * must expect null.
	 */
	public static VvmLogger getVvmLogger() {
		if(vvmLogger != null) {
			return vvmLogger;
		}
		return null;
	}
	public static CacheHelper getCacheHelper() {
		return vvmCacheHelper;
	}
	public static FileCacheHelper getFileCacheHelper() {
		return vvmFileCacheHelper;
	}
}
