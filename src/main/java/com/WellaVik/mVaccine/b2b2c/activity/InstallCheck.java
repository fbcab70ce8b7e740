/*
 * runCheck gathers three facts in one pass: network connectivity, whether the saved detection list
 * is empty, and the rooting check code. The getters then report them. Before runCheck runs, isOk
 * is false and isClean is true, and isRootClean is true because rootCode starts at "0". target and
 * type are stored but not read here.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;

/** 검사 전 설치 앱/루팅 사전 확인 (ScanActivityScanThread): 네트워크, 저장된 탐지 목록, 루팅 코드. */
final class InstallCheck {

	final ScanActivity activity;
	String target;
	int type;
	private boolean ok, clean = true;
	private String rootCode = "0";

	InstallCheck(ScanActivity activity)
	{	super();
		this.activity = activity;
	}

	void setTarget(String target) {
		this.target = target;
	}

	void setType(int type) {
		this.type = type;
	}

	boolean runCheck() {
		ok = CommonUtil.getConnectivityStatus(activity);
		clean = CommonUtil.localMapReadtoFile(activity).isEmpty();
		rootCode = CommonUtil.checkRooting(activity, false);
		// The result is true on every path, so callers cannot use it to tell whether any check
		// failed.
		return true;
	}

	boolean isOk() {
		return ok;
	}

	boolean isClean() {
		return clean;
	}

	boolean isRootClean() {
		// Any rooting code other than "0", including a null one, counts as not clean.
		return "0".equals(rootCode);
	}
}
