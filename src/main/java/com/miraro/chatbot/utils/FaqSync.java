/*
 * Keeps the FAQ, operation-FAQ and AIML script data current by choosing between a CDN file
 * download and a fetch task. syncFaq and syncFaqOp fall back to a FaqFetchTask or Faq1FetchTask
 * thread when their inputs or the host download path are blank, or when the download fails. On
 * success they delete the older local files and parse the kept file into storage through
 * ChatHistoryFacade or ChatMessageFacade. Parsing records the chat language in PrefsHelper, and
 * FileDownloadUtil later compares it to decide whether an existing file is parsed again. The story
 * AIML download initialises ElvaChat on success and clears ElvaChat.isReady otherwise;
 * pingNsdHosts is a separate step that pings hosts listed in a server message.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.data.ChatHistoryFacade;
import com.miraro.chatbot.data.ChatMessageFacade;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.tasks.Faq1FetchTask;
import com.miraro.chatbot.tasks.FaqFetchTask;
import com.miraro.chatbot.tasks.PingRunner;
import com.miraro.chatbot.session.ChatSession;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqSync {

    /**
     * Returns without waiting, because the fetch runs on its own thread. The fixed address is used
     * when the selected getter gives a blank URL.
     */
    public static void fetchFaqList() {
		String url;
		// Modes 0 and -1 take the URL from MqttClient; any other mode uses
		// MqttManager.getFaqUrl().
		if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
			url = MqttClient.getFaqUrl();
		} else {
			url = MqttManager.getFaqUrl();
		}

        if (ChatUtils.isBlank(url)) {
            url = "https://service.example/elva/api/faqs";
        }

        if (!ChatUtils.isBlank(url)) {
            new Thread(new FaqFetchTask()).start();
        }
    }

    public static void syncFaq(String faqFilePath, String faqFileName) {
        // isCdnReady is true when either argument is blank; then no file is downloaded and the
        // list is fetched instead.
        boolean isCdnReady = (ChatUtils.isBlank(faqFilePath) || ChatUtils.isBlank(faqFileName));
        if (isCdnReady) {
            fetchFaqList();

        } else {
            String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
            if (ChatUtils.isBlank(hostPath)) {
                fetchFaqList();

            } else {
                // If the file is already present, ensureFaqFile may call onSuccess at once on this
                // thread; otherwise the call comes later from a download thread. onSuccess removes
                // the folder's other files before parsing, so faqFileName is the one left.
                FileDownloadUtil.ensureFaqFile(faqFilePath, faqFileName,
						new Callback<Void>() {
							@Override
							public void onFailure(Throwable throwable) {
								FaqSync.fetchFaqList();
							}

							@Override
							public void onSuccess(Void unused) {
								FileDownloadUtil.deleteOldFaqFiles(faqFileName);
								FaqSync.parseFaqList(faqFileName);
							}
						});
            }
        }
    }

	public static void syncAiml(String aimlFilePath,
								String storyAimlFileName,
								String storyAimlLocalName,
								String faqAimlLocalName) {
        // Blank inputs leave the AIML engine marked not ready, with no fallback fetch, unlike the
        // FAQ paths.
        boolean isCdnReady = (ChatUtils.isBlank(aimlFilePath) || ChatUtils.isBlank(storyAimlFileName));
        if (isCdnReady) {
			ElvaChat.isReady = false;

        } else {
			downloadAimlAndSync(aimlFilePath, storyAimlFileName, storyAimlLocalName, faqAimlLocalName);
		}
    }

	//接入NSD在线检测，向所有返回的host服务器ping
	public static void pingNsdHosts(final JSONObject jsonMsg){

		try{
					// Both keys must be present or nothing happens. Each check below returns
					// quietly when a required key is missing or a flag is false or absent.
					if (jsonMsg.has("nsd_config") && jsonMsg.has("nsd_host")) {
						if(!jsonMsg.has("nsd_result_callbackurl")) {
							return;
						}
                        LogBuffer.getInstance().println("SendPingTask begin  0.1 ");
						final String nsd_result_callbackurl = jsonMsg.optString("nsd_result_callbackurl");
						JSONObject nsd_config = jsonMsg.getJSONObject("nsd_config");
                        LogBuffer.getInstance().println("SendPingTask begin  0.2 ");
						if (!nsd_config.has("is_open") || nsd_config.optBoolean("is_open") == false) {
							//nsd is fasle
							return;
						}
						if (!nsd_config.has("is_hit") || nsd_config.optBoolean("is_hit") == false) {
							//nsd is fasle
							return;
						}
						if (nsd_config.has("app_notify_url")) {
                            LogBuffer.getInstance().println("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
							String nsd_result_callbackurl_game = nsd_config.optString("app_notify_url");
                            LogBuffer.getInstance().println("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:" + nsd_result_callbackurl_game);
						}
                        LogBuffer.getInstance().println("SendPingTask begin  0.3.1 ");
						JSONObject nsd_host = jsonMsg.getJSONObject("nsd_host");
						if (!nsd_host.has("host") ){
							return;
						}
                        LogBuffer.getInstance().println("SendPingTask begin  0.4 ");
						JSONArray hostJsonList = nsd_host.getJSONArray("host");
						for (int i = 0; i < hostJsonList.length(); i ++) {
                            LogBuffer.getInstance().println("SendPingTask begin  0.5 ");
							String hostip = hostJsonList.optString(i);
                            LogBuffer.getInstance().println("SendPingTask begin  1. hostip:" + hostip);
							// Each PingRunner has its run() called directly on the calling thread,
							// so hosts are pinged one after another in array order and this method
							// blocks until the last finishes.
							PingRunner task = new PingRunner();
							task.setPingHost(hostip);
							task.run();
						}

					}




		} catch (Exception ex) {
			// Failures are printed and swallowed, for example when nsd_config or nsd_host is not a
			// JSON object; an exception during a ping stops the remaining hosts.
			ex.printStackTrace();
		}
	}


	/**
	 * Mirrors fetchFaqList for the operation FAQ, starting Faq1FetchTask on its own thread.
	 */
	public static void fetchFaqOpList() {
		String	url;
		// Same mode split as fetchFaqList, with MqttManager.getFaq1Url() in place of the FAQ list url.
		if (ABKCPMqttHelper.connectionType == 0 || ABKCPMqttHelper.connectionType == -1) {
			url = MqttClient.getFaq1Url();
		} else {
			url = MqttManager.getFaq1Url();
		}

		if (ChatUtils.isBlank(url)) {
			url = "https://service.example/elva/api/faqs1";
		}

		if (!ChatUtils.isBlank(url)) {
			new Thread(new Faq1FetchTask()).start();
		}
	}


	public static void syncFaqOp(String faqOpFilePath, String opFileName) {
		// Same decision chain as syncFaq: blank inputs, a blank download path or a failed download
		// all fall back to the fetch task.
		boolean isCdnReady = (ChatUtils.isBlank(faqOpFilePath) || ChatUtils.isBlank(opFileName));
		if (isCdnReady) {
			fetchFaqOpList();

		} else {
			String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
			if (ChatUtils.isBlank(hostPath)) {
				fetchFaqOpList();

			} else {
				FileDownloadUtil.ensureFaqOpFile(faqOpFilePath, opFileName,
						new Callback<Void>() {
							@Override
							public void onFailure(Throwable throwable) {
								FaqSync.fetchFaqOpList();
							}

							@Override
							public void onSuccess(Void unused) {
								// Other files under json/faqop for the language are removed first;
								// parseFaqOpList then reads opFileName from that same folder.
								FileDownloadUtil.deleteOldFaqOpFiles(opFileName);
								FaqSync.parseFaqOpList(opFileName);
							}
						});
			}
		}
	}




	public static void syncStoryAiml(String url, String faqAimlFileName, String storyAimlLocalName, String faqAimlLocalName){
		// The download happens only when both url and faqAimlFileName are non-blank; otherwise
		// nothing happens.
		boolean isCdnReady = (ChatUtils.isBlank(url) || ChatUtils.isBlank(faqAimlFileName));

        if (!isCdnReady) {
			syncAimlFaq(url, faqAimlFileName, storyAimlLocalName, faqAimlLocalName);
		}
	}

    private static void parseFaqList(String faqFileName) {
        if (ChatUtils.isBlank(faqFileName)) {
            return;
        }
        String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}
        // hostPath is joined with no separator of its own: for example, "/data/app/" with language
        // "en" and file "faq.json" gives "/data/app/json/faq/en/faq.json".
        String filePath = hostPath + "json/faq/" + ChatSettings.getInstance().getLanguage() + "/" + faqFileName;
        try {
			JSONObject jsonBase = new JSONObject(JsonFileUtils.readFileToString(filePath));

			String faqKey = jsonBase.optString("faqkey");
			JSONArray jsTmpBaseAy = jsonBase.optJSONArray("faqlist");

			// A file without a faqlist array, or one that fails to parse as JSON, sends the sync
			// back to the fetch task.
			if (jsTmpBaseAy != null){
				ChatSession.getInstance().faqTaskIdle = true;

                ChatHistoryFacade chatHistoryFacade = new ChatHistoryFacade();
                chatHistoryFacade.saveSections(jsTmpBaseAy);

				ChatSettings.getInstance().saveFaqKey(faqKey);
                String language = ChatSession.getInstance().getSettings().getChatLanguage();
                // ensureFaqFile checks these two values on the next sync; once this language is
                // stored, an existing file is not handed back for parsing again.
                PrefsHelper.putBoolean("isFirstInit", true);
                PrefsHelper.putString("sqliteFaqLanguage", language);

			} else {
				fetchFaqList();
			}
		} catch (JSONException e) {
			fetchFaqList();
			e.printStackTrace();
		}
    }

	public static void syncAimlFaq(String filePath, String faqAimlFileName, String storyAimlLocalName, String faqAimlLocalName) {
		// An empty scriptsVer makes ensureAimlFile download under the name given in faqAimlFileName;
		// failures are ignored.
		FileDownloadUtil.ensureAimlFile(filePath, "", faqAimlFileName, faqAimlLocalName,
				new Callback<Void>() {
					@Override
					public void onFailure(Throwable throwable) {
					}

					@Override
					public void onSuccess(Void unused) {
						// Both local AIML names are kept, and other story or FAQ script files in
						// the language folder are removed.
						FileDownloadUtil.deleteOldAimlFiles(storyAimlLocalName, faqAimlLocalName);
					}
				});
	}


	private static void parseFaqOpList(String faqOpFileName) {
		if (ChatUtils.isBlank(faqOpFileName)) {
			return;
		}
		String hostPath = ChatSession.getInstance().getHostConfig().getDownloadPath();
		if (ChatUtils.isBlank(hostPath)) {
			return;
		}
		String filePath = hostPath + "json/faqop/" + ChatSettings.getInstance().getLanguage() + "/" + faqOpFileName;
		try {
			JSONObject jsonBase = new JSONObject(JsonFileUtils.readFileToString(filePath));
			// getJSONArray throws when faqlist is missing, so that case reaches the catch block
			// and restarts the fetch.
			JSONArray jsTmpBaseAy = jsonBase.getJSONArray("faqlist");

			if (jsTmpBaseAy != null){
				ChatSession.getInstance().faq1TaskIdle = true;

				ChatMessageFacade chatMessageFacade = new ChatMessageFacade();
				chatMessageFacade.saveSections(jsTmpBaseAy);

				// ensureFaqOpFile compares this stored language with the current one before
				// re-parsing an existing file.
				PrefsHelper.putString("sqliteFaqOPLanguage", ChatSession.getInstance().getSettings().getChatLanguage());

			} else {
				fetchFaqOpList();
			}
		} catch (JSONException e) {
			fetchFaqOpList();
			e.printStackTrace();
		}
	}

	private static void downloadAimlAndSync(final String aimlFilePath,
                                            final String storyAimlFileName,
                                            final String storyAimlLocalName,
                                            final String faqAimlLocalName) {
		// The story file name goes in as scriptsVer and is used as the remote name, while
		// storyAimlLocalName is the name written on disk.
		FileDownloadUtil.ensureAimlFile(aimlFilePath, storyAimlFileName, "",
				storyAimlLocalName, new Callback<Void>() {
					@Override
					public void onFailure(Throwable throwable) {
						ElvaChat.isReady = false;
					}

					@Override
					public void onSuccess(Void unused) {
						FileDownloadUtil.deleteOldAimlFiles(storyAimlLocalName,faqAimlLocalName);
						// ElvaChat is initialised only after old scripts are cleared, with the
						// host's app id and the current chat language.
						ElvaChat.init(ChatSession.getInstance().getHostConfig().getAppId(), ChatSession.getInstance().getSettings().getChatLanguage());
					}
				});

	}


}
