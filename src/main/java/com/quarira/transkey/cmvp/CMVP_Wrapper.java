package com.quarira.transkey.cmvp;

import android.content.Context;

/**
 * CMVP API wrapper for the TransKeyCMVP class.
 */
public class CMVP_Wrapper {
	
	/*
	 * set to default mode and block size
	 */
	
	private static int cipherMode = 2;
	/**
	 * Every encrypt and decrypt call passes these fixed values to the module, so both sides must
	 * agree on them.
	 */
	private static int blockSize = 16;
	 
	public int getRandomIntData(int input)
	{
		int retVal;
		int seed = Math.abs(byteArrayToInt(module.getRandom(4)));
		
		// input must not be zero, because the remainder by zero throws ArithmeticException.
		retVal = seed % input; 
		
		return retVal;
	}
	
	/**
	 * Big-endian: {0x01,0x02,0x03,0x04} gives 0x01020304, and {0x01,0x02} gives 0x0102. Any other
	 * length gives 0.
	 */
	public int byteArrayToInt(byte[] buf) {
		if(buf.length == 4) {
	        // The top byte is left unmasked because shifting it by 24 pushes its sign-extension
	        // bits out of the int.
	        return (buf[0] << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        } else if(buf.length == 2) {
	        return ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);	        
        } else {
        	return 0;
        }		
	}
	
	public byte [] getRandomData(int size)
	{
		return module.getRandom(size);
	}
	
	public byte [] encryptData(byte [] orgData , int ocrDataSize, byte[] IV_Stirng) throws NullPointerException
	{
		return module.encryptData(orgData, ocrDataSize,cipherMode,IV_Stirng,blockSize);
	}
	
	public byte [] decryptData(byte [] encData , int encDataSize , byte[] IV_Stirng)
	{
		return module.decryptData(encData, encDataSize,cipherMode,IV_Stirng,blockSize);
	}
	
	//////////////////////////////////////////////
	// singleton pattern
	//////////////////////////////////////////////
	
	/**
	 * TransKeyCMVP instance
	 */
	private TransKeyCMVP module = null;
	/**
	 * singleton pattern
	 */
	private static CMVP_Wrapper instance = new CMVP_Wrapper();
	
	/**
	 * initilize flag;
	 * default is false;
	 * CMVP initilized or uninitilzed status.
	 */
	private Boolean initialized = false;
	
	/**
	 * Constructor initilized by this class
	 */
	private CMVP_Wrapper()
	{
		if(module == null)
		{
			module = new TransKeyCMVP();
		}
	}
	
	/**
	 * Generates a seed key using the CMVP module
	 * @return the generated seed key
	 */
	public byte[] GenerateSecureKey()
	{
		return module.GenerateSeedKey();
	}
	
	
	/**
	 * Returns true only when InitModule returns 1. Any other result sets the flag back to false,
	 * even after an earlier success.
	 */
	public Boolean initilze_Module(Context context)
	{
		/*
		 * DeviceId Generator
		 */
		String deviceId = module.getDeviceId(context);
		
		/*
		 * Call initilze module for CMVP
		 */
		if(module.InitModule(deviceId) == 1)
		{
			initialized = true;
		}
		else
		{
			initialized = false;
		}
		
		
		return initialized;
	}
	
	/**
	 * return CMVP_wrapper instance
	 * @return the singleton instance
	 */
	public static CMVP_Wrapper getInstance()
	{
		return instance;
	}
	
	public Boolean isInitialized()
	{
		return initialized;
	}
}
