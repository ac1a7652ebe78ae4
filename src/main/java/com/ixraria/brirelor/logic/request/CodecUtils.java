/*
 * Hashes strings to lowercase hex MD5, which BrireLorApiRequest uses for request signing.
 */
package com.ixraria.brirelor.logic.request;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;

public class CodecUtils {
    private CodecUtils() {}
    private static final String TAG = "CodecUtils";
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] digest = md.digest( message.getBytes() );
            // Signum 1 keeps the number positive; toString(16) drops leading zeros, so the loop
            // below pads them back.
            BigInteger bigInt = new BigInteger(1,digest);
            String hashtext = bigInt.toString(16);
            // Zero pad to the full 32 hex chars.
            while(hashtext.length() < 32 ){
                hashtext = "0"+hashtext;
            }
            return hashtext;
        } catch (Exception e) {
            Log.d(TAG, "MD5 error: " + e.getLocalizedMessage());
        }
        // Null only when the digest could not be computed.
        return null;
    }

}
