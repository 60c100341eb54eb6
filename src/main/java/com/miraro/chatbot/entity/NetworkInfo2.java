/*
 * Gathers network diagnostics for one host into public string fields. loadIds copies the account
 * and device ids from the session. loadNetworkInfo copies addresses, carrier, Wi-Fi, network type
 * and APN from the NetworkInfoHelper singleton. The two append methods collect log text. toString
 * puts most of these on one line; the loss and latency fields are set by no method here, so they
 * stay "0" unless written through the public fields.
 */
package com.miraro.chatbot.entity;

import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.NetworkInfoHelper;

public class NetworkInfo2 {
	public String packetLoss = "0";
	public String avgLatency = "0";
	public String minLatency = "0";
	public String maxLatency = "0";
	public String latencyDiff = "0";
	public String clientIp = "";
	public String clientIpAlt = "";
	public String mnc = "";
	public String mncName = "";
	public String wifi = "";
	public String wifiName = "";
	public String networkType = "";
	public String apn ="";
	public String accountId = "";
	public String deviceId = "";
	public String detailLog = "";
	public String errorLog = "";
	public String host;
	public NetworkInfo2(String host){
		this.host = host;

	}


	/**
	 * accountId receives the account id from the settings metadata, deviceId the device id.
	 */
	public void loadIds(){
		// The settings object must be non-null, because getAccountId is called on it two lines
		// below.
		ChatMetadata metadata =  ChatSession.getInstance().getSettings();
		String deviceId = ChatSession.getInstance().getDeviceIds().getDeviceId();
		accountId = metadata.getAccountId();
		this.deviceId = deviceId ;
	}

	public void appendDetailLog(String log){
		// Concatenation adds no separator, so callers supply their own line breaks; appending null
		// adds the text "null".
		detailLog += log;
	}
	public void loadNetworkInfo() {
		// Each value is copied once from the helper's current state and is not refreshed later
		// unless this method runs again.
		clientIp = NetworkInfoHelper.getInstance().getClientIp();
		clientIpAlt = NetworkInfoHelper.getInstance().getClientIpAlt();
		mncName = NetworkInfoHelper.getInstance().getMncName();
		mnc = NetworkInfoHelper.getInstance().getMnc();
		wifiName = NetworkInfoHelper.getInstance().getWifiName();
		wifi = NetworkInfoHelper.getInstance().getWifi();
		networkType = NetworkInfoHelper.getInstance().getNetworkType();
		apn = NetworkInfoHelper.getInstance().getApn();
	}
	public void appendErrorLog(String log) {
		errorLog+=log;
	}

	@Override
	public String toString() {
		// host, apn, accountId and deviceId are left out of the output; the four latency values
		// appear slash-separated in min, average, max, deviation order.
		return String.format("wifi:%s,wifi_name:%s,mnc:%s,mnc_name:%s,networktype:%s,clientip:%s,clientip1:%s,"
						+ "丢包率%s,最小/平均/最大/偏差延迟:%s/%s/%s/%s,详细日志输出：%s"+
				",错误日志输出：%s",
				wifi,wifiName,mnc,mncName,networkType,clientIp,clientIpAlt,packetLoss,minLatency,avgLatency,maxLatency,latencyDiff,
				detailLog,errorLog);
	}


}
