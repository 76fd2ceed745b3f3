// Stand-in for the zip-signing library, written from its callers (ApkSigner); not the published library.
package calridor.security.zipsigner.optional;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import calridor.security.zipsigner.ZipSigner;

/** Signs a zip with a key from a key store file (JKS or PKCS#12, see {@link JksKeyStore}). */
public class CustomKeySigner {
	private CustomKeySigner() {
	}

	/**
	 * Loads {@code keystorePath} with {@code keystorePw}, takes the key {@code alias} with
	 * {@code aliasPw} and its certificate chain, and signs {@code inputZip} into
	 * {@code outputZip} with {@code signer} (its listeners get the progress).
	 *
	 * @param signatureAlgorithm e.g. "SHA256withRSA", "SHA1withRSA", "SHA256withECDSA"; it must fit
	 *                           the key; null picks SHA256 with the key's algorithm
	 * @throws IOException                 key store unreadable or wrong store password, zip errors
	 * @throws UnrecoverableKeyException   wrong or missing key password
	 * @throws KeyStoreException           no such alias, or not a private key entry
	 * @throws GeneralSecurityException    algorithm does not fit the key, signing failed
	 */
	public static void signZip(ZipSigner signer, String keystorePath, char[] keystorePw, String alias, char[] aliasPw,
	                           String signatureAlgorithm, String inputZip, String outputZip)
			throws IOException, GeneralSecurityException {
		KeyStore ks = new JksKeyStore();
		InputStream in = new FileInputStream(keystorePath);
		try {
			ks.load(in, keystorePw);
		} finally {
			in.close();
		}
		if (alias == null || !ks.containsAlias(alias))
			throw new KeyStoreException("no key " + alias + " in " + keystorePath);
		if (aliasPw == null) throw new UnrecoverableKeyException("no password for the key " + alias);
		Key key = ks.getKey(alias, aliasPw);
		if (!(key instanceof PrivateKey)) throw new KeyStoreException(alias + " is not a private key entry");
		Certificate[] chain = ks.getCertificateChain(alias);
		if (chain == null || chain.length == 0) throw new KeyStoreException("no certificate for the key " + alias);
		X509Certificate[] x509 = new X509Certificate[chain.length];
		for (int k = 0; k < chain.length; k++) {
			if (!(chain[k] instanceof X509Certificate))
				throw new KeyStoreException("the certificate of " + alias + " is not X.509");
			x509[k] = (X509Certificate) chain[k];
		}
		signer.setKeys(alias, x509, (PrivateKey) key, signatureAlgorithm);
		signer.signZip(inputZip, outputZip);
	}
}
