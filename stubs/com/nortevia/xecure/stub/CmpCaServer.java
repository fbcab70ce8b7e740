/*
 * Stand-in for the CA that com.nortevia.xecure.crypto.CMPMgr talks to (the page names its address
 * to XecureWeb.requestCertificate). CMP messages by HTTP POST on 127.0.0.1: an initialisation
 * request (sender CN = reference number, MAC from the authorisation code) gets a certificate for the
 * subject registered under that reference number; a key update request gets one for its sender.
 * Certificates are signed by the stand-in's own test CA (caCert). The answer carries the request's
 * transaction ID and, as recipNonce, its senderNonce; it is MAC-protected with the authorisation code
 * (unprotected for an unknown reference number), or signed by caCert's key for a key update.
 */
package com.nortevia.xecure.stub;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.cmp.*;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

public class CmpCaServer {
	static final Provider BC = new BouncyCastleProvider();
	/** reference number -> { authorisation code, subject DN } */
	public final Map<String, String[]> refs = new ConcurrentHashMap<String, String[]>();
	public final X509Certificate caCert;
	private final KeyPair caKey;
	private final HttpServer server;

	public CmpCaServer(int port) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		caKey = g.generateKeyPair();
		X500Name ca = name("CN=Stub CMP CA,O=yessign,C=KR");
		caCert = issue(ca, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), ca);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			byte[] answer;
			try {
				answer = answer(PKIMessage.getInstance(x.getRequestBody().readAllBytes()));
			} catch (Exception e) {
				answer = new byte[0];
			}
			x.sendResponseHeaders(answer.length > 0 ? 200 : 400, answer.length > 0 ? answer.length : -1);
			x.getResponseBody().write(answer);
			x.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private byte[] answer(PKIMessage req) throws Exception {
		X500Name sender = X500Name.getInstance(req.getHeader().getSender().getName());
		int type = req.getBody().getType();
		X500Name subject = sender;
		boolean ok = type == PKIBody.TYPE_KEY_UPDATE_REQ;
		String[] ref = null;
		if (type == PKIBody.TYPE_INIT_REQ) {
			ref = refs.get(IETFUtils.valueToString(sender.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
			ProtectedPKIMessage pm = new ProtectedPKIMessage(new GeneralPKIMessage(req));
			ok = ref != null && pm.hasPasswordBasedMacProtection()
					&& pm.verify(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC)), ref[0].toCharArray());
			subject = ref == null ? subject : name(ref[1]);
		}
		CertReqMsg m = CertReqMessages.getInstance(req.getBody().getContent()).toCertReqMsgArray()[0];
		CertResponse resp = ok
				? new CertResponse(m.getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(
						new CMPCertificate(new X509CertificateHolder(issue(subject, m.getCertReq().getCertTemplate().getPublicKey(),
								X500Name.getInstance(caCertName())).getEncoded()).toASN1Structure()))), null)
				: new CertResponse(m.getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.rejection));
		PKIBody body = new PKIBody(type == PKIBody.TYPE_INIT_REQ ? PKIBody.TYPE_INIT_REP : PKIBody.TYPE_KEY_UPDATE_REP,
				new CertRepMessage(null, new CertResponse[] { resp }));
		if (type == PKIBody.TYPE_INIT_REQ && ref == null)
			return new PKIMessage(new PKIHeader(PKIHeader.CMP_2000, req.getHeader().getRecipient(), req.getHeader().getSender()), body).getEncoded();
		ProtectedPKIMessageBuilder rep = new ProtectedPKIMessageBuilder(req.getHeader().getRecipient(), req.getHeader().getSender()).setMessageTime(new Date())
				.setTransactionID(req.getHeader().getTransactionID().getOctets()).setRecipNonce(req.getHeader().getSenderNonce().getOctets()).setBody(body);
		return (ref != null ? rep.build(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(BC)).build(ref[0].toCharArray()))
				: rep.addCMPCertificate(new X509CertificateHolder(caCert.getEncoded())).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())))
				.toASN1Structure().getEncoded();
	}

	/** As the JDK reads an RFC 2253 name (BC's X500Name keeps the written order). */
	static X500Name name(String dn) {
		return X500Name.getInstance(new javax.security.auth.x500.X500Principal(dn).getEncoded());
	}

	private byte[] caCertName() {
		return caCert.getSubjectX500Principal().getEncoded();
	}

	private X509Certificate issue(X500Name subject, org.bouncycastle.asn1.x509.SubjectPublicKeyInfo key, X500Name issuer) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(now), new Date(now - 3600000L),
				new Date(now + 365 * 86400000L), subject, key);
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
	}

	/** java ... CmpCaServer [port] (default 8290, the port stubs/xecure/bridge.html names); reference 12345678, code ABCD-EFGH-IJKL */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8290);
	}

	public static CmpCaServer start(int port) throws Exception {
		CmpCaServer ca = new CmpCaServer(port);
		ca.refs.put("12345678", new String[] { "ABCD-EFGH-IJKL", "CN=Stub User,OU=personal4IB,O=yessign,C=KR" });
		return ca;
	}
}
