package com.selvetra.ks;

import com.dalleria.mvaccine.crypto.FileUtils;

import java.io.IOException;

/**
 * 파일 읽기/쓰기 (FileUtils 사용)
 */
public class KSUtil {

	public static byte[] readFile(String path) throws IOException {
		return FileUtils.readFile(path);
	}

	public static void saveFileAppend(String path, byte[] data, boolean append) {
		FileUtils.writeFile(path, data, append);
	}

	/** 인증서 디렉토리 이름에 대한 인증서 파일 경로 */
	public static String makeCertFilePath(String name) {
		return name + "/signCert.der";
	}

	/** 인증서 디렉토리 이름에 대한 개인키 파일 경로 */
	public static String makeKeyFilePath(String name) {
		return name + "/signPri.key";
	}
}
