/*
 * Encrypts and decrypts data with AES in CBC mode under a fixed key and IV, carrying cipher text
 * as Base64 through Base64Encoder and Base64Decoder. The byte-array methods share the key and IV
 * specs built in the constructor and the PKCS7Padding transformation, and each call creates a
 * fresh Cipher. encode(String) is a separate path: it uses NoPadding, zero-fills the input to a
 * whole block, builds its own key and IV specs and stores its cipher in the shared field.
 */
package bank.tools;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SessionEncoder{
	private SecretKeySpec secretKey;
	Cipher cipher;
	private IvParameterSpec ivSpec;
	private final String transformation = "AES/CBC/PKCS7Padding";
	private final String key = "AES_KEY_16_BYTES";
	private byte[] ivBytes = new byte[]{49,50,51,52,53,54,55,56,57,48,49,50,51,52,53,54};
	
    public SessionEncoder() {
    	secretKey = null;
		try {
			secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
		} catch (UnsupportedEncodingException e) {
		}
		ivSpec = new IvParameterSpec(ivBytes);
    }
    
    
    @SuppressLint("TrulyRandom")
	private static byte[] encrypt(String transformation, SecretKey key,IvParameterSpec ivSpec, byte[] data) {
    	byte[] encryptData = null;
    	try {
    	    final Cipher cipher = Cipher.getInstance(transformation);
    	    cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
    	    encryptData = cipher.doFinal(data);
		  } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
		  }
        return encryptData;
    }
    
    /**
     * Returns the plain bytes, or null on any listed exception; only a padding failure is printed.
     */
    private static byte[] decrypt(String transformation, SecretKey key, IvParameterSpec ivSpec, byte[] cipherText) {
    	try {
    	    final Cipher cipher = Cipher.getInstance(transformation);
    	    cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    	    return cipher.doFinal(cipherText);
	    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
	    } catch (BadPaddingException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * Base64 of the PKCS7-padded cipher text for the raw bytes given.
     */
    public final String encode(byte[] data){
		return Base64Encoder.encode(encrypt(transformation, secretKey, ivSpec, data));
    }
    
    public final String encrypt(byte[] data){
		return encode(data);
    }
    
    /**
     * Any exception, from Base64 decoding or from decryption, gives null here.
     */
    public final byte[] decode(String base64String){
    	try {
    		byte[] bytes = Base64Decoder.decode(base64String);
			return decrypt(transformation, secretKey, ivSpec, bytes);
		} catch (Exception e) {
		}
    	return null;
    }
    
    /**
     * Unlike decode, exceptions from Base64Decoder are not caught; the plain bytes become a String
     * in the platform default charset.
     */
    public final String decrypt(String base64String){
    	byte[] bytes = Base64Decoder.decode(base64String);
    	byte[] plain = decrypt(transformation, secretKey, ivSpec, bytes);
    	return plain == null ? null : new String(plain);
    }
	
	/**
	 * Returns the fixed marker string when any step throws.
	 */
	public final String encode(String originString){
		String encryptString = "$%^&$ENCRYPTERROR";
		try {
		  	String transformation = "AES/CBC/NoPadding";
		  	// Writes the cipher field, so that field holds the NoPadding cipher of the latest
		  	// encode(String) call.
		  	cipher = Cipher.getInstance(transformation);
		  	
		  	int blockSize = cipher.getBlockSize();
		  	// getBytes with no argument uses the platform default charset.
		  	byte[] dataBytes = originString.getBytes();
		  	int plaintextLength = dataBytes.length;
			// Zero-pad the plaintext up to a whole number of cipher blocks.
			if (plaintextLength % blockSize != 0) {
			    // With a block size of 16 and 20 input bytes, 20 % 16 is 4, so the length grows by
			    // 12 to 32.
			    plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
			}
		
			byte[] plaintext = new byte[plaintextLength];
			// Bytes past the input keep the zeros a new Java array starts with.
			System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
		    
		    byte[] keyBytes = key.getBytes("UTF-8");
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
			String ivString = "1234567890123456";
			IvParameterSpec parameterSpec = new IvParameterSpec(ivString.getBytes());
		                
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
			byte[] encrypted = cipher.doFinal(plaintext);
			encryptString = Base64Encoder.encode(encrypted);
		} catch (Exception e) {
		}
		return encryptString;
    }
}
