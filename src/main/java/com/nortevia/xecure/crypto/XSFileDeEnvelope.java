/*
 * Reads a CMS EnvelopedData file, decrypts it for one recipient and writes the plaintext to the
 * output path: 0 on success, -2 when read gives null, -1 otherwise. The public methods only choose
 * the Recipient (a private key from CertMgr, or a password).
 */
package com.nortevia.xecure.crypto;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;

/** Decrypts a CMS EnvelopedData file with a certificate's key or a password. 0 = ok. */
public class XSFileDeEnvelope extends XSFileTask {
	public XSFileDeEnvelope(long sessionID) {
		super(sessionID);
	}

	public int deenvelopeFileWithCert(String in, String out, int mediaID, String subjectDN, byte[] password) {
		try {
			return deenvelope(in, out, new JceKeyTransEnvelopedRecipient(CertMgr.privateKey(mediaID, subjectDN, password)).setProvider(BC));
		} catch (Exception e) {
			return -1;
		}
	}

	public int deenvelopeFileWithPasswd(String in, String out, byte[] password) {
		return deenvelope(in, out, new JcePasswordEnvelopedRecipient(new String(password).toCharArray()).setProvider(BC));
	}

	private int deenvelope(String in, String out, Recipient recipient) {
		try {
			byte[] data = read(in);
			if (data == null)
				return -2;
			// The first RecipientInfo the recipient opens wins. A failing one is skipped, so when
			// none match the loop ends and -1 is returned.
			for (RecipientInformation r : new CMSEnvelopedData(data).getRecipientInfos()) {
				try {
					write(out, r.getContent(recipient));
					return 0;
				} catch (Exception e) {
					// not this recipient
				}
			}
		} catch (Exception e) {
			// not an enveloped file
		}
		return -1;
	}
}
