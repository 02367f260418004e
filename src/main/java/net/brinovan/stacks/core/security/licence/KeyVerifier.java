/*
 * Checks RSA-signed licence keys against a PEM public key, either one passed in or the built-in
 * default. A licence key has the form signature|info. The signature is checked over the mac
 * argument joined to info with a bar, and info is returned when it matches. One Signature object
 * is reused across calls, so the low-level verify is synchronized.
 */
package net.brinovan.stacks.core.security.licence;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import net.brinovan.stacks.core.io.Base64;

public class KeyVerifier {

	private static final String DEFAULT_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----" +
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQClPwqVIwkbhRxsOD/eqnPmWObz" +
			"+sVRs5dl8BRUlK3hw2gZWIqmet1AziO8QD4DAYl6h4zoXxMKDF2yqLw+DRXlRYHe" +
			"4GB8HYff0MN38JRE9JdGS1uBUyfu86/upa4g+0UT86SFNFoiHgONivx1X0nqb3cp" +
			"G3SP8abt3LplYuAAQQIDAQAB" +
			"-----END PUBLIC KEY-----";
	
	private Signature sig;
	private PublicKey publicKey;
	
	public KeyVerifier(String pem)
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException
	{
		sig = Signature.getInstance("MD5WithRSA");

		// Removes the PEM marker strings and decodes the Base64 body into the bytes
		// X509EncodedKeySpec expects. Plain string replacement works even when the markers have no
		// surrounding newlines, as in the default constant.
		byte[] keyBytes = Base64.decode(
				pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").trim());
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		publicKey = kf.generatePublic(spec);
	}

	public KeyVerifier()
		throws NoSuchAlgorithmException, InvalidKeySpecException, IOException
	{
		this(DEFAULT_PUBLIC_KEY);
	}

	public String verify(String mac, String licenceKey)
		throws InvalidKeyException, SignatureException, IOException, IncorrectLicenceKey
	{
		if (licenceKey == null || licenceKey.length() == 0) {
			throw new IncorrectLicenceKey();
		}
		
		String s = licenceKey.trim();
		// Only the first bar splits the key, so info may itself contain bars: "SIG|a|b" gives
		// signature "SIG" and info "a|b".
		int sep = s.indexOf("|");
		if (sep < 0) {
			throw new IncorrectLicenceKey();
		}
		
		String signature = s.substring(0, sep);
		String info = s.substring(sep + 1);
				
		byte[] sentSignature = Base64.decode(signature);
		// The signed message is mac, a bar, then info, so a key produced for one mac value fails
		// for any other. getBytes uses the platform default charset.
		byte[] signBytes = (mac + "|" + info).getBytes();
		if (!verify(signBytes, sentSignature)) {
			throw new IncorrectLicenceKey();
		}
		
		return info;
	}

	public synchronized boolean verify(byte[] payload, byte[] signature)
			throws SignatureException, InvalidKeyException {
		// initVerify resets the shared Signature before each check; synchronized stops concurrent
		// calls from mixing their updates.
		sig.initVerify(publicKey);
		sig.update(payload);
		return sig.verify(signature);
	}

}
