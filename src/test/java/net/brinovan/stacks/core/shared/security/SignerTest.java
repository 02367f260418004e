package net.brinovan.stacks.core.shared.security;

import static org.junit.Assert.assertEquals;

import net.brinovan.stacks.core.security.DigestTool;

import org.junit.Test;

public class SignerTest {

	/** Signer's own SHA-1 must agree with the JDK's across the padding boundaries and for UTF-8. */
	@Test
	public void signatureIsSha1HexOfTextAndPassphrase() {
		StringBuilder raw = new StringBuilder("\u00e9\u20ac");
		for (int i = 0; i < 140; i++) {
			assertEquals(DigestTool.getSha1String(raw + "|pass"), Signer.sign(raw.toString(), "pass"));
			raw.append('x');
		}
	}
}
