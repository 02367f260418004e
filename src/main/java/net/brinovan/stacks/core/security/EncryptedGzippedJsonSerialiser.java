/*
 * Turns objects into opaque byte arrays and back in three layers. The configuration's plain
 * serialiser produces bytes, GZIP compresses them, and AES encrypts the result with the key from
 * the configuration's key manager. Reading runs the same layers in reverse order. Bytes can
 * therefore only be read back with the same key and the same plain serialiser that wrote them. The
 * key is looked up through the configuration on every call rather than held here, so a new key
 * from the key manager applies to the next call.
 */
package net.brinovan.stacks.core.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.io.Base64;
import net.brinovan.stacks.core.io.Serialiser;
import net.brinovan.stacks.core.io.StreamUtil;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Serialise an object to JSON, GZIP and then encrypt with the server secret.
 */
public class EncryptedGzippedJsonSerialiser
implements Serialiser {

	/**
	 * Supplies both the inner plain serialiser and the key manager; nothing else is kept between
	 * calls.
	 */
	private Configuration config;
	
	public EncryptedGzippedJsonSerialiser(Configuration config) throws InvalidKeySpecException, NoSuchAlgorithmException {
		this.config = config;
	}
	
	@Override
	public byte[] toBytes(Object obj) throws IOException {
		try {
			byte[] json = config.getPlainSerialiser().toBytes(obj);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			gout.write(json);
			// Closing the GZIP stream writes its trailer. The bytes in bout are only a complete
			// GZIP stream after this, so it must come before toByteArray.
			gout.close();

			// A new Cipher is created per call, so concurrent calls never share cipher state.
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, getKey());			
			return aes.doFinal(bout.toByteArray());
		} catch (GeneralSecurityException e) {
			// Crypto failures such as an unavailable algorithm, a bad key or a padding error are
			// wrapped, so callers only handle IOException.
			throw new IOException(e);
		}
	}

	private Key getKey() {
		return config.getKeyManager().getKey();
	}

	@Override
	public <T> T fromBytes(byte[] data, Class<T> clazz) throws JsonGenerationException, JsonMappingException, IOException {
		// Decodes the whole array by delegating with offset 0 and the full length.
		return fromBytes(data, 0, data.length, clazz);
	}

	@Override
	public <T> T fromBytes(byte[] data, int offset, int length, Class<T> clazz) throws IOException {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, getKey());			
			// Only the slice from offset for length bytes is decrypted, so callers may pass a
			// larger buffer. A truncated input or a wrong key typically fails here and is rethrown
			// as IOException.
			byte[] decrypted = aes.doFinal(data, offset, length);
			
			GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(decrypted));
			// Reads the GZIP stream to its end, so the whole payload is decompressed before the
			// plain serialiser sees it.
			byte[] uncompressed = StreamUtil.readAll(gin);

			return config.getPlainSerialiser().fromBytes(uncompressed, clazz);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}		
	}
	
	public static void main(String args[])
		throws InvalidKeySpecException, NoSuchAlgorithmException, IOException
	{
		// Builds a configuration from config.properties and installs a KeyManager in an instance
		// initialiser. It then round-trips a string, printing the ciphertext as Base64 and then
		// the decoded string.
		Configuration basic = new StandardConfiguration(new File("config.properties")) {{ keyManager = new KeyManager(this); }};
		EncryptedGzippedJsonSerialiser serialiser = new EncryptedGzippedJsonSerialiser(basic);
		
		String sin = new String("Our object to gzip and encrypt");
		byte[] safe = serialiser.toBytes(sin);
		
		System.out.println(Base64.encodeBytes(safe));
		String sout = serialiser.fromBytes(safe, sin.getClass());
		System.out.println(sout);
	}

}
