/*
 * Keeps a TCP connection open to port 3333 of CAMERA_IP on a background thread. It splits the
 * incoming text into chunks that end in </Function> and posts each batch to the main thread, where
 * XmlResultParser turns it into records and handleNotifyMsg calls the matching
 * STCameraNotifyListener method. start launches the first reader; when a connection ends, the
 * reader that owned it launches the next one, at once after restart or after a 3-second pause
 * otherwise. The readerThread field is the ownership token: only the thread it names may publish
 * clientSocket or launch a successor, and stop clears it so the running reader winds down.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing STCameraValues brings CAMERA_IP and the command ids into scope without
 * qualification.
 */
public class STCameraNotifyManager implements STCameraValues {
    STCameraNotifyListener listener;
    Handler mainHandler;
    /**
     * The socket of the owning reader; the reader sets it under the lock, and stop and restart
     * swap it to null before closing it.
     */
    Socket clientSocket = null;
    /**
     * Read without the lock by the caller's thread and by the reader; the writes in start and stop
     * happen inside synchronized blocks.
     */
    boolean isStarted;
    /**
     * Set by restart and cleared by the reader on its way out; it selects an immediate reconnect
     * instead of the 3-second wait.
     */
    boolean isRestart = false;
    String remainMsg;
    /**
     * Volatile because the reader rereads it in its loop condition while stop changes it from
     * another thread.
     */
    volatile Thread readerThread = null;

    STCameraNotifyManager(STCameraNotifyListener l) {
        listener = l;
        isStarted = false;
        // Batches are posted through this Handler, so parseNotifyMsg and every listener call run
        // on the main looper thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    void start() {
        // Calling start again while started returns at once instead of launching a second reader.
        if (isStarted) return;

        synchronized (this) {
            isStarted = true;
            remainMsg = "";
            readerThread = new Thread(connectionRunnable);
            readerThread.start();
        }
    }

    private synchronized void startNextReader() {
        // Only the current owner may hand over; if stop cleared readerThread, the chain of readers
        // ends here.
        if (readerThread != Thread.currentThread()) return;
        readerThread = new Thread(connectionRunnable);
        readerThread.start();
    }

    /**
     * The reader thread is released so it neither reconnects nor keeps a new socket, and the field
     * is cleared before the close. The close also ends the reader's blocking read.
     */
    void stop() {
        if (!isStarted) return;

        synchronized (this) {
            isStarted = false;
            readerThread = null;
        }

        if (clientSocket != null) {
            try {
                Socket socket = clientSocket;
                clientSocket = null;
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    void restart() {
        if (!isStarted) return;

        // Set before the close so that the reader, woken by the close, reconnects without the
        // 3-second delay; readerThread is left unchanged, so that reader stays the owner allowed
        // to spawn the next one.
        isRestart = true;
        if (clientSocket != null) {
            try {
                Socket socket = clientSocket;
                clientSocket = null;
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    private Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            Socket socket = null;
            try {
                InetAddress addr = InetAddress.getByName(CAMERA_IP);
                int port = 3333;
                // The connect blocks, and stop may run in the meantime; the ownership check that
                // follows handles that case.
                socket = new Socket(addr, port);
                synchronized (STCameraNotifyManager.this) {
                    // If ownership was lost during the connect, the new socket is closed here
                    // instead of being published.
                    if (readerThread != Thread.currentThread()) {
                        socket.close();
                        return;
                    }
                    clientSocket = socket;
                }
                BufferedReader rd;
                int readNum;
                // Reads up to 1000 chars at a time, so one notification may arrive split across
                // reads, or several may arrive in one read.
                char[] str = new char[1000];
                String msg = "";
                int index;
                rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // The loop ends at end of stream, when stop clears isStarted or readerThread, or
                // when a close from stop or restart makes the blocking read throw into the catch
                // below.
                while (socket.isConnected() && isStarted && readerThread == Thread.currentThread()) {
                    readNum = rd.read(str);
                    if (readNum < 0) break;
                    msg += String.copyValueOf(str, 0, readNum);
                    final ArrayList<String> xmls = new ArrayList<>();
                    // Cuts out each complete chunk up to its closing tag and keeps any trailing
                    // partial text in msg for later reads; for example
                    // "<Function>A</Function><Fun" yields one chunk and leaves "<Fun".
                    index = msg.indexOf("</Function>");
                    while (index > 0) {
                        xmls.add(msg.substring(0, index + "</Function>".length()));
                        msg = msg.substring(index + "</Function>".length());
                        index = msg.indexOf("</Function>");
                    }

                    // One post per read, even when no chunk completed; the list is built fresh for
                    // each read, so every post carries its own batch.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            parseNotifyMsg(xmls);
                        }
                    });

                }
            } catch (Exception e) {
            }
            if (socket != null) {
                // The field is cleared only if it still holds this reader's socket, so a socket
                // that stop or restart already swapped out is not touched.
                synchronized (STCameraNotifyManager.this) {
                    if (clientSocket == socket) clientSocket = null;
                }
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }

            // After a restart the next reader starts at once; otherwise, while still started, the
            // reader waits 3 seconds and checks isStarted again, so a stop during the wait ends
            // the chain.
            if (isRestart) {
                isRestart = false;
                startNextReader();
            } else if (isStarted) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                if (isStarted)
                    startNextReader();
            }
        }
    };

    void parseNotifyMsg(ArrayList<String> xmls) {
        // Batches posted before stop are discarded when they reach the main thread.
        if (!isStarted) return;
        for (int i = 0; i < xmls.size(); i++) {
            String xml = xmls.get(i);
            // A chunk may hold several Cmd records; each one is dispatched in order.
            List<XmlResultParser.XmlResult> xmlResults = XmlResultParser.parseXml(xml);
            for (int j = 0; j < xmlResults.size(); ++j) {
                handleNotifyMsg(xmlResults.get(j));
            }
        }
    }

    /**
     * Command ids and statuses that match none of the branches are ignored.
     */
    void handleNotifyMsg(XmlResultParser.XmlResult xmlResult) {
        if (xmlResult.cmdId == STCameraValues.ST_CMD_NOTIFY && xmlResult.status == STCameraValues.ST_NOTIFY_MSG.ST_NOTIFY_START_REC.getValue()) {
            listener.cameraNotifyStartRecord();
        } else if (xmlResult.cmdId == STCameraValues.ST_CMD_NOTIFY && xmlResult.status == STCameraValues.ST_NOTIFY_MSG.ST_NOTIFY_STOP_REC.getValue()) {
            listener.cameraNotifyStopRecord();
        } else if (xmlResult.cmdId == STCameraValues.ST_CMD_NOTIFY && xmlResult.status == STCameraValues.ST_NOTIFY_MSG.ST_NOTIFY_MODE_CHANGED.getValue()) {
            listener.cameraNotifyModeChanged();
        } else if (xmlResult.cmdId == STCameraValues.ST_CMD_RECORDING_SEC) {
            listener.cameraNotifyRecordTimeChanged(xmlResult.status);
        } else if (xmlResult.cmdId == 8888) {
            // For cmdId 8888 the String field must hold exactly four comma-separated hex words;
            // otherwise nothing is reported.
            String[] strlist = xmlResult.string.split(",");
            double[] quaternions = new double[]{0, 0, 0, 0};
            if (strlist.length != 4) return;
            for (int i = 0; i < strlist.length; ++i) {
                long temp;
                try {
                    temp = Long.parseLong(strlist[i], 16);
                } catch (Exception e) {
                    return;
                }
                // The int cast keeps the low 32 bits, so "C0000000" parses to 3221225472 and
                // becomes -1073741824.
                int int32Data = (int) temp;
                // Dividing by 2^30 maps 0x40000000 to 1.0; the last three components are negated,
                // so "C0000000" in slot 1 gives -(-1.0) = 1.0.
                if (i == 0) quaternions[i] = int32Data / 1073741824.0;
                else quaternions[i] = -(double) int32Data / 1073741824.0;
            }
            // sqrt holds the sum of the four squares, not a root; a sample whose sum falls outside
            // 0.9 to 1.1 is dropped, while 1.0, 0, 0, 0 passes with a sum of 1.0.
            double sqrt = quaternions[0] * quaternions[0] + quaternions[1] * quaternions[1] + quaternions[2] * quaternions[2] + quaternions[3] * quaternions[3];
            if (sqrt > 1.1 || sqrt < 0.9) return;
            listener.cameraNotifyQuaternionsData(quaternions);
        }
    }

    /**
     * Every method is called on the main looper thread, from handleNotifyMsg.
     */
    public interface STCameraNotifyListener {
        void cameraNotifyStartRecord();

        void cameraNotifyStopRecord();

        void cameraNotifyModeChanged();

        void cameraNotifyRecordTimeChanged(int seconds);

        /**
         * Each call receives a newly built four-element array.
         */
        void cameraNotifyQuaternionsData(double[] quaternions);
    }
}
