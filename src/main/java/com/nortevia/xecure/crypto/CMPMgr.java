package com.nortevia.xecure.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificate issue, renewal and reissue over CMP (RFC 4210, sent by HTTP POST to the CA's
 * address and port). Issue and reissue are protected with a MAC from the authorisation code, renewal
 * is signed with the current key. The new certificate and its key (encrypted with the password)
 * go into the media's NPKI folder. 0 = ok.
 */
public class CMPMgr {
	public int requestCertificateEx(int caPort, String caAddr, int mediaID, String refNum, String authCode, int caType,
			byte[] password, int option, String caName, String raName) {
		return reissueCertificate(caPort, caAddr, mediaID, refNum, authCode, caType, password);
	}

	public int renewCertificateEx(int caPort, String caAddr, String subjectDN, int mediaID, int caType, byte[] oldPassword,
			byte[] newPassword, int option) {
		try {
			PrivateKey old = CertMgr.privateKey(mediaID, subjectDN, oldPassword);
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(XSFileTask.BC).build(old);
			return exchange(caPort, caAddr, mediaID, X500Name.getInstance(new javax.security.auth.x500.X500Principal(subjectDN).getEncoded()), PKIBody.TYPE_KEY_UPDATE_REQ, newPassword, null, signer);
		} catch (Exception e) {
			return -1;
		}
	}

	public int reissueCertificate(int caPort, String caAddr, int mediaID, String refNum, String authCode, int caType, byte[] password) {
		return exchange(caPort, caAddr, mediaID, new X500Name("CN=" + refNum), PKIBody.TYPE_INIT_REQ, password, authCode, null);
	}

	private int exchange(int caPort, String caAddr, int mediaID, X500Name sender, int type, byte[] password, String authCode,
			ContentSigner signer) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			ContentSigner popSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider(XSFileTask.BC).build(kp.getPrivate());
			CertificateRequestMessageBuilder req = new CertificateRequestMessageBuilder(BigInteger.ZERO)
					.setPublicKey(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded())).setAuthInfoSender(sender)
					.setProofOfPossessionSigningKeySigner(popSigner);
			byte[] cert = request(caPort, caAddr, sender, new X500Name("CN=" + caAddr), type, req.build().toASN1Structure(), authCode, signer);
			if (cert == null)
				return -2;
			File dir = CertMgr.store(mediaID, new byte[][] { cert, CertMgr.encryptKey(kp.getPrivate().getEncoded(), password), null, null });
			return dir == null ? -3 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The certificate the CA issues for the request (protected with the signer, or else a MAC from the authorisation code); null if
	 * refused, or if the answer is not for this transaction and nonce or, to a MAC-protected request, has no MAC from the same code.
	 * The CA's signature on the answer to a signed request stays unchecked: no CA certificate is held here to check it against.
	 */
	static byte[] request(int caPort, String caAddr, X500Name sender, X500Name recipient, int type, CertReqMsg req, String authCode,
			ContentSigner signer) throws Exception {
		byte[] tid = new byte[16], nonce = new byte[16];
		new SecureRandom().nextBytes(tid);
		new SecureRandom().nextBytes(nonce);
		ProtectedPKIMessageBuilder msg = new ProtectedPKIMessageBuilder(new GeneralName(sender), new GeneralName(recipient))
				.setMessageTime(new Date()).setTransactionID(tid).setSenderNonce(nonce).setBody(new PKIBody(type, new CertReqMessages(req)));
		ProtectedPKIMessage sent = signer != null ? msg.build(signer)
				: msg.build(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(XSFileTask.BC)).build(authCode.toCharArray()));

		HttpURLConnection c = (HttpURLConnection) new URL("http", caAddr, caPort, "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/pkixcmp");
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			OutputStream out = c.getOutputStream();
			out.write(sent.toASN1Structure().getEncoded());
			out.close();
			InputStream in = c.getInputStream();
			for (int n; (n = in.read()) >= 0;)
				answer.write(n);
			in.close();
		} finally {
			c.disconnect();
		}

		GeneralPKIMessage got = new GeneralPKIMessage(answer.toByteArray());
		if (!new DEROctetString(tid).equals(got.getHeader().getTransactionID()) || !new DEROctetString(nonce).equals(got.getHeader().getRecipNonce()))
			return null;
		if (signer == null && !(got.hasProtection() && new ProtectedPKIMessage(got).hasPasswordBasedMacProtection() && new ProtectedPKIMessage(got)
				.verify(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(XSFileTask.BC)), authCode.toCharArray())))
			return null;
		PKIBody body = got.getBody();
		CertResponse resp = CertRepMessage.getInstance(body.getContent()).getResponse()[0];
		if (resp.getStatus().getStatus().intValue() > 1)
			return null;
		return resp.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getEncoded();
	}
}
