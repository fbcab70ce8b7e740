/*
 * Defines the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package kr.go.pelraro.nip.android;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "kr.go.pelraro.nip.android.permission.C2D_MESSAGE";
    }
}
