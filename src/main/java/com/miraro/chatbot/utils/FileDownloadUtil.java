/*
 * Downloads FAQ, operation-FAQ and AIML files into per-language folders under the host download
 * path, and prunes older files from them. Each ensure method builds hostPath plus a kind folder
 * plus the language and creates that folder if missing. It then either reports success for a file
 * already there or hands off to a download helper. The helpers build a remote URL from the base
 * path, a kind folder, the app id and the file name, then start a thread running downloadFile,
 * which writes the response body to disk and calls the Callback. Since downloadFile is static
 * synchronized, downloads run one at a time. FaqSync calls the delete methods from its onSuccess
 * handlers, so only the new file remains.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.session.ChatSession;

import org.fusesource.mqtt.client.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadUtil {

	/**
	 * Inserts _story or _faq before the first dot: "v3.aiml" becomes "v3_story.aiml" or
	 * "v3_faq.aiml", and "a.b.c" becomes "a_story.b.c". A blank scriptVer gives an empty string. A
	 * non-blank one with no dot makes indexOf return -1, and substring then throws.
	 */
	public static String buildAimlFileName(String scriptVer, boolean isStory) {
		String result = "";
		if (!ChatUtils.isBlank(scriptVer)) {
			String name = scriptVer.substring(0, scriptVer.indexOf("."));
			String type = scriptVer.substring(scriptVer.indexOf("."), scriptVer.length());

			if (isStory) {
				result = name + "_story" + type;
			} else {
				result = name + "_faq" + type;
			}
		}

		return result;
	}

	/**
	 * Both arguments must be non-null, since equals is called on them for each entry. A missing
	 * folder gives a null listing, and nothing is deleted.
	 */
	public static void deleteOldAimlFiles(String newStoryFile, String newFaqFile) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		String docsPath = hostPath + "aiml/" + ChatSettings.getInstance().getLanguage();
		File file = new File(docsPath);
		File[] tempList = file.listFiles();
		if (tempList != null && tempList.length > 0) {
			for (int i = 0; i < tempList.length; i++) {
				String fileName = tempList[i].getName();
				System.out.println("Elva ABDownloadUtil deleteOldAimlFile:" + fileName);

				if (newStoryFile.equals(fileName) || newFaqFile.equals(fileName)) {
					continue;
				}

				if (tempList[i] != null && tempList[i].isFile()) {
					String fileFullName = tempList[i].getName();

					boolean isStoryFile = fileFullName.contains("_story");
					boolean isFaqFile   = fileFullName.contains("_faq");

					// Story files are removed only when a new story name is given, and FAQ files
					// only when a new FAQ name is given; files with neither marker stay.
					if (!ChatUtils.isBlank(newStoryFile) && isStoryFile) {
						if (tempList[i].delete()) {
							System.out.println("Elva ABDownloadUtil deleteOldAimlFile:删除story旧文件成功!");
						}

					} else if (!ChatUtils.isBlank(newFaqFile) && isFaqFile) {
						if (tempList[i].delete()) {
							System.out.println("Elva ABDownloadUtil deleteOldAimlFile:删除faq旧文件成功!");
						}
					}
				}
			}
		}
	}


	/**
	 * The remote name is scriptsVer when it is non-blank, else oldFile, and the local name is
	 * always newFile. If both names are blank, the callback is never called; the same holds when
	 * hostPath is blank or the folder cannot be created.
	 */
	public static void ensureAimlFile(String filePath, String scriptsVer,
			String oldFile, String newFile, Callback<Void> callback) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			// This is the only early exit here that marks the engine not ready; the callback is
			// not called.
			ElvaChat.isReady = false;
			return;
		}

		String docsPath = hostPath + "aiml/" + ChatSettings.getInstance().getLanguage();
		File docsFile = new File(docsPath);
		// A freshly created folder cannot hold the file yet, so this branch downloads without
		// checking for it.
		if (!docsFile.exists()) {
			if (docsFile.mkdirs()) {
				if (!ChatUtils.isBlank(scriptsVer)) {
					downloadAimlFile(filePath, scriptsVer, newFile, callback);

				} else if (!ChatUtils.isBlank(oldFile)) {
					downloadAimlFile(filePath, oldFile, newFile, callback);
				}
				return;
			}

		} else {
			if (!ChatUtils.isBlank(scriptsVer)) {
				String fileAbsolutePath = docsFile + "/" + newFile;
				boolean exist = fileExists(fileAbsolutePath);
				if (exist) {
					// When the local file already exists, success is reported at once on the
					// caller's thread, with no check of its contents or version.
					callback.onSuccess(null);
					return;
				}
				downloadAimlFile(filePath, scriptsVer, newFile, callback);

			} else if (!ChatUtils.isBlank(oldFile)) {
				String fileAbsolutePath = docsFile + "/" + newFile;
				boolean exist = fileExists(fileAbsolutePath);
				if (exist) {
					callback.onSuccess(null);
					return;
				}
				downloadAimlFile(filePath, oldFile, newFile, callback);
			}
		}

	}



	private static void downloadAimlFile(final String filePath, final String remoteFile, final String newFile, final Callback<Void> callback) {
		// The file is requested by remoteFile under the AIML folder for the app id, but saved
		// under newFile in the local language folder.
		final String fullFilePath = filePath + "/AIML/" + ChatSession.getInstance().getHostConfig().getAppId() + "/" + remoteFile;


		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		// A blank hostPath returns here without starting a thread or calling the callback.
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		final String sysFilePath = hostPath + "aiml/" + ChatSettings.getInstance().getLanguage();

		String printLog = "Elva ABDownloadUtil downloadAimlFile:" + sysFilePath;
		System.out.println(printLog);

		final File file = new File(sysFilePath);


		new Thread() {
			@Override
			public void run() {
				downloadFile(fullFilePath, file, newFile, callback);
			}
		}.start();
	}


	/**
	 * Any exception while checking is reported as false, for instance one raised by a null path.
	 */
	public static boolean fileExists(String filePath) {
		boolean status;
		try {
			File f = new File(filePath);
			status = f.exists();
		} catch (Exception e){
			status = false;
		}
		return status;
	}


	public static void ensureFaqFile(String filePath, String faqFileName,
									 Callback<Void> callback) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		String docsPath = hostPath + "json/faq/" + ChatSettings.getInstance().getLanguage();
		File docsFile = new File(docsPath);
		if (!docsFile.exists()) {
			if (docsFile.mkdirs()) {
				downloadFaqFile(filePath, faqFileName, callback);
				return;
			}

		} else {
			String fileAbsolutePath = docsFile + "/" + faqFileName;
			boolean exist = fileExists(fileAbsolutePath);
			if (exist) {
				// parseFaqList sets isFirstInit after a successful parse. While it reads false, an
				// existing file is handed back for parsing. After that, it is handed back only
				// when the current chat language differs from the one recorded at parse time;
				// otherwise no callback is made.
				boolean isFirstInit =  PrefsHelper.getBoolean("isFirstInit");
				if (!isFirstInit){
					callback.onSuccess(null);
				} else {
					//保存的语言不相同
					if (!ChatUtils.equalsNullSafe(ChatSession.getInstance().getSettings().getChatLanguage(),
							PrefsHelper.getString("sqliteFaqLanguage"))){
						callback.onSuccess(null);
					}
				}
				return;
			}
			downloadFaqFile(filePath, faqFileName, callback);
		}
	}

	/**
	 * Deletes every regular file in the language folder other than newFaqFile, whatever its name;
	 * newFaqFile must be non-null.
	 */
	public static void deleteOldFaqFiles(String newFaqFile) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		String docsPath = hostPath + "json/faq/" + ChatSettings.getInstance().getLanguage();
		System.out.println("Elva ABDownloadUtil OldFaqFile:" + docsPath);

		File file = new File(docsPath);
		File[] tempList = file.listFiles();
		if (tempList != null && tempList.length > 0) {
			for (int i = 0; i < tempList.length; i++) {
				if (newFaqFile.equals(tempList[i].getName())) {
					continue;
				}
				if (tempList[i] != null && tempList[i].isFile() && tempList[i].delete()) {
					System.out.println("Elva ABDownloadUtil deleteOldFaqFile:" + tempList[i].getName());
				}
			}
		}
	}

	//下载url对应的文件，保存到dir目录下
	private static synchronized void downloadFile(String url, File dir, String fileFullName, Callback<Void> callback) {

		// The class lock is held for the whole transfer, and the callbacks run on the download
		// thread inside that lock, so a slow callback delays downloads waiting behind it.
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		File targetFile = null;
		try {
			targetFile = new File(dir + "/" + fileFullName);
			// Canonical paths catch names that leave dir: "../x" resolves into dir's parent, so no
			// request is made and onFailure is called.
			if (!isInsideDir(dir, targetFile)) {
				throw new IOException("Invalid file name: " + fileFullName);
			}
			URL realUrl = new URL(url);
			//通过HTTP连接来打开网络
			conn = (HttpURLConnection) realUrl.openConnection();
			conn.setRequestMethod("GET");//默认GET,可以注释掉
			// The connect timeout is 5 s and the read timeout 10 s; a timeout throws and takes the
			// failure path.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			//通过返回响应的内容代号，来判断是否请求成功
			int code = conn.getResponseCode();
			//请求成功（网络请求：GET请求成功的状态码是200）
			if (code != 200) {
				// Any status other than 200, such as 206 or 404, becomes an IOException so that
				// the catch block reports failure.
				String printLog = "Elva ABDownloadUtil downloadFile:" + conn.getResponseCode() + " " + conn.getResponseMessage();
				System.out.println(printLog);
				throw new IOException(printLog);
			}
			//获取URLConnection对象对应的输入流
			is = conn.getInputStream();
			//创建一个文件输出流
			os = new FileOutputStream(targetFile);
			//设置字节数组的长度
			byte[] buffer = new byte[4 * 1024];
			//读取到的数据长度
			int len;
			//输入流的读取方法，读取的数据保存在字节数组中，并返回读取一次数据的有效长度
			while ((len = is.read(buffer)) != -1) {
				//使用输出流往缓冲数组写数据
				os.write(buffer, 0, len);
			}

			if (callback != null) {
				String printLog = "Elva ABDownloadUtil downloadFile:下载完成";
				System.out.println(printLog);
				callback.onSuccess(null);
			}

		} catch (Exception e1) {
			String printLog = "Elva ABDownloadUtil downloadFile:" + e1.toString();
			System.out.println(printLog);
			if (os != null) {
				// a partial file would pass for a complete one on the next ensure
				targetFile.delete();
			}
			if (callback != null) {
				// onFailure receives null rather than the caught exception, so handlers cannot
				// rely on the throwable.
				callback.onFailure(null);
			}
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}


	private static boolean isInsideDir(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		// The separator is appended so that a sibling such as /a/faq2 is not taken as inside
		// /a/faq, and dir itself does not count.
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Unlike ensureFaqFile, there is no isFirstInit check: an existing file is handed back only
	 * when the chat language differs from sqliteFaqOPLanguage. If mkdirs fails, or the file exists
	 * with the same language, the callback is never called.
	 */
	public static void ensureFaqOpFile(String urlPath, String opFileName, Callback<Void> callback) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		String docsPath = hostPath + "json/faqop/" + ChatSettings.getInstance().getLanguage();
		File docsFile = new File(docsPath);
		if (!docsFile.exists()) {
			if (docsFile.mkdirs()) {
				downloadFaqOpFile(urlPath, opFileName, callback);
			}

		} else {
			String fileAbsolutePath = docsFile + "/" + opFileName;
			boolean exist = fileExists(fileAbsolutePath);
			if (exist) {
				//本地存在该文件
				if (!ChatUtils.equalsNullSafe(ChatSession.getInstance().getSettings().getChatLanguage(), PrefsHelper.getString("sqliteFaqOPLanguage"))) {
					//保存的语言不相同
					callback.onSuccess(null);
					return;
				}
			} else {  //本地不存在该文件
				downloadFaqOpFile(urlPath, opFileName, callback);

			}
		}
	}

	/**
	 * Same pruning as deleteOldFaqFiles, applied to the json/faqop folder.
	 */
	public static void deleteOldFaqOpFiles(String newFaqOpFile) {
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		String docsPath = hostPath + "json/faqop/" + ChatSettings.getInstance().getLanguage();
		System.out.println("Elva ABDownloadUtil OldFaqOPFile:" + docsPath);

		File file = new File(docsPath);
		File[] tempList = file.listFiles();
		if (tempList != null && tempList.length > 0) {
			for (int i = 0; i < tempList.length; i++) {
				if (newFaqOpFile.equals(tempList[i].getName())) {
					continue;
				}
				if (tempList[i] != null && tempList[i].isFile() && tempList[i].delete()) {
					System.out.println("Elva ABDownloadUtil deleteOldFaqOPFile:" + tempList[i].getName());
				}
			}
		}
	}


	private static void downloadFaqFile(final String filePath, final String fileName,
									   final Callback<Void> callback) {
		// The request path is the base, then FAQ, the app id and the file name; the file is saved
		// under the same name in json/faq for the current language, and a blank hostPath returns
		// without a callback.
		final String fullFilePath = filePath + "/FAQ/" + ChatSession.getInstance().getHostConfig().getAppId() + "/" + fileName;

		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		final String sysFilePath = hostPath + "json/faq/" + ChatSettings.getInstance().getLanguage();

		String printLog = "Elva ABDownloadUtil downloadFaqFile:" + sysFilePath;
		System.out.println(printLog);

		final File file = new File(sysFilePath);

		new Thread() {
			@Override
			public void run() {
				downloadFile(fullFilePath, file, fileName, callback);
			}
		}.start();
	}

	private static void downloadFaqOpFile(final String filePath, final String fileName,
										final Callback<Void> callback) {
		// Same as downloadFaqFile, with OPerMode as the remote folder and json/faqop as the local
		// one.
		final String fullFilePath = filePath + "/OPerMode/" + ChatSession.getInstance().getHostConfig().getAppId() + "/" + fileName;

		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}

		final String sysFilePath = hostPath + "json/faqop/" + ChatSettings.getInstance().getLanguage();

		String printLog = "Elva ABDownloadUtil downloadFaqOPFile:" + sysFilePath;
		System.out.println(printLog);

		final File file = new File(sysFilePath);

		new Thread() {
			@Override
			public void run() {
				downloadFile(fullFilePath, file, fileName, callback);
			}
		}.start();
	}

}
