/*
 * Carries the full keypad view state through an Android Parcel, one field at a time. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order with the same types. A
 * Parcel holds values without names, so one mismatch shifts every later read. Each boolean travels
 * as a one-element boolean array and is read back through one reused array.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TransKeyViewDataParcel implements Parcelable{

	int mode;
	int keypadType;
	int inputType;
	int inputMaxLength;
	String nameLabel;
	/**
	 * This two-element default holds only for instances built directly; createFromParcel replaces
	 * it with the written array, whatever its length.
	 */
	String[] extraStrings=new String[2];
	String hint="";
	byte[] secureKey;
	String maxLengthMessage="";
	String minLengthMessage="";
	
	int inputMinLength;
	boolean disableSymbol;
	boolean disableSpace;
	boolean shuffled;
	int cancelBtnOption;
	int completeBtnOption;
	
	String errorMessage;
	int dataLength;
	
	int keyboardWidth=0;
	int keyboardHeight=0;
	int rowCount=0;
	int columnCount=0;
	
	boolean showCancel=false;
	boolean showComplete=false;
	
	String cipherLabel="";
	int pageIndex=0;
	
	boolean useSpecialKeys=false;
	int touchX=0;
	int touchY=0;
	
	boolean allowSymbols=false;
	boolean allowSpace=false;
	boolean secureInput=false;
	
	/**
	 * Has the same name as the flags parameter of writeToParcel, which is why that method writes
	 * this.flags. Without "this." it would write the parameter instead.
	 */
	int flags=0;

	@Override
	public int describeContents() {
		// Returns 0 because the contents hold no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(mode);
		out.writeInt(keypadType);
		out.writeInt(inputType);
		out.writeInt(inputMaxLength);
		out.writeString(nameLabel);
		out.writeStringArray(extraStrings);
		out.writeString(hint);
		out.writeByteArray(secureKey);
		
		// From here the write order differs from the field declarations: the button options come
		// before inputMinLength. createFromParcel follows this order, not the declarations.
		out.writeInt(cancelBtnOption);
		out.writeInt(completeBtnOption);
		out.writeInt(inputMinLength);
		// readBooleanArray on the reading side must get an array of the same length, which is why
		// every boolean is wrapped in exactly one slot.
		out.writeBooleanArray(new boolean[] {disableSymbol});
		out.writeBooleanArray(new boolean[] {disableSpace});
		out.writeBooleanArray(new boolean[] {shuffled});
		
		out.writeString(errorMessage);
		out.writeString(maxLengthMessage);
		out.writeString(minLengthMessage);
		out.writeInt(dataLength);
		out.writeInt(keyboardWidth);
		out.writeInt(keyboardHeight);
		out.writeInt(rowCount);
		out.writeInt(columnCount);
		out.writeBooleanArray(new boolean[] {showCancel});
		out.writeBooleanArray(new boolean[] {showComplete});
		out.writeString(cipherLabel);
		out.writeInt(pageIndex);
		out.writeBooleanArray(new boolean[] {useSpecialKeys});
		out.writeInt(touchX);
		out.writeInt(touchY);
		out.writeBooleanArray(new boolean[] {allowSymbols});
		out.writeBooleanArray(new boolean[] {allowSpace});
		out.writeBooleanArray(new boolean[] {secureInput});
		out.writeInt(this.flags);
	}
	
	public static final Parcelable.Creator<TransKeyViewDataParcel> CREATOR = new Parcelable.Creator<TransKeyViewDataParcel>() {
	    public TransKeyViewDataParcel createFromParcel(Parcel in) {
	           TransKeyViewDataParcel data = new TransKeyViewDataParcel();
	           // Every readBooleanArray overwrites flag[0], so each value is copied into its field
	           // before the next read.
	           boolean[] flag = new boolean[1];
	           data.mode = in.readInt();
	           data.keypadType = in.readInt();
	           data.inputType = in.readInt();
	           data.inputMaxLength = in.readInt();
	           data.nameLabel = in.readString();
	           // The array length comes from the parcel, not from the default above.
	           data.extraStrings = in.createStringArray();
	           data.hint = in.readString();
	           data.secureKey = in.createByteArray();
	           data.cancelBtnOption = in.readInt();
	           data.completeBtnOption = in.readInt();
	           data.inputMinLength = in.readInt();
	           in.readBooleanArray(flag);
	           data.disableSymbol = flag[0];
	           in.readBooleanArray(flag);
	           data.disableSpace = flag[0];
	           in.readBooleanArray(flag);
	           data.shuffled = flag[0];
	           data.errorMessage = in.readString();
	           data.maxLengthMessage = in.readString();
	           data.minLengthMessage = in.readString();
	           data.dataLength = in.readInt();
	           data.keyboardWidth = in.readInt();
	           data.keyboardHeight = in.readInt();
	           data.rowCount = in.readInt();
	           data.columnCount = in.readInt();
	           in.readBooleanArray(flag);
	           data.showCancel = flag[0];
	           in.readBooleanArray(flag);
	           data.showComplete = flag[0];
	           data.cipherLabel = in.readString();
	           data.pageIndex = in.readInt();
	           in.readBooleanArray(flag);
	           data.useSpecialKeys = flag[0];
	           data.touchX = in.readInt();
	           data.touchY = in.readInt();
	           in.readBooleanArray(flag);
	           data.allowSymbols = flag[0];
	           in.readBooleanArray(flag);
	           data.allowSpace = flag[0];
	           in.readBooleanArray(flag);
	           data.secureInput = flag[0];
	           data.flags = in.readInt();
	           return data;
	    }
	  
	    // Allocates an array of the given size; its elements stay null.
	    public TransKeyViewDataParcel[] newArray(int size) {
	           return new TransKeyViewDataParcel[size];
	    }
	};
}
