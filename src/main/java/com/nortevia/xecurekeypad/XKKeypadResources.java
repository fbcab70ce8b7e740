/*
 * Looks up, once at construction, the integer IDs of the drawables named below. Each name is built
 * from a prefix plus an index, or is a fixed name, and is resolved through the activity's
 * Resources in the app's own package. Number, qwerty lower, qwerty upper and symbol keys each get
 * a normal and a clicked table sized 10, 26 or 32, plus single IDs for space, blank, refresh,
 * delete, ok, shift, symbol and three magnifier images. Array getters hand out fresh copies
 * through getCopyArray, so callers can change what they receive without touching the stored
 * tables. Any name with no matching drawable leaves 0 in its slot, because getIdentifier returns 0
 * when nothing matches.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;

public class XKKeypadResources
{
	/**
	 * Used during initialisation to reach getPackageName and getResources.
	 */
	private Activity mActivity = null;
	
	/**
	 * The array lengths fix how many names are looked up: slot i maps to name suffix i, so 0..9
	 * for digits, 0..25 for letters and 0..31 for symbols.
	 */
	private int[] mNumberImageIDs = new int[10];
	private int[] mNumberQwertyImageIDs = new int[10];
	private int[] mLowerQwertyImageIDs = new int[26];
	private int[] mUpperQwertyImageIDs = new int[26];
	private int[] mSymbolImageIDs = new int[32];
	
	private int[] mClickedNumberImageIDs = new int[10];
	private int[] mClickedNumberQwertyImageIDs = new int[10];
	private int[] mClickedLowerQwertyImageIDs = new int[26];
	private int[] mClickedUpperQwertyImageIDs = new int[26];
	private int[] mClickedSymbolImageIDs = new int[32];
	
	private int mClickedSpaceImageID = 0;
	private int mClickedBlankImageID = 0;	
	
	private int mBlankImageID = 0;
	private int mSpaceImageID = 0;
	private int mRefreshImageID = 0;
	private int mDeleteImageID = 0;
	private int mCloseImageID = 0;
	private int mShiftImageID = 0;
	private int mSymbolImageID = 0;
	
	private int mNumberRefreshImageID = 0;
	private int mNumberDeleteImageID = 0;
	private int mNumberCloseImageID = 0;
	private int mNumberBlankImageID = 0;

	private int mQwertyCenterMagImageID = 0;
	private int mQwertyRightMagImageID = 0;
	private int mQwertyLeftMagImageID = 0;
	
	public XKKeypadResources( Activity aActivity )
	{
		this.mActivity = aActivity;
		// Must run after mActivity is assigned, since every lookup goes through it.
		initKeypadImageResources();
	}
	
	private void initKeypadImageResources()
	{
		// Names are resolved in the host app's own package, so the drawables must be bundled with
		// that app.
		final String PACKAGE_NAME = mActivity.getPackageName();
		String sImageName;
		
		for(int i = 0; i < mNumberImageIDs.length; i++)
		{
			sImageName = "number_"+i;
			mNumberImageIDs[i] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);	// "drawable"는 res 폴더를 의미함

			sImageName = "qwerty_n_"+i;
			mNumberQwertyImageIDs[i] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);	// "drawable"는 res 폴더를 의미함
			
			sImageName = "qwerty_c_n_"+i;
			mClickedNumberQwertyImageIDs[i] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);

			// The clicked digit image is taken one index lower and wraps at the start. With 10
			// slots, i = 0 reads qwerty_c_n_9 and i = 3 reads qwerty_c_n_2, while
			// mClickedNumberQwertyImageIDs[3] reads qwerty_c_n_3.
			if(i == 0)
				sImageName = "qwerty_c_n_"+ (mNumberImageIDs.length - 1);
			else
				sImageName = "qwerty_c_n_"+ (i - 1);
			mClickedNumberImageIDs[i] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
		}
		
		// The lower and upper tables share one loop, whose bound comes from mLowerQwertyImageIDs
		// alone, so both arrays must keep the same length.
		for(int j = 0; j < mLowerQwertyImageIDs.length; j++)	// lower & upper Qwerty
		{
			sImageName = "qwerty_l_"+j;
			mLowerQwertyImageIDs[j] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
			sImageName = "qwerty_c_l_"+j;
			mClickedLowerQwertyImageIDs[j] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
			
			sImageName = "qwerty_u_"+j;
			mUpperQwertyImageIDs[j] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
			sImageName = "qwerty_c_u_"+j;
			mClickedUpperQwertyImageIDs[j] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
		}
		
		for(int k = 0; k < mSymbolImageIDs.length; k++)	// symbol Qwerty
		{
			sImageName = "qwerty_s_"+k;
			mSymbolImageIDs[k] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
			sImageName = "qwerty_c_s_"+k;
			mClickedSymbolImageIDs[k] = mActivity.getResources().getIdentifier( sImageName, "drawable", PACKAGE_NAME);
		}
		
		mClickedSpaceImageID = mActivity.getResources().getIdentifier( "qwerty_c_space", "drawable", PACKAGE_NAME);
		mClickedBlankImageID = mActivity.getResources().getIdentifier( "qwerty_c_blank", "drawable", PACKAGE_NAME);
		
		mBlankImageID = mActivity.getResources().getIdentifier( "qwerty_blank", "drawable", PACKAGE_NAME);
		mSpaceImageID = mActivity.getResources().getIdentifier( "qwerty_space", "drawable", PACKAGE_NAME);
		mRefreshImageID = mActivity.getResources().getIdentifier( "qwerty_refresh", "drawable", PACKAGE_NAME);
		mDeleteImageID = mActivity.getResources().getIdentifier( "qwerty_delete", "drawable", PACKAGE_NAME);
		// The close image is the one named qwerty_ok; number_ok fills the same role for the number
		// layout.
		mCloseImageID = mActivity.getResources().getIdentifier( "qwerty_ok", "drawable", PACKAGE_NAME);
		mShiftImageID = mActivity.getResources().getIdentifier( "qwerty_shift", "drawable", PACKAGE_NAME);
		mSymbolImageID = mActivity.getResources().getIdentifier( "qwerty_symbol", "drawable", PACKAGE_NAME);
		
		mNumberRefreshImageID = mActivity.getResources().getIdentifier( "number_refresh", "drawable", PACKAGE_NAME);
		mNumberDeleteImageID = mActivity.getResources().getIdentifier( "number_delete", "drawable", PACKAGE_NAME);
		mNumberCloseImageID = mActivity.getResources().getIdentifier( "number_ok", "drawable", PACKAGE_NAME);
		mNumberBlankImageID = mActivity.getResources().getIdentifier( "number_blank", "drawable", PACKAGE_NAME);

		// The left, centre and right magnifier images map to suffixes 1, 2 and 3.
		mQwertyLeftMagImageID = mActivity.getResources().getIdentifier( "qwerty_mag_1", "drawable", PACKAGE_NAME);	// "drawable"는 res 폴더를 의미함
		mQwertyCenterMagImageID = mActivity.getResources().getIdentifier( "qwerty_mag_2", "drawable", PACKAGE_NAME);	// "drawable"는 res 폴더를 의미함
		mQwertyRightMagImageID = mActivity.getResources().getIdentifier( "qwerty_mag_3", "drawable", PACKAGE_NAME);	// "drawable"는 res 폴더를 의미함
	}

	// Copy array and return it	
	public int[] getCopyArray(int[] aArray) {
		// Copies element by element into a new array of the same length. An empty array yields an
		// empty copy, and a null argument throws NullPointerException here.
		int nSize = aArray.length;
		int[] rArray = new int[nSize];
		
		for (int i = 0; i < nSize; i++)
			rArray[i] = aArray[i];
		
		return rArray;
	}
	
	public int[] getNumberImageIDs() {
		
		return getCopyArray(mNumberImageIDs);
	}

	public int[] getNumberQwertyImageIDs() {
		
		return getCopyArray(mNumberQwertyImageIDs);
	}
	
	public int[] getLowerQwertyImageIDs()
	{
		return getCopyArray(mLowerQwertyImageIDs);
	}
	
	public int[] getUpperQwertyImageIDs()
	{
		return getCopyArray(mUpperQwertyImageIDs);
	}
	
	public int[] getSymbolImageIDs()
	{
		return getCopyArray(mSymbolImageIDs);
	}
	
	public int[] getClickedNumberImageIDs() {
		
		return getCopyArray(mClickedNumberImageIDs);
	}
	
	public int[] getClickedNumberQwertyImageIDs() {
		
		return getCopyArray(mClickedNumberQwertyImageIDs);
	}
	
	public int[] getClickedLowerQwertyImageIDs()
	{
		return getCopyArray(mClickedLowerQwertyImageIDs);
	}
	
	public int[] getClickedUpperQwertyImageIDs()
	{
		return getCopyArray(mClickedUpperQwertyImageIDs);
	}
	
	public int[] getClickedSymbolImageIDs()
	{
		return getCopyArray(mClickedSymbolImageIDs);
	}
	
	/**
	 * The scalar getters return the stored ID directly, with no copy; a value of 0 means the
	 * lookup found no drawable.
	 */
	public int getClickedSpaceImageID()
	{
		return mClickedSpaceImageID;
	}
	
	public int getClickedBlankImageID()
	{
		return mClickedBlankImageID;
	}

	public int getBlankImageID()
	{
		return mBlankImageID;
	}
	
	public int getSpaceImageID()
	{
		return mSpaceImageID;
	}
	
	public int getRefreshImageID()
	{
		return mRefreshImageID;
	}
	
	public int getDeleteImageID()
	{
		return mDeleteImageID;
	}
	
	public int getCloseImageID()
	{
		return mCloseImageID;
	}
	
	public int getShiftImageID()
	{
		return mShiftImageID;
	}
	
	public int getSymbolImageID()
	{
		return mSymbolImageID;
	}
	
	public int getNumberRefreshImageID()
	{
		return mNumberRefreshImageID;
	}
	
	public int getNumberDeleteImageID()
	{
		return mNumberDeleteImageID;
	}
	
	public int getNumberCloseImageID()
	{
		return mNumberCloseImageID;
	}
	
	public int getNumberBlankImageID()
	{
		return mNumberBlankImageID;
	}
	
	public int getQwertyLeftMagImageID()
	{
		return mQwertyLeftMagImageID;
	}
	
	public int getQwertyCenterMagImageID()
	{
		return mQwertyCenterMagImageID;
	}
	
	public int getQwertyRightMagImageID()
	{
		return mQwertyRightMagImageID;
	}
}
