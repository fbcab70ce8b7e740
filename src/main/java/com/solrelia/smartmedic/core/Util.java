/*
 * Static helpers for an Android component built on the BDAVSDK anti-malware engine. They clean up
 * and copy files, download over HTTP into the app's files directory, read and write properties
 * files, decode license keys, check DNS reachability and format text. Both download methods store
 * the server's date header and the HTTP status in two static fields, which callers read afterwards
 * through getServerDate and getResponseCode. License text flows from a remote properties file
 * (fetchRemoteConfig, then writeProperty) to a local file; readLicenseKey decodes that file, and
 * initBdav hands the result to BDAVSDK.init. File names, header names, patterns and separators
 * come from Asn1Codec.xorDecode at each use.
 */
package com.solrelia.smartmedic.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.bitdefender.antimalware.BDAVException;
import com.bitdefender.antimalware.BDAVSDK;
import com.dalleria.mvaccine.crypto.Asn1Codec;
import com.solrelia.smartmedic.CheckIntegrity;
import com.solrelia.smartmedic.CompressionUtil;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.smartmedic.VLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Util {
	/**
	 * Key bytes that readLicenseKey passes to xor to turn the parsed license bytes back into text.
	 */
	private static String xorKey = "";
	
	/**
	 * Status code of the most recent download as a decimal string; each call to downloadFile or
	 * downloadWithHttpClient that gets a response overwrites it.
	 */
	private static String responseCode;
	/**
	 * Server date of the most recent download, reformatted with a fixed pattern; it is null until
	 * a download has parsed the date header.
	 */
	private static String serverDate;
	
    /**
     * FLAG_SECURE stops the window from being captured in screenshots and shows it blank in the
     * recent-apps list.
     */
    public static void setSecureFlag(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
	
	/**
	 * Picks one of four fixed labels, and the first matching test wins. The SmartMedic.checkDevice
	 * result outranks the ABI tests, and the two Build.CPU_ABI substring tests run in the order
	 * shown, so reordering them changes the result when an ABI string contains both substrings.
	 */
	public static String getCpuArchitecture(Context context) {
		if (SmartMedic.checkDevice(context)) {
			return Asn1Codec.xorDecode("");
		}
		if (Build.CPU_ABI.contains(Asn1Codec.xorDecode(""))) {
			return Asn1Codec.xorDecode("");
		}
		if (Build.CPU_ABI.contains(Asn1Codec.xorDecode(""))) {
			return Asn1Codec.xorDecode("");
		}
		
		return Asn1Codec.xorDecode("");
	}
	
	/**
	 * Removes six fixed file names from the files directory, then removes every plain file whose
	 * name contains a fixed substring; subdirectories are left alone.
	 */
	public static void deleteStaleFiles(Context context) {
		// Creating the directory when it is missing means listFiles below lists a real, possibly
		// empty, directory.
		File dir = new File(context.getFilesDir().getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = null;
		String[] fileNames = { Asn1Codec.xorDecode(""), Asn1Codec.xorDecode(""), Asn1Codec.xorDecode(""), Asn1Codec.xorDecode(""), Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") };
		
		for (String fileName : fileNames) {
			File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
			if (file.exists()) {
				VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + fileName);
				file.delete();
			}
		}
		files = dir.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				if (file.getName().contains(Asn1Codec.xorDecode(""))) {
					VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + file.getName());
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Deletes only plain files directly inside dir; subdirectories and their contents stay. A
	 * missing directory is created first, so the loop sees an empty listing.
	 */
	public static void clearDirectory(String dir) {
		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File[] files = directory.listFiles();
		for (File file : files) {
			if (!file.isDirectory()) {
				file.delete();
			}
		}
	}
	
	/**
	 * With srvAuth false the check is skipped and the result is true. Otherwise it checks once; on
	 * failure it makes one file writable, runs SmartMedic.repairFile and SmartMedic.repair, and
	 * returns the result of a second check. Any exception along the way gives false.
	 */
	public static boolean checkIntegrity(Context context, boolean srvAuth) {
		if (!srvAuth) {
			return true;
		}
		boolean integrityOk = false;
		try {
			
			integrityOk = CheckIntegrity.checkIntegrity(context, srvAuth);
			VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + integrityOk);
			if (!integrityOk) {
				VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode(""));
				String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
				File file = new File(fileToWrite + Asn1Codec.xorDecode(""));
				// A read-only leftover is made owner-writable before the repair, so that
				// repairFile can replace it.
				if (file.exists() && !file.canWrite()) {
					
					file.setWritable(true, true);
				}
				SmartMedic.repairFile(context, Asn1Codec.xorDecode(""));
				SmartMedic.repair(context);
				integrityOk = CheckIntegrity.checkIntegrity(context, srvAuth);
				VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + integrityOk);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return integrityOk;
	}
	
	/**
	 * Reads one fixed key through getBooleanValue, so a missing entry counts as false.
	 */
	public static boolean isTrue(Map properties) {
		return getBooleanValue(properties, Asn1Codec.xorDecode(""));
	}
	
	
	/**
	 * A value counts as true only when it equals a fixed constant, ignoring case; a missing key
	 * gives false. Values must be Strings, because a non-String value throws ClassCastException at
	 * the cast.
	 */
	public static boolean getBooleanValue(Map properties, String key) {
		String valueStr = (String) properties.get(key);
		if (valueStr == null) {
			return false;
		}
		if (Asn1Codec.xorDecode("").equalsIgnoreCase(valueStr)) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Opens destFile in append mode, so its old content stays and the source bytes are added at
	 * the end. A file that cannot be opened makes the call return without any effect.
	 */
	public static void appendFile(File sourceFile, File destFile) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(sourceFile);
			fos = new FileOutputStream(destFile, true);
			copyStream(fis, fos);
		} catch (FileNotFoundException fne) {
			// a file could not be opened, so there is nothing to append
		} catch (IOException ie) {
			ie.printStackTrace();
		} finally {
			// copyStream already closes both streams on success; these calls cover the cases where
			// opening or copying failed first.
			CompressionUtil.closeQuietly(fis);
			CompressionUtil.closeQuietly(fos);
		}
		
	}
	
	/**
	 * Copies in 40 KB chunks (40 * 1024 = 40960 bytes) until read returns -1, then flushes and
	 * closes both streams itself, so callers must not use either stream afterwards.
	 */
	private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		byte[] buf = new byte[40 * 1024];
		int len;
		
		while ((len = inStream.read(buf)) != -1) {
			outStream.write(buf, 0, len);
		}
		outStream.flush();
		outStream.close();
		inStream.close();
	}
	
	/**
	 * Downloads baseUrl + fileName through Apache HttpClient into the files-directory path joined
	 * with destinationFile. It records the server date and the status code, then returns the File
	 * only when the byte count matches the declared length and the status is not 404. On a
	 * mismatch or an error it returns null, and any partly written file stays on disk.
	 */
	public static File downloadWithHttpClient(Context context, String baseUrl, String fileName, String destinationFile) {
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
			if (Constants.debug) {
				Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + fileToWrite);
			}
			File file = new File(fileToWrite);
			file.mkdirs();
			
			if (Constants.debug) {
				Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + file.getAbsolutePath());
			}
			fileToWrite += destinationFile;
			file = new File(fileToWrite);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// The connect timeout is 3000 ms and the socket read timeout is 7000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 7000);
			String urlStr = baseUrl + fileName;
			HttpGet request = new HttpGet(urlStr);
			HttpResponse response = httpClient.execute(request);
			if (Constants.debug) {
				Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + response);
			}
			Header[] headers = response.getHeaders(Asn1Codec.xorDecode(""));
			SimpleDateFormat sdf = new SimpleDateFormat(Asn1Codec.xorDecode(""));
			// Only the first value of the date header is used. With no such header, headers[0]
			// throws ArrayIndexOutOfBoundsException, which the catch below turns into a null
			// result. The deprecated Date(String) constructor does the parsing.
			setServerDate(sdf.format(new Date(headers[0].getValue())));
			
			HttpEntity entity = response.getEntity();
			if (Constants.debug) {
				Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + response.getStatusLine().getStatusCode());
			}
			// The status is stored before the body is read, so getResponseCode reports it even
			// when the download later returns null.
			setResponseCode(Integer.toString(response.getStatusLine().getStatusCode()));
			
			if (entity != null) {
				int total = 0;
				int count = 0;
				byte[] buf = new byte[1024];
				bis = new BufferedInputStream(entity.getContent());
				fos = new FileOutputStream(file);
				// Each 1 KB chunk is flushed as it is written, and total counts the bytes received
				// for the length check.
				while ((count = bis.read(buf)) > 0) {
					fos.write(buf, 0, count);
					fos.flush();
					total += count;
				}
				fos.close();
				bis.close();
				if (Constants.debug) {
					Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + entity.getContentLength());
				}
				if (Constants.debug) {
					Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + total);
				}
				// getContentLength returns -1 when the server sends no length, and total can never
				// be -1, so such responses return null even after the body was saved.
				if (total == entity.getContentLength()) {
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
						try {
							fos.close();
							bis.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						return file;
					}
				}
				try {
					fos.close();
					bis.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return null;
			}
			// When the response has no entity, the File is returned although nothing was written
			// to it.
			return file;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Downloads baseUrl + fileName with HttpURLConnection into the files-directory path joined
	 * with destinationFile. It records the date header and the status code, and can report
	 * progress while copying. It returns the File only when the bytes read equal the declared
	 * content length and the status is not 404; otherwise it returns null. Every exception is
	 * caught and also gives null.
	 */
	public static File downloadFile(Context context, String baseUrl, String fileName, String destinationFile) {
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			
			String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
			File file = new File(fileToWrite);
			
			file.mkdirs();
			fileToWrite += destinationFile;
			file = new File(fileToWrite);
			String urlStr = baseUrl + fileName;
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
			urlConnection.setRequestMethod(Asn1Codec.xorDecode(""));
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// Only a 3000 ms connect timeout is set here; reads use the connection's default
			// timeout.
			urlConnection.setConnectTimeout(3000);
			// For HTTPS URLs whose base contains a fixed marker, a socket factory is installed
			// from an SSLContext initialised with null arguments, which selects the platform's
			// default key managers, trust managers and random source.
			if (urlConnection instanceof HttpsURLConnection) {
				if (baseUrl.contains(Asn1Codec.xorDecode(""))) {
					try {
						SSLContext sc = SSLContext.getInstance(Asn1Codec.xorDecode(""));
						sc.init(null, null, null);
						HttpsURLConnection secureCon = (HttpsURLConnection) urlConnection;
						secureCon.setSSLSocketFactory(sc.getSocketFactory());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			int len = 0;
			int count = 0;

			// getHeaderField returns null when the header is absent; the parse then fails and the
			// general catch below returns null before any body is read.
			String responseDate = urlConnection.getHeaderField(Asn1Codec.xorDecode(""));
			SimpleDateFormat sdf = new SimpleDateFormat(Asn1Codec.xorDecode(""));
			setServerDate(sdf.format(new Date(responseDate)));

			fos = new FileOutputStream(file);
            is = new BufferedInputStream(urlConnection.getInputStream());
            byte[] data = new byte[1024];
            while ((count = is.read(data)) > 0) {
                fos.write(data, 0, count);
                fos.flush();
                len += count;
                // Progress is sent only when scanning is enabled and baseUrl contains one of two
                // fixed markers. It passes the bytes so far and the declared total, which is -1
                // when the server sends no length.
                if (Constants.isScanEnabled) {
                    if (baseUrl.contains(Asn1Codec.xorDecode("")) || baseUrl.contains(Asn1Codec.xorDecode(""))) {
                        SmartMedicUpdaterImpl.sendProgress("", len, urlConnection.getContentLength());
                    }
                }
            }
            if (Constants.debug) {
                Log.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + urlConnection.getResponseCode());
            }
            setResponseCode(Integer.toString(urlConnection.getResponseCode()));
            fos.close();
            is.close();
            // With an unknown length (-1) the comparison never holds, so such downloads return
            // null. The file written so far stays on disk either way.
            if (len == urlConnection.getContentLength() && urlConnection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                try {
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                file = null;
                try {
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
			return file;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
                    fos.close();
                }
				if (is != null) {
                    is.close();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Formats the current time with a fixed pattern, using the default locale and time zone of
	 * SimpleDateFormat.
	 */
	public static String getCurrentDate() {
		String DATE_FORMAT_NOW = Asn1Codec.xorDecode("");
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(new Date());
	}
	
	/**
	 * Reads one property from the file at appPath plus a fixed suffix, or falls back to
	 * Constants.dual_license when the file or the property is missing. The value is parsed as a
	 * base-16 number, turned into bytes, xored with xorKey and trimmed. A value that is not valid
	 * base-16 throws NumberFormatException, which the catches here do not handle. A file that
	 * fails to load gives an empty string.
	 */
	public static String readLicenseKey(String appPath) {
		String license = Constants.dual_license;

		String filePath = appPath + Asn1Codec.xorDecode("");
        File f = new File(filePath);
		VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + f.exists());
        if (f.exists()) {
			Properties p = null;
			FileInputStream sdkInput = null;
			p = new Properties();
			try {
				sdkInput = new FileInputStream(filePath);
				p.load(sdkInput);
				String b64encodedLicense = p.getProperty(Asn1Codec.xorDecode(""));
				VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + b64encodedLicense);
				if (b64encodedLicense == null) {
					b64encodedLicense = Constants.dual_license;
				}
				// BigInteger.toByteArray yields the minimal two's-complement form. For example
				// "ff" parses to 255 and becomes two bytes {0x00, 0xFF}, and leading zero digits
				// in the text produce no bytes at all.
				license = new String(Util.xor(new BigInteger(b64encodedLicense, 16).toByteArray(), xorKey.getBytes())).trim();
			} catch (FileNotFoundException ex) {
				
				ex.printStackTrace();
				license = "";
			} catch (IOException e) {
				
				e.printStackTrace();
				license = "";
			}
		} else {
			license = new String(Util.xor(new BigInteger(Constants.dual_license, 16).toByteArray(), xorKey.getBytes())).trim();
		}
		return license;
	}
	
	/**
	 * Xors each byte of b with a key byte; the output has the same length as b. After the last key
	 * byte the index returns to 1, not 0, so with b of 5 bytes and a 3-byte key the key indices
	 * used are 0, 1, 2, 1, 2.
	 */
	public static byte[] xor(byte[] b, byte[] k) {
		byte[] encrypted = new byte[b.length];
		int j = 0;
		int bLen = b.length;
		int kLen = k.length;
		for (int i = 0; i < bLen; i++) {
			encrypted[i] = (byte) (b[i] ^ k[j]);
			// once the last key byte is used, the key index continues at 1
			if (j >= kLen - 1) {
				j = 0;
			}
			j++;
		}
		return encrypted;
	}
	
	/**
	 * Removes every match of two fixed regular expressions in turn; the patterns are treated as
	 * regexes by replaceAll, not as literal text.
	 */
	public static String stripSeparators(String s) {
		s = s.replaceAll(Asn1Codec.xorDecode(""), "");
		return s.replaceAll(Asn1Codec.xorDecode(""), "");
	}
	
	public static String getLicenseKey() {
		return Constants.license_key;
		
	}
	
	/**
	 * Returns whatever the native SmartMedicJni.getMasterKey call yields, without caching.
	 */
	public static byte[] getMasterKeyBytes() {
		return SmartMedicJni.getMasterKey();
	}
	
	public static String getSiteId() {
		return Constants.site_id;
	}
	
	public static String getServerDate() {
		return serverDate;
	}
	
	public static void setServerDate(String date) {
		serverDate = date;
	}
	
	public static String getResponseCode() {
		return responseCode;
	}
	
	public static void setResponseCode(String responseCode1) {
		responseCode = responseCode1;
	}
	
	/**
	 * Formats the current time with the caller's SimpleDateFormat pattern; an invalid pattern
	 * throws IllegalArgumentException.
	 */
	public static String formatDate(String pattern) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(new Date());
	}
	
	/**
	 * Splits the first eight characters into groups of 4, 2 and 2 joined by a fixed separator; for
	 * example "ABCDEFGH" becomes ABCD, EF and GH with separators between them. null or empty input
	 * gives an empty string, characters after the eighth are dropped, and input of 1 to 7
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static String formatSerial(String tmp) {
		if (tmp == null || "".equals(tmp)) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tmp.substring(0, 4));
		sb.append(Asn1Codec.xorDecode(""));
		sb.append(tmp.substring(4, 6));
		sb.append(Asn1Codec.xorDecode(""));
		sb.append(tmp.substring(6, 8));
		return sb.toString();
	}
	
	/**
	 * Needs at least 12 characters, with characters 8 to 10 being digits, and has no null check.
	 * It joins the first eight characters in groups of 4, 2 and 2, then turns the two-digit hour
	 * into 12-hour form with one of two fixed markers. The minutes come from characters 10 to 12,
	 * and everything from index 12 onward is appended unchanged.
	 */
	public static String formatTimestamp(String tmp) {
		StringBuffer sb = new StringBuffer();
		sb.append(tmp.substring(0, 4));
		sb.append(Asn1Codec.xorDecode(""));
		sb.append(tmp.substring(4, 6));
		sb.append(Asn1Codec.xorDecode(""));
		sb.append(tmp.substring(6, 8));
		sb.append(Asn1Codec.xorDecode(""));
		int hour = Integer.parseInt(tmp.substring(8, 10));
		if (hour > 11) {
			sb.append(Asn1Codec.xorDecode(""));
		} else {
			sb.append(Asn1Codec.xorDecode(""));
		}
		// The hour maps like this: 14 gives 2 with the hour-over-11 marker, 12 gives 0 and then 12
		// with that same marker, and 00 gives 12 with the other marker.
		hour = (hour > 11 ? hour - 12 : hour);
		hour = (hour == 0 ? 12 : hour);
		sb.append(hour).append(Asn1Codec.xorDecode("")).append(tmp.substring(10, 12)).append(Asn1Codec.xorDecode(""));
		sb.append(tmp.substring(12));
		return sb.toString();
	}
	
	/**
	 * Fetches a properties file from Constants.comServerUrl plus a fixed path and saves one
	 * property (or Constants.dual_license when that property is absent) through writeProperty
	 * under appPath. Any failure is printed, and no file is written when the fetch fails.
	 */
	public static void fetchRemoteConfig(String appPath) {
		// When the server URL contains a fixed marker, a DNS check of a fixed host runs first, and
		// an unreachable host ends the call before any connection is opened.
		if (Constants.comServerUrl.contains(Asn1Codec.xorDecode(""))) {
			if (!Util.isHostReachable(Asn1Codec.xorDecode(""))) {
				return;
			}
		}
		String baseUrl = Constants.comServerUrl;
		String urlStr = baseUrl + Asn1Codec.xorDecode("");
		InputStream sdkInput = null;
		Properties p = new Properties();
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
			urlConnection.setRequestMethod(Asn1Codec.xorDecode(""));
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(3000);
			if (urlConnection instanceof HttpsURLConnection) {
				if (urlStr.contains(Asn1Codec.xorDecode(""))) {
					try {
						SSLContext sc = SSLContext.getInstance(Asn1Codec.xorDecode(""));
						sc.init(null, null, null);
						HttpsURLConnection secureCon = (HttpsURLConnection) urlConnection;
						secureCon.setSSLSocketFactory(sc.getSocketFactory());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			sdkInput = new BufferedInputStream(urlConnection.getInputStream());
			p.load(sdkInput);
			String b64encodedLicense = p.getProperty(Asn1Codec.xorDecode(""));
			VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + b64encodedLicense);
			if (b64encodedLicense == null) {
				b64encodedLicense = Constants.dual_license;
			}
			VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + b64encodedLicense);
			writeProperty(appPath, b64encodedLicense);
			sdkInput.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (sdkInput != null) {
					sdkInput.close();
				}
			} catch (IOException e) {
				if (Constants.debug) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes a one-entry properties file at appPath plus a fixed name, creating appPath's
	 * directories first. FileOutputStream without append replaces any earlier content of that
	 * file.
	 */
	public static void writeProperty(String appPath, String b64encodedLicense) {
		new File(appPath).mkdirs();
		String filePath = appPath + Asn1Codec.xorDecode("");
		VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + filePath);
		
		FileOutputStream sdkOut = null;
		Properties p = new Properties();
		try {
			Map properties = new HashMap();
			properties.put(Asn1Codec.xorDecode(""), b64encodedLicense);
			// The file is rewritten after each key with all entries set so far; here the map holds
			// a single entry, so it is written once.
			for (Object key : properties.keySet().toArray()) {
				p.setProperty(key.toString(), (String) properties.get(key.toString()));
				sdkOut = new FileOutputStream(filePath);
				try {
					p.store(sdkOut, "");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					CompressionUtil.closeQuietly(sdkOut);
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (sdkOut != null) {
					sdkOut.close();
				}
			} catch (Exception e1) {
			}
		}
		VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + new File(filePath).exists());
	}
	
	/**
	 * Treats appDir as the full path of a properties file and returns the value of attribute, or
	 * null when the key is missing. A missing or unreadable file also gives null, because p is
	 * created before the file is opened.
	 */
	public static String readProperty(Context context, String appDir, String attribute) {
		String value = null;
		String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
		new File(fileToWrite).mkdirs();
		File f = new File(appDir);
		Properties p = null;
		
		FileInputStream sdkInput = null;
		try {
			p = new Properties();
			sdkInput = new FileInputStream(appDir);
			p.load(sdkInput);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (sdkInput != null) {
					sdkInput.close();
				}
			} catch (Exception ex) {
			}
		}
		value = p.getProperty(attribute);
		return value;
	}
	
	/**
	 * Loads the properties file at filesDir + appDir + a fixed suffix and returns it as a raw Map
	 * whose keys and values are Strings. A missing file or a load error gives an empty or partly
	 * filled map instead of an exception.
	 */
	public static Map loadProperties(Context context, String appDir) {
		Properties p = null;
		String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
		new File(fileToWrite).mkdirs();
		String filePath = fileToWrite + appDir + Asn1Codec.xorDecode("");
		File f = new File(filePath);
		p = new Properties();
		if (!f.exists()) {
			VLog.d(Asn1Codec.xorDecode(""), filePath + Asn1Codec.xorDecode(""));
		} else {
			
			FileInputStream sdkInput = null;
			try {
				sdkInput = new FileInputStream(filePath);
				p.load(sdkInput);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (sdkInput != null) {
						sdkInput.close();
					}
				} catch (Exception ex) {
				}
			}
		}
		return p;
	}
	
	/**
	 * Merges properties into the file at filesDir + appDir + a fixed suffix: existing entries are
	 * loaded first, then each given entry is set and the whole set is stored again. Non-String
	 * values throw ClassCastException, which the catches here do not handle. Afterwards a file
	 * named after the site id plus a fixed suffix is deleted when present.
	 */
	public static void saveProperties(Context context, String appDir, Map properties) {
		FileInputStream is = null;
		FileOutputStream os = null;
		String fileToWrite = context.getFilesDir().getAbsolutePath() + "";
		new File(fileToWrite).mkdirs();
		String filePath = fileToWrite + appDir + Asn1Codec.xorDecode("");
		File f = new File(filePath);
		Properties p = new Properties();
		try {
			if (f.exists()) {
				is = new FileInputStream(filePath);
				p.load(is);
			}
			
			for (Object key : properties.keySet().toArray()) {
				p.setProperty(key.toString(), (String) properties.get(key.toString()));
				os = new FileOutputStream(filePath);
				try {
					p.store(os, "");
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					CompressionUtil.closeQuietly(os);
				}
			}
			String dir = fileToWrite + getSiteId() + Asn1Codec.xorDecode("");
			File old = new File(dir);
			if (old.exists()) {
				old.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns true only when DNS resolution of hostName finishes within the join time and yields
	 * an address. On a timeout the worker thread keeps running, but getAddress still returns null,
	 * so the result is false; for example, with testDNS_join_time set to 2000 the caller waits at
	 * most 2 seconds.
	 */
	public static boolean isHostReachable(String hostName) {
		InetAddress ia = null;
		DNSResolver resolver = null;
		try {
			// resolve on a worker thread so the wait can be bounded; a join time below 1 waits without limit
			resolver = new DNSResolver(hostName);
			Thread thread = new Thread(resolver);
			thread.start();
			if (Constants.testDNS_join_time < 1) {
				thread.join();
			} else {
				thread.join(Constants.testDNS_join_time);
			}
			ia = resolver.getAddress();
		} catch (Exception ex) {
			return false;
		} catch (OutOfMemoryError er) {
			return false;
		}
		if (ia != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Stores the flag as the String "true" or "false" under a fixed key, the String form that
	 * getBooleanValue compares against.
	 */
	public static void putBoolean(Map properties, boolean isHttps) {
		properties.put(Asn1Codec.xorDecode(""), String.valueOf(isHttps));

	}

	/**
	 * Below API level 9 (GINGERBREAD) this returns null, because nativeLibraryDir is read only on
	 * newer levels.
	 */
	public static String getNativeLibraryDir(Context appCtx) {
		String path = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			path = appCtx.getApplicationContext().getApplicationInfo().nativeLibraryDir + "";
		}
		return path;
	}
    /**
     * Runs one DNS lookup on a worker thread. The synchronized accessors make the address written
     * by the worker visible to the thread that calls getAddress after join.
     */
    public static final class DNSResolver implements Runnable {
        private String hostName;
        private InetAddress address = null;

        public DNSResolver(String hostName) {
            this.hostName = hostName;
        }

        @Override
        public void run() {
            try {
                InetAddress ia = InetAddress.getByName(hostName);
                setAddress(ia);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        public synchronized void setAddress(InetAddress ia) {
            address = ia;
        }

        public synchronized InetAddress getAddress() {
            return address;
        }
    }
	
	/**
	 * Tries up to four candidate directories in order and keeps the first that holds a fixed
	 * marker file: a path built from the package name, the files directory with a fixed segment
	 * removed, the native library directory, then a fixed path. If none has the marker, the last
	 * candidate is returned anyway.
	 */
	public static String findDataDirectory(Context appCtx) {
		String appPath = Asn1Codec.xorDecode("") + appCtx.getPackageName() + Asn1Codec.xorDecode("");
		File f = new File(appPath + Asn1Codec.xorDecode(""));
		VLog.d(Asn1Codec.xorDecode(""), appPath + Asn1Codec.xorDecode("") + f.exists());
		if (!f.exists()) {
			appPath = appCtx.getFilesDir().getAbsolutePath().replace(Asn1Codec.xorDecode(""), "") + Asn1Codec.xorDecode("");
			f = new File(appPath + Asn1Codec.xorDecode(""));
			VLog.d(Asn1Codec.xorDecode(""), appPath + Asn1Codec.xorDecode("") + f.exists());
		}
		if (!f.exists()) {
			// getNativeLibraryDir can return null, in which case the probe below looks for "null"
			// followed by the marker name.
			appPath = getNativeLibraryDir(appCtx);
			f = new File(appPath + Asn1Codec.xorDecode(""));
			VLog.d(Asn1Codec.xorDecode(""), appPath + Asn1Codec.xorDecode("") + f.exists());
		}
		if (!f.exists()) {
			appPath = Asn1Codec.xorDecode("");
			f = new File(appPath + Asn1Codec.xorDecode(""));
			VLog.d(Asn1Codec.xorDecode(""), appPath + Asn1Codec.xorDecode("") + f.exists());
		}
		VLog.d(Asn1Codec.xorDecode(""), Asn1Codec.xorDecode("") + appPath);
		return appPath;
	}
	
	/**
	 * Creates the engine and initialises it with the license from readLicenseKey, read from
	 * appPath plus a fixed suffix. A missing native library (UnsatisfiedLinkError) or a
	 * BDAVException from init goes straight to the caller.
	 */
	public static BDAVSDK initBdav(Context appCtx, String appPath, String appDir) throws UnsatisfiedLinkError, BDAVException {
		BDAVSDK avSDK = new BDAVSDK();
		
		avSDK.init(appPath, appDir, Util.readLicenseKey(appPath + Asn1Codec.xorDecode("")));
		return avSDK;
	}
	
	/**
	 * Null-safe close that prints, rather than throws, any IOException.
	 */
	public static void closeQuietly(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			
		}
	}
	
	public static void closeQuietly(FileOutputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			
		}
	}

	/**
	 * Treats ps and fp as parallel arrays: it finds the first index where ps equals dx and returns
	 * fp at that index, or an empty string when nothing matches. For example, with ps {"a","b"},
	 * fp {"x","y"} and dx "b" it returns "y". fp must be at least as long as the matched index,
	 * and a null entry in ps throws NullPointerException.
	 */
	public static String lookup(String[] fp, String[] ps, String dx) {
		int i = -1;
		for (int z = 0; z < ps.length; z++) {
			if (ps[z].equals(dx)) {
				i = z;
				break;
			}
		}
		if (i < 0) {
			return "";
		}
		return fp[i];
	}
}
