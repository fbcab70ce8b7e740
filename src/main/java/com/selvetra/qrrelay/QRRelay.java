package com.selvetra.qrrelay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.dalleria.mvaccine.crypto.Base64Codec;
import com.dalleria.mvaccine.crypto.HexCodec;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSNative;
import com.selvetra.ks.KSPem;
import com.selvetra.ks.KSSeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class QRRelay {
    
    final private String version = "2.0.0";
    private byte[] certBytes;
    private byte[] keyBytes;
    private QRPayload payload;
    
    Context context = null;
    
    /**
     * QRRelay 생성자
     * <p>QR 인증 페이로드 복호화, 원본 URL 분석, 인증서 함수 요청</p>
     * 
     * @param param QRCode에서 얻어낸 payload 값의 문자열
     * @param code  가져오고자 하는 인증서의 Alias값
     * @param ctx   Application Context
     * @throws QRRelayException QRRelay 생성자에서 발생되는 모든 에러를 처리하는 예외
     * @see QRRelayException
     * @return QRRelay 객체
     */
    public QRRelay(String param, String code, Context ctx) throws QRRelayException {
        context = ctx;
        byte[] inmsg;
        try {
            inmsg = Base64Codec.decode( param.trim() );
        } catch (Exception e) {
            e.printStackTrace();
            throw new QRRelayException( -713 );
        }
        
        byte[] payload = new byte[1000];
        
        int dec_len = KSNative.getInstance().qrdecrypt(payload, inmsg, inmsg.length);

        if( dec_len == -1 || dec_len < 0 ) {
            throw new QRRelayException( -713 );
        }

        byte[] data = new byte[ dec_len ];
        System.arraycopy(payload, 0, data, 0, dec_len);
        
        this.payload = parsePayload(data);
        
        fetchKeys(code, ctx, "assets");
    }
    
    
    /**
     * QRRelay 생성자
     * <p>QR 인증 페이로드 복호화, 원본 URL 분석, 인증서 함수 요청</p>
     * 
     * @param param QRCode에서 얻어낸 payload 값의 문자열
     * @param code  가져오고자 하는 인증서의 Alias 값, hex, base64 인 경우 certByte 또는 keyByte 값
     * @param ctx   Application Context
     * @param store 저장소 값 지정(Alias : assets / certByte : base64, hex, pem / keyByte: base64, hex, pem)
     * @throws QRRelayException QRRelay 생성자에서 발생되는 모든 에러를 처리하는 예외
     * @see QRRelayException
     * @return QRRelay 객체
     */
    public QRRelay(String param, String code, Context ctx, String store) throws QRRelayException {


        context = ctx;
        byte[] inmsg = null;
        try {
            inmsg = Base64Codec.decode( param.trim() );
        } catch (Exception e) {
            e.printStackTrace();
            throw new QRRelayException( -713 );
        }
        
        byte[] payload = new byte[1000];
        
        int dec_len = KSNative.getInstance().qrdecrypt(payload, inmsg, inmsg.length);
        
        if( dec_len == -1 || dec_len < 0 ) {
            throw new QRRelayException( -713 );
        }
        
        byte[] data = new byte[ dec_len ];
        System.arraycopy(payload, 0, data, 0, dec_len);
        
        this.payload = parsePayload(data);
        
        fetchKeys(code, ctx, store);
    }

    
    /**
     * QR Payload 분석
     * @param data 복호화된 QR 데이터
     * @see QRRelay
     * @return QRPayload 객체
     */ 
    private QRPayload parsePayload(byte[] data) {
        QRPayload payload = new QRPayload();
        int i = 0;

        payload.setFirstByte( data[i] );
        
        i++;
        payload.setSecondByte( data[i] );
        
        i++;
        payload.setThirdByte( data[i] );

        i++; // Length of URL
        byte[] temp = new byte[ data[i] & 0xff ];
        System.arraycopy(data, i+1, temp, 0, temp.length);
        payload.setUrl( temp );
        
        i+=temp.length+1; 
        
        temp = new byte[ data[i] & 0xff ];
        System.arraycopy(data, i+1, temp, 0, temp.length);
        payload.setAuthValue( temp );

        i+=temp.length+1; 
        
        temp = new byte[ data[i]  & 0xff ];
        System.arraycopy(data, i+1, temp, 0, temp.length);
        payload.setIv( temp );
        
        return payload;
    }
    
    /**
     * Request URL 생성자
     * <p>URL의 baseURL과 key Value를 분석</p>
     * @param url 원본 URL
     * @see QRRelay
     * @return RequestUrl 객체
     */
    private RequestUrl parseRequestUrl(String url) {
        RequestUrl reqUrl = new RequestUrl();
        
        if( url == null ) return null;
        
        int sIndex = url.indexOf("?");
        
        if( sIndex < 0 ) reqUrl.setBaseUrl( url );
        else {
            reqUrl.setBaseUrl( url.substring(0, sIndex) );
            
            String endOfUrl = url.substring(sIndex);
            sIndex = endOfUrl.indexOf("=");

            if( sIndex != -1 ) {
                reqUrl.setParamName( endOfUrl.substring(0, sIndex) );
                reqUrl.setParamValue( endOfUrl.substring(sIndex+1) );
            }

            if( reqUrl.getParamValue() == null ) {
                reqUrl.setParamValue("");
            }
        }
        
        
        return reqUrl;
    }
     
    /**
     * 버전 체크 후 버전 반환
     * @param context 전달 받은 Context
     * @return 버전 정보를 담은 문자열
     */
    public static String getAppVersion(Context context){
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "null";
        }

        return packageInfo.versionName+"_"+packageInfo.versionCode;
    }
    
    /**
     * Request Url post 방식 전달
     * 
     * @param url       baseUrl
     * @param qparams   key Value
     * @param code      가져오고자 하는 인증서 Alias 값, hex, base64 인경우 cert, key
     * @param store     저장소 값 지정(Alias : assets / certByte : base64, hex, pem / keyByte: base64, hex, pem)
     * @see QRRelay, QRRelayException
     * @return 응답 값을 담은 문자열
     * @throws QRRelayException QRRelay 생성자에서 발생되는 모든 에러를 처리하는 예외
     */
    private String postRequest(String url, List<NameValuePair> qparams, String code, String store) throws QRRelayException {
        
    	KeyStore trustStore;
    	InputStream trustStream;
    	
        try {
            trustStore = KeyStore.getInstance("BKS");
            
            if(store.equals("assets")){
                AssetManager am = context.getAssets();
                try {
                        trustStream = am.open(code);
                } catch( IOException e ) {
                    throw new QRRelayException(-700);
                }
            }else if(store.equals("base64")){
            	byte[] base64 = Base64Codec.decode(code);
            	if(base64 == null){
            		throw new QRRelayException(-700);
            	}
            	trustStream = new ByteArrayInputStream(base64);
            }else if(store.equals("hex")){
            	byte[] hex = null;
				try {
					hex = HexCodec.parseHex(code);
					trustStream = new ByteArrayInputStream(hex);
				} catch (Exception e) {
					throw new QRRelayException(-700);
				}
            }else if(store.equals("pem")){
            	byte[] pem = null;
            	try {
					pem = KSPem.decode(new String(code));
					trustStream = new ByteArrayInputStream(pem);
				} catch (Exception e) {
					throw new QRRelayException(-700);
				}
            }else{
            	throw new QRRelayException(-700);
            }
            try {
                    trustStore.load(trustStream, "qwer1234".toCharArray());
            } catch( NoSuchAlgorithmException e ) {
                    e.printStackTrace();
                    throw new QRRelayException( -702 );
            } catch( CertificateException e ) {
                    e.printStackTrace();
                    throw new QRRelayException( -701 );
            } catch (IOException e1) {
                    e1.printStackTrace();
                    throw new QRRelayException( -700 );
            } finally {
                try {
                    trustStream.close();
                } catch (IOException e) { }
            }
        
        } catch (KeyStoreException e) {
            e.printStackTrace();
            throw new QRRelayException(-704);
        }
        
        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        SSLSocketFactory newSF;
        try {
        	newSF = new SSLSocketFactory(trustStore);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new QRRelayException(-703);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new QRRelayException(-702);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new QRRelayException(-704);
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new QRRelayException(-705);
		}

        newSF.setHostnameVerifier(hostnameVerifier);
        

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register( new Scheme("https", newSF, 443) );
        ClientConnectionManager httpConnectionManager = new SingleClientConnManager(null, schemeRegistry);
        
        DefaultHttpClient httpclient = new DefaultHttpClient(httpConnectionManager, null);

        HttpParams params = httpclient.getParams();

        int timeoutConnection = 120000; // 120sec
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

        int timeoutSocket = 120000; // 120sec
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        HttpEntity httpEntity = null;
        try {
            httpEntity = new UrlEncodedFormEntity( qparams, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new QRRelayException(-706);
        }

        Log.e("QR Url : ", url);

        HttpPost httppost = new HttpPost( url );
        httppost.setEntity(httpEntity);

        String data = null;
        try {
        HttpResponse response = null;
        try {
            response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new QRRelayException(-707);
        } catch (IOException e) {
            e.printStackTrace();
            if( e.getMessage() != null && e.getMessage().matches(".*No peer certificate.*") )
                throw new QRRelayException(-708);
            else throw new QRRelayException(-709);
        }

        HttpEntity renstity = response.getEntity();

        if(renstity != null) {
            try {
                data = EntityUtils.toString(renstity, "utf-8");
            } catch (ParseException e) {
                e.printStackTrace();
                throw new QRRelayException(-711);
            } catch (IOException e) {
                e.printStackTrace();
                throw new QRRelayException(-710);
            }
        }

        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return data;
    }
    
    /**
     * 패킷 값 긁어오기
     * @param code 가져오고자 하는 인증서 Alias값, store가 hex, base64 경우 certByte, keyByte
     * @param ctx Application Context
     * @param store 저장소 값 지정(Alias : assets / certByte : base64, hex, pem / keyByte: base64, hex, pem)
     * @see QRRelay, QRRelayException
     * @throws QRRelayException QRRelay 생성자에서 발생되는 모든 에러를 처리하는 예외
     */
    private void fetchKeys(String code, Context ctx, String store) throws QRRelayException {
        RequestUrl reqUrl =  parseRequestUrl(new String( payload.getUrl() ));
        reqUrl.setParamName("auth_num");
        reqUrl.setParamValue( new String( payload.getAuthValue() ) );
        
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        if( reqUrl.getParamName() != null ) {
            qparams.add( new BasicNameValuePair( reqUrl.getParamName(), reqUrl.getParamValue()  ) );

            try {
                // 플랫폼|OS 버전|모델명|앱 이름|앱 버전
                qparams.add( new BasicNameValuePair("os_info", URLEncoder.encode("android|" + Build.VERSION.RELEASE + "|" + Build.MODEL
                        + "|" + getAppName(ctx) + "|" + getAppVersion(ctx), "utf-8")) );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        String resp = postRequest(reqUrl.getBaseUrl(), qparams, code, store);
        
        String arg[] = resp == null ? null : resp.split("\t");

        if( arg == null || arg.length < 2 ) {
                throw new QRRelayException(-712);
        }

        if( !arg[0].equals("APP0000") ) {
                throw new QRRelayException( arg[1] );
        } else {
                byte[] decData;
                try {
                        byte[] encData = HexCodec.parseHex(arg[1].trim());
                        decData = decryptBlock( encData );
                } catch (KSException e) {
                        throw new QRRelayException(-508);
                }

                int certLen = (decData[0] & 0xff)* 256 + (decData[1] & 0xff);
                certBytes = new byte[certLen];
                System.arraycopy(decData, 2, certBytes, 0, certBytes.length);
                
                int keyOffset = 2 + certLen;
                
                int keyLen = (decData[keyOffset] & 0xff)* 256 + (decData[keyOffset+1] & 0xff);
                keyBytes = new byte[keyLen];
                System.arraycopy(decData, keyOffset+2, keyBytes, 0, keyBytes.length);
        }
    }
    
    
    /**
     * 인증서, 개인키 복호화
     * @param encBlock 암호화된 인증서, 개인키 데이터
     * @see QRRelay, KSException
     * @return 복호화된 데이터
     * @throws KSException 복호화된 데이터의 마지막 바이트가 16보다 클 경우 예외처리
     */
    private byte[] decryptBlock(byte[] encBlock) throws KSException {
        byte[] IV = new byte[16];
        for(int i=0;i<16;i++) IV[i] = (byte)0;
        
        KSSeed seed = new KSSeed();
        
        byte[] decBlock = seed.CBCDecrypt( encBlock, IV, payload.getIv() );
        
        int lastByte = (decBlock[ decBlock.length-1 ]);
        
        if( lastByte > 16 ) 
            throw new KSException(-506);
        
        byte[] ret = new byte[decBlock.length];
        
        System.arraycopy( decBlock, 0, ret, 0, decBlock.length );
        
        return ret;
    }
    
    /**
     * 애플리케이션 이름을 얻는 메소드
     * @param context 전달 받은 Context
     * @return 애플리케이션 이름
     */
    public static String getAppName(Context context){
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        PackageManager packageManager = context.getPackageManager();
        String appName = (String) packageManager.getApplicationLabel(applicationInfo);
        return appName;
    }
    
    /**
     * 복호화된 인증서 정보를 얻는 메소드
     * @return 인증서 정보를 담은 바이트 배열
     */
    public byte[] getCertByte(){
    	return this.certBytes;
    }
    
    /**
     * 복호화된 개인키 정보를 얻는 메소드
     * @return 개인키 정보를 담은 바이트 배열
     */
    public byte[] getKeyByte(){
    	return this.keyBytes;
    }
    
    /**
     * 얻어온 인증서 정보와 개인키 정보를 저장하는 메소드
     * @param certByte 인증서 정보를 담은 바이트 배열
     * @param keyByte 개인키 정보를 담은 바이트 배열
     * @param ctx Application Context
     * @return true, false
     */
    public boolean saveCertAndKey(byte[] certByte, byte[] keyByte, Context ctx){
    	boolean bRet = false;
    	try {
			bRet = KSCertificateManager.saveCertAndKey(certByte, keyByte, ctx);
		} catch (IOException ie) {
		}
    	return bRet;
    }
}
