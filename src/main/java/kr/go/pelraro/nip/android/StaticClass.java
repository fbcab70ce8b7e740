package kr.go.pelraro.nip.android;

/**
 * Fixed values the app shares. The server address is a setting: the system property
 * "nip.server" (runs point it at the stand-in on 127.0.0.1); its shipped value is below.
 */
public final class StaticClass
{
	public static boolean DEV_MODE = Boolean.getBoolean("nip.dev");

	public static String REAL_SERVER_URL = System.getProperty("nip.server", "https://nip.kdca.go.kr");

	public static String DEV_SERVER_URL = System.getProperty("nip.devserver", REAL_SERVER_URL);

	public static final String SENDER_ID = System.getProperty("nip.sender", "0");
}
