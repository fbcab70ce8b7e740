/*
 * Stand-in for T-money's MTKAuth (com.tmonet.mobiletoken.auth; served by no registry): the mutual
 * authentication between the app and the IC card. The stand-in card (TokenControl) asks for none,
 * so it always succeeds (0).
 */
package com.tmonet.mobiletoken.auth;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

public class MTKAuth {

	public MTKAuth(TokenControl token, String authParam, int authParamType) {
	}

	public long mutualAuthenticate() {
		return 0L;
	}

	public String getErrorMessage(long errCode) {
		return "mutual authentication failed (" + errCode + ")";
	}
}
