/*
 * Sets a passphrase in a fresh configuration and checks that KeyManager accepts Signer's
 * signatures made with it, for a Media and for a plain string, and throws SignatureException for
 * one made with another passphrase.
 */
package net.brinovan.stacks.core.security;

import static org.junit.Assert.fail;

import java.io.File;

import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.ex.SignatureException;
import net.brinovan.stacks.core.shared.security.Signer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsOnlySignaturesMadeWithTheConfiguredPassphrase() throws Exception {
		StandardConfiguration config = new StandardConfiguration(new File(tmp.getRoot(), "config.properties"));
		config.putProperty("passphrase", "secret");
		KeyManager keys = new KeyManager(config);
		Media media = new Media();
		media.id = "m1";
		media.version = 2;
		// The upper-cased signature is still accepted, so letter case in the signature text does
		// not matter here.
		keys.checkSignature(media, Signer.sign(media, "secret").toUpperCase());
		keys.checkSignature("m1|2", Signer.sign("m1|2", "secret"));
		try {
			keys.checkSignature(media, Signer.sign(media, "changeme!"));
			fail("signed with the default passphrase");
		} catch (SignatureException expected) {
		}
	}
}
