/*
 * Sends HTTP requests with 10-second connect and read timeouts. The static httpGet opens, reads
 * and closes its own connection in one call. Instance methods share the connection field: postJson
 * or writeForm opens it and writes a POST body, then readResponse reads the reply and disconnects.
 * submitForm chains writeForm with a status read. Each instance holds one connection at a time, so
 * each write must be followed by its own read before the next write. Failures are printed and
 * never thrown.
 */
package com.miraro.chatbot.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    /**
     * Set by postJson or writeForm and cleared by disconnect, so readResponse works only after one
     * of those writes.
     */
    private HttpURLConnection connection;
    /**
     * The no-arg constructor leaves this null, so a later write throws inside its try block and is
     * only logged.
     */
    private String url;

    public HttpRequest() {
    }

    public HttpRequest(String url) {
        this.url = url;
    }

    /**
     * Returns the body as text, or "" when the request fails before anything is read.
     */
    public static String httpGet(String urlString) {
        BufferedReader reader = null;
        // one connection per call, so concurrent calls each disconnect their own
        HttpURLConnection conn = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();

            // Read InputStream
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine strips line terminators, so a multi-line body comes back as one string with
            // its lines joined.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // On a mid-read failure, the lines read so far are still returned.
        return stringBuilder.toString();
    }

    /**
     * Clears the field as well as closing, so a later readResponse without a new write fails
     * inside its try block and returns null.
     */
    private void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
                connection = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the body only for HTTP 200; any other status, a missing connection or a read error
     * gives null. The finally block always disconnects.
     */
    public String readResponse() {
        String response = null;
        try {
            int rspCode = connection.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                //收数据
                InputStream inStream = connection.getInputStream();
                ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = 0;
                // Raw bytes are collected in 1024-byte chunks and decoded once at the end, so a
                // multi-byte UTF-8 character split across two chunks is still decoded correctly.
                while ((len = inStream.read(b)) != -1) {
                    outPutStream.write(b, 0, len);
                }
                inStream.close();
                outPutStream.close();
                // the server's JSON is UTF-8
                return new String(outPutStream.toByteArray(), "UTF-8");
            } else {
                // The status is logged, and response stays null.
                System.out.println("Elva: http url " + url + " response error:" + connection.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Elva: get response exception:" + e.toString());
            response = null;
        } finally {
            disconnect();
        }
        return response;
    }

    /**
     * Posts the form and waits for the status code but ignores the body; the connection is always
     * released afterwards.
     */
    public void submitForm(Map<String, String> options) {
        try {
            writeForm(options);
            // Asking for the response code makes HttpURLConnection finish sending the request and
            // read the status line.
            connection.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }

    }

    /**
     * Leaves the connection open after writing; the caller must then call readResponse to get the
     * reply and release it.
     */
    public void postJson(JSONObject jsonObject) {
        OutputStream outputStream = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            //设置超时为10秒
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            StringBuilder output = new StringBuilder();
            output.append(jsonObject.toString());

            // Content-Length must count these bytes, not characters, so it is computed from the
            // byte array; the server reads UTF-8 JSON.
            byte[] data = output.toString().getBytes("UTF-8");

            System.out.println("Elva sendPostHttpRequestJson req:" + output.toString());
            //设置请求属性
            connection.setRequestProperty("accept", "*/*");
            //连接的状态，
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            // Output must be enabled before getOutputStream, which otherwise throws
            // ProtocolException.
            connection.setDoOutput(true);

            //设置请求允许输入 默认是true
            connection.setDoInput(true);
            outputStream = connection.getOutputStream();
            //向对象输出流写出数据
            outputStream.write(data);
            //刷新对象输出流， 将字节全部写入到输出流
            outputStream.flush();

        } catch (Exception e) {
            System.out.println("Elva: sendPostHttpRequestJson exception:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes options as a URL-encoded form and leaves the connection open for readResponse or
     * submitForm.
     */
    public void writeForm(Map<String, String> options) {
        OutputStream outputStream = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // 设置超时为10秒
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            // 拼装参数
            StringBuilder output = new StringBuilder();
            //如果参数不为空，拼装参数
            if (options != null) {
                // Pairs are joined with "&" in the map's iteration order. Only values are encoded,
                // e.g. {a="x y", b=null} becomes "a=x+y&b=".
                for (Map.Entry<String, String> param : options.entrySet()) {
                    if (output.length() > 0) {
                        output.append("&");
                    }
                    if (param.getValue() != null) {
                        output.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    } else {
                        // A null value is sent as an empty value ("key="), so the key is never
                        // dropped.
                        output.append(param.getKey()).append("=").append(URLEncoder.encode("", "UTF-8"));
                    }
                }
            }

            System.out.println("Elva sendPostHttpRequest:" + output.toString());
            //讲参数转为字节数组
            byte[] data = output.toString().getBytes();
            //设置请求属性
            //连接的状态，
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            connection.setDoOutput(true);

            //设置请求允许输入 默认是true
            connection.setDoInput(true);
            outputStream = connection.getOutputStream();
            //向对象输出流写出数据
            outputStream.write(data);
            //刷新对象输出流， 将字节全部写入到输出流
            outputStream.flush();

        } catch (Exception e) {
            System.out.println("Elva: sendPostHttpRequest response exception:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
