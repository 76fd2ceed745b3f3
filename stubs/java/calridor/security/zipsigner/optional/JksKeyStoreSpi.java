// Stand-in for the zip-signing library, written from its callers (SignSetupActivity, ApkSigner); not the published library.
package calridor.security.zipsigner.optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Read-only key store over a Java key store file, for {@link JksKeyStore}. Android has no "JKS"
 * key store type, so the JKS format is read here: magic FEEDFEED, version 1 or 2, entries
 * (private key: key protected with the SHA-1 xor key protection, certificate chain; trusted
 * certificate), and a SHA-1 over the password, the salt text "Mighty Aphrodite" and the data, which
 * is checked when a password is given. Files that are not JKS (keytool's default today is
 * PKCS#12) are handed to BouncyCastle's PKCS12 key store.
 */
final class JksKeyStoreSpi extends KeyStoreSpi {
	@SuppressWarnings("deprecation")   // the (String, String, String) constructor is newer than Android's
	static final Provider PROVIDER = new Provider("ZipSignerJKS", 1.0, "JKS reader of the zip signer") {
		private static final long serialVersionUID = 1L;
	};

	private static final int MAGIC_JKS = 0xFEEDFEED;
	private static final int MAGIC_JCEKS = 0xCECECECE;
	private static final String KEY_PROTECTOR_OID = "1.3.6.1.4.1.42.2.17.1.1";

	private static final class Entry {
		String alias;
		Date date;
		byte[] protectedKey;      // null for a trusted certificate
		Certificate[] chain;
		Certificate cert;
	}

	/** Entries by lower-cased alias (JKS aliases do not depend on case). */
	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	/** Set when the file was not JKS; everything then goes to it. */
	private KeyStore delegate;

	private static String key(String alias) {
		return alias == null ? null : alias.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		entries.clear();
		delegate = null;
		if (stream == null) return;                    // an empty store

		byte[] data = readAll(stream);
		int magic = data.length >= 4
				? ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF)
				: 0;
		if (magic == MAGIC_JCEKS)
			throw new IOException("JCEKS key stores are not supported; convert it with keytool -importkeystore");
		if (magic != MAGIC_JKS) {
			delegate = pkcs12();
			delegate.load(new ByteArrayInputStream(data), password);
			return;
		}
		if (data.length < 12 + 20) throw new IOException("key store file is truncated");

		if (password != null) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(passwordBytes(password));
			sha1.update("Mighty Aphrodite".getBytes("UTF-8"));
			sha1.update(data, 0, data.length - 20);
			byte[] expected = sha1.digest();
			byte[] stored = new byte[20];
			System.arraycopy(data, data.length - 20, stored, 0, 20);
			if (!MessageDigest.isEqual(expected, stored))
				throw new IOException("Keystore was tampered with, or password was incorrect",
						new UnrecoverableKeyException("Password verification failed"));
		}

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length - 20));
		in.readInt();
		int version = in.readInt();
		if (version != 1 && version != 2) throw new IOException("unknown JKS version " + version);
		int count = in.readInt();
		Map<String, CertificateFactory> factories = new HashMap<String, CertificateFactory>();
		for (int n = 0; n < count; n++) {
			int tag = in.readInt();
			Entry e = new Entry();
			e.alias = in.readUTF();
			e.date = new Date(in.readLong());
			if (tag == 1) {
				e.protectedKey = new byte[checkedLength(in.readInt(), data.length)];
				in.readFully(e.protectedKey);
				int chainLength = checkedLength(in.readInt(), data.length);
				e.chain = new Certificate[chainLength];
				for (int c = 0; c < chainLength; c++) e.chain[c] = readCertificate(in, version, factories, data.length);
			} else if (tag == 2) {
				e.cert = readCertificate(in, version, factories, data.length);
			} else {
				throw new IOException("unknown JKS entry tag " + tag);
			}
			entries.put(key(e.alias), e);
		}
	}

	private static Certificate readCertificate(DataInputStream in, int version, Map<String, CertificateFactory> factories,
	                                           int limit) throws IOException, CertificateException {
		String type = version == 2 ? in.readUTF() : "X.509";
		CertificateFactory cf = factories.get(type);
		if (cf == null) {
			cf = CertificateFactory.getInstance(type);
			factories.put(type, cf);
		}
		byte[] encoded = new byte[checkedLength(in.readInt(), limit)];
		in.readFully(encoded);
		return cf.generateCertificate(new ByteArrayInputStream(encoded));
	}

	private static int checkedLength(int length, int limit) throws IOException {
		if (length < 0 || length > limit) throw new IOException("key store file is damaged");
		return length;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The password as JKS hashes it: every char as two bytes, high byte first. */
	private static byte[] passwordBytes(char[] password) {
		byte[] b = new byte[password.length * 2];
		for (int k = 0; k < password.length; k++) {
			b[2 * k] = (byte) (password[k] >> 8);
			b[2 * k + 1] = (byte) password[k];
		}
		return b;
	}

	private static Provider bouncyCastle;

	/**
	 * The PKCS12 key store of the BouncyCastle bundled with the app, which reads the formats
	 * today's keytool writes (older Android's own PKCS12 may not); the platform's if that fails.
	 */
	private static synchronized KeyStore pkcs12() throws NoSuchAlgorithmException {
		try {
			if (bouncyCastle == null) bouncyCastle = new BouncyCastleProvider();
			return KeyStore.getInstance("PKCS12", bouncyCastle);
		} catch (KeyStoreException ex) {
			try {
				return KeyStore.getInstance("PKCS12");
			} catch (KeyStoreException ex2) {
				throw new NoSuchAlgorithmException("no PKCS12 key store available", ex2);
			}
		}
	}

	/** Undoes the JKS key protection: salt(20) | key xor SHA-1 stream | SHA-1(password | key). */
	private static PrivateKey recover(byte[] protectedKey, char[] password) throws UnrecoverableKeyException,
			NoSuchAlgorithmException {
		if (password == null) throw new UnrecoverableKeyException("a password is needed for the key");
		byte[] data;
		try {
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(protectedKey);
			String oid = info.getEncryptionAlgorithm().getAlgorithm().getId();
			if (!KEY_PROTECTOR_OID.equals(oid)) throw new UnrecoverableKeyException("unsupported key protection " + oid);
			data = info.getEncryptedData();
		} catch (IllegalArgumentException ex) {
			throw (UnrecoverableKeyException) new UnrecoverableKeyException("damaged key entry").initCause(ex);
		}
		if (data.length < 40) throw new UnrecoverableKeyException("damaged key entry");

		byte[] pw = passwordBytes(password);
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		int length = data.length - 40;
		byte[] plain = new byte[length];
		byte[] block = new byte[20];
		System.arraycopy(data, 0, block, 0, 20);           // the salt starts the chain
		for (int off = 0; off < length; off += 20) {
			sha1.update(pw);
			sha1.update(block);
			block = sha1.digest();
			for (int k = 0; k < 20 && off + k < length; k++) plain[off + k] = (byte) (data[20 + off + k] ^ block[k]);
		}
		sha1.update(pw);
		sha1.update(plain);
		byte[] check = sha1.digest();
		byte[] stored = new byte[20];
		System.arraycopy(data, data.length - 20, stored, 0, 20);
		if (!MessageDigest.isEqual(check, stored)) throw new UnrecoverableKeyException("Cannot recover key (wrong password?)");

		try {
			String oid = PrivateKeyInfo.getInstance(plain).getPrivateKeyAlgorithm().getAlgorithm().getId();
			String algorithm;
			if (oid.equals("1.2.840.113549.1.1.1")) algorithm = "RSA";
			else if (oid.equals("1.2.840.10040.4.1")) algorithm = "DSA";
			else if (oid.equals("1.2.840.10045.2.1")) algorithm = "EC";
			else throw new UnrecoverableKeyException("unsupported key algorithm " + oid);
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(plain));
		} catch (GeneralSecurityException ex) {
			if (ex instanceof UnrecoverableKeyException) throw (UnrecoverableKeyException) ex;
			if (ex instanceof NoSuchAlgorithmException) throw (NoSuchAlgorithmException) ex;
			throw (UnrecoverableKeyException) new UnrecoverableKeyException("damaged key: " + ex.getMessage()).initCause(ex);
		} catch (IllegalArgumentException ex) {
			throw (UnrecoverableKeyException) new UnrecoverableKeyException("damaged key").initCause(ex);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (delegate != null) {
			try {
				return delegate.getKey(alias, password);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		if (e == null || e.protectedKey == null) return null;
		return recover(e.protectedKey, password);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		if (delegate != null) {
			try {
				return delegate.getCertificateChain(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		return e == null || e.chain == null ? null : e.chain.clone();
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		if (delegate != null) {
			try {
				return delegate.getCertificate(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		if (e == null) return null;
		if (e.cert != null) return e.cert;
		return e.chain != null && e.chain.length > 0 ? e.chain[0] : null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		if (delegate != null) {
			try {
				return delegate.getCreationDate(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		return e == null ? null : new Date(e.date.getTime());
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		if (delegate != null) delegate.setKeyEntry(alias, key, password, chain);
		else throw new KeyStoreException("this JKS reader is read-only");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		if (delegate != null) delegate.setKeyEntry(alias, key, chain);
		else throw new KeyStoreException("this JKS reader is read-only");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		if (delegate != null) delegate.setCertificateEntry(alias, cert);
		else throw new KeyStoreException("this JKS reader is read-only");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (delegate != null) delegate.deleteEntry(alias);
		else entries.remove(key(alias));
	}

	@Override
	public Enumeration<String> engineAliases() {
		if (delegate != null) {
			try {
				return delegate.aliases();
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		List<String> aliases = new ArrayList<String>();
		for (Entry e : entries.values()) aliases.add(e.alias);
		return Collections.enumeration(aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		if (delegate != null) {
			try {
				return delegate.containsAlias(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return entries.containsKey(key(alias));
	}

	@Override
	public int engineSize() {
		if (delegate != null) {
			try {
				return delegate.size();
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		if (delegate != null) {
			try {
				return delegate.isKeyEntry(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		return e != null && e.protectedKey != null;
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		if (delegate != null) {
			try {
				return delegate.isCertificateEntry(alias);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		Entry e = entries.get(key(alias));
		return e != null && e.cert != null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		if (delegate != null) {
			try {
				return delegate.getCertificateAlias(cert);
			} catch (KeyStoreException ex) {
				throw new IllegalStateException(ex);
			}
		}
		for (Entry e : entries.values()) {
			Certificate c = e.cert != null ? e.cert : (e.chain != null && e.chain.length > 0 ? e.chain[0] : null);
			if (c != null && c.equals(cert)) return e.alias;
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {
		if (delegate != null) {
			try {
				delegate.store(stream, password);
			} catch (KeyStoreException ex) {
				throw new IOException(ex.getMessage(), ex);
			}
			return;
		}
		throw new IOException("this JKS reader cannot write key stores");
	}
}
