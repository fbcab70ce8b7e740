package com.dalleria.mvaccine.crypto;

import android.os.Environment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Certificate storage functions.
 */
public final class CertificateStore implements NpkiPaths {

	public static void createDirectories(){
		
		File tempDir;
		
		// NPKI
		tempDir = new File("/sdcard/NPKI");
		if (!tempDir.exists())
			tempDir.mkdir();
		
		// NPKI/KISA
		tempDir = new File("/sdcard/NPKI/KISA");
		if (!tempDir.exists())
			tempDir.mkdir();
		
		// NPKI/yessign
		tempDir = new File("/sdcard/NPKI/yessign");
		if (!tempDir.exists())
			tempDir.mkdir();
		// NPKI/yessign/USER
		tempDir = new File("/sdcard/NPKI/yessign/USER");
		if (!tempDir.exists())
			tempDir.mkdir();
		
		// NPKI/SignKorea
		tempDir = new File("/sdcard/NPKI/SignKorea");
		if (!tempDir.exists())
			tempDir.mkdir();
		// NPKI/SignKorea/USER
		tempDir = new File("/sdcard/NPKI/SignKorea/USER");
		if (!tempDir.exists())
			tempDir.mkdir();

		
		
		// NPKI/KICA
		tempDir = new File("/sdcard/NPKI/KICA");
		if (!tempDir.exists())
			tempDir.mkdir();
		// NPKI/KICA/USER
		tempDir = new File("/sdcard/NPKI/KICA/USER");
		if (!tempDir.exists())
			tempDir.mkdir();

		
		
		// NPKI/CrossCert
		tempDir = new File("/sdcard/NPKI/CrossCert");
		if (!tempDir.exists())
			tempDir.mkdir();
		
		// NPKI/CrossCert/USER
		tempDir = new File("/sdcard/NPKI/CrossCert/USER");
		if (!tempDir.exists())
			tempDir.mkdir();

		
		// NPKI/TradeSign
		tempDir = new File("/sdcard/NPKI/TradeSign");
		if (!tempDir.exists())
			tempDir.mkdir();

		// NPKI/TradeSign/USER
		tempDir = new File("/sdcard/NPKI/TradeSign/USER");
		if (!tempDir.exists())
			tempDir.mkdir();

		
		tempDir = new File("");
		if (!tempDir.exists())
			tempDir.mkdir();
		
		// NPKI/NCASign/USER
		tempDir = new File("/sdcard/NPKI/NCASign/USER");
		if (!tempDir.exists())
			tempDir.mkdir();
		
	}
	
	
	public static Vector listAcceptableCerts(KSHsmNet ksHsmNet)throws CryptoException {
		if (!Environment.getExternalStorageState().equals(RecordCodec.decodeString(""))) {
			throw new CryptoException(SignedMessage.xorDecode(""));
		}
		createDirectories();
		
		String[] dirs;
		Vector certData = null;
		Vector acceptableCerts = null;
		Vector personalList = new Vector();
		acceptableCerts = new Vector();
		
		String rootString = "/sdcard/NPKI";
		
		File root = new File(rootString);
		dirs = root.list();
		
		for (int i=0;i<dirs.length;i++) {
			certData = listCertsIn(new StringBuilder().insert (0, RecordCodec.decodeString("")).append(dirs[i]).append("/").append("USER").toString());
			for (int k=0;k<certData.size();k++) {
				personalList.addElement(certData.elementAt(k));
			}
		}
			
		//Get my certificates and check which of my certs are acceptable.
		String the_name;
		for (int i=0;i<personalList.size();i++) {
			the_name = (((ValidityRecord)(personalList.elementAt(i))).getLabel());
				try {
					if (matchesPolicy(FileUtils.readFile(new StringBuilder().insert(0, the_name).append(SignedMessage.xorDecode("")).toString()),ksHsmNet) ) {
						acceptableCerts.addElement(
								new ValidityRecord(FileUtils.readFile(new StringBuilder().insert(0, the_name).append(RecordCodec.decodeString("")).toString()),the_name));
					} 
				} catch (Exception e) {
					e.printStackTrace();	
				}
		}
		return acceptableCerts;
	}
	
	public static Vector listCertsIn( String aDir) {
		File foo = new File(aDir);
		Vector ret = new Vector();
		String[] bar ;
		ValidityRecord acert;
		
		if (!foo.exists()) {
			return ret;
		}
		bar = foo.list();
		for (int i=0,until=bar.length;i<until;i++) {
			String withPath = new StringBuilder().insert (0, aDir).append("/").append( bar[i] ).toString();
			byte[] certData = null;
			try {
				certData = FileUtils.readFile(new StringBuilder().insert (0, withPath).append(RecordCodec.decodeString("")).toString());
				acert = new ValidityRecord(certData,withPath);
				ret.addElement(acert);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		return ret;
	}

	/**
	 * Get all user certificates found in the USER directories under /sdcard/NPKI.
	 * @return List of certificates (see @class ValidityRecord).
	 * @throws CryptoException if the external storage state does not match
	 */
	public static Vector listCerts() throws CryptoException {
		if (!Environment.getExternalStorageState().equals(SignedMessage.xorDecode(""))) {
			throw new CryptoException(RecordCodec.decodeString(""));
		}
		createDirectories();

		String[] dirs;
		Vector certData = null;
		Vector acceptableCerts = null;
		Vector personalList = new Vector();
		acceptableCerts = new Vector();
		
		String rootString = "/sdcard/NPKI";
		File root = new File(rootString);
		dirs = root.list();
		for (int i=0;i<dirs.length;i++) {
			certData = listCertsIn(new StringBuilder().insert (0, SignedMessage.xorDecode("")).append(dirs[i]).append("/").append("USER").toString());
			for (int k=0;k<certData.size();k++) {
				personalList.addElement(certData.elementAt(k));
			}
		}
		return personalList;
	}
	
	private static boolean matchesPolicy(byte[] message,KSHsmNet netHsm) throws CryptoException, UnsupportedEncodingException
	{
		int number_of_policies = netHsm.getNumberOfPolicy();

		DebugLog.logDebug(new StringBuilder().insert (0, RecordCodec.decodeString("")).append( number_of_policies).toString());

		if (number_of_policies==0) {
			return true;
		}

		MessageText txtMessage = new MessageText(message);
		byte[] policyInformation = txtMessage.extension.keyHolder.octets;
		String policyName = new StringBuilder().insert (0, txtMessage.getText()).append(SignedMessage.xorDecode("")).toString();
		byte[][] policyEntries = netHsm.getAcceptablelist();
	
		for (int i=0;i<number_of_policies;i++) {
			int positionOfSeperator  = 0;
			while ((positionOfSeperator < policyEntries[i].length) && (policyEntries[i][positionOfSeperator] != ';')) { positionOfSeperator++; }

			byte[] a = new byte[positionOfSeperator];
			byte[] b = new byte[policyEntries[i].length-positionOfSeperator-1];

			System.arraycopy(policyEntries[i],0,a,0,positionOfSeperator);
			System.arraycopy(policyEntries[i],positionOfSeperator+1,b,0,policyEntries[i].length-positionOfSeperator-1);

			String papa = new String(a);
			if ((papa.compareTo(policyName)==0) && FileUtils.bytesEqual(b,policyInformation)) {
				return true;
			}
		}
		return false;
	}

	
	
}
