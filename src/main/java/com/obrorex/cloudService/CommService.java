/*
 * Runs cloud-service requests off the main thread and delivers their results back on it. Each
 * public method wraps one blocking call to ODCCloudService or GoogleDriveUtil in a ServiceTask and
 * passes it to runTask, which queues it on a background HandlerThread. That thread's handler calls
 * doInServiceThread, stores the returned code in the task's result field and posts the same task
 * object to a handler bound to the main looper. The main-thread handler then calls onPostExectue
 * with that code. One looper serves every task, so requests run one at a time in the order they
 * were queued.
 */
package com.obrorex.cloudService;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obrorex.app.omiStudio.ResultCodes;
import com.obrorex.gDrive.GoogleDriveUtil;
import com.obrorex.util.GeneralOnDone;
import com.obrorex.util.Holder;

public class CommService implements ResultCodes {
	
	private static final String TAG = "CommService";
	
	/**
	 * Bound to the background looper; this handler does each queued task's blocking work.
	 */
	private Handler runInSerivceThreadHandler;
	/**
	 * Bound to the main looper; it is read only while a message is handled, which is after the
	 * constructor has assigned it.
	 */
	private Handler reportInUIThreadHandler;
	private Looper serviceLooper;

	public CommService() {
		HandlerThread thread = new HandlerThread("Example communcation thread", 
						android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so the
        // handler below can be built on it right away.
        serviceLooper = thread.getLooper();
        runInSerivceThreadHandler = new Handler(serviceLooper){
            public void handleMessage(Message msg) {
            	Log.e(TAG, "runInSerivceThreadHandler handleMessage: msg = " + msg);
            	ServiceTask task = (ServiceTask)msg.obj;
            	int result = task.doInServiceThread();
            	// The task object carries the code across threads; the main-thread handler reads
            	// it back from task.result.
            	task.result = result;
        		Message msg1 = reportInUIThreadHandler.obtainMessage();
        		msg1.obj = task;
        		reportInUIThreadHandler.sendMessage(msg1);
            } 
        };
        
        reportInUIThreadHandler = new Handler(Looper.getMainLooper()){
            public void handleMessage(Message msg) {
            	Log.e(TAG, "reportInUIThreadHandler handleMessage: msg = " + msg);
            	ServiceTask task = (ServiceTask)msg.obj;
            	task.onPostExectue(task.result);
            } 
        };
		
	}

	public void checkProtocolDirectly() {
		runTask(new ServiceTask() {
			
			boolean isProtocolCheckedAlready;
			Holder<String> holder4MsgMismatch = new Holder<String>();
			
			@Override
			public int doInServiceThread() {
				// When an earlier call already cached the check, no request is sent and GENERAL_OK
				// is returned. Otherwise the check runs, and on a version mismatch the server's
				// text ends up in the static field read by getProtocolMismatchMsg.
				isProtocolCheckedAlready = ODCCloudService.isProtocolChecked();
				if(isProtocolCheckedAlready) {
					return ODCCloudService.GENERAL_OK;
				}
				
				return ODCCloudService.checkProtocolDirectly(holder4MsgMismatch);
			}
			
			@Override
			public void onPostExectue(int resultCode) {
				if(isProtocolCheckedAlready) {
					return;
				}
			}
			
		});
	}
	
	public String getProtocolMismatchMsg() {
		return ODCCloudService.getProtocolMismatchMsg();
	}
	
	public void clientRequestJobID(ODCCloudService.ODCFuncOnGotJobID onDone, Object context) {
		runTask(new ServiceTask() {
			
			// The holder is filled on the service thread and read on the main thread after the
			// task is posted. If the request fails before parsing, the callback gets 0 and null
			// values.
			GotJobIDResult holder = new GotJobIDResult();
			
			@Override
			public int doInServiceThread() {
				return ODCCloudService.clientRequestJobID(holder);
			}
			
			@Override
			public void onPostExectue(int resultCode) {
				onDone.onDone(context, 
						resultCode, 
						holder.jobID, 
						holder.suggestedFilename, 
						holder.gdRefreshCode);
			}
			
		});
	}
	
	public void clientSubmitJob(int jobID, 
			String sourceGDID, 
			String sourceGDFilename, 
			final GeneralOnDone onDone, 
			final Object context) {
		runTask(new ServiceTask() {
			
			GotJobIDResult holder = new GotJobIDResult();
			
			@Override
			public int doInServiceThread() {
				return ODCCloudService.clientSubmitJob(jobID, sourceGDID, sourceGDFilename);
			}
			
			@Override
			public void onPostExectue(int resultCode) {
				// Submit reports only a code, so the callback's data argument is null.
				onDone.onDone(context, resultCode, null);
			}
			
		});
	}
	
	public void clientGetJobsSatus(final boolean concernedOnly,
			final ODCCloudService.ODCFuncOnGotJobsStatus onDone, 
			final Object context) {
		runTask(new ServiceTask() {
			
			// The list this holder owns is the one handed to the callback, after sendCmd and
			// parsing have filled it.
			GotJobsStatusResult holder = new GotJobsStatusResult();
			
			@Override
			public int doInServiceThread() {
				return ODCCloudService.clientGetJobsSatus(concernedOnly, holder);
			}

			@Override
			public void onPostExectue(int resultCode) {
				onDone.onDone(context, resultCode, holder.jobsStatus);
			}
			
		});
	}
	
	public void clientUpdateDownloaded(final int jobID,
			final GeneralOnDone onDone,
			final Object context) {
		runTask(new ServiceTask() {
			
			@Override
			public int doInServiceThread() {
				return ODCCloudService.clientUpdateDownloaded(jobID);
			}
			
			@Override
			public void onPostExectue(int resultCode) {
				onDone.onDone(context, resultCode, null);
			}
			
		});
	}
	
	public void clientDownloadVideo(final String gdid, 
			final String targetPath, 
			final GeneralOnDone onDone,
			final Object context) {
		runTask(new ServiceTask() {
			
			@Override
			public int doInServiceThread() {
				// Unlike the other methods, this task calls GoogleDriveUtil rather than
				// ODCCloudService, and its return code becomes the callback's result.
				return GoogleDriveUtil.download(gdid, targetPath);
			}
			
			@Override
			public void onPostExectue(int resultCode) {
				onDone.onDone(context, resultCode, null);
			}
			
		});
	}
	
	/**
	 * Queues the task and returns at once; the callback arrives later on the main thread.
	 */
	private void runTask(ServiceTask task) {
		Message msg = runInSerivceThreadHandler.obtainMessage();
		msg.obj = task;
		runInSerivceThreadHandler.sendMessage(msg);
	}
}
