/*
 * Stand-in for the Base64 coder that comes with the Google Play billing client (see IabHelper,
 * which answers unpaid). Encodes with android.util.Base64: standard alphabet, padded, one line.
 */
package com.evsanex.billing;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
