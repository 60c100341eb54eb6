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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class ActivityUtils {

	public static String normalizeLocale(String paramString) {
		if (paramString.contains("_")) {
			String str = paramString.toLowerCase();
			if ((str.equals(""))|| (str.equals("zh_hans"))) {
				paramString = "";
			} else {
				if ((str.equals(""))|| (str.equals("zh_hant")))
					paramString = "";
				else
					paramString = paramString.split("_")[0];
			}
		}
		return paramString;
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager localInputMethodManager = (InputMethodManager) activity
				.getSystemService("input_method");
		if ((localInputMethodManager != null)
				&& (localInputMethodManager.isActive()) && (activity.getCurrentFocus() != null))
			localInputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), 2);
	}

	public static void startVoiceRecognition(Activity paramActivity, int paramInt) {

		try {
			Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
			intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
			intent.putExtra("android.speech.extra.PROMPT", "Please Speak");
			intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
			paramActivity.startActivityForResult(intent, paramInt);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public static void handleStoragePermission(final Activity paramActivity, final Intent paramIntent,
			final int requestCode) {
		if ((Build.VERSION.SDK_INT >= 23)
				&& (paramActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
			if (paramActivity
					.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
				showMessageDialog(paramActivity, paramActivity.getString(ResourceHelper
						.getResourceId(paramActivity, "string", "permission_denied_message")),"",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
								if (Build.VERSION.SDK_INT >= 23)
									paramActivity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											requestCode);
							}
						});
			} else {
				paramActivity.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						requestCode);
			}
		}else {
			ChatImageSender.handleImageIntent(paramActivity, paramIntent);
		}
	}
	public static void showMessageDialog(Activity paramActivity,
			String paramString1, String paramString2, DialogInterface.OnClickListener paramOnClickListener) {
		new AlertDialog.Builder(paramActivity).setMessage(paramString1).setPositiveButton(paramString2, paramOnClickListener).create().show();
	}


	private static boolean isPermissionMissing(Activity activity, String permission) {

		return activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasMissingPermission(Activity activity, List<String> permissions) {
		for (String permission: permissions) {

			if (isPermissionMissing(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAppInForeground(Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			ActivityManager localActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if ((localActivityManager != null)) {
				try {
				List<ActivityManager.RunningTaskInfo> tasks = localActivityManager
						.getRunningTasks(1);
				if ((tasks != null) && (!tasks.isEmpty())) {
					ActivityManager.RunningTaskInfo localRunningTaskInfo = tasks
							.get(0);
					if (localRunningTaskInfo.topActivity.getPackageName().equals(
							context.getPackageName()))
						return true;
				}
				} catch (Throwable localThrowable) {
					localThrowable.printStackTrace();
				}
			}
		} else {
			ActivityManager localActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if ((localActivityManager != null)) {
				List<ActivityManager.RunningAppProcessInfo> appProcesses = localActivityManager
						.getRunningAppProcesses();
				try {
					// processState is read by reflection; 2 means the process is on top
					Field field = ActivityManager.RunningAppProcessInfo.class
							.getDeclaredField("processState");
					Iterator<ActivityManager.RunningAppProcessInfo> iterator = appProcesses
							.iterator();
					ActivityManager.RunningAppProcessInfo procInfo;
					while (iterator.hasNext()) {
						procInfo = (ActivityManager.RunningAppProcessInfo) iterator
								.next();
						if ((procInfo.importance == 100)
								&& (procInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)) {
							try {
								Integer val = field.getInt(procInfo);
								if ((val.intValue() == 2)
										&& (procInfo.processName.equals(context
												.getPackageName())))
									return true;
							} catch (Exception localException1) {
								localException1.printStackTrace();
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

	public static boolean isTouchOutsideEditText(View paramView,
			MotionEvent paramMotionEvent) {
		boolean result = false;
		if ((paramView != null) && ((paramView instanceof EditText))) {
			int[] arrayOfInt = new int[2];
			arrayOfInt[0] = 0;
			arrayOfInt[1] = 0;
			paramView.getLocationInWindow(arrayOfInt);
			int i = arrayOfInt[0];
			int j = arrayOfInt[1];
			int k = j + paramView.getHeight();
			int m = i + paramView.getWidth();
			float f1 = paramMotionEvent.getRawX();
			float f2 = paramMotionEvent.getRawY();
			if ((f1 > i) && (f1 < m) && (f2 > j) && (f2 < k))
				result = false;
			else
				result = true;
		}
		return result;
	}

	public static String sanitizeValue(String paramString) {
		if (TextUtils.isEmpty(paramString)) {
			paramString = "";
		}
		if ((paramString.equalsIgnoreCase("")) || (paramString.equalsIgnoreCase("")) || (paramString.equalsIgnoreCase(""))) {
			paramString = "";
		}
		return paramString;
	}

	public static void showNoPngToast(Activity paramActivity) {
		Toast localToast = Toast.makeText(paramActivity, paramActivity.getString(ResourceHelper
				.getResourceId(paramActivity, "string", "no_png_upload")), Toast.LENGTH_SHORT);
		localToast.setGravity(17, 0, 0);
		localToast.show();
	}

	public static String sanitizeText(String paramString) {
		if (TextUtils.isEmpty(paramString)) {
			paramString = "";
		}
		if ((paramString.equalsIgnoreCase("")) || (paramString.equalsIgnoreCase("")) || (paramString.equalsIgnoreCase(""))) {
			paramString = "";
		}
		return paramString;
	}

	public static void showNoPngWarning(Activity paramActivity) {
		Toast localToast = Toast.makeText(paramActivity, paramActivity.getString(ResourceHelper
				.getResourceId(paramActivity, "string", "no_png_upload")), Toast.LENGTH_SHORT);
		localToast.setGravity(17, 0, 0);
		localToast.show();
	}

	public static boolean isSpeechRecognizerAvailable(Activity paramActivity) {
		PackageManager localPackageManager = paramActivity.getPackageManager();
		List<ResolveInfo> localList = localPackageManager.queryIntentActivities(new Intent(
				"android.speech.action.RECOGNIZE_SPEECH"), 0);
		boolean result = false ;
		if ((localList != null) && (localList.size() > 0))
			result = true;
		return result;
	}

	public static void openAppSettings(Activity paramActivity) {
		try {
			Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.setData(Uri.parse("package:" + paramActivity.getPackageName()));
			paramActivity.startActivity(localIntent);
		} catch (Exception localException) {
			Intent localIntent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
			localIntent.addCategory("android.intent.category.DEFAULT");
			paramActivity.startActivity(localIntent);
			localException.printStackTrace();
		}
	}

	public static void openStoreListing(Activity paramActivity) {
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri INTENT = Uri.parse("market://details?id=" + paramActivity.getPackageName());
		intent.setData(INTENT);
		if (intent.resolveActivity(paramActivity.getPackageManager()) != null)
			paramActivity.startActivity(intent);
		else {
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ paramActivity.getPackageName()));
			if (intent.resolveActivity(paramActivity.getPackageManager()) != null)
				paramActivity.startActivity(intent);
		}
	}
}
