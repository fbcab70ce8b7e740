package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

/** Core settings: revocation check mode and proxy use, kept across starts. */
public class ConfigMgr {
	public int getValidChkMode() {
		return XCoreUtil.prefs().getInt("valid_chk_mode", 0);
	}

	public void setValidChkMode(int mode) {
		XCoreUtil.prefs().edit().putInt("valid_chk_mode", mode).commit();
	}

	public int getProxyUsage() {
		return XCoreUtil.prefs().getInt("proxy_usage", 0);
	}

	public void setProxyUsage(int usage) {
		XCoreUtil.prefs().edit().putInt("proxy_usage", usage).commit();
	}
}
