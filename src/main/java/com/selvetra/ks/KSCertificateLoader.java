/*
 * Finds, prepares and filters certificate files kept in NPKI and GPKI folder trees, either on
 * external storage or under the app's /data/data/<package> directory. Most public entry points
 * first call initDir to build the expected folder layout and copy signCert.der files from the APK
 * assets into each CA folder. They then scan each CA folder's USER subfolder, whose per-user
 * folders hold signCert.der and signPri.key, and the GPKI class2 folder for "_sig.cer"/"_sig.key"
 * pairs. Each file found becomes a KSCertificate. The static filter methods then narrow the
 * resulting Vector by issuer CN, issuer DN, policy OID or expiry, and getUserCertificate looks up
 * one certificate by subject DN.
 */
package com.selvetra.ks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * All shown members are static, so no per-instance state is shared between calls; storage location
 * is decided on each call from the external storage state.
 */
public class KSCertificateLoader implements CertificateSource {

    /**
     * Walks rootPath recursively and returns a KSCertificate for each ".der" file that is not
     * directly inside a known CA folder. Returns null, not an empty list, when rootPath cannot be
     * listed or is empty, so callers must null-check. IOException from KSUtil.readFile and
     * KSException from the KSCertificate constructor are not caught here, so one unreadable or
     * malformed file aborts the whole walk.
     */
    private static List collectCertificates(String rootPath) throws KSException, IOException {
        String[] fileList = new File(rootPath).list();
        if (fileList == null) {
            return null;
        }

        if (fileList.length == 0) {
            return null;
        }

        List certificates = new ArrayList();
        for (String entry : fileList) {
            String entryPath = rootPath + "/" + entry;

            // Subfolder results are merged depth-first, before the entry's own name is tested.
            if (new File(entryPath).isDirectory()) {
                List nestedCertificates = collectCertificates(entryPath);
                if (nestedCertificates != null) {
                    for (Object cert : nestedCertificates) {
                        certificates.add(cert);
                    }
                }
            }

            // contains, not endsWith, so "signCert.der" matches and so would a name like
            // "a.der.bak"; "signPri.key" never matches.
            if (entry.contains(".der")) {
                boolean excludeFromUserList = false;
                String parentName = new File(entryPath).getParentFile().getName();
                String[] rootNames = getKnownCaNames();

                // Certificates lying directly in a CA folder are CA certificates, not user certificates
                for (String rootName : rootNames) {
                    // Exact, case-sensitive comparison against the parent folder's name. For
                    // example, NPKI/yessign/signCert.der has parent "yessign" and is skipped,
                    // while NPKI/yessign/USER/<user>/signCert.der has the user folder as parent
                    // and is kept.
                    excludeFromUserList = excludeFromUserList || parentName.equals(rootName);
                }

                if (!excludeFromUserList) {
                    // The certificate is given its containing folder with a trailing slash as its
                    // path, not the file path itself.
                    certificates.add(new KSCertificate(KSUtil.readFile(entryPath), rootPath + "/"));
                }
            }
        }

        return certificates;
    }

    /**
     * Builds a new array on each call. These names must match the CA folder names that initDir
     * creates, or those CA certificates would be reported as user certificates.
     */
    private static String[] getKnownCaNames() {
        return new String[] {
                "KISA",
                "yessign",
                "SignKorea",
                "KICA",
                "CrossCert",
                "TradeSign",
                "NCASign"
        };
    }

    /**
     * Only the exact string "mounted" selects external storage; any other value selects the app
     * data directory. Example: ("app", "/NPKI/") gives "/data/data/<package>/NPKI/", and
     * ("mounted", "/NPKI") gives "<external storage>/NPKI/". path is appended as is, so it needs a
     * leading slash to get a separator.
     */
    public static String getAbsolutePath(String mountCheck, String path, Context context) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        if (!"mounted".equals(mountCheck)) {
            return "/data/data/" + context.getPackageName() + path;
        }

        return Environment.getExternalStorageDirectory().getPath() + path;
    }

    /**
     * Idempotent setup. Each folder is created only when it is missing, and each CA signCert.der
     * is copied from assets only when it is absent, so existing files are never overwritten.
     * mkdirs results are ignored, so a failure to create a folder shows up later as empty scans
     * rather than as an error here.
     */
    public static void initDir(String sdCardPath, Context context) {
        File dir = new File(sdCardPath + "/" + "NPKI");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Unlike the other CA folders, this one gets no USER subfolder, so the user-certificate
        // scans find nothing under it.
        File kisaDir = new File(sdCardPath + "/" + "NPKI" + "/" + "KISA");
        if (!kisaDir.exists()) {
            kisaDir.mkdirs();
        }

        // The asset is looked up at "NPKI/<CA>/signCert.der" and written to the same relative path
        // under sdCardPath, which is why the folder is created first.
        File kisaCert = new File(sdCardPath + "/" + "NPKI" + "/" + "KISA" + "/" + "signCert.der");
        if (!kisaCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/KISA");
        }

        // mkdirs on the USER path also creates the CA folder itself, which the following asset
        // copy relies on.
        File yessignUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "yessign" + "/" + "USER");
        if (!yessignUserDir.exists()) {
            yessignUserDir.mkdirs();
        }

        File yessignCert = new File(sdCardPath + "/" + "NPKI" + "/" + "yessign" + "/" + "signCert.der");
        if (!yessignCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/yessign");
        }

        File signKoreaUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "SignKorea" + "/" + "USER");
        if (!signKoreaUserDir.exists()) {
            signKoreaUserDir.mkdirs();
        }

        File signKoreaCert = new File(sdCardPath + "/" + "NPKI" + "/" + "SignKorea" + "/" + "signCert.der");
        if (!signKoreaCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/SignKorea");
        }

        File kicaUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "KICA" + "/" + "USER");
        if (!kicaUserDir.exists()) {
            kicaUserDir.mkdirs();
        }

        File kicaCert = new File(sdCardPath + "/" + "NPKI" + "/" + "KICA" + "/" + "signCert.der");
        if (!kicaCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/KICA");
        }

        File crossCertUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "CrossCert" + "/" + "USER");
        if (!crossCertUserDir.exists()) {
            crossCertUserDir.mkdirs();
        }

        File crossCertCert = new File(sdCardPath + "/" + "NPKI" + "/" + "CrossCert" + "/" + "signCert.der");
        if (!crossCertCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/CrossCert");
        }

        File tradeSignUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "TradeSign" + "/" + "USER");
        if (!tradeSignUserDir.exists()) {
            tradeSignUserDir.mkdirs();
        }

        File tradeSignCert = new File(sdCardPath + "/" + "NPKI" + "/" + "TradeSign" + "/" + "signCert.der");
        if (!tradeSignCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/TradeSign");
        }

        File ncaSignUserDir = new File(sdCardPath + "/" + "NPKI" + "/" + "NCASign" + "/" + "USER");
        if (!ncaSignUserDir.exists()) {
            ncaSignUserDir.mkdirs();
        }

        File ncaSignCert = new File(sdCardPath + "/" + "NPKI" + "/" + "NCASign" + "/" + "signCert.der");
        if (!ncaSignCert.exists()) {
            copyAssetCertificate(context, sdCardPath, "NPKI/NCASign");
        }

        // The GPKI tree gets only empty folders; no assets are copied into it.
        File gpkiDir = new File(sdCardPath + "/" + "GPKI");
        if (!gpkiDir.exists()) {
            gpkiDir.mkdirs();
        }

        File certificateDir = new File(sdCardPath + "/" + "GPKI" + "/" + "Certificate");
        if (!certificateDir.exists()) {
            certificateDir.mkdirs();
        }

        File class1Dir = new File(sdCardPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class1");
        if (!class1Dir.exists()) {
            class1Dir.mkdirs();
        }

        // class2 is the folder that loadGpkiCertificates is pointed at by the GPKI list methods.
        File class2Dir = new File(sdCardPath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
        if (!class2Dir.exists()) {
            class2Dir.mkdirs();
        }
    }

    /**
     * Copies one CA certificate out of the APK assets. Any IOException, including a missing asset,
     * is printed and swallowed, so initDir continues with the remaining CAs.
     */
    private static void copyAssetCertificate(Context context, String sdCardPath, String rootName) {
        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream is = assetManager.open(rootName + "/signCert.der");
            try {
                // The buffer is sized from available() and filled with a single read call.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                // The false argument is passed as the append flag.
                KSUtil.saveFileAppend(sdCardPath + "/" + rootName + "/signCert.der", buffer, false);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects user certificates from every NPKI/<CA>/USER folder. When external storage is
     * mounted, the external tree is scanned first and then the app data tree, so the result may
     * contain certificates from both places in that order. A failure while loading one CA folder
     * is caught and only skips that folder.
     */
    public static Vector getUserCertificateList(Context context) throws KSException {
        File nPKIDirectory;
        String[] userEntries;

        Vector userCertificates = new Vector();
        Vector fileUserCertificates = new Vector();

        Vector userLoadedCertificates = null;
        // External storage not mounted: only the app data directory is prepared and scanned.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir("/data/data/" + context.getPackageName(), context);

            userEntries = new File("/data/data/" + context.getPackageName() + "/NPKI").list();
            // Every entry of NPKI is treated as a CA folder. A missing USER subfolder simply
            // yields an empty Vector from loadCertificatesFromDir.
            for (String rootName1 : userEntries) {
                try {
                    userLoadedCertificates = loadCertificatesFromDir("/data/data/" + context.getPackageName() + "/NPKI/" + rootName1 + "/USER");
                    for (int k = 0; k < userLoadedCertificates.size(); ++k) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir(sdCardPath, context);
            nPKIDirectory = new File(sdCardPath + "/" + "NPKI");
            userEntries = nPKIDirectory.list();
            for (String userEntry : userEntries) {
                try {
                    userLoadedCertificates = loadCertificatesFromDir(sdCardPath + "/" + "NPKI" + "/" + userEntry + "/" + "USER");
                    for (int k = 0; k < userLoadedCertificates.size(); ++k) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
            // After the external scan, the app data tree is prepared and scanned as well, and its
            // certificates are appended.
            nPKIDirectory = new File("/data/data/" + context.getPackageName() + "/NPKI");
            initDir("/data/data/" + context.getPackageName(), context);

            userEntries = nPKIDirectory.list();
            for (String s : userEntries) {
                try {
                    userLoadedCertificates = loadCertificatesFromDir("/data/data/" + context.getPackageName() + "/NPKI/" + s + "/USER");
                    for (int k = 0; k < userLoadedCertificates.size(); ++k) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
        } else {
            throw new KSException("Error : No Certificate Saving Place");
        }
        return userCertificates;
    }

    /**
     * Same NPKI USER scan as getUserCertificateList, but rooted at the caller's basePath with no
     * storage-state check. The GPKI class2 certificates under that base are appended after the
     * NPKI ones.
     */
    public static Vector getUserCertificateListWithGpki(String basePath, Context context) throws KSException {
        File fileCertDirectory;
        String[] nPKIDirectoryList;

        Vector userCertificates = new Vector();
        Vector fileUserCertificates = new Vector();

        Vector userLoadedCertificates = null;
        initDir(basePath, context);
        fileCertDirectory = new File(basePath + "/" + "NPKI");

        nPKIDirectoryList = fileCertDirectory.list();
        for (String entry : nPKIDirectoryList) {
            try {
                userLoadedCertificates = loadCertificatesFromDir(basePath + "/" + "NPKI" + "/" + entry + "/" + "USER");
                for (int k = 0; k < userLoadedCertificates.size(); ++k) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            } catch (Exception ex) {
                userLoadedCertificates = new Vector();
            }
        }

        // A failure in the GPKI load is caught, so the NPKI certificates already gathered are
        // still returned.
        try {
            Vector loadedCertificates = null;
            loadedCertificates = loadGpkiCertificates(basePath + "/" + "GPKI" + "/" + "Certificate" + "/" + "class2");
            for (int k = 0; k < loadedCertificates.size(); ++k) {
                userCertificates.addElement(loadedCertificates.elementAt(k));
            }
        } catch (Exception e) {
            userLoadedCertificates = new Vector();
        }
        return userCertificates;
    }

    /**
     * Returns a possibly empty Vector, never null. A folder that does not exist yields no
     * certificates, and a file that fails to load is printed and skipped.
     */
    private static Vector loadGpkiCertificates(String certRoot) {
        File fileSearcher = new File(certRoot);
        Vector certificates = new Vector();
        if (fileSearcher.exists()) {
            String[] names = fileSearcher.list();
            for (String name : names) {
                // Any file whose name contains "_sig.cer" is taken as a signing certificate.
                if (name.indexOf("_sig.cer") != -1) {
                    String sigCertName = certRoot + "/" + name;
                    // The key path is derived by text replacement, e.g. ".../class2/abc_sig.cer"
                    // becomes ".../class2/abc_sig.key". replace changes every occurrence in the
                    // full path, not only the file name.
                    String sigKeyName = sigCertName.replace("_sig.cer", "_sig.key");

                    try {
                        byte[] certFile = KSUtil.readFile(sigCertName);
                        KSCertificate cert = new KSCertificate(certFile, certRoot, sigCertName, sigKeyName);
                        certificates.addElement(cert);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
        }
        return certificates;
    }

    /**
     * Keeps certificates whose issuer CN equals one of the "|"-separated names, ignoring case. A
     * null or empty filter returns the very same Vector that was passed in, not a copy.
     */
    public static Vector cnCertFilter(Vector certs, String cns) throws KSException {
        Vector collectData = new Vector();

        if (cns != null && !cns.equals("")) {
            // split takes a regex, so the pipe is escaped. Trailing empty pieces are dropped, so
            // "A|b" gives ["A","b"], while a filter of just "|" gives an empty array and the
            // method returns an empty Vector.
            String[] cnArray = cns.split("\\|");
            if (cnArray != null) {
                if (cnArray.length != 0) {
                    for (int i = 0; i < certs.size(); ++i) {
                        KSCertificate cert = (KSCertificate)certs.get(i);

                        // No break after a match, so a certificate matching two entries (e.g.
                        // "A|a") is added twice.
                        for (int j = 0; j < cnArray.length; ++j) {
                            if (cert.getIssuerCn().toLowerCase().equals(cnArray[j].toLowerCase())) {
                                collectData.add(cert);
                            }
                        }
                    }
                    return collectData;
                }
            }
        } else
            return certs;
        return collectData;
    }

    /**
     * Same matching scheme as cnCertFilter, but compared against the full issuer DN. Each string
     * must equal the DN exactly apart from case, with no trimming or DN normalisation.
     */
    public static Vector issuerCertFilter(Vector certs, String dns) throws KSException{
        Vector collectData = new Vector();
        if(dns != null && !dns.equals("")){
            String[] dnArray = dns.split("\\|");
            if(dnArray != null){
                if(dnArray.length != 0){

                    for(int i=0; i<certs.size(); i++){
                        KSCertificate cert = (KSCertificate)certs.get(i);
                        for(int j=0; j<dnArray.length; j++){
                            // Duplicate entries in dns add the same certificate more than once; a
                            // null or empty dns returns the input Vector itself.
                            if(cert.getIssuerDn().toLowerCase().equals(dnArray[j].toLowerCase())){
                                collectData.add(cert);
                            }
                        }
                    }
                    return collectData;
                }
            }
        } else
            return certs;

        return collectData;
    }

    /**
     * Keeps certificates whose policy OID string equals one of the "|"-separated OIDs, ignoring
     * case. A null or empty oids returns the input Vector unchanged, and "|" alone yields an empty
     * result.
     */
    public static Vector policyOidCertFilter(Vector certs, String oids) throws KSException{
        Vector collectData = new Vector();
        if(oids != null && !oids.equals("")){
            String[] oidArray = oids.split("\\|");
            if(oidArray != null){
                if(oidArray.length != 0){

                    for(int i=0; i<certs.size(); i++){
                        KSCertificate cert = (KSCertificate)certs.get(i);
                        for(int j=0; j<oidArray.length; j++){
                            if(cert.getOID().toLowerCase().equals(oidArray[j].toLowerCase())){
                                collectData.add(cert);
                            }
                        }
                    }
                    return collectData;
                }
            }
        } else
            return certs;

        return collectData;
    }

    /**
     * Returns a new Vector of the certificates whose isExpired() is false, keeping their original
     * order; the input Vector is not modified.
     */
    public static Vector FilterByExpiredTime(Vector certs) {
        Vector newCerts = new Vector();
        boolean isExpired = false;
        for (int i = 0; i < certs.size(); ++i) {
            isExpired = ((KSCertificate)certs.get(i)).isExpired();
            if (!isExpired) {
                KSCertificate cert = (KSCertificate)certs.get(i);
                newCerts.add(cert);
            }
        }
        return newCerts;
    }

    /**
     * For each path, prepares the folder layout and then collects all non-CA ".der" certificates
     * beneath it, concatenating the results in path order. Exceptions from collectCertificates
     * propagate and abort the whole call.
     */
    public static Iterable getCertificateList(Context context, String[] paths) throws KSException, IOException {
        List certificates = new ArrayList();

        for (String path : paths) {
            File pathDir = new File(path);
            // If the path itself ends in an NPKI folder, initDir is run on its parent, because
            // initDir appends "/NPKI" itself. Example: "/sdcard/NPKI/" has File name "NPKI" and
            // parent "/sdcard", so the layout lands in "/sdcard/NPKI" rather than in
            // "/sdcard/NPKI/NPKI".
            initDir("NPKI".equals(pathDir.getName()) ? pathDir.getParent() : path, context);
            // A null result (unlistable or empty folder) contributes nothing rather than failing.
            List collected = collectCertificates(path);
            if (collected != null) {
                for (Object certificate : collected) {
                    certificates.add(certificate);
                }
            }
        }
        return certificates;
    }

    /**
     * "app" is not "mounted", so this always resolves to "/data/data/<package>/NPKI/", and initDir
     * then prepares "/data/data/<package>".
     */
    public static Iterable getCertificateListfromApp(Context context) throws KSException, IOException {
        String appPath = getAbsolutePath("app", "/NPKI/", context);
        return getCertificateList(context, new String[] { appPath });
    }

    /**
     * This resolves to the external storage path plus "/NPKI/" without checking that storage is
     * actually mounted.
     */
    public static Iterable getCertificateListfromSDCard(Context context) throws KSException, IOException {
        String mounted = getAbsolutePath("mounted", "/NPKI/", context);
        return getCertificateList(context, new String[]{mounted});

    }

    /**
     * Returns the index of the first certificate in getUserCertificateList whose subject DN equals
     * certDN after lowercasing and trimming both sides. The index is only meaningful against a
     * list built the same way and in the same storage state. -301 means a null certDN or no match.
     */
    public static int getUserCertificate(String certDN, Context context) throws UnsupportedEncodingException, KSException {
        if (certDN == null) {
            return -301;
        }
        Vector certList = getUserCertificateList(context);
        for (int i = 0; i < certList.size(); i++) {
            KSCertificate cert = (KSCertificate) certList.elementAt(i);
            if (cert.getSubjectDn().toLowerCase().trim().equals(certDN.toLowerCase().trim()))
                return i;
        }
        return -301;
    }

    /**
     * Loads at most one certificate, the signCert.der from a single fixed CA folder under NPKI, in
     * whichever storage area the mount state selects. The returned Vector is empty when that file
     * is missing or fails to parse.
     */
    public static Vector getRootCertificateList(Context context) {
        KSCertificate rootCertificate;
        Vector rootCertificates = new Vector();
        String baseRootPath = null;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir("/data/data/" + context.getPackageName(), context);
            // A char is concatenated here, but because the left operand is already a String the
            // result is the same as using "/".
            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "KISA";
            rootCertificate = loadCertificate(baseRootPath);
            if (rootCertificate != null)
                rootCertificates.addElement(rootCertificate);
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir(sdCardPath, context);
            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "KISA";
            rootCertificate = loadCertificate(baseRootPath);
            if (rootCertificate != null) {
                rootCertificates.addElement(rootCertificate);
            }
        }
        return rootCertificates;
    }

    /**
     * Loads signCert.der from six CA folders under NPKI, in a fixed order, skipping any that are
     * missing or unparseable. Only one storage area is read, chosen by the mount state, so the
     * result holds at most six certificates.
     */
    public static Vector getCACertificateList(Context context) {
        KSCertificate certCA;
        Vector certCAList = new Vector();
        String baseRootPath = null;

        // Each loadCertificate call returns null on failure, so one bad CA file does not stop the
        // rest from loading.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir("/data/data/" + context.getPackageName(), context);
            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "SignKorea";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "yessign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "KICA";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "CrossCert";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "TradeSign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            baseRootPath = "/data/data/" + context.getPackageName() + '/' + "NPKI" + '/' + "NCASign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }

            return certCAList;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir(sdCardPath, context);
            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "SignKorea";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null)
                certCAList.addElement(certCA);

            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "yessign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null)
                certCAList.addElement(certCA);

            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "KICA";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null)
                certCAList.addElement(certCA);

            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "CrossCert";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null)
                certCAList.addElement(certCA);

            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "TradeSign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null)
                certCAList.addElement(certCA);

            baseRootPath = sdCardPath + '/' + "NPKI" + '/' + "NCASign";
            certCA = loadCertificate(baseRootPath);
            if (certCA != null) {
                certCAList.addElement(certCA);
            }
            return certCAList;
        }
        return certCAList;
    }

    /**
     * Gathers GPKI class2 certificates only; NPKI is not scanned. Unlike the NPKI methods it never
     * calls initDir, and a missing class2 folder simply gives no certificates.
     */
    public static Vector getGpkiUserCertificateList(Context context) throws KSException {
        File certDirectory;

        Vector userCertificates = new Vector();
        Vector fileUserCertificates = new Vector();

        Vector userLoadedCertificates = null;
        // When not mounted, only the app data class2 folder is read.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                userLoadedCertificates = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");
                for (int k = 0; k < userLoadedCertificates.size(); k++) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            } catch (Exception ex) {
                userLoadedCertificates = new Vector();
            }
        } else if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                userLoadedCertificates = loadGpkiCertificates(sdCardPath + "/" + "GPKI"
                        + "/" + "Certificate" + "/" + "class2");
                for (int k = 0; k < userLoadedCertificates.size(); k++) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            } catch (Exception ex) {
                userLoadedCertificates = new Vector();
            }
            // When mounted, the app data class2 folder is also read after the external one, so
            // certificates from both places are returned.
            certDirectory = new File("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");

            if (certDirectory.exists() == true) {
                try {
                    userLoadedCertificates = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");
                    for (int k = 0; k < userLoadedCertificates.size(); k++) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
        }
        return userCertificates;
    }

    /**
     * Combines NPKI USER certificates and GPKI class2 certificates. When storage is not mounted,
     * the app data tree is scanned and the method returns early. When mounted, the external tree
     * is scanned first and control then falls through to the app data scans below, so the result
     * covers both places.
     */
    public static Vector getUserCertificateListWithGpki(Context context)
            throws KSException {
        File fileCertDirectory;
        File certDirectory;

        Vector userCertificates = new Vector();
        Vector fileUserCertificates = new Vector();

        Vector userLoadedCertificates = null;
        // Within this branch, per-folder failures are caught and skipped, unlike the app-data
        // scans at the end of the method.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            initDir("/data/data/" + context.getPackageName(), context);
            fileCertDirectory = new File("/data/data/" + context.getPackageName() + "/NPKI");

            String[] nPKIDirectoryList = fileCertDirectory.list();
            for (String s : nPKIDirectoryList) {
                try {
                    userLoadedCertificates = loadCertificatesFromDir("/data/data/" + context.getPackageName() + "/NPKI/" + s + "/USER");
                    for (int k = 0; k < userLoadedCertificates.size(); k++) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
            try {
                userLoadedCertificates = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");
                for (int k = 0; k < userLoadedCertificates.size(); k++) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            } catch (Exception ex) {
                userLoadedCertificates = new Vector();
            }
            // This return keeps the app data tree from being scanned twice.
            return userCertificates;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            initDir(sdCardPath, context);
            fileCertDirectory = new File(sdCardPath + "/" + "NPKI");

            String[] nPKIDirectoryList = fileCertDirectory.list();
            for (String s : nPKIDirectoryList) {
                try {
                    userLoadedCertificates = loadCertificatesFromDir(sdCardPath + "/" + "NPKI" + "/" + s + "/" + "USER");
                    for (int k = 0; k < userLoadedCertificates.size(); k++) {
                        userCertificates.addElement(userLoadedCertificates.elementAt(k));
                    }
                } catch (Exception ex) {
                    userLoadedCertificates = new Vector();
                }
            }
            try {
                userLoadedCertificates = loadGpkiCertificates(sdCardPath + "/" + "GPKI"
                        + "/" + "Certificate" + "/" + "class2");
                for (int k = 0; k < userLoadedCertificates.size(); k++) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            } catch (Exception ex) {
                userLoadedCertificates = new Vector();
            }
        } else {
            throw new KSException("Error : No Certificate Saving Place");
        }
        // Reached only on the mounted path. The existence check runs before initDir, so an app
        // data NPKI folder that was never created is not created here.
        fileCertDirectory = new File("/data/data/" + context.getPackageName() + "/NPKI");
        if (fileCertDirectory.exists()) {
            initDir("/data/data/" + context.getPackageName(), context);

            String[] nPKIDirectoryList = fileCertDirectory.list();
            for (String s : nPKIDirectoryList) {
                // No try/catch around these loads, so an exception here propagates to the caller
                // and discards the certificates already collected.
                userLoadedCertificates = loadCertificatesFromDir("/data/data/" + context.getPackageName() + "/NPKI/" + s + "/USER");
                for (int k = 0; k < userLoadedCertificates.size(); k++) {
                    userCertificates.addElement(userLoadedCertificates.elementAt(k));
                }
            }
        }
        // The app data GPKI folder is read only if it already exists; it is not created here.
        certDirectory = new File("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");
        if (certDirectory.exists() == true) {
            userLoadedCertificates = loadGpkiCertificates("/data/data/" + context.getPackageName() + "/GPKI/Certificate/class2");
            for (int k = 0; k < userLoadedCertificates.size(); k++) {
                userCertificates.addElement(userLoadedCertificates.elementAt(k));
            }
        }
        return userCertificates;
    }

    /**
     * Loads certRoot/signCert.der as a CA certificate. The key name is the literal text "null",
     * not a null reference. Returns null when the file does not exist or the KSCertificate
     * constructor throws KSException.
     */
    private static KSCertificate loadCertificate(String certRoot) {
        String sigCertName = certRoot + "/signCert.der";

        File fileSearcher = new File(sigCertName);
        if (fileSearcher.exists()) {
            byte[] certFile = null;
            KSCertificate cert = null;
            try {
                // A read failure is only printed, and construction is still attempted with
                // certFile left null.
                certFile = KSUtil.readFile(sigCertName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                cert = new KSCertificate(certFile, certRoot, sigCertName, "null");
                return cert;
            } catch (KSException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Treats each entry of certRoot as a per-user folder holding signCert.der and signPri.key.
     * Returns an empty Vector when certRoot is missing or not a directory.
     */
    private static Vector loadCertificatesFromDir(String certRoot) {
        Vector certificates = new Vector();
        File fileSearcher = new File(certRoot);
        if ((fileSearcher.exists()) && (fileSearcher.isDirectory())) {
            String[] names = fileSearcher.list();
            // Any exception for one entry, such as a missing signCert.der or a plain file where a
            // folder was expected, is printed and that entry is skipped, so the remaining users
            // still load.
            for (int i = 0; i < names.length; i++) {
                String userRoot = certRoot + "/" + names[i];
                try {
                    String sigCertName = userRoot + "/signCert.der";
                    String sigKeyName = userRoot + "/signPri.key";

                    // Only the certificate bytes are read here; the key path is passed to
                    // KSCertificate as text.
                    byte[] certFile = KSUtil.readFile(sigCertName);
                    KSCertificate cert = new KSCertificate(certFile, userRoot, sigCertName, sigKeyName);
                    certificates.addElement(cert);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
        return certificates;
    }
}
