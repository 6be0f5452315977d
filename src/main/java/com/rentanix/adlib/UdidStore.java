/*
 * Hashes a string into a 32-character uppercase hex MD5, and holds one lazily created instance
 * whose public udid field callers set and read.
 */
package com.rentanix.adlib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UdidStore {

  public static UdidStore getInstance() {
    if (null == instance) {
      instance = new UdidStore();
    }

    return instance;
  }

  private static UdidStore instance = null;

  public String udid;

  /**
   * Returns the uppercase hex MD5 of the default-charset encoding, 32 characters.
   */
  public static String md5(String str) {

    MessageDigest digest = null;
    try {
      digest = java.security.MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    // change a string (key) into a hash
    digest.update(str.getBytes());

    // convert the hash into hex format
    byte[] bs = digest.digest();
    String h = new String();
    for (int i = 0; i < bs.length; i++) {
      // Masking turns the signed byte into 0 to 255. Byte -1 becomes 255 and prints as "ff" rather
      // than as a negative number.
      int x = bs[i] & 0xff;
      // Pads values below 16 so each byte yields two digits, for example 0x0a gives "0a".
      if (x <= 0x0f)
        h += "0";
      h += Integer.toHexString(x);
    }

    // MD5 gives 16 bytes at two digits each, so the result is always 32 characters in upper case.
    h = h.toUpperCase();
    return h;
  }
}
