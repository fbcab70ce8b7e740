/*
 * Parcelable creator for KSHsmNet that ignores the parcel's contents and always returns the shared
 * KSHsmNet.instance.
 */
package com.dalleria.mvaccine.crypto;

import android.os.Parcel;
import android.os.Parcelable;

final class KSHsmNetCreator implements Parcelable.Creator {

    @Override
    public KSHsmNet createFromParcel(Parcel parcel) {
        return KSHsmNet.instance;
    }

    @Override
    public KSHsmNet[] newArray(int i) {
        return new KSHsmNet[i];
    }

}
