/*
 * Builds binary commands, posts them over HTTPS and decodes the replies. Each command method
 * writes a buffer with ByteStreamWriter (command code, a second short, then fields) and hands it
 * to sendCmd. It then parses the reply with ByteStreamReader into a caller's holder, where the
 * reply's first int is the server's result code. Shared static state: init sets the client
 * identity once, lazily on the first client command, and installs a process-wide CookieManager;
 * the protocol-check outcome stays cached until recreateSession clears it. sendCmd runs that check
 * before other commands and, on HTTP 412, re-runs it and resends. Negative codes are errors and
 * GENERAL_OK is success.
 */
package com.obrorex.cloudService;

import android.util.Log;

import com.obrorex.app.omiStudio.AppSystem;
import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.log.LogSystem;
import com.obrorex.support.byteStream.ByteStreamReader;
import com.obrorex.support.byteStream.ByteStreamReader.DataNotEnoughException;
import com.obrorex.support.byteStream.ByteStreamWriter;
import com.obrorex.support.http.HttpUtil;
import com.obrorex.util.Holder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Client side of the ODC cloud service protocol.
 *
 */
public class ODCCloudService implements ResultCodes {
	
	private static final String TAG = "ODCCloudService";
	
	/**
	 * Set by the first init call so that later calls return immediately.
	 */
	private static boolean initialize;
	
	private static final String ODC_API_URL = 
			System.getProperty("omi.odcApiUrl", "https://cloud-api.example/api");
	
	/**
	 * True once any reply to the check has arrived, even a malformed one, so later calls reuse
	 * protocolCheckResult without a request.
	 */
	private static boolean _isProtocolChecked; 
	private static boolean _isProtocolCheckError;
	private static int protocolCheckResult;
	/**
	 * Starts empty and is replaced only when the server answers the mismatch-message request.
	 */
	private static String protocolMismatchMsg = "";
	
	private static int clientType = 2;
	private static int engineType = -1;

	private static String appName = "Demo App";
	private static String appVerNO;
	private static String clientID;
	private static String engineName;
	
	/**
	 * CommService invokes this callback on the main thread with the fields of GotJobIDResult.
	 */
	public interface ODCFuncOnGotJobID {
		public void onDone(Object context, 
				int result, 
				int jobID, 
				String suggestedFilename,
				String gdRefreshCode);
	}
	public interface ODCFuncOnGotJobsStatus {
		public void onDone(Object context, 
				int result, 
				List<ODCJobStatus> jobsStatus);
	}
	
	/**
	 * Sent in the check command and compared with the first two bytes of its reply.
	 */
	public static final int PROTOCOL_VERSION = 100;
	
	/**
	 * ================Command Definition=================
	 */
	public static final int CMD_PROTOCOL_CHK = 0;
	public static final int CMD_PROTOCOL_MISMATCH_MSG = 0x01; 
	
	// Engine tasks.
	public static final int CMD_ENGINE_REGISTER = 0x200;
	public static final int CMD_ENGINE_GET_UNHANDLED_JOB = 0x201; 
	public static final int CMD_ENGINE_UPDATE_CANNOT_HANDLE = 0x202; 
	public static final int CMD_ENGINE_UPDATE_JOB_DONE = 0x203; 
	
	// Client tasks.
	public static final int CMD_CLIENT_REQUEST_JOB_ID = 0x100;
	public static final int CMD_CLIENT_SUBMIT_JOB = 0x101;
	public static final int CMD_CLIENT_GET_JOBS_STATUS = 0x102;
	public static final int CMD_CLIENT_UPDATE_DOWNLOADED = 0x103;
	
	// Admin tasks.
	public static final int CMD_ADMIN_GET_WORKING_JOBS = 0x300;
	public static final int CMD_ADMIN_RESET_JOB_HANDLING = 0x301;
	public static final int CMD_ADMIN_GET_ENGINE_ONOFF_REPORT = 0x310;
	public static final int CMD_ADMIN_GET_ENGINE_ONOFF_HISTORY = 0x311;
	public static final int CMD_ADMIN_GET_ERRORS = 0x320;
	public static final int CMD_ADMIN_SET_ERROR_SOLVED = 0x321;
	
	
	/**
	 * ================Command Definition End=================
	 */
	
	
	/**
	 * ===============Result Definition================
	 * Request status
	 * 		1: processing has been stopped due to no more data available
	 * error
	 * 		< 0
	 * 			-1 : normal error
	 * 		   -2: internal error
	 * 		   -3: unknown error (processing should not be broken)
	 * 		   -4: illegal parameters from client
	 * 
	 *  	   -10: network general error
	 *  	   -11: network unavailable
	 *  	   -12: network timeout
	 *  
	 *  	   -20: no suitable protocol version (one or both sides upgrading required)
	 *  	   -21: unexpected network data
	 *  
	 * 		-1xxxxxxx: remote error returned by server
	 *  	   -10000000: general remote error
	 *  	   -10000001: remote command format error
	 *  	   -10000002: remote data not enough
	 *  	   -10000003: remote illegal parameters from client (dynamic error)
	 *  	   -10000004: remote data consist error
	 *  	   -10000005: remote data not found
	 *  	   -10000006: remote command deprecated
	 *  	   -10000007: remote user's token expired or other settings like password
	 *  		   		must be changed to continue
	 *        -10000010: unsupported crypt
	 *        
	 * 		-2xxxxxxx: 
	 * 			-20000000: SQL error
	 */
	public static final int GENERAL_OK = 0;
	public static final int RESULT_NO_DATA = 1;
	public static final int RESERVED_END = 9999999;
	
	public static final int ERR_GENERAL = -1;
	public static final int ERR_INTERNAL = -2;
	public static final int ERR_INTERNAL_UNKNOWN = -3;
	public static final int ERR_ILLEGAL_PARAMETERS = -4;
	
	public static final int ERR_NETWORK_GEGENRAL = -10;
	public static final int ERR_NETWORK_UNAVAILABLE = -11;
	public static final int ERR_NET_TOMEOUT = -12;
	
	public static final int ERR_NO_SUITABLE_PROTOCOL_VERSION = -20;
	public static final int ERR_UNEXPECTED_NET_DATA = -21;
	
	public static final int ERR_REMOTE_GENERAL = -10000000;
	public static final int ERR_COMMAND_FORMAT_ERROR = -10000001;
	public static final int ERR_DATA_NOT_ENOUGH = -10000002;
	public static final int ERR_REMOTE_ILLEGAL_PARAMETERS = -10000003;
	public static final int ERR_DATA_CONSIST_ERROR = -10000004;
	public static final int ERR_DATA_NOT_EXIST = -10000005;
	public static final int ERR_DEPRECATED = -10000006; 
	public static final int ERR_EXPIRED = -10000007; 
	public static final int ERR_UNSUPPORTED_CRYPT = -10000010; 
	
	public static final int ERR_REMOTE_SQL_ERROR = -20000000;
	
	/**
	 * ================Result Definition End=================
	 */
	
	static void init() {
		if(initialize) {
			return;
		}
		
		initialize = true;
		
		appName = "Demo App";
		appVerNO = AppSystem.getVersionNo();
		clientType = 2;
		clientID = AppSystem.getDeviceID2();
		
		Log.e(TAG, "init: appVerNO = " + appVerNO);
		Log.e(TAG, "init: clientID = " + clientID);
		
		// The default cookie store keeps cookies set by the server for later HttpsURLConnection
		// requests in this process.
		CookieHandler.setDefault(new CookieManager());
	}
	
	public static boolean isProtocolChecked() {
		return _isProtocolChecked;
	}
	
	public static String getProtocolMismatchMsg() {
		return protocolMismatchMsg;
	}
	
	public static int checkProtocolDirectly(Holder<String> holder4MsgMismatch) {
		int _protocolCheckResult = checkProtocolVersion();
		// The holder receives the cached message even when the check succeeded, in which case it
		// is whatever the field already held.
		holder4MsgMismatch.set(protocolMismatchMsg);
		return _protocolCheckResult;
	}
	
	private static int checkProtocolVersion() {
		// Network failures return before _isProtocolChecked is set, so they are retried on the
		// next call; any reply that does arrive is cached.
		if(_isProtocolChecked) {
			return protocolCheckResult;
		}
		
		ByteStreamWriter commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_PROTOCOL_CHK);
		commandWriter.appendShort(0);
		commandWriter.appendShort(1);
		commandWriter.appendShort(PROTOCOL_VERSION);
		byte[] commandBuf;
		
		commandBuf = commandWriter.getBytes();
		Holder<byte[]> result = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, result);
		if(rc < 0) {
			return rc;
		}
		
		byte[] buf = result.get();
		_isProtocolChecked = true;
		// The reply must be exactly 4 bytes, but only the first two are read, low byte first:
		// bytes 0x64 0x00 give 100 and pass.
		if(buf.length != 4) {
			LogSystem.e(TAG, "checkProtocolVersion::Wrong CMD_PROTOCOL_CHK response length: " + buf.length + "!");
			protocolCheckResult = ERR_UNEXPECTED_NET_DATA;
			return protocolCheckResult;
		}
		if(getUShort(buf, 0) == PROTOCOL_VERSION) {
			protocolCheckResult = GENERAL_OK;
			return protocolCheckResult;
		} else {
			protocolCheckResult = ERR_NO_SUITABLE_PROTOCOL_VERSION;
		}
		
		// The localized explanation is fetched only on a version mismatch, and a failure to fetch
		// it leaves the result code unchanged.
		_getProtocolMismatchMsg();
		
		return protocolCheckResult;
	}
	
	public static int clientRequestJobID(GotJobIDResult result) {
		// Lazy init ensures the client ID and version are known before they are written into the
		// command.
		if(!initialize) {
			init();
		}

		ByteStreamWriter commandWriter;
		byte[] commandBuf;
		
		commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_CLIENT_REQUEST_JOB_ID);
		commandWriter.appendShort(GENERAL_OK);
		// Client header used by every client command: command code, a second short, clientType as
		// one byte, then clientID.
		commandWriter.appendByte(clientType);
		commandWriter.append(clientID);
		commandWriter.append(appVerNO);
		commandBuf = commandWriter.getBytes();
		
		Holder<byte[]> byteResult = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, byteResult);
		if(rc < 0) {
			return rc;
		}
		
		byte[] buf = byteResult.get();
		if(buf.length < 4) {
			LogSystem.e(TAG, "Short CMD_CLIENT_REQUEST_JOB_ID response, length: " + buf.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		
		ByteStreamReader byteStreamReader = new ByteStreamReader(buf);
		try {
			// A negative server code such as ERR_DATA_NOT_EXIST is passed straight up, and no job
			// fields are read.
			rc = byteStreamReader.readInt();
			if(rc < 0) {
				return rc;
			}
			
			result.jobID = (int) byteStreamReader.readInt();
			result.suggestedFilename = byteStreamReader.readString(); 
			result.gdRefreshCode = byteStreamReader.readString(); 
		} catch (DataNotEnoughException e) {
			// A reply cut short after the code yields ERR_DATA_NOT_ENOUGH, possibly with some
			// holder fields already set.
			return ERR_DATA_NOT_ENOUGH;
		}
		
		return GENERAL_OK;
	}
	
	static int clientSubmitJob(int jobID, 
			String sourceGDID, 
			String sourceGDFilename) {
		if(!initialize) {
			init();
		}

		ByteStreamWriter commandWriter;
		byte[] commandBuf;
		
		commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_CLIENT_SUBMIT_JOB);
		commandWriter.appendShort(GENERAL_OK);
		commandWriter.appendByte(clientType);
		commandWriter.append(clientID);
		commandWriter.append(jobID);
		commandWriter.append(sourceGDID); 
		commandWriter.append(sourceGDFilename); 
		commandBuf = commandWriter.getBytes();
		
		Holder<byte[]> byteResult = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, byteResult);
		if(rc < 0) {
			return rc;
		}
		
		byte[] buf = byteResult.get();
		if(buf.length < 4) {
			LogSystem.e(TAG, "Short CMD_CLIENT_SUBMIT_JOB response, length: " + buf.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		
		ByteStreamReader byteStreamReader = new ByteStreamReader(buf);
		try {
			rc = byteStreamReader.readInt();
		} catch (DataNotEnoughException e) {
			return ERR_DATA_NOT_ENOUGH;
		}
		
		// The server's code is returned as is, so a positive value can reach the caller.
		return rc;
	}
	
	static int clientGetJobsSatus(boolean concernedOnly, GotJobsStatusResult result) {
		if(!initialize) {
			init();
		}

		ByteStreamWriter commandWriter;
		byte[] commandBuf;
		
		commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_CLIENT_GET_JOBS_STATUS);
		// The second header short carries the filter: 0 when concernedOnly is true, 1 otherwise.
		commandWriter.appendShort(concernedOnly ? GENERAL_OK : RESULT_NO_DATA);
		commandWriter.appendByte(clientType);
		commandWriter.append(clientID);
		commandBuf = commandWriter.getBytes();
		
		Holder<byte[]> byteResult = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, byteResult);
		if(rc < 0) {
			return rc;
		}
		
		byte[] buf = byteResult.get();
		if(buf.length < 4) {
			LogSystem.e(TAG, "Short CMD_CLIENT_GET_JOBS_STATUS response, length: " + buf.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		
		// The list is cleared only after a reply of usable length arrives; earlier failures leave
		// it as it was.
		result.reset();
		List<ODCJobStatus> jobsStatus = result.jobsStatus;
		ByteStreamReader byteStreamReader = new ByteStreamReader(buf);
		try {
			rc = byteStreamReader.readInt();
			if(rc < 0) {
				return rc;
			}
			
			
			// An unsigned 16-bit count, then that many records of int id, byte status and two
			// strings; a count of 2 reads two records in order.
			int len = byteStreamReader.readUShort();
			for(int i = 0; i < len; i++) {
				ODCJobStatus status = new ODCJobStatus();
				status.jobID = byteStreamReader.readInt();
				status.status = byteStreamReader.readByte();
				status.videoGDID = byteStreamReader.readString();
				status.videoGDFilename = byteStreamReader.readString();
				jobsStatus.add(status);
			}
			
			
		} catch (DataNotEnoughException e) {
			// Entries parsed before the data ran out stay in the list.
			return ERR_DATA_NOT_ENOUGH;
		}
		
		return rc;
	}
	
	static int clientUpdateDownloaded(int jobID) {
		if(!initialize) {
			init();
		}

		ByteStreamWriter commandWriter;
		byte[] commandBuf;
		
		commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_CLIENT_UPDATE_DOWNLOADED);
		commandWriter.appendShort(GENERAL_OK);
		commandWriter.appendByte(clientType);
		commandWriter.append(clientID);
		commandWriter.append(jobID);
		commandBuf = commandWriter.getBytes();
		
		Holder<byte[]> byteResult = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, byteResult);
		if(rc < 0) {
			return rc;
		}
		
		byte[] buf = byteResult.get();
		if(buf.length < 4) {
			LogSystem.e(TAG, "Short CMD_CLIENT_UPDATE_DOWNLOADED response, length: " + buf.length + "!");
			return ERR_UNEXPECTED_NET_DATA;
		}
		
		ByteStreamReader byteStreamReader = new ByteStreamReader(buf);
		try {
			rc = byteStreamReader.readInt();
		} catch (DataNotEnoughException e) {
			return ERR_DATA_NOT_ENOUGH;
		}
		
		return rc;
	}
	
	/**
	 * fillShort, fillInt and fillLong write low byte first, the order getUShort and getInt read;
	 * fillShort of 0x0164 stores 0x64 then 0x01.
	 */
	private static void fillShort(byte[] buf, int pos, int value) {
		final int COUNT = 2;

		for(int i = 0; i < COUNT; i++) {
			buf[pos + i] = (byte) ((value >> (i << 3)) & 0xFF);
		}
	}

	private static void fillInt(byte[] buf, int pos, int value) {
		final int COUNT = 4;

		for(int i = 0; i < COUNT; i++) {
			buf[pos + i] = (byte) ((value >> (i << 3)) & 0xFF);
		}
	}
	
	/**
	 * The low 32 bits go at pos, the high 32 bits at pos + 4.
	 */
	private static void fillLong(byte[] buf, int pos, long value) {
		fillInt(buf, pos, (int) value);
		fillInt(buf, pos + 4, (int) (value >> 32));
	}
	
	private static int getUShort(byte[] buf, int pos) {
		final int COUNT = 2;
		int value = 0;
		
		// Walks from the highest byte down, shifting left each time; bytes {0x64, 0x01} give (0x01
		// << 8) + 0x64 = 356.
		for(int i = COUNT - 1; i >= 0; i--) {
			int nextByte = (int)buf[pos + i] & 0xff;
			value = (value << 8) + nextByte;
		}
		return value;
	}

	private static int getInt(byte[] buf, int pos) {
		final int COUNT = 4;
		int value = 0;
		
		// Same low-byte-first decoding over four bytes; the result is a signed int, so a top byte
		// of 0xFF gives a negative value.
		for(int i = COUNT - 1; i >= 0; i--) {
			int nextByte = (int)buf[pos + i] & 0xff;
			value = (value << 8) + nextByte;
		}
		return value;
	}
	
	private static void _getProtocolMismatchMsg() {
		ByteStreamWriter commandWriter;
		byte[] commandBuf;
		
		commandWriter = new ByteStreamWriter();
		commandWriter.appendShort(CMD_PROTOCOL_MISMATCH_MSG);
		commandWriter.appendShort(PROTOCOL_VERSION);
		
		Locale locale = Locale.getDefault();
		// Sends a tag such as "en-US"; with no country set, the tag ends in a bare dash.
		commandWriter.append(locale.getLanguage() + "-" + locale.getCountry());
		commandBuf = commandWriter.getBytes();
		
		Holder<byte[]> byteResult = new Holder<byte[]>();
		int rc = sendCmd(commandBuf, byteResult);
		// Failures are ignored, and protocolMismatchMsg keeps its previous text.
		if(rc < 0) {
			return;
		}
		
		byte[] buf = byteResult.get();
		ByteStreamReader byteStreamReader = new ByteStreamReader(buf);
		try {
			protocolMismatchMsg = byteStreamReader.readString();
		} catch (DataNotEnoughException e) {
			// Do nothing.
		}
	}
	
	private static int recreateSession() {
		LogSystem.i(TAG, "Re-run PROTOCOL_CHK & recreate session (may be caused by server restart or session timeout).");
		// Clearing the flag forces checkProtocolVersion to send a real check instead of returning
		// the cached result.
		_isProtocolChecked = false;
		int rc = checkProtocolVersion();
		if(rc < 0) {
			return rc;
		}
		
		// Any non-negative check result counts as success here.
		return GENERAL_OK;
	}
	
	/**
	 * The command code is read back from the first two bytes of the buffer. Every command but the
	 * check and its mismatch-message request runs the protocol check first and fails with its code.
	 */
	static int sendCmd(byte[] commandBuf, Holder<byte[]> result) {
		// Decides whether the check must run first. Skipping it for the check and the
		// mismatch-message request also keeps checkProtocolVersion from calling itself through
		// sendCmd.
		int commandCode = getUShort(commandBuf, 0);
		final boolean isProtocolCMD = commandCode == CMD_PROTOCOL_CHK
				|| commandCode == CMD_PROTOCOL_MISMATCH_MSG;
		if(!isProtocolCMD) {
			int rc = checkProtocolVersion();
			if(rc < 0) {
				return rc;
			}
		}
		
		URL url;
		try {
			url = new URL(ODC_API_URL);
		} catch (MalformedURLException e1) {
			return ERR_GENERAL;
		}
		
		HttpsURLConnection urlConnection = null;
		boolean isResultSet = false;
		
		// i counts SSL failures only; a 412 retry continues without incrementing it.
		for(int i = 0; ; ) {
			try {
				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-type", "application/octet-stream");

				urlConnection.setRequestProperty("Content-Length", "" + commandBuf.length);
				OutputStream outputStream = urlConnection.getOutputStream();
				outputStream.write(commandBuf);
				outputStream.close();
				
	
				int respStatus = urlConnection.getResponseCode();
				if (respStatus != 200) {
					if(respStatus == 412) {
						// A 412 in reply to the check or its mismatch-message request ends with
						// ERR_UNEXPECTED_NET_DATA.
						if(isProtocolCMD) {
							LogSystem.e(TAG, "PROTOCOL_CHK should not get response code 412!");
							break;
						}
						
						// The check is re-run and the same buffer is sent again. For example, a
						// submit gets 412, the check returns 0, and the loop resends the submit.
						int rc = recreateSession();
						LogSystem.e(TAG, "sendCmd: recreateSession result = " + rc);
						
						if(rc < 0) {
							return rc;
						} else {
							continue;
						}
					}
				
					LogSystem.e(TAG,
							"HTTP response code error, error code " + respStatus +
							" for cmd " + String.format("0x%04X", commandCode) + "!");
					LogSystem.e(TAG, HttpUtil.readAllResult(urlConnection.getErrorStream()));
					// Any other non-200 status is logged with its error body and ends as
					// ERR_UNEXPECTED_NET_DATA.
					break;
				}
				
				InputStream inputStream = urlConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream(); //create a temp_buffer
				byte[] tempBuf = new byte[512];
				int bytesRead;
				// Reads the body in 512-byte chunks until read reports no more data.
				while((bytesRead = inputStream.read(tempBuf)) > 0){
					bos.write(tempBuf, 0, bytesRead); //write data into the temp_buffer
				}
				inputStream.close();
				
				result.set(bos.toByteArray());
				isResultSet = true;
				break;
	    	} catch(ConnectException e) {
	    		// Refused connections and unresolved hosts both map to ERR_NETWORK_UNAVAILABLE.
	    		return ERR_NETWORK_UNAVAILABLE;
	    	} catch(UnknownHostException e) {
	    		return ERR_NETWORK_UNAVAILABLE;
	    	} catch(SSLException e) {
	    		if(i >= 1) {
					LogSystem.e(TAG, e.toString());
					LogSystem.e(TAG, e.getMessage());
	    			return ERR_INTERNAL_UNKNOWN;
	    		}
	    		// Retry once on an SSL error.
	    		i++;
	    	} catch(IOException e) {
				LogSystem.e(TAG, "Unknow error in sending command!", e);
	    		// Any other I/O failure, including a read error partway through the body, returns
	    		// ERR_INTERNAL_UNKNOWN.
	    		return ERR_INTERNAL_UNKNOWN;
			} finally{
				// Runs on every pass, so each attempt's connection is released before a retry.
				urlConnection.disconnect();
	    	}
		}
		
	    // Reached only through a break: a stored body means success, while a rejected status gives
	    // ERR_UNEXPECTED_NET_DATA.
	    return isResultSet ? GENERAL_OK : ERR_UNEXPECTED_NET_DATA;
	}
}
