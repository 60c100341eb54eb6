/*
 * Static helpers for an Android chat screen: locale and text normalization, soft keyboard and
 * touch checks, permission checks, and launching speech recognition, app settings or the store
 * page, plus centered short toasts. Most methods stand alone. handleStoragePermission starts the
 * image-picking path: it either requests the storage permission or passes the returned intent to
 * ChatImageSender.handleImageIntent, which reports failures through showNoPngToast.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class ActivityUtils {

	/**
	 * Only locales containing an underscore change. "en_US" becomes "en", the text before the
	 * first underscore, while "zh_Hans" or "zh_Hant" (compared in lower case) become the empty
	 * string; "en" is returned as is.
	 */
	public static String normalizeLocale(String locale) {
		if (locale.contains("_")) {
			String lowerCased = locale.toLowerCase();
			if ((lowerCased.equals(""))|| (lowerCased.equals("zh_hans"))) {
				locale = "";
			} else {
				if ((lowerCased.equals(""))|| (lowerCased.equals("zh_hant")))
					locale = "";
				else
					locale = locale.split("_")[0];
			}
		}
		return locale;
	}

	/**
	 * Hides the soft keyboard only when the input method is active and some view has focus, using
	 * that view's window token; otherwise it does nothing.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService("input_method");
		if ((inputMethodManager != null)
				&& (inputMethodManager.isActive()) && (activity.getCurrentFocus() != null))
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Asks the system recognizer for one free-form result, delivered to the activity's
	 * onActivityResult under requestCode. If no activity handles the action, the exception is
	 * printed and nothing starts; isSpeechRecognizerAvailable can check this beforehand.
	 */
	public static void startVoiceRecognition(Activity activity, int requestCode) {

		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.PROMPT", "Please Speak");
			intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On API 23+ without write-storage permission, it either shows the rationale dialog, whose
	 * button then requests the permission, or requests it directly; in both cases this call does
	 * not process data. The image intent reaches ChatImageSender only when the permission is held
	 * or the device is below API 23.
	 */
	public static void handleStoragePermission(final Activity activity, final Intent data,
			final int requestCode) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
			if (activity
					.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
				showMessageDialog(activity, activity.getString(ResourceHelper
						.getResourceId(activity, "string", "permission_denied_message")),"",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// requestPermissions exists only from API 23, so the call is
								// guarded again inside the listener.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
									activity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											requestCode);
							}
						});
			} else {
				activity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		}else {
			ChatImageSender.handleImageIntent(activity, data);
		}
	}
	public static void showMessageDialog(Activity activity,
			String message, String buttonText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(buttonText, listener).create().show();
	}


	private static boolean isPermissionMissing(Activity activity, String permission) {

		return activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true at the first permission not granted; an empty list yields false.
	 */
	public static boolean hasMissingPermission(Activity activity, List<String> permissions) {
		for (String permission: permissions) {

			if (isPermissionMissing(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Below API 21 it compares the top running task's package with this one. From API 21 it looks
	 * for a process named after this package that is foreground, has REASON_UNKNOWN as its
	 * importance reason and a processState of 2. Any exception, including one from a null process
	 * list, is printed and the result is false.
	 */
	public static boolean isAppInForeground(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if ((activityManager != null)) {
				try {
				List<ActivityManager.RunningTaskInfo> tasks = activityManager
						.getRunningTasks(1);
				if ((tasks != null) && (!tasks.isEmpty())) {
					ActivityManager.RunningTaskInfo topTask = tasks
							.get(0);
					if (topTask.topActivity.getPackageName().equals(
							context.getPackageName()))
						return true;
				}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} else {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if ((activityManager != null)) {
				List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
						.getRunningAppProcesses();
				try {
					// processState is read by reflection; 2 means the process is on top
					Field field = ActivityManager.RunningAppProcessInfo.class
							.getDeclaredField("processState");
					Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses
							.iterator();
					ActivityManager.RunningAppProcessInfo procInfo;
					while (iterator.hasNext()) {
						procInfo = iterator
								.next();
						if ((procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
								&& (procInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)) {
							try {
								int processState = field.getInt(procInfo);
								if ((processState == 2)
										&& (procInfo.processName.equals(context
												.getPackageName())))
									return true;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return false;
	}

	/**
	 * Returns true only for an EditText touched outside its bounds; any other view gives false.
	 * Bounds are exclusive: a view at (100,200) sized 300x50 covers x 100..400 and y 200..250, so
	 * a touch at x=100 counts as outside.
	 */
	public static boolean isTouchOutsideEditText(View view,
			MotionEvent event) {
		boolean result = false;
		if ((view != null) && ((view instanceof EditText))) {
			int[] location = new int[2];
			location[0] = 0;
			location[1] = 0;
			view.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			float x = event.getRawX();
			float y = event.getRawY();
			if ((x > left) && (x < right) && (y > top) && (y < bottom))
				result = false;
			else
				result = true;
		}
		return result;
	}

	/**
	 * Null or empty input becomes the empty string, so callers always get a non-null value.
	 */
	public static String sanitizeValue(String value) {
		if (TextUtils.isEmpty(value)) {
			value = "";
		}
		if ((value.equalsIgnoreCase("")) || (value.equalsIgnoreCase("")) || (value.equalsIgnoreCase(""))) {
			value = "";
		}
		return value;
	}

	/**
	 * Looks up the "no_png_upload" string resource by name through ResourceHelper and shows it as
	 * a short toast centered on screen; showNoPngWarning does the same.
	 */
	public static void showNoPngToast(Activity activity) {
		Toast toast = Toast.makeText(activity, activity.getString(ResourceHelper
				.getResourceId(activity, "string", "no_png_upload")), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Same as sanitizeValue: null or empty input becomes the empty string.
	 */
	public static String sanitizeText(String text) {
		if (TextUtils.isEmpty(text)) {
			text = "";
		}
		if ((text.equalsIgnoreCase("")) || (text.equalsIgnoreCase("")) || (text.equalsIgnoreCase(""))) {
			text = "";
		}
		return text;
	}

	public static void showNoPngWarning(Activity activity) {
		Toast toast = Toast.makeText(activity, activity.getString(ResourceHelper
				.getResourceId(activity, "string", "no_png_upload")), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * True when at least one installed activity resolves the speech recognition action, meaning
	 * startVoiceRecognition would find a handler.
	 */
	public static boolean isSpeechRecognizerAvailable(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(
				"android.speech.action.RECOGNIZE_SPEECH"), 0);
		boolean result = false ;
		if ((activities != null) && (activities.size() > 0))
			result = true;
		return result;
	}

	/**
	 * Opens this app's details page in system settings; if that launch throws, it opens the
	 * general application list instead.
	 */
	public static void openAppSettings(Activity activity) {
		try {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			intent.addCategory("android.intent.category.DEFAULT");
			activity.startActivity(intent);
			e.printStackTrace();
		}
	}

	/**
	 * Tries a market: URI for this package first, then the store's https details page if no app
	 * handles it; if neither resolves, nothing happens.
	 */
	public static void openStoreListing(Activity activity) {
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
		intent.setData(marketUri);
		if (intent.resolveActivity(activity.getPackageManager()) != null)
			activity.startActivity(intent);
		else {
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ activity.getPackageName()));
			if (intent.resolveActivity(activity.getPackageManager()) != null)
				activity.startActivity(intent);
		}
	}
}
