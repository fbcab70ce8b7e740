package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.SocketConnectionException;
import com.dalleria.mvaccine.crypto.SocketConnection;

/**
 * PC에서 인증서 가져오기 (VID로 KSportal/Carriot 중계 서버에 접속).
 *
 * 메시지: [u8 타입][u16 길이][내용] (SocketConnection.writeMessage/readPacket).
 * 1 (VID) -> "결과코드|인증번호" (0 성공, -211 잘못된 VID, -209 연결 종료);
 * 2 (대기) -> 인증서 메시지, 개인키 메시지 (PC가 인증번호를 입력해 보내면 전달됨).
 */
public class KSHsaNet {

	private static final byte TYPE_VID = 1;
	private static final byte TYPE_WAIT = 2;

	private String ksportalIp;
	private int ksportalPort;
	private String carriotIp;
	private int carriotPort;
	private String vid;

	private SocketConnection connection = null;
	private String cnum = null;
	private byte[] hsaCert = null;
	private byte[] hsaKey = null;

	public KSHsaNet(String ksportalIp, int ksportalPort, String carriotIp, int carriotPort, String vid) {
		this.ksportalIp = ksportalIp;
		this.ksportalPort = ksportalPort;
		this.carriotIp = carriotIp;
		this.carriotPort = carriotPort;
		this.vid = vid;
	}

	/**
	 * VID를 보내고 인증번호를 받는다.
	 * @return 0 성공, -211 잘못된 VID, -209 연결 종료, -200 네트워크 오류
	 */
	public int putIdv() {
		try {
			connection = new SocketConnection(ksportalIp, ksportalPort, carriotIp, carriotPort);
			connection.writeMessage(vid.getBytes(), TYPE_VID);
			String[] reply = new String(connection.readPacket()).split("\\|");
			int result = Integer.parseInt(reply[0]);
			if (result == 0) {
				cnum = reply[1];
			}
			return result;
		} catch (Exception e) {
			return -200;
		}
	}

	public String getCnum() throws KSException {
		if (cnum == null) {
			throw new KSException(-210);
		}
		return cnum;
	}

	/**
	 * PC에서 보낸 인증서와 개인키를 기다려 받는다.
	 * @return 0 성공, -1 실패
	 */
	public int getCertificateSofo() {
		try {
			connection.writeMessage(cnum.getBytes(), TYPE_WAIT);
			hsaCert = connection.readPacket();
			hsaKey = connection.readPacket();
			return hsaCert != null && hsaKey != null ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public byte[] getHsaCert() {
		return hsaCert;
	}

	public byte[] getHsaKey() {
		return hsaKey;
	}

	public void close() {
		if (connection != null) {
			try {
				connection.closeStreams();
			} catch (SocketConnectionException e) {
			}
		}
	}
}
