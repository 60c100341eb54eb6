/*
 * readFileToString joins every line of a file with the line breaks dropped, so "a\nb" comes back
 * as "ab". On an IOException it prints the trace and returns what was read so far, which is empty
 * if the file never opened. toJsonString serializes the map through JSONObject.
 */
package com.miraro.chatbot.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reads text files and converts maps into JSON strings.
 */
public class JsonFileUtils {
	public static String readFileToString(String path) {
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		FileInputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(path);
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			for (String line = bufferedReader.readLine(); line != null;
				 line = bufferedReader.readLine()) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
	public static String toJsonString(final Map<String,Object> map) {
		return new JSONObject(map).toString();
	}
}
