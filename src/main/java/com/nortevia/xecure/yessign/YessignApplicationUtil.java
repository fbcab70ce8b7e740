/*
 * Decides which other apps this one may exchange intents with, using a signed list of package
 * names and signing-certificate hashes. queryTrustedApplicationList downloads the list and its
 * detached signature on a background thread and verifies them with an RSA public key. It caches a
 * verified download in app-private storage, and falls back to the cached copy when the download
 * fails or does not verify. getExplicitIntent (outgoing) and checkReceivedIntent (incoming) use
 * those list bytes, and both require a list match plus, below API 18, an APK archive consistency
 * check. The remaining helpers read a certificate's subject name and log an intent's extras.
 */
package com.nortevia.xecure.yessign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.nortevia.xecure.util.XSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import kr.go.pelraro.nip.android.R;

public class YessignApplicationUtil {
    private static final String SERVER_APPLICATION_LIST_REAL = "https://www.yessign.or.kr";
    /**
     * Base64 X.509 public-key encoding that verifies the list signature when fTestConfiguration is
     * false; it is decoded and handed to an RSA KeyFactory.
     */
    private static final String PUBKEY_APPLICATION_LIST_REAL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAprDM6HH5rtaSWC1ZIQft6pRX8e8nj8fIa+LZJ3RYM1Zf9BCNLbpjYZzTKsWsIUis/4X04cHI8b2D7LzKWZP5S7muPH/APyZB4gk05rW3J+3gPccegKwr0IWrBJiBvsrBBgAoyjFEZcBrgdmZAdjwM8RVPzo7+lXzCdprJ0ql91ksnI/SHmp96ilEf3jgxXsqqaZcrQWfHOw2qObmTtA/oVt2vQF112Hq4tvVJztJxfPqGBJ/iNE8Lq08A0V9zUBWU1kc+xQL1ihTBq3AmdwVh+kIyxOBUwYGdt4lGkh0zjus8btlwg1uGVyRjXuwfDgoRy2Qovyq3Aw4LdFFcnfaHwIDAQAB";
    private static final String PUBKEY_APPLICATION_LIST_TEST = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8xNGlJtVEONrpCv1bgDm2t5q00FLrcreiKkhtzJH0y9la9WCY+SesvAeivdoKJ4nVmkUb82p9BheMKKjVtRRQf8TzSSN83IPkS0hGsSvXNnElUwAdBJq4NaKHPr+Esp1NegrfuJeDDMjFTHvHhbxYO0svMHsSMjVNfM2/W+vpQiB07QfJDotPAtTUxncv/nCqsWwXH2MV4/wG/1rHYpapvUAnGcM9PvKuicXRECKSZkSbPTf40J0jufTSWN52n2KYHM/ziXfd0hDL3kzy6r3cfu11FY1aIuJQwvtmiftffXfKZEshdgoB1Ph4Ut8EDs2H1tIahtIt69EcpEiZXj03QIDAQAB";

    /**
     * These names serve twice: as the URL path on the server, and, with a configuration prefix
     * added, as the name of the app-private cache file.
     */
    private static final String FILE_APPLICATION_LIST = "yessign-cert-client.txt";
    private static final String FILE_APPLICATION_LIST_SIG = "yessign-cert-client-sig.txt";
    /**
     * The prefixes give the real and test configurations separate cached copies, so switching
     * configuration never overwrites the other one's list.
     */
    private static final String FILE_PREFIX_REAL = "real-";
    private static final String FILE_PREFIX_TEST = "test-";
    /**
     * A list line counts only when its first field equals this value exactly.
     */
    private static final String ELEMENT_APPLICATION_LIST = "GW-APP";
    /**
     * Milliseconds, applied separately to each of the two requests, so a full fetch can take
     * several times this long.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * Called on the UI thread with either the verified list and a null exception, or a null list
     * and a non-null exception explaining why neither the download nor the cache could be used.
     */
    public interface OnCompleteListener<T> {
        public void onComplete(T result, Exception exception);
    }

    /**
     * Must be called from a thread that can start an AsyncTask; it returns at once, and the
     * listener fires later. A malformed server setting raises RuntimeException synchronously
     * instead of reaching the listener.
     */
    public static void queryTrustedApplicationList(final Context fContext, final boolean fTestConfiguration, final OnCompleteListener<byte[]> fListener) {
        URL appListUrl;
        URL appListSignatureUrl;

        try {
            // Both files are always fetched from the real server. fTestConfiguration only selects
            // the verification key and the cache file prefix.
            // The server is a setting (xecure.yessign.server); its shipped value is the constant.
            String server = System.getProperty("xecure.yessign.server", SERVER_APPLICATION_LIST_REAL);
            // The order passed to execute matters: index 0 must be the list and index 1 its
            // signature, because onPostExecute reads them by position.
            appListUrl = new URL(server + "/" + FILE_APPLICATION_LIST);
            appListSignatureUrl = new URL(server + "/" + FILE_APPLICATION_LIST_SIG);
        } catch (MalformedURLException exception) {
            throw new RuntimeException(exception);
        }

        (new AsyncTask<URL, Void, List<byte[]>>() {
            // Set on the background thread and read in onPostExecute; AsyncTask makes the write
            // visible to the UI thread.
            private Exception exception;

            @Override
            protected List<byte[]> doInBackground(URL... fURLs) {
                // One slot per URL so the finally block can disconnect every connection that was
                // opened; slots for URLs never reached stay null and are skipped.
                HttpURLConnection[] connection = new HttpURLConnection[fURLs.length];
                List<byte[]> responseList = new ArrayList<byte[]>();

                // On failure this returns null before opening any connection, so onPostExecute
                // goes straight to the cached copy and reports this exception if that also fails.
                if (!checkNetworkStatus(fContext)) {
                    exception = new IOException(fContext.getString(R.string.message_fail_internet_connection));
                    return null;
                }

                try {
                    for (int i = 0; i < fURLs.length; i++) {
                        connection[i] = (HttpURLConnection)fURLs[i].openConnection();
                        connection[i].setConnectTimeout(CONNECT_TIMEOUT);
                        connection[i].setReadTimeout(READ_TIMEOUT);
                        connection[i].setUseCaches(false);

                        // A non-200 reply on either request aborts the whole loop, so a good list
                        // is discarded if its signature request fails.
                        if (connection[i].getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException(fContext.getString(R.string.message_response_code) + connection[i].getResponseCode());
                        }

                        // queryFile adds null when the body cannot be read; the null check in
                        // isValidTrustApplicationList later rejects it.
                        responseList.add(queryFile(connection[i]));
                    }
                } catch (IOException readError) {
                    exception = new IOException(fContext.getString(R.string.message_fail_fetch_trusted_app_list) + readError.getMessage());
                    return null;
                } finally {
                    // Runs on both success and failure, so sockets are released even when the loop
                    // stops early.
                    for (int i = 0; i < fURLs.length; i++) {
                        if (connection[i] != null) {
                            connection[i].disconnect();
                        }
                    }
                }

                return responseList;
            }

            @Override
            protected void onPostExecute(List<byte[]> fData) {
                byte[] appList = null;
                byte[] appListSignature = null;
                // Copied locally because a failed signature check replaces it with a more specific
                // error.
                Exception exceptionTmp = exception;

                if (fData != null) {
                    if (isValidTrustApplicationList(fData.get(0), fData.get(1), fTestConfiguration)) {
                        appList = fData.get(0);
                    } else {
                        exceptionTmp = new IOException(fContext.getString(R.string.message_invalid_trusted_app_list_signature));
                        // Clearing fData stops an unverified download from being written to the
                        // cache further down.
                        fData = null;
                    }
                }

                // Fall back to the locally cached list when the downloaded one is unavailable or invalid
                if (appList == null) {
                    // loadFile returns null instead of throwing for a missing or unreadable file,
                    // so a cache miss normally reaches the signature check below, which rejects
                    // null. Either way the listener gets the download's error, not a cache error.
                    try {
                        String pathPrefix;
                        if (!fTestConfiguration)
                            pathPrefix = FILE_PREFIX_REAL;
                        else
                            pathPrefix = FILE_PREFIX_TEST;
                        appList = loadFile(fContext, pathPrefix + FILE_APPLICATION_LIST);
                        appListSignature = loadFile(fContext, pathPrefix + FILE_APPLICATION_LIST_SIG);
                    } catch (IOException readError) {
                        fListener.onComplete(null, exceptionTmp);
                        return;
                    }

                    // The cached copy is verified again on every read with the current
                    // configuration's key, so a tampered or mismatched cache file is never
                    // returned.
                    if (!isValidTrustApplicationList(appList, appListSignature, fTestConfiguration)) {
                        fListener.onComplete(null, exceptionTmp);
                        return;
                    }
                }

                // fData is still non-null here only when the download verified, so the cache is
                // only overwritten by a list whose signature checked out.
                if (fData != null) {
                    try {
                        String pathPrefix;
                        if (!fTestConfiguration)
                            pathPrefix = FILE_PREFIX_REAL;
                        else
                            pathPrefix = FILE_PREFIX_TEST;
                        saveFile(fContext, pathPrefix + FILE_APPLICATION_LIST, fData.get(0));
                        saveFile(fContext, pathPrefix + FILE_APPLICATION_LIST_SIG, fData.get(1));
                    } catch (IOException writeError) {
                        // A failed cache write is only logged; the verified download is still
                        // delivered to the listener.
                        XSLog.e(writeError.getMessage());
                    }
                }

                // appList is either the verified download or the verified cached copy.
                fListener.onComplete(appList, null);
            }

            // Reads the whole response body into memory in 4096-byte chunks. It returns null
            // rather than throwing if reading fails partway.
            private byte[] queryFile(HttpURLConnection fConnection) throws IOException {
                InputStream inputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                byte[] buff = new byte[4096];
                int len;
                byte[] bReturn = null;

                try {
                    inputStream = fConnection.getInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    while((len = inputStream.read(buff, 0, buff.length)) != -1) {
                        byteArrayOutputStream.write(buff, 0, len);
                    }

                    bReturn = byteArrayOutputStream.toByteArray();
                } catch(IOException e) {
                    XSLog.e("queryFile read Error");
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            XSLog.e("InputStream close error");
                        }
                    }

                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            XSLog.e("ByteArrayOutputStream close error");
                        }
                    }
                }
                return bReturn;
            }
        }).execute(appListUrl, appListSignatureUrl);
    }

    /**
     * Resolves the activities matching fIntent and keeps those whose package is in the trusted
     * list and passes the archive check, optionally restricted to fSpecialPackageName. It returns
     * a copy of the intent pinned to that package, or null when none qualifies. If a resolved
     * package vanishes before its signatures are read, RuntimeException is thrown.
     */
    public static Intent getExplicitIntent(Context fContext, byte[] fTrustedAppList, Intent fIntent, String fSpecialPackageName) {
        Intent explicitIntent = null;
        List<ResolveInfo> filterList = fContext.getPackageManager().queryIntentActivities(fIntent, 0);
        String specialPackageName = null;

        for (ResolveInfo info : filterList) {
            // With a package name given, every other resolved activity is ignored even if trusted.
            if (fSpecialPackageName != null && !info.activityInfo.packageName.equals(fSpecialPackageName))
                continue;

            Signature[] signatures;
            try {
                signatures = fContext.getPackageManager().getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException exception) {
                throw new RuntimeException(exception);
            }

            if (isTrustedApplication(fTrustedAppList, info.activityInfo.packageName, signatures) &&
                !isMasterKeyExploitApplication(fContext, info.activityInfo.packageName)) {
                // Overwritten on each qualifying match, so when several apps qualify, the last one
                // in resolution order wins.
                specialPackageName = info.activityInfo.packageName;
            }
        }

        if (specialPackageName != null) {
            // Cloned so the caller's intent keeps no package restriction.
            explicitIntent = (Intent)fIntent.clone();
            explicitIntent.setPackage(specialPackageName);
        }

        return explicitIntent;
    }

    /**
     * Trust rests only on the calling package's signing certificates and its list entry, plus the
     * archive check below API 18. An unknown package name raises RuntimeException instead of
     * returning false.
     */
    public static boolean checkReceivedIntent(Context fContext, byte[] fTrustedAppList, String fCallingPackage, Intent fIntent) {
        Signature[] signatures;
        try {
            signatures = fContext.getPackageManager().getPackageInfo(fCallingPackage, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException(exception);
        }

        if (isTrustedApplication(fTrustedAppList, fCallingPackage, signatures) &&
            !isMasterKeyExploitApplication(fContext, fCallingPackage)) {
            return true;
        }

        return false;
    }

    /**
     * True only when the system reports an active network that is connected; a missing
     * connectivity service or no active network gives false.
     */
    public static boolean checkNetworkStatus(Context fContext) {
        boolean result = false;

        ConnectivityManager connetionManager = null;
        connetionManager = (ConnectivityManager)fContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connetionManager == null) {
            result = false;
        } else {
            NetworkInfo info = connetionManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks a SHA256withRSA signature over the raw list bytes; the signature file holds Base64
     * text. Null input or undecodable signature text returns false, while a key or algorithm
     * problem raises RuntimeException.
     */
    private static boolean isValidTrustApplicationList(byte[] fTrustApplicationList, byte[] fTrustApplicationListSignature, boolean fTestConfiguration) {
        String publicKeyValue;

        // The keys are settings (xecure.yessign.key / xecure.yessign.testkey); shipped values are the constants.
        if (!fTestConfiguration)
            publicKeyValue = System.getProperty("xecure.yessign.key", PUBKEY_APPLICATION_LIST_REAL);
        else
            publicKeyValue = System.getProperty("xecure.yessign.testkey", PUBKEY_APPLICATION_LIST_TEST);

        if (fTrustApplicationList == null || fTrustApplicationListSignature == null) {
            return false;
        }

        byte[] decodedSignature;
        try {
            // The signature bytes become a String in the platform default charset before Base64
            // decoding.
            decodedSignature = Base64.decode(new String(fTrustApplicationListSignature));
        } catch (IllegalArgumentException exception) {
            return false;
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // 디코딩한 공개키 데이터를 이용하여 공개키 객체를 생성한다.
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyValue)));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");

            // 서명을 비교할 때 사용할 공개키를 설정한다.
            verifier.initVerify(publicKey);

            // 서명을 비교할 데이터를 설정한다.
            verifier.update(fTrustApplicationList);

            // A mismatched signature returns false; signature bytes too malformed to check raise
            // SignatureException, which becomes RuntimeException.
            return verifier.verify(decodedSignature);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of the same name. Write errors are logged here and
     * not passed on, so callers see success even when nothing was written.
     */
    private static void saveFile(Context fContext, String fFileName, byte[] fData) throws IOException {
        FileOutputStream outputStream = null;

        try {
            outputStream = fContext.openFileOutput(fFileName, Context.MODE_PRIVATE);
            outputStream.write(fData);
        } catch (IOException exception) {
            XSLog.e("saveFile error");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeException) {
                    XSLog.e("FileOutputStream close error");
                }
            }
        }
    }

    /**
     * Returns the whole file contents, or null when the file is missing or unreadable, since those
     * errors are logged rather than thrown.
     */
    private static byte[] loadFile(Context fContext, String fFileName) throws IOException {
        FileInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] returnValue = null;

        try {
            inputStream = fContext.openFileInput(fFileName);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int readBytes;
            while((readBytes = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, readBytes);
            }
            returnValue = byteArrayOutputStream.toByteArray();
        } catch (IOException exception) {
            XSLog.e("loadFile Read Error");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    XSLog.e("FileInputStream close error");
                }
            }

            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException exception) {
                    XSLog.e("ByteArrayOutputStream close error");
                }
            }
        }

        return returnValue;
    }

    /**
     * Hashes each of the app's signing certificates with SHA-256 and Base64-encodes the digest,
     * then scans the list line by line. A line such as GW-APP;com.example.app;<hash> matches when
     * the package name equals it and the hash equals any one of the app's certificate hashes.
     * Blank lines, lines starting with # and lines with fewer than three fields are skipped.
     */
    private static boolean isTrustedApplication(byte[] fTrustedAppList, String applicationPackageName, Signature[] applicationSignatures) {
        List<String> targetSignatureHashList = new ArrayList<String>();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            for (int i = 0; i < applicationSignatures.length; i++) {
                targetSignatureHashList.add(Base64.encodeToString(md.digest(applicationSignatures[i].toByteArray())));
            }
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException(exception);
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(new String(fTrustedAppList));
            while(scanner.hasNextLine()) {
                String nextLine = scanner.nextLine().trim();
                if (nextLine.length() == 0 || nextLine.startsWith("#"))
                    continue;

                // Each entry: element;packageName;signatureHash
                String[] fields = nextLine.split(";", -1);
                if (fields.length < 3)
                    continue;

                if (fields[0] != null && fields[0].equals(ELEMENT_APPLICATION_LIST) &&
                    fields[1] != null && fields[1].equals(applicationPackageName) &&
                    fields[2] != null && targetSignatureHashList.contains(fields[2])) {
                        return true;
                }
            }
            return false;
        } catch(Exception e) {
            XSLog.e("isTrustedApplication scanner Error");
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return false;
    }

    /**
     * Returns true when the installed APK looks tampered, and that rejects the package. On API 18
     * and above it always returns false without inspecting the file. Below that, it compares the
     * entry count in the raw End Of Central Directory record with the count ZipFile reports.
     */
    private static boolean isMasterKeyExploitApplication(Context fContext, String applicationPackageName) {
        if (Build.VERSION.SDK_INT >= 18) {
            return false;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = fContext.getPackageManager().getPackageInfo(applicationPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        boolean isExploitApplication = false;
        ZipFile zipFile = null;
        RandomAccessFile rafFile = null;

        try {
            // publicSourceDir is the path of the installed APK, opened twice: raw for the
            // byte-level count and as a ZipFile for the parsed count.
            rafFile = new RandomAccessFile(packageInfo.applicationInfo.publicSourceDir,"r");
            zipFile = new ZipFile(packageInfo.applicationInfo.publicSourceDir);
            // A mismatch between the raw EOCD entry count and the parsed entries indicates a tampered APK
            int fileCnt = readZipFileEntryCount(rafFile);
            int zipCnt = zipFile.size();
            if (fileCnt != zipCnt) {
                isExploitApplication = true;
            } else {
                isExploitApplication = false;
            }
        } catch(IOException e) {
            // Unreadable archive is treated as exploited
            isExploitApplication = true;
        } finally {
            try {
                if (rafFile != null) {
                    rafFile.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                XSLog.e("isMasterKeyExploitApplication close error");
            }
        }

        return isExploitApplication;
    }

    /**
     * Returns the entry count stored in the End Of Central Directory record. Each 4-byte signature
     * is read big-endian by RandomAccessFile and byte-reversed to compare with the little-endian
     * constants. Example: for a 1000-byte file the search starts at offset 978 and, since 978
     * minus 65536 is negative, walks back one byte at a time to offset 0.
     */
    private static int readZipFileEntryCount(RandomAccessFile fRaf) throws IOException {
        final int EOCD_SIG = 0x06054b50;
        final int EOCD_HDR_SIZE = 22;
        final int LFH_SIG = 0x04034b50;
        long eocdOffset;

        eocdOffset = fRaf.length() - EOCD_HDR_SIZE;
        if (eocdOffset < 0) {
            throw new ZipException("File too short to be a zip file: " + fRaf.length());
        }

        fRaf.seek(0);

        // The first four bytes must be a local file header; an archive that begins directly with
        // the end record, meaning it has no entries, is rejected.
        final int sig = Integer.reverseBytes(fRaf.readInt());
        if (sig == EOCD_SIG) {
            throw new ZipException("Empty zip archive not supported");
        }
        if (sig != LFH_SIG) {
            throw new ZipException("Not a zip archive");
        }

        // Search backwards for the End Of Central Directory. When a zip comment is
        // present the directory may start earlier.
        boolean foundEndSig = false;
        {
            // 65536 bytes back covers the longest possible archive comment (65535 bytes) that can
            // follow the record.
            long scanOffset = eocdOffset - 65536;
            if (scanOffset < 0) {
                scanOffset = 0;
            }

            while (eocdOffset >= scanOffset) {
                fRaf.seek(eocdOffset);
                if (Integer.reverseBytes(fRaf.readInt()) == EOCD_SIG) {
                    foundEndSig = true;
                    break;
                }
                eocdOffset--;
            }
        }

        if (!foundEndSig) {
            throw new ZipException("End Of Central Directory signature not found");
        }

        // Read the rest of the End Of Central Directory record.
        byte[] eocd = new byte[EOCD_HDR_SIZE - 4];
        // After the matching readInt the file pointer sits just past the signature, so these 18
        // bytes are the rest of the 22-byte record.
        fRaf.readFully(eocd);

        // Interpret the EOCD fields.
        // Unsigned short literal, per ZIP format spec
        int diskNumber = ((int)eocd[0] & 0xff) | (((int)eocd[1] & 0xff) << 8);
        int diskWithCentralDir = ((int)eocd[2] & 0xff) | (((int)eocd[3] & 0xff) << 8);
        int numEntries  = ((int)eocd[4] & 0xff) | (((int)eocd[5] & 0xff) << 8);
        int totalNumEntries = ((int)eocd[6] & 0xff) | (((int)eocd[7] & 0xff) << 8);
        // A multi-disk archive raises ZipException, which the caller counts as tampered.
        if (numEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDir != 0) {
            throw new ZipException("Spanned archives not supported");
        }

        return numEntries;
    }

    /**
     * Parses the certificate bytes as X.509 and returns the subject's distinguished name string;
     * bytes that do not parse raise RuntimeException.
     */
    public static String getCertSubjectDn(byte[] fCert) {
        X509Certificate cert;
        try {
            cert = (X509Certificate)(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(fCert)));
        } catch (CertificateException exception) {
            throw new RuntimeException(exception);
        }

        return cert.getSubjectDN().getName();
    }

    /**
     * Writes one debug line of fields separated by |: the message, the data URI, then key:value
     * for each String extra and key:Base64 for each byte[] extra; other extra types are left out.
     * Example: message "recv", no data, extra k="v" gives "recv|null|k:v|".
     */
    public static void printIntent(String fMessage, Intent fIntent) {
        Object obj;
        StringBuilder sb = new StringBuilder();
        sb.append(fMessage);
        sb.append("|");
        sb.append(fIntent.getDataString());
        sb.append("|");
        Bundle booo = fIntent.getExtras();
        if (booo != null) {
            for (String s : booo.keySet()) {
                obj = booo.get(s);
                if (obj instanceof String) {
                    sb.append(s);
                    sb.append(":");
                    sb.append((String) obj);
                    sb.append("|");
                } else if (obj instanceof byte[]) {
                    sb.append(s);
                    sb.append(":");
                    sb.append(Base64.encodeToString((byte[])obj));
                    sb.append("|");
                }
            }
        }
        XSLog.d(sb.toString());
    }
}
