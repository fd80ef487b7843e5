/*
 * Reads a whole text stream line by line into one string, decoding with the platform default
 * charset and optionally logging each line. It closes the stream when the end is reached.
 */
package com.obrorex.support.http;

import com.obrorex.log.LogSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HttpUtil {
	public static String readAllResult(InputStream is) throws IOException {
		return readAllResultAndLog(is, null);
	}
	
	public static String readAllResultAndLog(InputStream is, String logTag) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(is);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String allResult = new String();
		String line;
		while (true) {
			line = bufferedReader.readLine();
			if (line == null) {
				break;
			}
			if( logTag != null ) {
				LogSystem.d(logTag, line);
			}
			// Each line, including the last, gets a "\n", since readLine strips the original
			// terminators.
			allResult += line + "\n";
		}
		is.close();
		return allResult;
	}
}
