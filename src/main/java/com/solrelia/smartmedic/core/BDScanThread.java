/*
 * Runs a polling loop that scans queued files one at a time with a Bitdefender BDAVScanner and
 * reports each outcome. Callers add work through either enqueue overload, which appends to four
 * parallel lists and sets the listener or handler that receives results. Every 100 ms, run checks
 * the queue, and processNext scans the head entry, builds result text from the scan code and
 * threat details, sends it to whichever callbacks are set, then dequeues it. Entries are processed
 * in insertion order.
 */
package com.solrelia.smartmedic.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bitdefender.antimalware.BDAVException;
import com.bitdefender.antimalware.BDAVScanner;
import com.dalleria.mvaccine.crypto.RecordCodec;
import com.dalleria.mvaccine.crypto.BigKeyParser;
import com.dalleria.mvaccine.crypto.SignedMessage;
import com.solrelia.smartmedic.OnScanListener;

import java.util.ArrayList;

/**
 * BD엔진 스캔 스레드
 * Bitdefender Scan Thread
 */
public final class BDScanThread extends Thread {

	/**
	 * Set by the most recent enqueue call, so results for files queued earlier go to whichever
	 * listener or handler was registered last.
	 */
	OnScanListener	scanListener;
    Handler resultHandler;

    boolean running = true;

    /**
     * 스레드 실행
     */
    @Override

    public void run() {

        while (running) {

            try {
                // The 100 ms sleep paces the polling; an interrupt is printed and the loop
                // continues.
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                ignored.printStackTrace();
            }

            if (queueSize() > 0) {
                processNext();
            }

        }

    }
	/**
	 * Incremented before each scan, so it also counts scans that throw.
	 */
	int scannedCount = 0;

    /**
     * Parallel queues: index 0 of all four lists is one request, so entries must always be added
     * and removed in all four together.
     */
    ArrayList filePaths    = new ArrayList();
    ArrayList scanners    = new ArrayList();
    ArrayList labels    = new ArrayList();
    ArrayList requestIds = new ArrayList();

	BDScanThread() {
		super();

    }

	synchronized void enqueue(String _filePath, BDAVScanner _scanner, String _label, int _requestId, OnScanListener listener) {
		filePaths.add(_filePath);
		scanners.add(_scanner);
		labels.add(_label);
		requestIds.add(_requestId);
		
		scanListener = listener;
	}

	synchronized void enqueue(String _filePath, BDAVScanner _scanner, String _label, int _requestId, Handler resultHandler) {
		filePaths.add(_filePath);
		scanners.add(_scanner);
		labels.add(_label);
		requestIds.add(_requestId);
		
		this.resultHandler = resultHandler;

    }

	/**
	 * Removes the head of every list in one synchronized step, keeping indexes aligned; on an
	 * empty queue, ArrayList.remove(0) throws.
	 */
	synchronized void dequeue() {
		filePaths.remove(0);
		scanners.remove(0);
		labels.remove(0);
		requestIds.remove(0);

    }

	synchronized int queueSize() {
		return filePaths.size();

    }

	/**
	 * Returns true when the head entry was scanned, reported and removed, and false when the queue
	 * is empty.
	 */
	boolean processNext() {

		boolean isProcessed = false;

		if (!filePaths.isEmpty()) {

			if (!scanners.isEmpty()) {

				String filePath 			= (String)filePaths.get(0);
				BDAVScanner scanner	= (BDAVScanner)scanners.get(0);
				String label 				= (String)labels.get(0);
				Integer requestId 			= (Integer)requestIds.get(0);
				String result 				= "";
				
				scannedCount++;
				
				int returned;
				try {

                    // A BDAVException is handled as return code 0, which falls into the default
                    // result branch below.
                    returned = scanner.scanFile(filePath, 0);

				} catch (BDAVException e) {

                    returned = 0;
					e.printStackTrace();

                }

				String resultType;
				// scan results 2 and 3 carry a threat type and name
				if ((returned == 2) || (returned == 3)) {

                    // Codes 2 and 3 choose different prefixes; the threat type then appends one of
                    // four category strings for types 2 to 5, and any other type takes the final
                    // branch.
                    String prefix;
					if (returned == 2) {
						prefix = BigKeyParser.decodeText("");
					}
                    else prefix = RecordCodec.decodeString("");

					int threatType = scanner.getThreatType();
					if (threatType == 2) {
						prefix += BigKeyParser.decodeText("");
					} else
					if (threatType == 5) {
						prefix += RecordCodec.decodeString("");
					} else
					if (threatType == 3) {
						prefix += BigKeyParser.decodeText("");
					} else
					if (threatType == 4) {
						prefix += RecordCodec.decodeString("");
					} else {
						prefix += BigKeyParser.decodeText("");
                    }

					resultType = prefix + scanner.getThreatName();
				} else
				if (returned == 1) {
					resultType = RecordCodec.decodeString("");
				} else {
					resultType = BigKeyParser.decodeText("");
                }

				// The combined label, separator and resultType go to the handler and the log,
				// while the listener receives only resultType.
				result = label + RecordCodec.decodeString("") + resultType;
				
				if (scanListener != null) {
					// resultType equal to the default text, ignoring case, sends an empty string
					// to the listener; any other value is sent with a decoded prefix.
					if (!resultType.equalsIgnoreCase(BigKeyParser.decodeText(""))) {
						scanListener.onScanResult(filePath, RecordCodec.decodeString("") + resultType);
					} else {
						scanListener.onScanResult(filePath, "");
                    }
				}

				if (resultHandler != null) {
					// The bundle carries the combined result and the Integer requestId; it travels
					// as msg.obj to the handler's thread.
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString(RecordCodec.decodeString(""), result);
					b.putInt(SignedMessage.xorDecode(""), requestId);
					msg.obj = b;
					resultHandler.sendMessage(msg);
				}
				
				// The entry is dequeued only after both callbacks have run, so queueSize stays
				// above zero while the result is being reported.
				dequeue();
				isProcessed  = true;

				Log.d(BigKeyParser.decodeText(""), RecordCodec.decodeString("") + result);
			}
		}

		return isProcessed;
	}
}
