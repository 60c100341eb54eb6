package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.miraro.chatbot.ChatListener;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.entity.ChatMetadata;
import com.miraro.chatbot.network.DeleteFileTask;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

public class ChatImageSender implements BitmapProcessor {
	private float scaleFactor;

	public ChatImageSender(float paramFloat) {
		this.scaleFactor = paramFloat;
	}

	private static int computeSampleSize(BitmapFactory.Options paramOptions) {
		int i = paramOptions.outWidth;
		int j = paramOptions.outHeight;
		return i > 2000 || j > 2000 ? Math.max(Math.round(1.0F * i / 2000.0F),
				Math.round(1.0F * j / 2000.0F)) : 1;
	}

	private static String resolveImagePath(Activity paramActivity,
			Uri paramUri) {
		String str = null;
		if ((paramActivity != null) && (paramUri != null)) {
			if ((Build.VERSION.SDK_INT >= 19)
					&& (DocumentsContract.isDocumentUri(paramActivity, paramUri))) {
				if (isExternalStorageDocument(paramUri)) {
					String[] arrayOfString1 = DocumentsContract.getDocumentId(
							paramUri).split(":");
					if ("primary".equalsIgnoreCase(arrayOfString1[0])) {
						str = Environment.getExternalStorageDirectory() + "/"
								+ arrayOfString1[1];
					}
				} else if (isDownloadsDocument(paramUri)) {
					str = getDataColumn(
							paramActivity,
							ContentUris.withAppendedId(
									Uri.parse("content://downloads/public_downloads"),
									Long.valueOf(
											DocumentsContract
													.getDocumentId(paramUri))
											.longValue()), null, null);
				} else if (isMediaDocument(paramUri)) {
					String[] arrayOfString2 = DocumentsContract.getDocumentId(
							paramUri).split(":");
					String str2 = arrayOfString2[0];
					Uri localUri = null;
					if ("image".equals(str2)) {
						localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(str2)) {
						localUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(str2)) {
						localUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					str = getDataColumn(paramActivity, ContentUris.withAppendedId(localUri,
							Long.valueOf(arrayOfString2[1]).longValue()), "", new String[] {});
				}
			} else if ("content".equalsIgnoreCase(paramUri.getScheme())) {
				if (isGooglePhotosUri(paramUri)) {
					str = paramUri.getLastPathSegment();
				} else {
					str = getDataColumn(paramActivity, paramUri, null, null);
				}
			} else if ("file".equalsIgnoreCase(paramUri.getScheme())) {
				str = paramUri.getPath();
			}
		}

		return str;
	}

	private static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	private static boolean isExternalStorageDocument(Uri uri) {

		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	private static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	private static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	private static String getDataColumn(Context context, Uri uri,
			String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String path = null;
		String column = MediaStore.Images.Media.DATA;
		String[] projection = { column };

		try {
			cursor = context.getContentResolver().query(uri, projection,
					selection, selectionArgs, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndexOrThrow(column);
					path = cursor.getString(column_index);
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	public static void handleImageIntent(Activity paramActivity, Intent paramIntent) {
		Uri localUri = paramIntent.getData();
		try {
			String str = resolveImagePath(paramActivity, localUri);
			if (str == null) {
				ActivityUtils.showNoPngToast(paramActivity);
				return;
			}

			if ((Build.VERSION.SDK_INT >= 23)
					&& !Environment.getExternalStorageState().equals("mounted")) {
				ActivityUtils.showNoPngToast(paramActivity);
				return;
			}
			// sizes are compared in kilobytes
			if (new File(str).length() / 1000L > 4000L)
				compressAndSend(paramActivity, true, str);
			else
				compressAndSend(paramActivity, false, str);
		} catch (Exception e) {
			ActivityUtils.showNoPngToast(paramActivity);
			return;
		}
	}

	private static void compressAndSend(Activity paramActivity, boolean paramBoolean,
			String paramString) {
		int isCpsfail = 0;
		File localFile = null;

		if ((!paramBoolean) || (paramActivity == null)) {
			localFile = new File(paramString);
			isCpsfail = 0;
		} else {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap resizeBmp = BitmapFactory.decodeFile(paramString, options);
			options.inSampleSize = computeSampleSize(options);
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inJustDecodeBounds = false;

			try {
				resizeBmp = BitmapFactory.decodeFile(paramString, options);
				if (resizeBmp == null) {
					ActivityUtils.showNoPngToast(paramActivity);
					return;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ActivityUtils.showNoPngToast(paramActivity);
				return;
			}

			isCpsfail = hasEmptyField(resizeBmp) ? 1 : 0;
			String tempImgName = ChatSession.getInstance().getSettings().getAccountId() + "_" + Long.toString(
					System.currentTimeMillis());
			String uploadImgPath = paramActivity.getExternalFilesDir(null) + "/ElvaUploadImg/";
			File uploadImgFile = new File(uploadImgPath);
			if (uploadImgFile.exists() || uploadImgFile.mkdirs()) {
				localFile = new File(uploadImgPath, tempImgName + ".jpg");
				ByteArrayOutputStream streamByte = new ByteArrayOutputStream();
				if (null != resizeBmp)
					resizeBmp.compress(Bitmap.CompressFormat.JPEG, 10, streamByte);
				try (FileOutputStream fileOutput = new FileOutputStream(localFile)) {
					streamByte.writeTo(fileOutput);
					fileOutput.flush();
				} catch (Exception e) {
					e.printStackTrace();
					ActivityUtils.showNoPngToast(paramActivity);
					return;
				}
			} else
				localFile = new File(paramString);

		}

		if ((localFile.length() / 1000L > 4000L) && (isCpsfail == 0)) {
			compressAndSend(paramActivity, true, paramString);
		} else {
			if (paramActivity != null) {
				DeleteFileTask task = new DeleteFileTask(localFile);
				Thread thread = new Thread(task, "");
				thread.start();
				ChatMetadata helpshiftUser = ChatSession.getInstance().getSettings();
				HashMap tags = new HashMap();
				tags.put("imgFlag", "1");
				tags.put("msg", "file://" + localFile.getAbsolutePath());
				ActivityUtils.hideKeyboard(paramActivity);
				ChatMainActivity chatMainActivity = ActivityHolder.getChatActivity();
				ChatListener chatListener = ActivityHolder.getListener();

				if (null != chatMainActivity) {
					if (chatMainActivity.isConversationActive())
						chatMainActivity.sendConversationMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), tags, 0);
					else
						chatMainActivity.sendChatMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), tags, 0);
				}
				if (null != chatListener) {
					if (chatListener.isConversationActive())
						chatListener.sendConversationMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), tags, 0);
					else
						chatListener.sendChatMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), tags, 0);
				}
			}
		}
	}

	// True if any declared field of the object is null or an empty string.
	private static boolean hasEmptyField(Object resizeBmp) {
		boolean result = true;
		try {
			Class clazz = resizeBmp.getClass();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				if (field.get(resizeBmp) == null
						|| field.get(resizeBmp).equals("")) {
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Bitmap process(Bitmap paramBitmap) {
		float f1 = this.scaleFactor;
		float f2 = paramBitmap.getWidth();
		float f3 = f1 / f2;
		Matrix localMatrix = new Matrix();
		localMatrix.postScale(f3, f3);
		return Bitmap.createBitmap(paramBitmap, 0, 0, paramBitmap.getWidth(),
				paramBitmap.getHeight(), localMatrix, true);
	}
}
