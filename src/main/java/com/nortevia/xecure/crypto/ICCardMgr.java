/*
 * Drives a smart card over an NFC IsoDep link through TokenControl, to load a certificate and RSA
 * key held as files onto the card, to have the card generate a key pair and store a newly issued
 * certificate, and to sign data into PKCS#7. Each card method builds a TokenControl from the given
 * IsoDep and connects. It then sends a fixed series of requests as Bundles keyed by
 * REQUEST_ACTION, reading RESULT_CODE from a reply Bundle, where "0000" means success. The card
 * steps must run in order: PIN check first, then MTKAuth mutual authentication where used, then
 * key, certificate or signing commands. Results come back as pipe-joined strings and are also kept
 * in instance fields, so one instance carries state from one call to the next.
 */
package com.nortevia.xecure.crypto;

import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.tmonet.mobiletoken.auth.MTKAuth;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;
import kr.or.kftc.smartcard.SecurityToken;

public class ICCardMgr {
	/**
	 * Built from SecurityToken, so it holds that class's simple name rather than this class's.
	 */
	final String TAG = SecurityToken.class.getSimpleName();

	// 변수 정의
	private TokenControl mToken = null;
	/**
	 * Set from the argument at the start of every card method, before the token is built from it.
	 */
	private IsoDep isoDep;

	/**
	 * Holds the card's RESULT_CODE. It stays "1111" only until a card result is read. After that
	 * it holds the last RESULT_CODE, even one from an earlier call.
	 */
	private String ErrorCode = "1111";
	/**
	 * Text of the last failure: the card's ERROR_MESSAGE, MTKAuth's message for a failed mutual
	 * authentication, or a local text.
	 */
	private String ErrorMessage = null;
	/**
	 * Last error string handed back to the caller, usually "code|message", or
	 * "code|message|retries" after a failed PIN check.
	 */
	private String ErrorFinal = null;

	/**
	 * MODULUS and EXPONENT hold the key-pair reply of requestICCardCertificate, and PUBLICKEY
	 * holds the public key CoreWrapper builds from them; they stay set after the call returns.
	 */
	private byte[] MODULUS = null;
	private byte[] EXPONENT = null;
	private byte[] PUBLICKEY = null;
	private byte[] MESSAGE = null;
	/**
	 * DER certificate returned by CoreWrapper.requestICCertificate; it is then pushed to the card
	 * under KEY_INDEX.
	 */
	private byte[] CERTIFICATEDER = null;
	private byte[] mSignData = null;
	/**
	 * Certificate bytes read back from the card by encodePKCS7 and passed to pkcs7Final.
	 */
	private byte[] aPublicCert = null;
	/**
	 * Random value from CoreWrapper.getVIDRandom, written to the card with PUT_CERTIFICATE_R after
	 * a certificate is pushed.
	 */
	private byte[] aVidRandom = null;
	/**
	 * RETRY_COUNT from the last failed VERIFY_PIN reply, appended as the third field of the error
	 * string.
	 */
	private int mRetryCounter = 0;

	/**
	 * Card key slot from GENERATE_KEY_PAIR, reused as CERTIFICATE_INDEX for the signature,
	 * certificate and random steps of the same call.
	 */
	private int KEY_INDEX;

	/**
	 * Pure delegation to CoreWrapper with no card access, so it needs no IsoDep or connection.
	 */
	public String makeCertificateListFromByteArray(byte[] uSrcCert, int uSrcCertLen) {
		return CoreWrapper.makeCertificateListFromByteArray(uSrcCert, uSrcCertLen);
	}

	/**
	 * IC 카드에 파일로 저장된 인증서, 개인키를 저장함
	 * 
	 * @return ErrorCode|KEY_INDEX 성공 결과, ErrorCode|ErrorDesc 오류 결과, null 카드 연결 실패
	 */
	public String copyCertToICCard(IsoDep isoDep, byte[] aYessignDN, XDetailData aPasswdData, byte[] aPasswdKDFParam, int aCertType, byte aKeyLen,
			byte aPublicExpirePeriod, byte aCertIndex, String aAuthParam, int aAuthParamType) {
		// Every card method begins the same way, and the stored link is only read again to build
		// the token below.
		this.isoDep = isoDep;

		try {

			if (this.isoDep != null) {
				// When isoDep is null no new token is built, so mToken keeps whatever an earlier
				// call left there, and the null return below happens only if no call has set it
				// yet.
				mToken = new TokenControl(this.isoDep);
			}

			if (mToken == null) {
				return null;
			}

			// A failed Connect returns null, the same as a missing token, so callers cannot tell
			// the two apart; the finally block still calls Disconnect.
			boolean success = mToken.Connect();
			if (success) {
				// Both Bundles are reused for every command of this call. args keeps each key put
				// earlier, so later requests also carry the PIN and any key parts already added,
				// and only keys put again are replaced.
				Bundle args = new Bundle();
				Bundle out = new Bundle();

				// 1) VERIFY_PIN
				args.putString("REQUEST_ACTION", "VERIFY_PIN");
				// The aYessignDN bytes are what the card checks as the PIN.
				args.putByteArray("PIN", aYessignDN);
				mToken.Transmit(args, out);
				// Bundle.getString gives null when RESULT_CODE is absent, so equals would throw
				// and the catch block would return the generic error text.
				ErrorCode = out.getString("RESULT_CODE");
				if (ErrorCode.equals("0000")) {

					// 2) mutual authentication
					MTKAuth aAuth = new MTKAuth(mToken, aAuthParam, aAuthParamType);
					
					// Mutual authentication runs on the same connected token and must pass before
					// any key material is read or sent; a non-zero code ends the call.
					long errCode = aAuth.mutualAuthenticate();
					if (errCode != 0L) {
						ErrorMessage = aAuth.getErrorMessage(errCode);
						// The long code is cast to int before joining, so a code of 5 gives "5|"
						// followed by MTKAuth's message for it.
						ErrorFinal = String.valueOf((int) errCode) + "|" + ErrorMessage;
						return ErrorFinal;
					} else {
						// Index 7 of the password data gives the string CoreWrapper uses to pick
						// the exported certificate and key of type aCertType.
						String yessignDN = aPasswdData.getValue(7);
						
						byte[] signCert = CoreWrapper.getExportRawSignCert(aCertType, yessignDN);
						byte[] signKey = CoreWrapper.getExportRawSignKey(aCertType, yessignDN);
						// An empty certificate or key ends the call; a null array would throw and
						// end in the catch block instead.
						if ((signCert.length < 1) || (signKey.length < 1)) {
							ErrorFinal = "인증서 파일 가져오기 에러";
							return ErrorFinal;
						}
	
						// The private key comes back as one pipe-joined string of hex fields,
						// decoded with the caller's KDF parameter.
						String getPrivKeyString = CoreWrapper.decodePrivKey(signKey, aPasswdKDFParam);
						
						// The KDF parameter array goes to XUtil.resetByteArray straight after
						// decoding, before the result is checked, so this also happens when
						// decoding failed.
						if (aPasswdKDFParam != null) {
							byte[][] dummy4 = { aPasswdKDFParam };
							XUtil.resetByteArray(dummy4);
						}
	
						if (getPrivKeyString == null || getPrivKeyString.length() < 1) {
							ErrorFinal = "decodePrivKey error";
							return ErrorFinal;
						} else {
							// At least seven fields are needed; they are taken in order and later
							// sent as MODULUS, PRIVATE_EXPONENT, CRT_PRIME1, CRT_PRIME2,
							// CRT_EXPONENT1, CRT_EXPONENT2 and CRT_COEFFICIENT.
							String[] separated = getPrivKeyString.split("\\|");
							if (separated.length < 7) {
								ErrorFinal = "decodePrivKey error";
								return ErrorFinal;
							}
							String modulusString = separated[0];
							byte[] modulus = null;
							if (modulusString != null) {
								// aKeyLen 18 raises the length limit from 256 to 512 hex chars. A
								// shorter string gets a single "00" prefix, so a 510-char modulus
								// becomes 512 chars, or 256 bytes; a 508-char one becomes 510
								// chars, since only one byte is ever added.
								if (aKeyLen == 18) {
									if (modulusString.length() < 512) {
										modulusString = "00" + modulusString;
									}
								} else {
									if (modulusString.length() < 256) {
										modulusString = "00" + modulusString;
									}
								}
								modulus = XUtil.hexStringToByteArray(modulusString);
	
								String privExpString = separated[1];
								byte[] privExp = null;
								if (privExpString != null) {
									if (aKeyLen == 18) {
										if (privExpString.length() < 512) {
											privExpString = "00" + privExpString;
										}
									} else {
										if (privExpString.length() < 256) {
											privExpString = "00" + privExpString;
										}
									}
									privExp = XUtil.hexStringToByteArray(privExpString);
									String crtPrime1String = separated[2];
									byte[] crtPrime1 = null;
	
									if (crtPrime1String != null) {
										// The CRT parts use half the modulus limits, 256 or 128
										// hex chars, that is 128 or 64 bytes, with the same single
										// "00" prefix when short.
										if (aKeyLen == 18) {
											if (crtPrime1String.length() < 256) {
												crtPrime1String = "00" + crtPrime1String;
											}
										} else {
											if (crtPrime1String.length() < 128) {
												crtPrime1String = "00" + crtPrime1String;
											}
										}
										crtPrime1 = XUtil.hexStringToByteArray(crtPrime1String);
	
										String crtPrime2String = separated[3];
										byte[] crtPrime2 = null;
	
										if (crtPrime2String != null) {
											if (aKeyLen == 18) {
												if (crtPrime2String.length() < 256) {
													crtPrime2String = "00" + crtPrime2String;
												}
											} else {
												if (crtPrime2String.length() < 128) {
													crtPrime2String = "00" + crtPrime2String;
												}
											}
											crtPrime2 = XUtil.hexStringToByteArray(crtPrime2String);
	
											String crtExp1String = separated[4];
											byte[] crtExp1 = null;
	
											if (crtExp1String != null) {
												if (aKeyLen == 18) {
													if (crtExp1String.length() < 256) {
														crtExp1String = "00" + crtExp1String;
													}
												} else {
													if (crtExp1String.length() < 128) {
														crtExp1String = "00" + crtExp1String;
													}
												}
												crtExp1 = XUtil.hexStringToByteArray(crtExp1String);
	
												String crtExp2String = separated[5];
												byte[] crtExp2 = null;
	
												if (crtExp2String != null) {
													if (aKeyLen == 18) {
														if (crtExp2String.length() < 256) {
															crtExp2String = "00" + crtExp2String;
														}
													} else {
														if (crtExp2String.length() < 128) {
															crtExp2String = "00" + crtExp2String;
														}
													}
													crtExp2 = XUtil.hexStringToByteArray(crtExp2String);
	
													String crtCoefficientString = separated[6];
													byte[] crtCoefficient = null;
	
													if (crtCoefficientString != null) {
														if (aKeyLen == 18) {
															if (crtCoefficientString.length() < 256) {
																crtCoefficientString = "00" + crtCoefficientString;
															}
														} else {
															if (crtCoefficientString.length() < 128) {
																crtCoefficientString = "00" + crtCoefficientString;
															}
														}
														crtCoefficient = XUtil.hexStringToByteArray(crtCoefficientString);
	
														// Public Key
														String getPubKeyString = CoreWrapper.decodePubKey(signCert);
	
														// The public key is decoded from the certificate
														// bytes, not from the key file, into at least two
														// pipe-joined fields: modulus then exponent.
														if (getPubKeyString == null || getPubKeyString.length() < 1) {
															ErrorFinal = "decodePubKey error";
															return ErrorFinal;
														}
														String[] separatedPubKey = getPubKeyString.split("\\|");
														if (separatedPubKey.length < 2) {
															ErrorFinal = "decodePubKey error";
															return ErrorFinal;
														}
														String pubModulusString = separatedPubKey[0];
														byte[] pubModulus = null;
														if (pubModulusString != null) {
															// Here the 512 or 256 char limit depends on
															// aPublicExpirePeriod equal to 64, not on aKeyLen;
															// that same byte is later sent as KEY_LENGTH.
															if (aPublicExpirePeriod == 64) {
																if (pubModulusString.length() < 512) {
																	pubModulusString = "00" + pubModulusString;
																}
															} else {
																if (pubModulusString.length() < 256) {
																	pubModulusString = "00" + pubModulusString;
																}
															}
															pubModulus = XUtil.hexStringToByteArray(pubModulusString);
	
															String pubExpString = separatedPubKey[1];
															byte[] pubExp = null;
	
															if (pubExpString != null) {
																// An exponent under 8 hex chars gets one "00" byte,
																// so "010001" becomes "00010001", four bytes.
																if (pubExpString.length() < 8) {
																	pubExpString = "00" + pubExpString;
																}
															}
															pubExp = XUtil.hexStringToByteArray(pubExpString);
	
															// Only the five CRT arrays are checked here;
															// modulus, private exponent and the public parts are
															// not part of this test.
															if ((crtPrime1 == null) || (crtPrime2 == null) || (crtExp1 == null) || (crtExp2 == null) || (crtCoefficient == null)) {
																// fail to decode priv/pub key
																ErrorFinal = "공개키 또는 개인기 decode 에 실패하였습니다.";
																return ErrorFinal;
															} else {
																int keyIndex;
	
																// 3. PRIVATE KEY STORAGE COMMAND
																args.putString("REQUEST_ACTION", "STORE_PRIVATE_KEY");
																args.putByte("KEY_TYPE_LENGTH", aKeyLen);
																// Modulus and private exponent go to the card only
																// when aKeyLen is below 17; with 17 or 18 the card
																// gets the CRT parts alone.
																if(aKeyLen < 17){
																	args.putByteArray("MODULUS", modulus);
																	args.putByteArray("PRIVATE_EXPONENT", privExp);
																}
																args.putByteArray("CRT_PRIME1", crtPrime1);
																args.putByteArray("CRT_PRIME2", crtPrime2);
																args.putByteArray("CRT_EXPONENT1", crtExp1);
																args.putByteArray("CRT_EXPONENT2", crtExp2);
																args.putByteArray("CRT_COEFFICIENT", crtCoefficient);

																// The card stores the private key and, on "0000",
																// replies with the KEY_INDEX that links the public
																// key and certificate to it.
																mToken.Transmit(args, out);
	
																ErrorCode = out.getString("RESULT_CODE");
	
																if (ErrorCode.equals("0000")) {
	
																	// 4. PRIVATE KEY STORAGE Return
																	keyIndex = out.getInt("KEY_INDEX");
	
																	// 5. PUBLIC KEY STORAGE
																	// COMMAND
																	args.putString("REQUEST_ACTION", "STORE_PUBLIC_KEY");
																	// The public key goes into the slot the private key
																	// just got. Since args is reused, this request still
																	// carries the CRT entries, and MODULUS is replaced
																	// by the certificate's modulus.
																	args.putInt("KEY_INDEX", keyIndex);
																	args.putByte("KEY_LENGTH", aPublicExpirePeriod);
																	//2048에서도 modulus 를 보내야한다.
																	args.putByteArray("MODULUS", pubModulus);
																	args.putByteArray("PUBLIC_EXPONENT", pubExp);
																	mToken.Transmit(args, out);
																	ErrorCode = out.getString("RESULT_CODE");
	
																	if (!ErrorCode.equals("0000")) {
																		// STORAGE PUBLIC KEY
																		// ERROR
																		ErrorMessage = out.getString("ERROR_MESSAGE");
																		ErrorFinal = ErrorCode + "|" + ErrorMessage;
																		return ErrorFinal;
	
																	}
	
																	// PUSH CERTIFICATE
																	args.putString("REQUEST_ACTION", "PUSH_CERTIFICATE");
																	// The certificate uses the same slot number as the
																	// key pair, with aCertIndex sent as its type and the
																	// raw certificate length sent ahead of the bytes.
																	args.putInt("CERTIFICATE_INDEX", keyIndex);
																	args.putByte("CERTIFICATE_TYPE", aCertIndex);
																	args.putInt("CERTIFICATE_LENGTH", signCert.length);
																	args.putByteArray("CERTIFICATE", signCert);
																	mToken.Transmit(args, out);
																	ErrorCode = out.getString("RESULT_CODE");
	
																	if (ErrorCode.equals("0000")) {
	
																		// The success string joins the code and slot, such
																		// as "0000|3" for slot 3, and that joined text is
																		// also left in the ErrorCode field.
																		ErrorCode = ErrorCode + "|" + String.valueOf(keyIndex);
	
																		//하기에서 disconnect를 해줘야 한다.
																		if(mToken != null){
																			// The token is disconnected here and again by the
																			// finally block on this same return.
																			mToken.Disconnect();
																		}
																		return ErrorCode;
																	} else {
																		// STORAGE
																		// CERTIFICATE
																		// ERROR
																		ErrorMessage = out.getString("ERROR_MESSAGE");
																		ErrorFinal = ErrorCode + "|" + ErrorMessage;
																		return ErrorFinal;
																	}
																} else {
																	// STORAGE PRIVATE
																	// KEY ERROR
																	ErrorMessage = out.getString("ERROR_MESSAGE");
																	ErrorFinal = ErrorCode + "|" + ErrorMessage;
																	return ErrorFinal;
																}
															}
														} else {
															ErrorFinal = "decodePubKey error";
															return ErrorFinal;
														}
													} else {
														ErrorFinal = "decodePriKey error";
														return ErrorFinal;
													}
												} else {
													ErrorFinal = "decodePriKey error";
													return ErrorFinal;
												}
											} else {
												ErrorFinal = "decodePriKey error";
												return ErrorFinal;
											}

										} else {
											ErrorFinal = "decodePriKey error";
											return ErrorFinal;
										}
									} else {
										ErrorFinal = "decodePriKey error";
										return ErrorFinal;
									}
								} else {
									ErrorFinal = "decodePriKey error";
									return ErrorFinal;
								}
							}else{
								ErrorFinal = "decodePriKey error";
								return ErrorFinal;
							}
						}
					}
				} else {
					// A failed PIN check returns "code|message|retries"; Bundle.getInt yields 0
					// when RETRY_COUNT is absent.
					ErrorMessage = out.getString("ERROR_MESSAGE");
					mRetryCounter = out.getInt("RETRY_COUNT");
					ErrorFinal = ErrorCode + "|" + ErrorMessage + "|" + String.valueOf(mRetryCounter);
					return ErrorFinal;
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			// Any exception, including a missing RESULT_CODE or null key arrays, collapses into
			// this one fixed string, and the exception detail is dropped.
			ErrorFinal = "copyCertToICCard Error";
			return ErrorFinal;
		} finally {
			// Runs on every exit once mToken is set, including a failed Connect and each early
			// error return.
			if(mToken != null){
				mToken.Disconnect();
			}
		}
	}

	/*
	 * transkey 비밀번호 KDF 로 개인키를 복호화하여 IC 카드에 인증서, 개인키를 저장함
	 */
	public String copyCertToICCardWithTranskey(IsoDep isoDep, byte[] aYessignDN, XDetailData aPasswdData, int aCertType, byte aKeyLen, byte aPublicExpirePeriod,
			byte aCertIndex, byte[] aPasswdKDFParam, String aTranskeyPasswdKDFParam, String aAuthParam, int aAuthParamType) {
		// Same steps and return strings as copyCertToICCard; only the private-key decoding
		// differs, and the mutual-authentication outcome is tested in the other order.
		this.isoDep = isoDep;
		try {
			if (this.isoDep != null) {
				mToken = new TokenControl(this.isoDep);
			}
			
			if (mToken == null) {
				return null;
			}

			boolean success = mToken.Connect();
			if (success) {
				Bundle args = new Bundle();
				Bundle out = new Bundle();

				// 1) VERIFY_PIN
				args.putString("REQUEST_ACTION", "VERIFY_PIN");
				args.putByteArray("PIN", aYessignDN);
				mToken.Transmit(args, out);
				ErrorCode = out.getString("RESULT_CODE");
				if (ErrorCode.equals("0000")) {

					// mutual authentication
					MTKAuth aAuth;
					
					aAuth = new MTKAuth(mToken, aAuthParam, aAuthParamType);

					long errCode = aAuth.mutualAuthenticate();
					// On success the export and key steps run; any non-zero code falls to the else
					// at the end, which returns "code|message".
					if ( errCode == 0L) {
						
						String yessignDN = aPasswdData.getValue(7);
						
						byte[] signCert = CoreWrapper.getExportRawSignCert(aCertType, yessignDN);
						byte[] signKey = CoreWrapper.getExportRawSignKey(aCertType, yessignDN);
						if ((signCert.length < 1) || (signKey.length < 1)) {
							ErrorFinal = "인증서 파일 가져오기 에러";
							return ErrorFinal;
						}

						// Decoding takes both the byte KDF parameter and the transkey KDF string;
						// the result has the same pipe-joined seven-field layout.
						String getPrivKeyString = CoreWrapper.decodePrivKeyWithKDF(signKey, aPasswdKDFParam, aTranskeyPasswdKDFParam);
						
						// Only the byte parameter is handed to resetByteArray; the transkey string
						// is a String and is left as is.
						if (aPasswdKDFParam != null) {
							byte[][] dummy4 = { aPasswdKDFParam };
							XUtil.resetByteArray(dummy4);
						}

						if (getPrivKeyString == null || getPrivKeyString.length() < 1) {
							ErrorFinal = "decodePrivKey error";
							return ErrorFinal;
						} else {
							String[] separated = getPrivKeyString.split("\\|");
							if (separated.length < 7) {
								ErrorFinal = "decodePrivKey error";

								return ErrorFinal;
							}
							String modulusString = separated[0];
							byte[] modulus = null;
							if (modulusString != null) {
								// Same padding rule as the other copy method: 512 or 256 hex chars
								// for the modulus and private exponent, one "00" byte added when
								// short.
								if (aKeyLen == 18) {
									if (modulusString.length() < 512) {
										modulusString = "00" + modulusString;
									}
								} else {
									if (modulusString.length() < 256) {
										modulusString = "00" + modulusString;
									}
								}
								modulus = XUtil.hexStringToByteArray(modulusString);

								String privExpString = separated[1];
								byte[] privExp = null;
								if (privExpString != null) {
									if (aKeyLen == 18) {
										if (privExpString.length() < 512) {
											privExpString = "00" + privExpString;
										}
									} else {
										if (privExpString.length() < 256) {
											privExpString = "00" + privExpString;
										}
									}
									privExp = XUtil.hexStringToByteArray(privExpString);
									String crtPrime1String = separated[2];
									byte[] crtPrime1 = null;

									if (crtPrime1String != null) {
										if (aKeyLen == 18) {
											if (crtPrime1String.length() < 256) {
												crtPrime1String = "00" + crtPrime1String;
											}
										} else {
											if (crtPrime1String.length() < 128) {
												crtPrime1String = "00" + crtPrime1String;
											}
										}
										crtPrime1 = XUtil.hexStringToByteArray(crtPrime1String);

										String crtPrime2String = separated[3];
										byte[] crtPrime2 = null;

										if (crtPrime2String != null) {
											if (aKeyLen == 18) {
												if (crtPrime2String.length() < 256) {
													crtPrime2String = "00" + crtPrime2String;
												}
											} else {
												if (crtPrime2String.length() < 128) {
													crtPrime2String = "00" + crtPrime2String;
												}
											}
											crtPrime2 = XUtil.hexStringToByteArray(crtPrime2String);

											String crtExp1String = separated[4];
											byte[] crtExp1 = null;

											if (crtExp1String != null) {
												if (aKeyLen == 18) {
													if (crtExp1String.length() < 256) {
														crtExp1String = "00" + crtExp1String;
													}
												} else {
													if (crtExp1String.length() < 128) {
														crtExp1String = "00" + crtExp1String;
													}
												}
												crtExp1 = XUtil.hexStringToByteArray(crtExp1String);

												String crtExp2String = separated[5];
												byte[] crtExp2 = null;

												if (crtExp2String != null) {
													if (aKeyLen == 18) {
														if (crtExp2String.length() < 256) {
															crtExp2String = "00" + crtExp2String;
														}
													} else {
														if (crtExp2String.length() < 128) {
															crtExp2String = "00" + crtExp2String;
														}
													}
													crtExp2 = XUtil.hexStringToByteArray(crtExp2String);

													String crtCoefficientString = separated[6];
													byte[] crtCoefficient = null;

													if (crtCoefficientString != null) {
														if (aKeyLen == 18) {
															if (crtCoefficientString.length() < 256) {
																crtCoefficientString = "00" + crtCoefficientString;
															}
														} else {
															if (crtCoefficientString.length() < 128) {
																crtCoefficientString = "00" + crtCoefficientString;
															}
														}
														crtCoefficient = XUtil.hexStringToByteArray(crtCoefficientString);

														// Public Key
														String getPubKeyString = CoreWrapper.decodePubKey(signCert);

														if (getPubKeyString == null || getPubKeyString.length() < 1) {
															ErrorFinal = "decodePubKey error";

															return ErrorFinal;
														}
														String[] separatedPubKey = getPubKeyString.split("\\|");
														if (separatedPubKey.length < 2) {
															ErrorFinal = "decodePubKey error";

															return ErrorFinal;
														}
														String pubModulusString = separatedPubKey[0];
														byte[] pubModulus = null;
														if (pubModulusString != null) {
															if (aPublicExpirePeriod == 64) {
																if (pubModulusString.length() < 512) {
																	pubModulusString = "00" + pubModulusString;
																}
															} else {
																if (pubModulusString.length() < 256) {
																	pubModulusString = "00" + pubModulusString;
																}
															}
															pubModulus = XUtil.hexStringToByteArray(pubModulusString);

															String pubExpString = separatedPubKey[1];
															byte[] pubExp = null;

															if (pubExpString != null) {
																if (pubExpString.length() < 8) {
																	pubExpString = "00" + pubExpString;
																}
															}
															pubExp = XUtil.hexStringToByteArray(pubExpString);

															if ((crtPrime1 == null) || (crtPrime2 == null) || (crtExp1 == null) || (crtExp2 == null) || (crtCoefficient == null)) {
																// fail to decode priv/pub key
																ErrorFinal = "공개키 또는 개인기 decode 에 실패하였습니다.";
																return ErrorFinal;
															} else {
																int keyIndex;

																// 3. PRIVATE KEY STORAGE COMMAND
																args.putString("REQUEST_ACTION", "STORE_PRIVATE_KEY");
																args.putByte("KEY_TYPE_LENGTH", aKeyLen);
																// As in the other copy method, keys 17 and 18 send
																// only the CRT parts.
																if(aKeyLen < 17){
																	args.putByteArray("MODULUS", modulus);
																	args.putByteArray("PRIVATE_EXPONENT", privExp);
																}
																args.putByteArray("CRT_PRIME1", crtPrime1);
																args.putByteArray("CRT_PRIME2", crtPrime2);
																args.putByteArray("CRT_EXPONENT1", crtExp1);
																args.putByteArray("CRT_EXPONENT2", crtExp2);
																args.putByteArray("CRT_COEFFICIENT", crtCoefficient);

																mToken.Transmit(args, out);

																ErrorCode = out.getString("RESULT_CODE");

																if (ErrorCode.equals("0000")) {

																	// 4. PRIVATE KEY STORAGE Return
																	keyIndex = out.getInt("KEY_INDEX");

																	// 5. PUBLIC KEY STORAGE
																	// COMMAND
																	args.putString("REQUEST_ACTION", "STORE_PUBLIC_KEY");
																	args.putInt("KEY_INDEX", keyIndex);
																	args.putByte("KEY_LENGTH", aPublicExpirePeriod);
																	//2048에서도 modulus 를 보내야한다.
																	args.putByteArray("MODULUS", pubModulus);
																	args.putByteArray("PUBLIC_EXPONENT", pubExp);
																	mToken.Transmit(args, out);
																	ErrorCode = out.getString("RESULT_CODE");

																	if (!ErrorCode.equals("0000")) {
																		// STORAGE PUBLIC KEY
																		// ERROR
																		ErrorMessage = out.getString("ERROR_MESSAGE");
																		ErrorFinal = ErrorCode + "|" + ErrorMessage;
																		return ErrorFinal;

																	}

																	// PUSH CERTIFICATE
																	args.putString("REQUEST_ACTION", "PUSH_CERTIFICATE");
																	args.putInt("CERTIFICATE_INDEX", keyIndex);
																	args.putByte("CERTIFICATE_TYPE", aCertIndex);
																	args.putInt("CERTIFICATE_LENGTH", signCert.length);
																	args.putByteArray("CERTIFICATE", signCert);
																	mToken.Transmit(args, out);
																	ErrorCode = out.getString("RESULT_CODE");

																	if (ErrorCode.equals("0000")) {

																		// Returns "0000|" plus the slot, and the finally
																		// block disconnects a second time.
																		ErrorCode = ErrorCode + "|" + String.valueOf(keyIndex);

																		if(mToken != null){
																			mToken.Disconnect();
																		}
																		return ErrorCode;
																	} else {
																		// STORAGE
																		// CERTIFICATE
																		// ERROR
																		ErrorMessage = out.getString("ERROR_MESSAGE");
																		ErrorFinal = ErrorCode + "|" + ErrorMessage;
																		return ErrorFinal;
																	}
																} else {
																	// STORAGE PRIVATE
																	// KEY ERROR
																	ErrorMessage = out.getString("ERROR_MESSAGE");
																	ErrorFinal = ErrorCode + "|" + ErrorMessage;
																	return ErrorFinal;
																}
															}
														} else {
															ErrorFinal = "decodePubKey error";

															return ErrorFinal;
														}
													} else {
														ErrorFinal = "decodePriKey error";

														return ErrorFinal;
													}
												} else {
													ErrorFinal = "decodePriKey error";

													return ErrorFinal;
												}
											} else {
												ErrorFinal = "decodePriKey error";

												return ErrorFinal;
											}

										} else {
											ErrorFinal = "decodePriKey error";

											return ErrorFinal;
										}
									} else {
										ErrorFinal = "decodePriKey error";

										return ErrorFinal;
									}
								} else {
									ErrorFinal = "decodePriKey error";

									return ErrorFinal;
								}
							} else {
								ErrorFinal = "decodePriKey error";

								return ErrorFinal;
							}
						}
					} else {
						// Authentication failure is reported as the int cast of the code joined to
						// MTKAuth's text.
						ErrorMessage = aAuth.getErrorMessage(errCode);
						ErrorFinal = String.valueOf((int) errCode) + "|" + ErrorMessage;

						return ErrorFinal;
					}
				} else {
					ErrorMessage = out.getString("ERROR_MESSAGE");
					mRetryCounter = out.getInt("RETRY_COUNT");
					ErrorFinal = ErrorCode + "|" + ErrorMessage + "|" + String.valueOf(mRetryCounter);
					return ErrorFinal;
				}

			}else{
				return null;
			}

		} catch (Exception e) {
			// The method name in this text is the only way the caller can tell which copy path
			// failed.
			ErrorFinal = "copyCertToICCardWithTranskey Error";
			return ErrorFinal;
		} finally {
			// Disconnects on every exit where mToken is set, the same as the other copy method.
			if(mToken != null){
				mToken.Disconnect();
			}
		}
	}

	/*
	 * IC 카드에서 키쌍을 생성하고 발급받은 인증서를 카드에 저장함
	 */
	public String requestICCardCertificate(IsoDep isoDep, byte[] aYessignDN, byte aKeyLen, byte aPurpose, byte aSignAlg, byte aMechanism, int aOIDIndex, String aSubjectInfo,
			String aKICStr, String aPubKeyInfoStr, int aPeriods, String aIssuerDNInfoStr, String aKACStr, int aKeyUsageIndex, byte aSubCertIndex, String aAuthParam, int aAuthParamType) {
		// Holds the "0000|slot" string returned only when every step has passed.
		String strCCRV = null;
		this.isoDep = isoDep;
		try {

			if (this.isoDep != null) {
				mToken = new TokenControl(this.isoDep);
			}
			
			if (mToken == null) {
				return null;
			}
			
			// This method has no finally block, so each return path below calls Disconnect itself;
			// a failed Connect returns null without one.
			boolean success = mToken.Connect();
			if (success) {
				Bundle args = new Bundle();
				Bundle out = new Bundle();

				// 1) VERIFY_PIN
				args.putString("REQUEST_ACTION", "VERIFY_PIN");
				args.putByteArray("PIN", aYessignDN);
				mToken.Transmit(args, out);

				ErrorCode = out.getString("RESULT_CODE");
				if (ErrorCode.equals("0000")) { // VERIFY_PIN

					// 2) mutual authentication
					MTKAuth aAuth;

					aAuth = new MTKAuth(mToken, aAuthParam, aAuthParamType);

					long errCode = aAuth.mutualAuthenticate();
					if (errCode == 0L) { // mutual authentication

						// 3) GENERATE_KEY_PAIR
						args.putString("REQUEST_ACTION", "GENERATE_KEY_PAIR");
						// The card creates the key pair itself, so no private key leaves the card;
						// aKeyLen and aPurpose pick its size and use.
						args.putByte("KEY_TYPE_LENGTH", aKeyLen);
						args.putByte("PURPOSE", aPurpose);
						mToken.Transmit(args, out);
						ErrorCode = out.getString("RESULT_CODE");

						if (ErrorCode.equals("0000")) {
							// Modulus and exponent come from the key-pair reply and are turned
							// into an encoded public key by CoreWrapper.
							MODULUS = out.getByteArray("MODULUS");
							EXPONENT = out.getByteArray("EXPONENT");

							try {
								PUBLICKEY = CoreWrapper.makePublicKey(MODULUS, EXPONENT);
							} catch (Exception e) {
								if(mToken != null){
									mToken.Disconnect();	
								}
								ErrorFinal = "makePublicKey Error";
								return ErrorFinal;
							}

							// No Transmit runs between the key-pair reply and this line, so out
							// still holds that reply's KEY_INDEX.
							KEY_INDEX = out.getInt("KEY_INDEX");// used by the following card commands

							// 4) Make ToBeSignedData
							try {
								// The data to be signed is built from the new public key and the
								// key-usage index, so the card's signature proves it holds the
								// matching private key.
								MESSAGE = CoreWrapper.makePOPOSigningKey(PUBLICKEY, aKeyUsageIndex);
							} catch (Exception e) {
								if(mToken != null){
									mToken.Disconnect();	
								}
								ErrorFinal = "makePOPOSigningKey Error";
								return ErrorFinal;
							}

							// 5) GENERATE_SIGNATURE
							args.putString("REQUEST_ACTION", "GENERATE_SIGNATURE");
							// The new key's slot is sent as CERTIFICATE_INDEX; aSignAlg goes in as
							// KEY_LENGTH and aMechanism as MECHANISM.
							args.putInt("CERTIFICATE_INDEX", KEY_INDEX);
							args.putByteArray("TO_BE_SIGNED_DATA", MESSAGE);
							args.putByte("KEY_LENGTH", aSignAlg);
							args.putByte("MECHANISM", aMechanism);
							mToken.Transmit(args, out);
							ErrorCode = out.getString("RESULT_CODE");

							if (ErrorCode.equals("0000")) { // GENERATE_SIGNATURE

								// A "0000" reply with a missing or empty SIGNATURE is still
								// treated as a failure and returns the fixed GENERATE_SIGNATURE
								// text.
								mSignData = out.getByteArray("SIGNATURE");

								if (mSignData != null && mSignData.length > 0) {
									try {
										// The request sends the subject, issuer and policy strings
										// with the public key and the card's signature, and gets
										// the issued certificate back as DER bytes.
										CERTIFICATEDER = CoreWrapper.requestICCertificate(aOIDIndex, aSubjectInfo, aKICStr, aPubKeyInfoStr, aKeyUsageIndex, aPeriods, aIssuerDNInfoStr, aKACStr, PUBLICKEY, mSignData);
									} catch (Exception e) {
										if(mToken != null){
											mToken.Disconnect();	
										}
										ErrorFinal = "requestICCardCertificate Error";
										return ErrorFinal;
									}

									// A null or empty certificate means issuance failed and
									// returns the fixed CMP failure text without touching the
									// card.
									if (CERTIFICATEDER != null && CERTIFICATEDER.length > 0) {

										// PUSH_CERTIFICATE
										args.putString("REQUEST_ACTION", "PUSH_CERTIFICATE");

										args.putInt("CERTIFICATE_INDEX", KEY_INDEX);
										// The issued certificate goes into the key's own slot,
										// typed by aSubCertIndex.
										args.putByte("CERTIFICATE_TYPE", aSubCertIndex);
										args.putInt("CERTIFICATE_LENGTH", CERTIFICATEDER.length);
										args.putByteArray("CERTIFICATE", CERTIFICATEDER);
										mToken.Transmit(args, out);
										ErrorCode = out.getString("RESULT_CODE");

										if (ErrorCode.equals("0000")) { // PUSH_CERTIFICATE

											// The random value is fetched only after the
											// certificate is on the card, so a failure here leaves
											// the certificate stored.
											aVidRandom = CoreWrapper.getVIDRandom();

											int aVidRandomFailedFlg = 0;

											// Null or zero length sets the flag and returns
											// "-1111|" with the local message; "-1111" is a local
											// code, not one from the card.
											if (aVidRandom == null)
												aVidRandomFailedFlg |= 1;
											if (aVidRandom != null && aVidRandom.length < 1)
												aVidRandomFailedFlg |= 1;

											if (aVidRandomFailedFlg != 0) {
												ErrorMessage = "VIDRandom 생성 실패하였습니다.";
												ErrorCode = "-1111";
												// FINISH AND RETURN
												if(mToken != null){
													mToken.Disconnect();	
												}

												ErrorFinal = ErrorCode + "|" + ErrorMessage;

												return ErrorFinal;
											}

											// PUT_CERTIFICATE_R is sent only for more than one
											// byte; with exactly one byte it is skipped, ErrorCode
											// still holds "0000" from the push, and the call
											// reports success.
											if (aVidRandom != null && aVidRandom.length > 1) {
												// PUT_CERTIFICATE_R
												args.putString("REQUEST_ACTION", "PUT_CERTIFICATE_R");
												args.putInt("CERTIFICATE_INDEX", KEY_INDEX);
												args.putByteArray("CERTIFICATE_R", aVidRandom);
												mToken.Transmit(args, out);
												ErrorCode = out.getString("RESULT_CODE");

											}

											// Here ErrorCode is the PUT_CERTIFICATE_R result, or
											// the push result when that request was skipped.
											if (ErrorCode.equals("0000")) { // PUT_CERTIFICATE_R

												strCCRV = ErrorCode + "|" + String.valueOf(KEY_INDEX);

												if(mToken != null){
													mToken.Disconnect();	
												}

												return strCCRV;
											} else {
												// PUT_CERTIFICATE_R error!!!
												ErrorMessage = out.getString("ERROR_MESSAGE");
												if(mToken != null){
													mToken.Disconnect();				
												}
												ErrorFinal = ErrorCode + "|" + ErrorMessage;

												return ErrorFinal;
											}
										} else {
											// PUSH_CERTIFICATE
											ErrorMessage = out.getString("ERROR_MESSAGE");
											if(mToken != null){
												mToken.Disconnect();	
											}
											ErrorFinal = ErrorCode + "|" + ErrorMessage;

											return ErrorFinal;
										}
									} else {
										if(mToken != null){
											mToken.Disconnect();	
										}

										ErrorFinal = "CMP인증서 발급 실패."; // fail to CMP!!

										return ErrorFinal;
									}
								} else {
									// GENERATE_SIGNATURE
									if(mToken != null){
										mToken.Disconnect();	
									}

									ErrorFinal = "GENERATE_SIGNATURE Error";
									return ErrorFinal;
								}
							} else {
								// GENERATE_SIGNATURE
								ErrorMessage = out.getString("ERROR_MESSAGE");
								if(mToken != null){
									mToken.Disconnect();	
								}

								ErrorFinal = ErrorCode + "|" + ErrorMessage;

								return ErrorFinal;
							}
						} else {
						
							// GENERATE_KEY_PAIR
							ErrorMessage = out.getString("ERROR_MESSAGE");
							if(mToken != null){
								mToken.Disconnect();	
							}
							ErrorFinal = ErrorCode + "|" + ErrorMessage;

							return ErrorFinal;
						}
					} else {
						// aAuth.mutualAuthenticate() error
						if(mToken != null){
							mToken.Disconnect();
						}
						ErrorMessage = aAuth.getErrorMessage(errCode);
						ErrorFinal = String.valueOf((int)errCode) + "|" + ErrorMessage;
											
						return ErrorFinal;
					}
				} else {
					// verifyPIN error
					ErrorMessage = out.getString("ERROR_MESSAGE");
					// Same "code|message|retries" form as the copy methods, with 0 when
					// RETRY_COUNT is missing.
					mRetryCounter = out.getInt("RETRY_COUNT");
					ErrorFinal = ErrorCode + "|" + ErrorMessage 
								+ "|" + String.valueOf(mRetryCounter);
					if(mToken != null){
						mToken.Disconnect();
					}
											
							return ErrorFinal;
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			// Exceptions thrown outside the inner try blocks, such as a missing RESULT_CODE, end
			// here after disconnecting.
			if(mToken != null){
				mToken.Disconnect();
			}
			ErrorFinal = "requestICCardCertificate Error";
			return ErrorFinal;

		}
	}

	/*
	 * IC 카드의 개인키로 서명하여 PKCS#7 데이터를 만듦
	 */
	public String encodePKCS7(IsoDep isoDep, int aCertIndex, byte[] aSourceData, byte aTBSLength, byte aPKCS7ALG, byte[] aPin) {
		// Starts empty, so a call whose signing step yields nothing returns "" rather than null.
		String strPkcs7 = "";
		this.isoDep = isoDep;
		try {

			if (this.isoDep != null) {
				mToken = new TokenControl(this.isoDep);
			}
			
			if (mToken == null) {
				return null;
			}
			
			boolean success = mToken.Connect();
			if (success) {
				Bundle args = new Bundle();
				Bundle out = new Bundle();

				// 1) VERIFY_PIN
				args.putString("REQUEST_ACTION", "VERIFY_PIN");
				// This method takes the PIN in its own parameter, aPin.
				args.putByteArray("PIN", aPin);
				mToken.Transmit(args, out);

				ErrorCode = out.getString("RESULT_CODE");
				if (ErrorCode.equals("0000")) { // VERIFY_PIN

					// 2) GET_CERTIFICATE for sign, dn etc. info.
					args.putString("REQUEST_ACTION", "GET_CERTIFICATE");
					// The certificate in the chosen slot is read first, because pkcs7Final needs
					// it, and its slot is the one used for signing.
					args.putInt("CERTIFICATE_INDEX", aCertIndex);
					mToken.Transmit(args, out);
					ErrorCode = out.getString("RESULT_CODE");
					if (ErrorCode.equals("0000")) {
						
						aPublicCert = out.getByteArray("CERTIFICATE");

						// Make PKCS#7 Init Data (digestAlg | dtbsBody | dtbsBody hash)
						String aPKCS7InitString = CoreWrapper.encodePKCS7Init(aSourceData);
						// The init string must hold at least three pipe-joined hex fields, digest
						// algorithm, body and body hash; fewer, or a null string, throws and the
						// catch returns null.
						String[] separated = aPKCS7InitString.split("\\|");
						byte[] digestAlg = XUtil.hexStringToByteArray(separated[0]);
						byte[] dtbsBody = XUtil.hexStringToByteArray(separated[1]);
						byte[] dtbsBodyHASH = XUtil.hexStringToByteArray(separated[2]);

						byte[] aSignData = null;

						// 3) GENERATE_SIGNATURE
						if (dtbsBodyHASH != null) {

							args.putString("REQUEST_ACTION", "GENERATE_SIGNATURE");
							args.putInt("CERTIFICATE_INDEX", aCertIndex);
							// Only the hash of the body goes to the card; aTBSLength is sent as
							// KEY_LENGTH and aPKCS7ALG as MECHANISM.
							args.putByteArray("TO_BE_SIGNED_DATA", dtbsBodyHASH);
							args.putByte("KEY_LENGTH", aTBSLength);
							args.putByte("MECHANISM", aPKCS7ALG);
							mToken.Transmit(args, out);
							ErrorCode = out.getString("RESULT_CODE");
							if (ErrorCode.equals("0000")) { // GENERATE_SIGNATURE
								aSignData = out.getByteArray("SIGNATURE");
								
								if (aSignData != null) {
									// The signature, the digest algorithm, the body and the card's
									// certificate are joined into the final PKCS#7 string; a null
									// SIGNATURE leaves the result "".
									strPkcs7 = CoreWrapper.pkcs7Final(digestAlg, dtbsBody, aSignData, aPublicCert);
								}
							} else {
								// GENERATE_SIGNATURE error
								if(mToken != null){
									// Signing and certificate-read failures return "code|message"
									// after disconnecting.
									mToken.Disconnect();
								}
								ErrorMessage = out.getString("ERROR_MESSAGE");
								ErrorFinal = ErrorCode + "|" + ErrorMessage;
								return ErrorFinal;
							}
						}
					} else {
						// GET_CERTIFICATE error
						if(mToken != null){
							mToken.Disconnect();
						}
						ErrorMessage = out.getString("ERROR_MESSAGE");
						ErrorFinal = ErrorCode + "|" + ErrorMessage;
						return ErrorFinal;
					}
				} else {
					// verifyPIN error
					ErrorMessage = out.getString("ERROR_MESSAGE");
					// A failed PIN check returns "code|message|retries" with the card's retry
					// count.
					mRetryCounter = out.getInt("RETRY_COUNT");
					ErrorFinal = ErrorCode + "|" + ErrorMessage + "|" + String.valueOf(mRetryCounter);
					if(mToken != null){
						mToken.Disconnect();
					}
					return ErrorFinal;
				}
			} else {
				// Connect failure returns null without calling Disconnect.
				return null;
			}
		} catch (Exception e) {
			if(mToken != null){
				mToken.Disconnect();
			}
			// Unlike the other card methods, an exception here returns null rather than an error
			// text, so a caller cannot tell it from a connect failure.
			return null;
		}
		// Reached only after the signing step, whether or not a signature came back, so the card
		// is disconnected before the string is returned.
		if(mToken != null){
			mToken.Disconnect();	
		}
		return strPkcs7;
	}	
}
