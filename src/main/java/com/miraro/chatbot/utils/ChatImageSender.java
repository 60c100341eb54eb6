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
	/**
	 * Width in pixels that process scales every bitmap to.
	 */
	private float targetWidth;

	public ChatImageSender(float targetWidth) {
		this.targetWidth = targetWidth;
	}

	/**
	 * Picks a sample size that brings the larger side near 2000 pixels. For example, 5000x3000
	 * gives max(round(2.5)=3, round(1.5)=2) = 3, while images with both sides at most 2000 get 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options) {
		int width = options.outWidth;
		int height = options.outHeight;
		return width > 2000 || height > 2000 ? Math.max(Math.round(1.0F * width / 2000.0F),
				Math.round(1.0F * height / 2000.0F)) : 1;
	}

	/**
	 * Returns null when the activity or URI is null, the scheme is neither content nor file, or a
	 * storage document is on a non-primary volume. Document URIs (API 19+) are handled by provider
	 * authority: "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg",
	 * download ids are appended to the public downloads URI, and "image:42" selects row 42 of the
	 * images table.
	 */
	private static String resolveImagePath(Activity activity,
			Uri uri) {
		String path = null;
		if ((activity != null) && (uri != null)) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					&& (DocumentsContract.isDocumentUri(activity, uri))) {
				if (isExternalStorageDocument(uri)) {
					String[] idParts = DocumentsContract.getDocumentId(
							uri).split(":");
					if ("primary".equalsIgnoreCase(idParts[0])) {
						path = Environment.getExternalStorageDirectory() + "/"
								+ idParts[1];
					}
				} else if (isDownloadsDocument(uri)) {
					path = getDataColumn(
							activity,
							ContentUris.withAppendedId(
									Uri.parse("content://downloads/public_downloads"),
									Long.valueOf(
											DocumentsContract
													.getDocumentId(uri))
											.longValue()), null, null);
				} else if (isMediaDocument(uri)) {
					String[] idParts = DocumentsContract.getDocumentId(
							uri).split(":");
					String type = idParts[0];
					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(type)) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(type)) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					path = getDataColumn(activity, ContentUris.withAppendedId(contentUri,
							Long.valueOf(idParts[1]).longValue()), "", new String[] {});
				}
			} else if ("content".equalsIgnoreCase(uri.getScheme())) {
				if (isGooglePhotosUri(uri)) {
					path = uri.getLastPathSegment();
				} else {
					path = getDataColumn(activity, uri, null, null);
				}
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				path = uri.getPath();
			}
		}

		return path;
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

	/**
	 * Queries only the MediaStore DATA column and returns its value from the first row. It returns
	 * null when there is no cursor or no rows, and the cursor is closed in every case.
	 */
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

	/**
	 * Files over 4000 KB go to compression first: 4,001,000 bytes gives 4001 and is compressed,
	 * while 4,000,999 bytes gives 4000 and is sent as is. Any exception, including a non-numeric
	 * download id from resolveImagePath, ends in the toast.
	 */
	public static void handleImageIntent(Activity activity, Intent data) {
		Uri uri = data.getData();
		try {
			String path = resolveImagePath(activity, uri);
			if (path == null) {
				ActivityUtils.showNoPngToast(activity);
				return;
			}

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					&& !Environment.getExternalStorageState().equals("mounted")) {
				ActivityUtils.showNoPngToast(activity);
				return;
			}
			// sizes are compared in kilobytes
			if (new File(path).length() / 1000L > 4000L)
				compressAndSend(activity, true, path);
			else
				compressAndSend(activity, false, path);
		} catch (Exception e) {
			ActivityUtils.showNoPngToast(activity);
			return;
		}
	}

	private static void compressAndSend(Activity activity, boolean compress,
			String path) {
		// With compress false or a null activity, the original file is used. Otherwise a
		// quality-10 JPEG named from the account id and the current milliseconds is written,
		// falling back to the original file if the folder cannot be made. A result still over 4000
		// KB restarts compression from the original path unless isCpsfail is 1. Nothing is sent
		// when activity is null.
		int isCpsfail = 0;
		File file = null;

		if ((!compress) || (activity == null)) {
			file = new File(path);
			isCpsfail = 0;
		} else {

			// The bounds-only pass returns no bitmap but fills outWidth and outHeight for
			// computeSampleSize. The second pass decodes the sampled image in ARGB_4444, which
			// uses half the memory of ARGB_8888.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap resizeBmp = BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeSampleSize(options);
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inJustDecodeBounds = false;

			try {
				resizeBmp = BitmapFactory.decodeFile(path, options);
				if (resizeBmp == null) {
					ActivityUtils.showNoPngToast(activity);
					return;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ActivityUtils.showNoPngToast(activity);
				return;
			}

			// A true hasEmptyField on the decoded bitmap sets isCpsfail to 1, which blocks the
			// recompression below.
			isCpsfail = hasEmptyField(resizeBmp) ? 1 : 0;
			String tempImgName = ChatSession.getInstance().getSettings().getAccountId() + "_" + Long.toString(
					System.currentTimeMillis());
			String uploadImgPath = activity.getExternalFilesDir(null) + "/ElvaUploadImg/";
			File uploadImgFile = new File(uploadImgPath);
			if (uploadImgFile.exists() || uploadImgFile.mkdirs()) {
				file = new File(uploadImgPath, tempImgName + ".jpg");
				ByteArrayOutputStream streamByte = new ByteArrayOutputStream();
				if (null != resizeBmp)
					resizeBmp.compress(Bitmap.CompressFormat.JPEG, 10, streamByte);
				try (FileOutputStream fileOutput = new FileOutputStream(file)) {
					streamByte.writeTo(fileOutput);
					fileOutput.flush();
				} catch (Exception e) {
					e.printStackTrace();
					ActivityUtils.showNoPngToast(activity);
					return;
				}
			} else
				file = new File(path);

		}

		if ((file.length() / 1000L > 4000L) && (isCpsfail == 0)) {
			compressAndSend(activity, true, path);
		} else {
			if (activity != null) {
				DeleteFileTask task = new DeleteFileTask(file);
				Thread thread = new Thread(task, "");
				thread.start();
				ChatMetadata helpshiftUser = ChatSession.getInstance().getSettings();
				HashMap message = new HashMap();
				message.put("imgFlag", "1");
				message.put("msg", "file://" + file.getAbsolutePath());
				ActivityUtils.hideKeyboard(activity);
				ChatMainActivity chatMainActivity = ActivityHolder.getChatActivity();
				ChatListener chatListener = ActivityHolder.getListener();

				// When both the activity and the listener are set, both receive the message, and
				// each picks the conversation or chat send from its own isConversationActive.
				if (null != chatMainActivity) {
					if (chatMainActivity.isConversationActive())
						chatMainActivity.sendConversationMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), message, 0);
					else
						chatMainActivity.sendChatMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), message, 0);
				}
				if (null != chatListener) {
					if (chatListener.isConversationActive())
						chatListener.sendConversationMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), message, 0);
					else
						chatListener.sendChatMessage(helpshiftUser.getVisitorId(),
								helpshiftUser.getBrand(), message, 0);
				}
			}
		}
	}

	// True if any declared field of the object is null or an empty string.
	private static boolean hasEmptyField(Object object) {
		// setAccessible lets private fields be read; if reflection throws, the exception is
		// printed and the method returns false.
		boolean result = true;
		try {
			Class clazz = object.getClass();
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				if (field.get(object) == null
						|| field.get(object).equals("")) {
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// Uses a uniform scale so the width becomes targetWidth and the aspect ratio is kept: a
		// 500x300 bitmap with targetWidth 250 gives scale 0.5 and a 250x150 filtered result.
		float scale = this.targetWidth / bitmap.getWidth();
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
