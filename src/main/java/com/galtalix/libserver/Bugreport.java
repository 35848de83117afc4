/*
 * Gathers a crash snapshot as plain strings, once, at construction: build and version info, memory
 * state, the output of `dumpsys meminfo` for the app's package, configuration and settings text,
 * the throwable's stack trace, the crashing thread and default display metrics. toString then
 * turns every declared field into a four-space indented JSON object through reflection, so a field
 * added to this class appears in the report with no other change.
 */
package com.galtalix.libserver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.UUID;

import org.acra.ConfigurationInspector;
import org.acra.SettingsCollector;
import org.json.JSONObject;

public class Bugreport {

	private String model;
	private String brand;

	private String deviceType;
	private String deviceVersion;
	private String androidVersion;

	private String reportId;
	private String appPackageName;

	private String appVerName;
	private String appVerCode;

	private String deviceId;

	private String totalAvailableMemory;
	private String isLowMemory;

	/**
	 * Raw text printed by `dumpsys meminfo <package>`, or empty when the command could not be run
	 * or read.
	 */
	private String dumpsysMeminfo;
	private String configuration;

	private String secureSettings;
	private String systemSettings;

	private String stackTrace;
	private String thread;

	private String display;

	/**
	 * Every field is set here; context, thread and ex are each dereferenced, so none of them may
	 * be null.
	 */
	public Bugreport(Context context, Thread thread, Throwable ex) {

		model = Build.MODEL;
		brand = Build.BRAND;

		deviceType = Build.PRODUCT;
		deviceVersion = Build.DISPLAY;
		androidVersion = Build.VERSION.RELEASE;

		reportId = UUID.randomUUID().toString();
		appPackageName = context.getApplicationInfo().packageName;

		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					appPackageName, 0);

			appVerName = packageInfo.versionName;
			appVerCode = String.valueOf(packageInfo.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			appVerName = "";
			appVerCode = "0";
		}

		deviceId = AFServerLib.getDeviceId();

		// memory
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		// Available memory in bytes and the low-memory flag, both kept as text.
		totalAvailableMemory = String.valueOf(mi.availMem);
		isLowMemory = String.valueOf(mi.lowMemory);

		dumpsysMeminfo = dumpsys(appPackageName);

		// env
		configuration = ConfigurationInspector.toString(context.getResources()
				.getConfiguration());

		secureSettings = SettingsCollector.collectSecureSettings(context);
		systemSettings = SettingsCollector.collectSystemSettings(context);

		// stack
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		stackTrace = result.toString();
		this.thread = thread.toString();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		display.getMetrics(metrics);
		// Stored as newline-separated "key = value" lines.
		this.display = "width = " + width + "\nheight = " + height
				+ "\nrefreshRate = " + display.getRefreshRate()
				+ "\npixelFormat = " + display.getPixelFormat()
				+ "\nmetrics.density = " + metrics.density
				+ "\nmetrics.densityDpi = " + metrics.densityDpi
				+ "\nmetrics.scaledDensity = " + metrics.scaledDensity
				+ "\nmetrics.xdpi = " + metrics.xdpi + "\nmetrics.ydpi = "
				+ metrics.ydpi;
	}

	/**
	 * Runs the command as a child process and drains its standard output in 4096-char chunks until
	 * end of stream. Waiting for exit only after reading keeps the child from blocking on a full
	 * pipe. Any exception leaves the result empty.
	 */
	private String dumpsys(String packageName) {
		String result = "";
		Process process = null;
		try {
			String cmd = "dumpsys meminfo " + packageName;
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec(cmd);

			BufferedReader bis = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			int read;
			char[] buffer = new char[4096];
			StringBuffer output = new StringBuffer();
			while ((read = bis.read(buffer)) > 0) {
				output.append(buffer, 0, read);
			}
			bis.close();
			process.waitFor();

			result = output.toString();
		} catch (Exception e) {
		} finally {
			// Closes the child's pipes, also when reading failed.
			if (process != null) {
				process.destroy();
			}
		}
		return result;
	}

	@Override
	public String toString() {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			Class<?> clazz = Bugreport.class;
			// Private fields are readable here without setAccessible because the caller is the
			// declaring class itself; null values become the text "null".
			for (Field f : clazz.getDeclaredFields()) {
				String name = f.getName();
				json.put(name, String.valueOf(f.get(this)));
			}
			// On any failure the error is printed and an empty string is returned, since result is
			// assigned only after the whole JSON object is built.
			result = json.toString(4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
