/*
 * Carries out keypad commands parsed from a WebView URL and turns their results into "javascript:"
 * URLs that call the page's callback. executeFunction stores the request, and every later step
 * reads the session id and callback names from it. Keypad objects live in the shared XKSWebSession
 * map, so construct must run before startKeypad, getData or deleteObject for the same session. The
 * completion methods are called later by the WebView client once input finishes.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;

import com.nortevia.xecurekeypad.XKEditText;
import com.nortevia.xecurekeypad.webconnect.XKSWebRequest;
import com.nortevia.xecurekeypad.webconnect.XKSWebSession;

import java.util.ArrayList;

public class XKSWebKeypad {

	private Activity mActivity = null;
	private XKSWebRequest mXKSWebRequest = null;

	public XKSWebKeypad(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Returns a callback URL or null: startKeypad and unknown function names both yield null, and
	 * the caller then loads that value.
	 */
	public String executeFunction(XKSWebRequest request) {
		mXKSWebRequest = request;

		String methodName = mXKSWebRequest.getFunctionName();
		ArrayList<String> arguments = mXKSWebRequest.getArguments();

		if (methodName.equals("Construct")) {
			String realPath = construct(arguments.get(0));
			return realPath;
		} else if (methodName.equals("startKeypad")) {
			startKeypad();
		} else if (methodName.equals("deleteObject")) {
			return deleteObject();
		} else if (methodName.equals("getData")) {
			String result = getData();
			return result;
		}
		return null;
	}

	private String construct(String domain) {
		XKSWebSession webSession = XKSWebSession.getInstance();
		XKEditText keypad = new XKEditText(mActivity);
		String retSession = null;

		// A null or literal "null" domain means local mode, keyed by the keypad's own ID;
		// otherwise the keypad gets an E2E URL and the session map generates the key.
		if (domain == null || domain.equals("null")) {
			retSession = keypad.getKeypadID();
			webSession.setObject(retSession, keypad);
		} else {
			keypad.setE2EURL(domain);
			retSession = webSession.setObject(keypad);
		}

		if (retSession != null) {
			return completeCreate(retSession);
		}
		return null;
	}

	private void startKeypad() {
		XKSWebSession webSession = XKSWebSession.getInstance();
		XKEditText keypad = (XKEditText) webSession.getObject(mXKSWebRequest
				.getSessionID());
		keypad.setXKViewType(1);

		// The keypad type is the lowercase letters of the arguments, so "qwerty" selects 1 and any
		// other value, including an empty string, selects 0.
		if (mXKSWebRequest.getKeypadType().equals("qwerty")) { // QWERTY
			keypad.setXKKeypadType(1);
		} else { // Number
			keypad.setXKKeypadType(0);
		}

		keypad.setSubTitle("비밀번호");
		keypad.startKeypad();
	}

	private String getData() {
		XKSWebSession webSession = XKSWebSession.getInstance();
		XKEditText keypad = (XKEditText) webSession.getObject(mXKSWebRequest
				.getSessionID());
		String data = keypad.getData();
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled; the result sits inside a single-quoted literal, and completeExcuteFunction
		// escapes it again for the double-quoted outer argument.
		data = data.replace("\\", "\\\\").replace("'", "\\'");
		data = "({'data': '" + data + "'})";
		String retData = completeExcuteFunction(data);
		return retData;
	}

	/**
	 * Cancelling reports the same session id and character count as a normal completion.
	 */
	public String cancelInput() {
		return completeInput();
	}

	public String completeInput() {
		XKSWebSession webSession = XKSWebSession.getInstance();
		XKEditText keypad = (XKEditText) webSession.getObject(mXKSWebRequest
				.getSessionID());
		String sessionID = keypad.getKeypadID();
		// The count is the character length of the field's text, sent as a quoted string.
		int count = keypad.getText().length();
		String response = "({'sessionid': '" + sessionID + "'";
		response += " ,'count': '" + count + "'})";
		response = completeExcuteFunction(response);
		return response;
	}

	public String completeE2EInput() {
		XKSWebSession webSession = XKSWebSession.getInstance();
		XKEditText keypad = (XKEditText) webSession.getObject(mXKSWebRequest
				.getSessionID());
		String data = keypad.getDataE2E();
		String sessionID = keypad.getE2ESessionID();
		String token = keypad.getE2EToken();
		int count = keypad.getText().length();
		String response = "({'sessionid': '" + sessionID + "'";
		response += " ,'token': '" + token + "'";
		response += " ,'e2edata': '" + data + "'";
		response += " ,'count': '" + count + "'";

		response = completeExcuteFunction(response + "})");
		return response;
	}

	private String deleteObject() {
		XKSWebSession webSession = XKSWebSession.getInstance();
		String sessionID = mXKSWebRequest.getSessionID();
		int ret = webSession.deleteObject(sessionID);
		// A non-zero result means the entry is still mapped, and the page receives no callback.
		if (ret == 0) {
			String response = completeDeleteObject(sessionID);
			return response;
		}
		return null;
	}

	// Utility
	private String completeCreate(String realPath) {
		realPath = replaceString(realPath);
		String callbackFunc = "javascript:" + mXKSWebRequest.getCallback()
				+ "(\"" + realPath + "\");";
		return callbackFunc;
	}

	/**
	 * Builds callback("sessionId","userCallback","payload"), for example a payload of ({'data':
	 * 'x'}) for session 1234 gives javascript:cb("1234","userCb","({'data': 'x'})");.
	 */
	private String completeExcuteFunction(String e2eData) {
		e2eData = replaceString(e2eData);
		String callbackFunc = "javascript:" + mXKSWebRequest.getCallback()
				+ "(" + "\"" + mXKSWebRequest.getSessionID() + "\"" + ","
				+ "\"" + mXKSWebRequest.getUserCallbackName() + "\"" + "," + "\""
				+ e2eData + "\");";
		return callbackFunc;
	}

	private String completeDeleteObject(String sessionID) {
		sessionID = replaceString(sessionID);
		String callbackFunc = "javascript:" + mXKSWebRequest.getCallback()
				+ "(" + "\"" + sessionID + "\");";

		return callbackFunc;
	}

	/**
	 * Order matters: backslashes go first so the escapes added later are not doubled. For a"b
	 * followed by a newline, the result is a\"b\n, with CR removed and LF turned into a
	 * two-character \n.
	 */
	private String replaceString(String from) {
		from = from.replace("\\", "\\\\");
		from = from.replace("\r", "");
		from = from.replace("\n", "\\n");
		from = from.replace("\"", "\\\"");
		return from;
	}
}
