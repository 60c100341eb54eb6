package com.miraro.chatbot.utils;

import com.miraro.chatbot.mqtt.ABKCPMqttHelper;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.net.mqtt.MqttManager;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    /**
     * Bytes written so far per key: 0 at the start, raised per chunk, and set to the total after a
     * 200 response with a readable url.
     */
    private static Map<String, Integer> submitDataMaps = new HashMap<String, Integer>();
    /**
     * File length per key, cast to int.
     */
    private static Map<String, Integer> totalDataMaps = new HashMap<String, Integer>();

    /**
     * The progress entries are created before any network work, so a failed upload leaves them at
     * their last value until removeProgress. URL and I/O errors are printed and swallowed. A
     * non-200 status or JSON without "url" gives no callback.
     */
    public static void uploadFile(File file) {
        String key = "file://" + file.getAbsolutePath();
        int totalSize = (int) file.length();
        totalDataMaps.put(key, totalSize);
        submitDataMaps.put(key, 0);
        HttpURLConnection conn;
        String BOUNDARY = UUID.randomUUID().toString(); //边界标识 随机生成
        String PREFIX = "--", LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data"; //内容类型
        String uploadUrl = null;
        if (ABKCPMqttHelper.connectionType != 0 && ABKCPMqttHelper.connectionType != -1) {
            uploadUrl = MqttManager.getUploadUrl();
        } else {
            uploadUrl = MqttClient.getUploadUrl();
        }

        try {
            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000000);
            conn.setConnectTimeout(100000000);
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", "utf-8");  //设置编码
            conn.setRequestProperty("connection", "keep-alive");
            // The random boundary must match the one written before each part and in the closing
            // line below.
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            if (file != null) {
                /**
                 * 当文件不为空，把文件包装并且上传
                 */
                OutputStream outputSteam = conn.getOutputStream();

                DataOutputStream dos = new DataOutputStream(outputSteam);
                //生成表单数据

                for (int i = 0; i < 10; i++) {
                    boolean skip = false;
                    String name = "";
                    String value = "";
                    StringBuffer sb = new StringBuffer();
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);
                    switch (i) {
                        case 0:
                            name = "appId";
                            value = ChatSession.getInstance().getHostConfig().getAppId();
                            break;
                        case 1:
                            name = "appKey";
                            value = ChatSession.getInstance().getHostConfig().getAppKey();
                            break;
                        case 2:
                            name = "domain";
                            value = ChatSession.getInstance().getHostConfig().getDomain();
                            break;
                        case 3:
                            name = "timestamp";
                            value = Long.toString(System.currentTimeMillis());
                            break;
                        case 4:
                            name = "deviceid";
                            value = ChatSession.getInstance().getDeviceIds().getDeviceId();
                            break;
                        case 5:
                            name = "sdkVersion";
                            value = ChatConstants.version;
                            break;
                        case 6:
                            if (ActivityHolder.getActivity() != null) {
                                value = ChatSession.getInstance().getSettings().getServerId();
                                name = "serverId";
                            } else {
                                skip = true;
                            }
                            break;
                        case 7:
                            if (ActivityHolder.getActivity() != null) {
                                value = ChatSession.getInstance().getSettings().getAccountId();
                                name = "userid";
                            } else {
                                skip = true;
                            }
                            break;
                        case 8:
                            name = "fileType";
                            // The type is sent as "png" whatever the actual file is.
                            value = "png";
                            break;
                        case 9:
                            name = "fileName";
                            value = file.getName();
                            break;
                        default:
                            break;
                    }

                    if (!skip) {
                        sb.append("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END); //name 为key值
                        sb.append(LINE_END);
                        sb.append(value + LINE_END);
                        // UTF-8, as the request's Charset header says
                        dos.write(sb.toString().getBytes("UTF-8"));
                    }
                }

                StringBuffer sb = new StringBuffer();
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINE_END);
                // The file part comes after every text field, with the file's own name as filename
                // and an octet-stream content type.
                sb.append("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + LINE_END);
                String fileType = "Content-Type: application/octet-stream";
                sb.append(fileType + "; charset=utf-8" + LINE_END);
                sb.append(LINE_END);
                dos.write(sb.toString().getBytes());
                InputStream is = new FileInputStream(file);

                byte[] bytes = new byte[1024];
                int len = 0;
                int total = 0;
                // Progress is stored after each chunk of up to 1024 bytes, e.g. a 2500-byte file
                // records 1024, 2048, then 2500.
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                    total += len;
                    submitDataMaps.put(key, total);
                }
                is.close();
                dos.write(LINE_END.getBytes());
                // The boundary followed by "--" closes the multipart body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END)
                        .getBytes();
                dos.write(end_data);
                dos.flush();
                // 获取响应码 200=成功
                int status = conn.getResponseCode();
                StringBuffer response = new StringBuffer();
                // The whole body is read before the status is checked; readLine drops line breaks,
                // so lines are joined directly.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                String jsonContent = response.toString();

                if (status == 200) {
                    String fileUrl = null;
                    try {
                        fileUrl = new JSONObject(jsonContent).getString("url");
                        // Marks the upload complete only after the url is parsed; a JSONException
                        // leaves progress at the bytes streamed.
                        submitDataMaps.put(key, totalDataMaps.get(key));
                        // With neither receiver held, the method returns without notifying anyone.
                        if (ActivityHolder.getChatActivity() != null || ActivityHolder.getListener() != null) {
                            if (ActivityHolder.getChatActivity() != null) {
                                ActivityHolder.getChatActivity().onUploadComplete(fileUrl);
                            }

                            if (ActivityHolder.getListener() != null) {
                                ActivityHolder.getListener().onUploadComplete(fileUrl);
                            }
                        } else {
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null keys are ignored; call after an upload ends, since nothing else removes the entries.
     */
    public static void removeProgress(String key) {
        if (key != null) {
            submitDataMaps.remove(key);
            totalDataMaps.remove(key);
        }
    }

    /**
     * Returns 0 for an unknown key or a zero total; otherwise 100 times written over total,
     * truncated. 99 becomes 100 only when the exact value passes 99.9: with total 10000, 9995
     * written gives 99.95 and reports 100, while 9950 gives 99.5 and stays 99.
     */
    public static int getUploadProgress(String key) {
        Integer total = totalDataMaps.get(key);
        float res = 0.0f;
        if (total != null && total != 0) {
            // uploadFile and removeProgress add and drop a key in both maps together, so a
            // submitted count exists wherever a total does.
            res = submitDataMaps.get(key).intValue();
            LogBuffer.getInstance().println(key + " total1:" + total + ":size:" + totalDataMaps.size());
            LogBuffer.getInstance().println(key + " curr:" + res + ":size:" + submitDataMaps.size());
            LogBuffer.getInstance().println(key + " currFile in int :" + (int) (100 * res / total) + ", currFile in float :" + 100 * res / total);
            res = 100 * res / total.intValue();
            int ires = (int) res;
            if (ires == 99) {
                if (res > 99.9) {
                    ires = 100;
                }
            }
            return ires;
        }
        return (int) res;
    }


}
