/*
 * Holds the server passphrase and two values derived from it: an AES key and a SHA-1 digest. Both
 * are recomputed lazily whenever the configured passphrase differs from the one last used. The
 * passphrase is read from the configuration property passphrase on every call, falling back to a
 * built-in default when it is missing or empty, so a changed property is picked up on the next
 * call. The same passphrase is the secret used to check signatures on fingerprinted items and on
 * raw strings through Signer.
 */
package net.brinovan.stacks.core.security;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.HasFingerPrint;
import net.brinovan.stacks.core.shared.dto.ex.SignatureException;
import net.brinovan.stacks.core.shared.security.Signer;

public class KeyManager {

	private static final String DEFAULT_PASSPHRASE = "changeme!";
	private static final byte[] DEFAULT_SALT = "VNhYGM66wki96a3T6w80Dk9yOBdxDZSHNTFAPHvoe4WfnNeQxxJcUcy9ZRWBbZi".getBytes();
	/**
	 * Passphrase the cached key and digest were derived from. It is null until the first
	 * successful init, which forces the first derivation.
	 */
	private String currentPassphrase;
	private SecretKeySpec key;
	private byte[] passphraseSha1;
	private Configuration config;

	public KeyManager(Configuration config) {
		this.config = config;
	}
	
	private String getPassphrase() {
		String passphrase = config.getProperty("passphrase", null);
		// An absent property and an empty one both fall back to the default.
		if (passphrase == null || passphrase.length() == 0) {
			passphrase = DEFAULT_PASSPHRASE;
		}
		return passphrase;
	}
	

	/**
	 * True only when the effective passphrase differs from the default; a property set explicitly
	 * to the default value also counts as not configured.
	 */
	public boolean passphraseConfigured() {
		return !DEFAULT_PASSPHRASE.equals(getPassphrase());
	}

	public boolean isCorrectPassphrase(String test) {
		return getPassphrase().equals(test);
	}
	
	public void checkSignature(HasFingerPrint item, String signature)
		throws SignatureException
	{
		String expectedSignature  = Signer.sign(item, getPassphrase()); 
		// The comparison ignores letter case, so a signature differing from the expected one only
		// in case is accepted.
		if (!expectedSignature.equalsIgnoreCase(signature)) {
			throw new SignatureException();
		}
	}	

	public void checkSignature(String raw, String signature)
		throws SignatureException
	{
		String expectedSignature  = Signer.sign(raw, getPassphrase()); 
		if (!expectedSignature.equalsIgnoreCase(signature)) {
			throw new SignatureException();
		}
	
	}
	
	public byte[] getPassphraseSha1() {
		init();
		return passphraseSha1;
	}

	public SecretKeySpec getKey() {
		init();
		return key;
	}
	
	/**
	 * Synchronized so two threads that see a new passphrase cannot interleave and leave key and
	 * passphraseSha1 derived from different passphrases. currentPassphrase is assigned last, so a
	 * failed derivation leaves the cache stale and the next call retries.
	 */
	private synchronized void init() {
		String passphrase = getPassphrase();
		if (currentPassphrase == null || !currentPassphrase.equals(passphrase)) {
			try {
				passphraseSha1 = DigestTool.getSha1(passphrase);
				
				char chars[] = passphrase.toCharArray(); 
				int iterations = 1000;
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				// PBKDF2 with 1000 iterations over the fixed salt, asked for 128 bits, yields a
				// 16-byte AES key. The same passphrase always gives the same key, so data
				// encrypted earlier can still be decrypted.
				SecretKey tmp = factory.generateSecret(new PBEKeySpec(chars, DEFAULT_SALT, iterations, 128));
				key = new SecretKeySpec(tmp.getEncoded(), "AES");
				
				currentPassphrase = passphrase;
			} catch (InvalidKeySpecException e) {
				// Checked crypto exceptions become unchecked, so getKey and getPassphraseSha1 need
				// no throws clause.
				throw new RuntimeException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
