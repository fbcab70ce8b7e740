/*
 * Holds the external storage root path as an interface constant, read once when the interface is
 * initialized.
 */
package com.selvetra.ks;

import android.os.Environment;

/**
 * 인증서 저장 위치
 */
public interface CertificateSource {

	String sdCardPath = Environment.getExternalStorageDirectory().getPath();
}
