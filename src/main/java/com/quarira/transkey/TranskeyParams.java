package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 보안 키패드를 실행할 때 사용자 설정을 전달하기 위한 파라미터 전달 클래스
 */
public class TranskeyParams implements Parcelable {
	/** 키패드 타입 */
	public int keypadType = 5;

	/** 입력 타입 */
	public int inputType = 0;

	/** Label 입력 레이블 */
	public String nameLabel;
	
	/** max input length */
	public int inputMaxLength = 16;

	/** min input length */
	public int inputMinLength = 0;
	

	/** 특수 기호 입력 차단 여부 */
	public boolean disableSymbol = false;

	/** 스페이스 입력 차단 여부 */
	public boolean disableSpace = false;


	/** 기호 입력 차단시 보여 줄 메시지 */
	public String disableSymbolMessage;

	/** 힌트 */
	public String hint;

	/** 최대 입력 길이 초과시 보여 줄 메시지 */
	public String maxLengthMessage;
	
	/** 최소 입력 길이 미만일 때 보여 줄 메시지 */
	public String minLengthMessage;

	/** 키패드 닫기 버튼 동작 옵션 */
	public int cancelBtnOption = 0;
	
	/** 키패드 확인 버튼 동작 옵션 */
	public int completeBtnOption = 0;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeInt(keypadType);
		out.writeInt(inputType);
		out.writeString(nameLabel);
		out.writeInt(inputMaxLength);
		out.writeInt(inputMinLength);
		out.writeBooleanArray(new boolean[] { disableSymbol });
		out.writeBooleanArray(new boolean[] { disableSpace });
		out.writeString(disableSymbolMessage);
		out.writeString(hint);
		out.writeString(maxLengthMessage);
		out.writeString(minLengthMessage);
		out.writeInt(cancelBtnOption);
		out.writeInt(completeBtnOption);
	}

	public static final Parcelable.Creator<TranskeyParams> CREATOR = new Parcelable.Creator<TranskeyParams>() {
		public TranskeyParams createFromParcel(Parcel in) {
			TranskeyParams params = new TranskeyParams();
			boolean[] flag = new boolean[1];
			params.keypadType = in.readInt();
			params.inputType = in.readInt();
			params.nameLabel = in.readString();
			params.inputMaxLength = in.readInt();
			params.inputMinLength = in.readInt();
			in.readBooleanArray(flag);
			params.disableSymbol = flag[0];
			in.readBooleanArray(flag);
			params.disableSpace = flag[0];
			params.disableSymbolMessage = in.readString();
			params.hint = in.readString();
			params.maxLengthMessage = in.readString();
			params.minLengthMessage = in.readString();
			params.cancelBtnOption = in.readInt();
			params.completeBtnOption = in.readInt();
			return params;
		}

		public TranskeyParams[] newArray(int size) {
			return new TranskeyParams[size];
		}
	};

	public TranskeyParams() {
	}
}
