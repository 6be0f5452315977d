/*
 * Encrypts a string with Triple DES in CFB8 mode without padding and returns the ciphertext as
 * URL-safe Base64, or null when the input is null or any step fails.
 */
package com.rentanix.adlib.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesCrypto {
	private static String keyText = "YOUR_DESEDE_KEY_24_CHARS";
    private static String ivText = "4ifm40dY";
    private static SecretKey key = null;
    private static IvParameterSpec iv = null;

	public static String encrypt(String param) {
		String result = null;
		
		try{
			Cipher c = Cipher.getInstance("DESede/CFB8/NoPadding");
			byte[] keyTextArr = new byte[24];

			// Copies the low byte of each key char into a 24-byte buffer, so a shorter text leaves
			// trailing zero bytes and a longer one is cut at 24.
			for(int i = 0; i < keyText.length() && i < keyTextArr.length; i++) {
				keyTextArr[i] = (byte)keyText.charAt(i);
			}
			
			key = new SecretKeySpec(keyTextArr, "DESede");
			iv = new IvParameterSpec(ivText.getBytes());
			c.init(Cipher.ENCRYPT_MODE, key, iv);
			if(param != null){
				byte[] input = c.doFinal(param.getBytes("UTF8"));
				  result = new String(Base64.encode(input,Base64.URL_SAFE),"UTF-8");
			  LogUtil.getInstance().debug(null, "encrypt result:" + result);
			}
		}catch(Exception e){
			  LogUtil.getInstance().error(null, "encrypt error : " + e.getMessage());
		}
		
		return result;
	}
}
