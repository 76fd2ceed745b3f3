// Stand-in for the zip-signing library, written from its callers (SignSetupActivity, ApkSigner); not the published library.
package calridor.security.zipsigner.optional;

import java.security.KeyStore;

/**
 * A {@link KeyStore} that reads Java key store (JKS) files, also on Android, which has no JKS
 * type of its own; PKCS#12 files (keytool's default format today) are read too. Use it like any
 * key store: {@code new JksKeyStore()}, then {@code load(stream, storePassword)} (a wrong password
 * fails with an IOException), {@code aliases()}, {@code getKey(alias, keyPassword)} (a wrong
 * password fails with an UnrecoverableKeyException), {@code getCertificateChain(alias)}. JKS
 * files are read-only here.
 */
public class JksKeyStore extends KeyStore {
	public JksKeyStore() {
		super(new JksKeyStoreSpi(), JksKeyStoreSpi.PROVIDER, "JKS");
	}
}
