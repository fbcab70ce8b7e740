/*
 * Holds a single shared map from session id to keypad object behind a lazily created singleton.
 * Objects are stored under a caller id or a generated one, looked up by id, and removed by id.
 */
package com.nortevia.xecurekeypad.webconnect;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class XKSWebSession {
	/**
	 * Lazy creation uses double-checked locking on a volatile field, while the map is static and
	 * shared by every caller.
	 */
	private static volatile XKSWebSession mXKSWebSession = null;
	private static Map<String, Object> mWebSessionIDMap = new HashMap<String, Object>();
	
	public static XKSWebSession getInstance() {
		if( mXKSWebSession == null ) {
			synchronized( XKSWebSession.class ) {
				if( mXKSWebSession == null ) {
					mXKSWebSession = new XKSWebSession();
				}
					
			}
		}
		return mXKSWebSession;
	}
	
	/**
	 * An existing mapping is never replaced; a second object under the same id is ignored.
	 */
	public void setObject( String sessionID, Object obj ) {
		if( mWebSessionIDMap.get( sessionID ) == null ) {
			mWebSessionIDMap.put( sessionID,  obj );			
		}
	}
	
	/**
	 * The id is a zero-padded four-digit random number followed by the minutes and seconds, so 42
	 * at mm:ss 07:09 gives "00420709". The loop retries while the id is taken, but the seed is the
	 * current millisecond, so a retry gives a new number only once the clock has moved.
	 */
	public String setObject( Object obj ) {		
		StringBuffer strFullPath;
		do {
		String randStr = String.valueOf( new Random( System.currentTimeMillis() ).nextInt( 10000 ) );
		
		// Pad the random part to four digits
		if( randStr.length() != 4 ) {
			StringBuffer buff = new StringBuffer();
			for( int i=0 ; i<4 - randStr.length() ; i++ ) {
				buff.append("0");
			}
			
			buff.append( randStr );
			
			randStr = buff.toString();
		}
		
		String strTime = DateFormat.format("mmss", System.currentTimeMillis() ).toString(); 				
		strFullPath = new StringBuffer();
		strFullPath.append( randStr ).append( strTime );
		} while( mWebSessionIDMap.get( strFullPath.toString() ) != null );
		
		if( mWebSessionIDMap.get( strFullPath.toString() ) == null ) {
			mWebSessionIDMap.put( strFullPath.toString() ,  obj );			
		}
		
		return strFullPath.toString();
	}

	public Object getObject( String sessionID ) {
		return mWebSessionIDMap.get( sessionID );
	}
	
	public int deleteObject( String sessionID ) {
		mWebSessionIDMap.remove( sessionID );
		
		// Returns 0 when the id is no longer mapped after removal, and -1 otherwise.
		return (mWebSessionIDMap.get( sessionID ) != null) ? -1 : 0;		 
	}
}
