/*
 * Client for a binary command protocol carried in HTTPS POST bodies to one configured URL, used to
 * post, list and update shared video records. Each call packs a little-endian command code and its
 * arguments and hands them to sendCmd. The reply is then decoded from a leading int result code,
 * and a negative value means failure. The first command of any kind triggers a protocol-version
 * check whose result is cached in shared fields; a 412 reply clears that cache, reruns the check
 * and resends the command. A process-wide cookie manager is installed so cookies set by the server
 * go out on later requests.
 */
package com.obrorex.omiSocial;

import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.support.byteStream.ByteStreamReader;
import com.obrorex.support.byteStream.ByteStreamWriter;
import com.obrorex.support.http.HttpUtil;
import com.obrorex.util.Holder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class OmiSocialCloudProxy implements ResultCodes {
	private static final String TAG = "OSCP";
	public static final int ERR_NO_SUITABLE_PROTOCOL_VERSION = -6000; 
	public static final int ERR_UNEXPECTED_NET_DATA = -6001;
	// Setting: the service URL, a Java system property.
	private static final String cmdURL = System.getProperty("omi.socialApiUrl", "https://social-api.example/social/api");
	private static final int CMD_PROTOCOL_CHK = 0;
	private static final int CMD_PROTOCOL_MISMATCH_MSG = 1;
	private static final int CMD_POST_NEW_VIDEO = 16;
	private static final int CMD_GET_VALID_VIDEO = 17;
	private static final int CMD_SET_VIDEO_INVALID = 18;
	private static final int CMD_SET_VIDEO_THUMBNAIL = 19;
	private static final int CMD_GET_VALID_VIDEO_AFTER_ID = 20;
	private static final int PROTOCOL_VERSION = 200;
	/**
	 * Lazily created by getInstance; the three fields below hold the cached protocol-check outcome
	 * that every command consults before it is sent.
	 */
	private static OmiSocialCloudProxy instance = null;
	private int protocolCheckResult;
	private boolean _isProtocolChecked = false;
	private String protocolMismatchMsg = "";
	
	/**
	 * The first call builds the instance and runs the version check at once; its result is not
	 * returned here, but later commands reuse the cached value, or repeat the check if it failed
	 * before any reply arrived.
	 */
	public static OmiSocialCloudProxy getInstance(){
		if (instance == null){
			instance = new OmiSocialCloudProxy();
			instance.checkProtocolDirectly();
		}
		
		return instance;
	}
	
	private OmiSocialCloudProxy(){
		// Installs a CookieManager as the JVM-wide default, which HttpURLConnection consults, so
		// cookies from the server are sent back on later requests from any connection in the
		// process.
		CookieHandler.setDefault(new CookieManager());
	}
	
	public boolean isProtocolChecked(){
		return _isProtocolChecked;
	}
	
	private int checkProtocolDirectly() {
		return checkProtocolVersion();
	}
	
	public int addPostVideo(OmiSocialVideo newInfo){
		return _addPostVideo(newInfo);
	}
	
	public int getValidVideos(int filterType, int dateType, List<OmiSocialVideo> outList){
		return _getValidVideos(filterType, dateType, outList);
	}
	
	public int setVideoToInvalid(OmiSocialVideo updateToInvalidObj){
		return _setVideoToInvalid(updateToInvalidObj);
	}
	
	public int updateThumbnailUrl(OmiSocialVideo dbVideo, String thumbnailUrl){
		int result = _updateThumbnailUrl(dbVideo, thumbnailUrl);
		// Only a zero result updates the local record, so a failed request leaves dbVideo as it
		// was.
		if(result == 0){
			dbVideo.thumbnailUrl = thumbnailUrl;
		}
		return result;
	}
	public int getValidVideosAfterId(int filterType, int lastId, List<OmiSocialVideo> outList){
		return _getValidVideosAfterId(filterType, lastId, outList);
	}
	/**
	 * If checked, then return previous protocol check result;
	 * If not checked, then do protocol checking.
	 */
	private int checkProtocolVersion() {
		if (_isProtocolChecked)
			return protocolCheckResult;			
		// The request is four bytes, command 0 then version 200, each a little-endian short: 0, 0,
		// 200, 0.
		byte[] sendBuffer = new byte[4];
		fillShort(sendBuffer, 0, CMD_PROTOCOL_CHK);
		fillShort(sendBuffer, 2, PROTOCOL_VERSION);
		Holder<byte[]> recvBuffer = new Holder<byte[]>();
		int result = sendCmd(sendBuffer, recvBuffer);
		// A transport failure returns before _isProtocolChecked is set, so the next command
		// repeats the check instead of caching the error.
		if (result < 0)
			return result;
		byte[] recvBytes = recvBuffer.get();
		// Must be set before fetching the mismatch message, so the result is cached. That request
		// goes through sendCmd, which skips the pre-check for it.
		_isProtocolChecked = true;
		// A valid reply is exactly six bytes; only the first four are read, as a little-endian
		// int, and zero means the server accepts this version.
		if(recvBytes.length != 6){
			LogSystem.e(TAG, "Wrong CMD_PROTOCOL_CHK response length: " + recvBytes.length + "!");
			protocolCheckResult = ERR_UNEXPECTED_NET_DATA; 
			return protocolCheckResult;
		}
		if (getInt(recvBytes, 0) == 0){
			protocolCheckResult = 0;
		} else {
			LogSystem.e(TAG, "Protocol mismatched!");
			protocolCheckResult = ERR_NO_SUITABLE_PROTOCOL_VERSION;
			_getProtocolMismatchMsg();
		}
		return protocolCheckResult;
	}
	private int _addPostVideo(OmiSocialVideo newInfo) {
		ByteStreamWriter writer = new ByteStreamWriter();
		// Arguments must be appended in the order and types the server decodes them; reordering
		// any of these breaks the command.
		writer.appendShort(CMD_POST_NEW_VIDEO);
		writer.append(newInfo.vimeoUrl);
		writer.append(newInfo.fbId);
		writer.append(newInfo.userName);
		writer.append(newInfo.videoType);
		writer.append(newInfo.videoDuration);
		writer.append(newInfo.videoTimestamp);
		writer.append(newInfo.title);
		Holder<byte[]> result = new Holder<byte[]>();
		int res = sendCmd(writer.getBytes(), result);
		if(res < 0) 
			return res;
		byte[] recvBytes = result.get();
		// Replies shorter than one int are rejected here, because getInt reads four bytes without
		// checking the length.
		if(recvBytes.length < 4){
			LogSystem.e(TAG, "Short CMD_POST_NEW_VIDEO response, length: " + 
					recvBytes.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		int retCode = getInt(recvBytes, 0);
		return retCode;
	}
	private int _getValidVideos(int filterType, int dateType, List<OmiSocialVideo> outList) {
		ByteStreamWriter writer = new ByteStreamWriter();
		writer.appendShort(CMD_GET_VALID_VIDEO);
		writer.append(filterType);
		writer.append(dateType);
		Holder<byte[]> result = new Holder<byte[]>();
		int res = sendCmd(writer.getBytes(), result);
		if(res < 0) 
			return res;
		byte[] recvBytes = result.get();
		if(recvBytes.length < 4){
			LogSystem.e(TAG, "Short CMD_POST_NEW_VIDEO response, length: " + 
					recvBytes.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		// The reply is an int result code, an int row count, then that many records in
		// fillOmiSocialVideo's field order. The list is cleared only after a non-negative code, so
		// a server error leaves the caller's list untouched, while a reply cut off midway leaves
		// it partly filled and returns ERR_UNEXPECTED_NET_DATA.
		ByteStreamReader reader = new ByteStreamReader(recvBytes);
		try {
			int retCode = reader.readInt();
			if(retCode < 0) return retCode;
			outList.clear();
			int rowCount = reader.readInt();
			for(int i = 0; i < rowCount; i++){
				OmiSocialVideo v = new OmiSocialVideo();				
				fillOmiSocialVideo(v, reader);
				outList.add(v);
			}
		} catch (ByteStreamReader.DataNotEnoughException e) {
			return ERR_UNEXPECTED_NET_DATA;
		}		
		return 0;
	}
	/**
	 * Same reply layout and list handling as _getValidVideos; the request carries lastDbId where
	 * that method sends dateType.
	 */
	private int _getValidVideosAfterId(int filterType, int lastDbId, List<OmiSocialVideo> outList) {
		ByteStreamWriter writer = new ByteStreamWriter();
		writer.appendShort(CMD_GET_VALID_VIDEO_AFTER_ID);
		writer.append(filterType);
		writer.append(lastDbId);
		Holder<byte[]> result = new Holder<byte[]>();
		int res = sendCmd(writer.getBytes(), result);
		if(res < 0) 
			return res;
		byte[] recvBytes = result.get();
		if(recvBytes.length < 4){
			LogSystem.e(TAG, "Short CMD_GET_VALID_VIDEO_AFTER_ID response, length: " + 
					recvBytes.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		ByteStreamReader reader = new ByteStreamReader(recvBytes);
		try {
			int retCode = reader.readInt();
			if(retCode < 0) return retCode;
			outList.clear();
			int rowCount = reader.readInt();
			for(int i = 0; i < rowCount; i++){
				OmiSocialVideo v = new OmiSocialVideo();				
				fillOmiSocialVideo(v, reader);
				outList.add(v);
			}
		} catch (ByteStreamReader.DataNotEnoughException e) {
			return ERR_UNEXPECTED_NET_DATA;
		}
		return 0;
	}
	private void fillOmiSocialVideo(OmiSocialVideo v, ByteStreamReader reader)
			throws ByteStreamReader.DataNotEnoughException {
		// Fields are read in the exact order the server writes them; any mismatch shifts every
		// following field.
		v.dbId = reader.readInt();
		v.vimeoUrl = reader.readString();
		v.fbId = reader.readString();
		v.userName = reader.readString();
		v.videoType = reader.readInt();
		v.videoDuration = reader.readInt();
		v.videoTimestamp = reader.readString();
		v.postDate = reader.readDate();
		v.title = reader.readString();
		v.thumbnailUrl = reader.readString();
		v.vimeoId = v.vimeoUrl.substring(v.vimeoUrl.lastIndexOf("/")+1);
	}
	private int _setVideoToInvalid(OmiSocialVideo updateToInvalidObj) {
		ByteStreamWriter writer = new ByteStreamWriter();
		writer.appendShort(CMD_SET_VIDEO_INVALID);
		// Only the record id is sent; the first int of the reply is returned unchanged.
		writer.append(updateToInvalidObj.dbId);
		Holder<byte[]> result = new Holder<byte[]>();
		int res = sendCmd(writer.getBytes(), result);
		if(res < 0) 
			return res;
		byte[] recvBytes = result.get();
		if(recvBytes.length < 4){
			LogSystem.e(TAG, "Short CMD_GET_VALID_VIDEO response, length: " + 
					recvBytes.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		int retCode = getInt(recvBytes, 0);
		return retCode;
	}
	private int _updateThumbnailUrl(OmiSocialVideo dbVideo, String thumbnailUrl) {
		ByteStreamWriter writer = new ByteStreamWriter();
		writer.appendShort(CMD_SET_VIDEO_THUMBNAIL);
		writer.append(dbVideo.dbId);
		writer.append(thumbnailUrl);
		Holder<byte[]> result = new Holder<byte[]>();
		int res = sendCmd(writer.getBytes(), result);
		if(res < 0) 
			return res;
		byte[] recvBytes = result.get();
		if(recvBytes.length < 4){
			LogSystem.e(TAG, "Short CMD_GET_VALID_VIDEO response, length: " + 
					recvBytes.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		int retCode = getInt(recvBytes, 0);
		return retCode;
	}
	/**
	 * Returns 0 with the reply body stored in recvBuffer, or a negative code: the protocol check's
	 * error, -1 for a malformed URL, -20000002 when the host cannot be reached or resolved, -3 for
	 * repeated SSL or other I/O errors, or ERR_UNEXPECTED_NET_DATA for other HTTP statuses.
	 */
	int sendCmd(byte[] sendBuffer, Holder<byte[]> recvBuffer) {
		// The command code is read from the first two bytes. The protocol check itself and the
		// mismatch-message request skip the pre-check, which prevents endless recursion.
		int cmd = getUShort(sendBuffer, 0);
		boolean isProtocolCheck = cmd == CMD_PROTOCOL_CHK || cmd == CMD_PROTOCOL_MISMATCH_MSG;
		if (!isProtocolCheck) {
			int checkResult = checkProtocolVersion();
			if (checkResult < 0)
				return checkResult;
		}
		URL cmdUrl;
		try {
			cmdUrl = new URL(cmdURL);
		} catch (MalformedURLException e) {
			return -1;
		}
		// an SSL error is retried once with a new connection
		for (int sslError = 0; ; sslError++) {
			HttpsURLConnection urlConnection = null;
			try {
				// after a 412 the session is recreated and the command is sent again
				while (true) {
					// The cast requires cmdURL to be an https URL.
					urlConnection = (HttpsURLConnection) cmdUrl.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setRequestMethod("POST");
					// Content-Length is the size of the whole buffer written just below.
					urlConnection.setRequestProperty("Content-Length", "" + sendBuffer.length);
					OutputStream outStream = urlConnection.getOutputStream();
					outStream.write(sendBuffer);
					outStream.close();
					// 接收回傳值。code=200(OK)
					int responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = urlConnection.getInputStream();
						ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[512];
						int size;
						// read returns -1 at end of stream, which ends the loop; each pass appends
						// up to 512 bytes.
						while ((size = inputStream.read(buffer)) > 0) {
							resultStream.write(buffer, 0, size);
						}
						inputStream.close();
						recvBuffer.set(resultStream.toByteArray());
					} else if (responseCode == 412) {
						// Recreating the session runs the protocol check, and on a mismatch its
						// message request, so a 412 for either is treated as an error rather than
						// looping.
						if (isProtocolCheck) {
							LogSystem.e(TAG, "PROTOCOL_CHK should not get response code 412!");
							return ERR_UNEXPECTED_NET_DATA;
						}
						// recreateSession clears the cached check and reruns it; on success,
						// continue opens a fresh connection and sends the same buffer again.
						int res = recreateSession();
						if (res < 0)
							return res;
						else
							continue;
					} else {
						LogSystem.e(TAG, "HTTP response code error, error code "
								+ responseCode + " for cmd "
								+ String.format("0x%04X", (sendBuffer[0] + (sendBuffer[1] << 8)) & 0x0FFFF)
								+ "!");					
						String errMessage = HttpUtil.readAllResult(urlConnection.getErrorStream());
						LogSystem.e(TAG, errMessage);
						return ERR_UNEXPECTED_NET_DATA;
					}
					return 0;
				}
			} catch (ConnectException e) {
				return -20000002;
			} catch (UnknownHostException e) {
				return -20000002;
			} catch (SSLException e) {
				// sslError is 0 on the first failure, so one retry is made with a new connection;
				// a second SSLException returns -3. The finally block disconnects before each
				// retry.
				if (sslError < 1) {
					continue;
				} else {
					LogSystem.e(TAG, e.toString());
					LogSystem.e(TAG, e.getMessage());
					return -3;
				}
			} catch (IOException e) {
				LogSystem.e(TAG, "Unknow error in sending command!", e);
				return -3;
			} finally {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Stays empty until a mismatch has been reported and the message request has succeeded.
	 */
	public String getProtocolMismatchMsg() {
		return protocolMismatchMsg;
	}

	private void _getProtocolMismatchMsg() {
		ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
		// The request is command 1 and version 200 as little-endian shorts, then a NUL-terminated
		// UTF-8 tag such as "en-US" built from the default locale; a locale without a country
		// gives "en-".
		appendBytesBuffer(sendBuffer, (short) CMD_PROTOCOL_MISMATCH_MSG);
		appendBytesBuffer(sendBuffer, (short) PROTOCOL_VERSION);
		Locale locale = Locale.getDefault();
		appendBytesBuffer(sendBuffer, locale.getLanguage() + "-" + locale.getCountry());
		Holder<byte[]> recvBuffer = new Holder<byte[]>();
		// This runs while _isProtocolChecked is already true, and command 1 skips the pre-check in
		// sendCmd, so it does not re-enter checkProtocolVersion.
		int res = sendCmd(sendBuffer.toByteArray(), recvBuffer);
		// On failure or short data the message keeps its previous value.
		if(res < 0) 
			return;
		byte[] recvData = recvBuffer.get();
		ByteStreamReader reader = new ByteStreamReader(recvData);
		try {
			this.protocolMismatchMsg = reader.readString();
		} catch (ByteStreamReader.DataNotEnoughException e) {}
	}

	private int recreateSession() {
		LogSystem.i(TAG, "Re-run PROTOCOL_CHK & recreate session (may be caused by server restart or session timeout).");
		// Clearing the flag makes checkProtocolVersion send a new request instead of returning the
		// cached result.
		_isProtocolChecked = false;
		int res = checkProtocolVersion();
		if (res < 0)
			return res;
		return 0;
	}

	// inner functions
	static private void fillShort(byte[] buf, int offset, int value) {
		// Writes the low 16 bits low byte first: 200 becomes bytes 200, 0.
		buf[offset] = (byte) (value & 0x00FF);
		buf[offset + 1] = (byte) ((value >> 8) & 0x00FF);
	}

	static private void fillInt(byte[] buf, int offset, int value) {
		// Four bytes, least significant first.
		buf[offset] = (byte) (value & 0x00FF);
		buf[offset + 1] = (byte) ((value >> 8) & 0x00FF);
		buf[offset + 2] = (byte) ((value >> 16) & 0x00FF);
		buf[offset + 3] = (byte) ((value >> 24) & 0x00FF);
	}

	static private void fillLong(byte[] buf, int offset, long value) {
		// Low 32 bits first, then the high 32 bits, giving eight little-endian bytes.
		fillInt(buf, offset, (int) value);
		fillInt(buf, offset + 4, (int) (value >> 32));
	}

	static private int getUShort(byte[] sendBuffer, int offset) {
		// Each byte is masked, so there is no sign extension and the result is 0 to 65535: bytes
		// 16, 0 read as 16.
		int value = (sendBuffer[offset] & 0xFF) + ((sendBuffer[offset + 1] & 0xFF) << 8);
		return value;
	}

	static private int getInt(byte[] sendBuffer, int offset) {
		// The top byte is not masked, so its sign carries into the result: bytes 255, 255, 255,
		// 255 read as -1, which is how negative result codes arrive.
		int value = (sendBuffer[offset] & 0xFF) + ((sendBuffer[offset + 1] & 0xFF) << 8)
				+ ((sendBuffer[offset + 2] & 0xFF) << 16) + (sendBuffer[offset + 3] << 24);
		return value;
	}

	static private int parseString(byte[] buffer, int startPos, Holder<String> value) {
		// Decodes a NUL-terminated UTF-8 string from startPos and returns the index just past the
		// terminator, or -1 if startPos is at or past the end. For bytes 'a', 'b', 0, 'c' from 0
		// it yields "ab" and returns 3; with no NUL, the string runs to the end and the return is
		// the length plus one.
		int totalLength = buffer.length;
		if (startPos >= totalLength) {
			return -1;
		}
		int curPos = startPos;
		for (; curPos < totalLength; curPos++) {
			if (buffer[curPos] == 0) {
				break; // NUL character found
			}
		}
		try {
			value.set(new String(buffer, startPos, curPos - startPos, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return curPos + 1;
	}

	static void appendBytesBuffer(ByteArrayOutputStream out, String s) {
		try {
			// null is written as an empty string, so only the terminating zero byte is emitted.
			byte[] strBuffer = (s == null ? "" : s).getBytes("UTF-8");
			out.write(strBuffer, 0, strBuffer.length);
			out.write(0); // NULL terminator
		} catch (UnsupportedEncodingException e) {
		}
	}

	static void appendBytesBuffer(ByteArrayOutputStream out, int value) {
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so each shifted write
		// emits one byte, least significant first.
		out.write(value);
		out.write(value >> 8);
		out.write(value >> 16);
		out.write(value >> 24);
	}
	
	static void appendBytesBufferShort(ByteArrayOutputStream out, int value) {
	}
	
	static void appendBytesBuffer(ByteArrayOutputStream out, short value) {
		// Same scheme for two bytes: low byte, then high byte.
		out.write(value);
		out.write(value >> 8);
	}
	
	static void appendBytesBuffer(ByteArrayOutputStream out, byte value) {
		out.write(value);
	}
}
