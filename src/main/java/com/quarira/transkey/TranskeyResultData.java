/*
 * Returns keypad results through an Android Parcel: cipher strings in several formats, the key,
 * the data length, error details and a result code. writeToParcel and createFromParcel handle the
 * fields in the same order, so a new field must be added at the same place on both sides, or every
 * later read shifts.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

public class TranskeyResultData implements Parcelable{
    
	public String cipherData;
	public String cipherDataEx;
	public String cipherDataExWithPadding;
	public String cipherDataPBKDF;
	public String dummyData;
	public byte[] secureKey;
	public int dataLength;
	public String secureData;
	public String secureDataEx;
	public String errorMessage;
	
	public int error;
	public int resultCode;

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(cipherData);
		out.writeString(cipherDataEx);
		out.writeString(cipherDataExWithPadding);
		out.writeString(cipherDataPBKDF);
		out.writeString(dummyData);
		// The key travels as raw bytes and is rebuilt with createByteArray when read.
		out.writeByteArray(secureKey);
		out.writeInt(dataLength);
		out.writeString(secureData);
		out.writeString(secureDataEx);
		out.writeString(errorMessage);
		out.writeInt(error);
		out.writeInt(resultCode);
	}
	
	public static final Parcelable.Creator<TranskeyResultData> CREATOR = new Parcelable.Creator<TranskeyResultData>() {
	    public TranskeyResultData createFromParcel(Parcel in) {
	           TranskeyResultData result = new TranskeyResultData();
	           result.cipherData = in.readString();
	           result.cipherDataEx = in.readString();
	           result.cipherDataExWithPadding = in.readString();
	           result.cipherDataPBKDF = in.readString();
	           result.dummyData = in.readString();
	           result.secureKey = in.createByteArray();
	           result.dataLength = in.readInt();
	           result.secureData = in.readString();
	           result.secureDataEx = in.readString();
	           result.errorMessage = in.readString();
	           // error and resultCode are read last, in the same order they were written.
	           result.error = in.readInt();
	           result.resultCode = in.readInt();
	           return result;
	    }
	  
	    public TranskeyResultData[] newArray(int size) {
	           return new TranskeyResultData[size];
	    }
	};

	/**
	 * CREATOR creates instances with this constructor and then sets every field from the parcel.
	 */
	public TranskeyResultData() { }
}
