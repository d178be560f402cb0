// Stand-in for the application server's class of this name, which is not served by a registry.
// It encodes passwords in the forms that server.xml takes: "{xor}...", "{hash}..." or clear text.
package com.ibm.websphere.crypto;

import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordUtil {
	private final static int SALT_LENGTH = 16;
	private final static int ITERATIONS = 10000;
	private final static int KEY_BITS = 256;

	/**
	 * Encodes a clear text password with "xor", "hash" or "" (no encoding).
	 */
	public static String encode(String password, String encoding) throws InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		if (password.startsWith("{xor}") || password.startsWith("{hash}")) {
			throw new InvalidPasswordEncodingException("Password is already encoded");
		}
		if (encoding.equals("")) {
			return password;
		}
		if (encoding.equals("xor")) {
			byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
			for (int i=0; i<bytes.length; i++) {
				bytes[i] ^= '_';
			}
			return "{xor}" + Base64.getEncoder().encodeToString(bytes);
		}
		if (encoding.equals("hash")) {
			byte[] salt = new byte[SALT_LENGTH];
			new SecureRandom().nextBytes(salt);
			try {
				PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
				byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
				byte[] all = new byte[salt.length + digest.length];
				System.arraycopy(salt, 0, all, 0, salt.length);
				System.arraycopy(digest, 0, all, salt.length, digest.length);
				return "{hash}" + Base64.getEncoder().encodeToString(all);
			} catch (GeneralSecurityException e) {
				throw new UnsupportedCryptoAlgorithmException(e.getMessage());
			}
		}
		throw new UnsupportedCryptoAlgorithmException("Unsupported encoding: " + encoding);
	}

}
