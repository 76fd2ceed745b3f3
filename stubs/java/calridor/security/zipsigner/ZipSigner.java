// Stand-in for the zip-signing library, written from its callers (ApkSigner, SignSetupActivity); not the published library.
package calridor.security.zipsigner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import calridor.logging.Logger;
import calridor.logging.LoggerFactory;

/**
 * The zip signer. It writes a copy of a zip (APK or JAR) with a JAR (v1) signature:
 * <ul>
 * <li>META-INF/MANIFEST.MF: main attributes, then one section per file entry with the digest of
 * its uncompressed data;</li>
 * <li>META-INF/NAME.SF: the digest of the whole manifest, of its main section and of every entry
 * section;</li>
 * <li>META-INF/NAME.RSA (.DSA, .EC): a detached PKCS#7 / CMS SignedData over the .SF with the
 * signer's certificate chain, made with BouncyCastle.</li>
 * </ul>
 * Old signature files of the input (META-INF/MANIFEST.MF, *.SF, *.RSA, *.DSA, *.EC, SIG-*) are
 * dropped; every other entry is copied with its compression method. The key is either a built-in
 * key mode ({@link #setKeyMode(String)}, one of {@link #KEY_MODES}; "testkey" when none is set) or
 * a key set with {@link #setKeys} (what {@code optional.CustomKeySigner} does for a key store).
 */
public class ZipSigner {
	/**
	 * Built-in key modes. Both use the stand-in's own test key ({@link TestKeys}): "testkey" signs
	 * with SHA256withRSA and SHA-256 digests (Android 4.3 and later, current jarsigner);
	 * "testkey-sha1" with SHA1withRSA and SHA-1 digests, which Android 4.2 and older need but
	 * current JDKs treat as too weak.
	 */
	public static final String[] KEY_MODES = {"testkey", "testkey-sha1"};

	/** The key mode used when none was chosen. */
	public static final String DEFAULT_MODE = "testkey";

	static final String CREATED_BY = "1.0 (org.c.ide signer)";

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final Logger LOG = LoggerFactory.getLogger(ZipSigner.class.getName());

	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();
	private String mode = DEFAULT_MODE;
	private String keyName;
	private X509Certificate[] chain;
	private PrivateKey key;
	private String signatureAlgorithm;

	public ZipSigner() {
	}

	/** Adds a progress listener; null is ignored. */
	public void addListener(ProgressListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Chooses a built-in key mode, one of {@link #KEY_MODES}; it replaces keys set with
	 * {@link #setKeys}.
	 *
	 * @throws IllegalArgumentException for a name not in {@link #KEY_MODES}
	 */
	public void setKeyMode(String keyMode) {
		if (!Arrays.asList(KEY_MODES).contains(keyMode))
			throw new IllegalArgumentException("unknown key mode: " + keyMode + " (known: " + Arrays.toString(KEY_MODES) + ")");
		mode = keyMode;
		keyName = null;
		chain = null;
		key = null;
		signatureAlgorithm = null;
	}

	/** The key mode in use, or null when keys were set with {@link #setKeys}. */
	public String getKeyMode() {
		return mode;
	}

	/**
	 * Signs with the given key instead of a key mode.
	 *
	 * @param name               base name of the .SF and signature block files (made upper case, at
	 *                           most 8 of A-Z 0-9 _ -; "CERT" when nothing is left)
	 * @param chain              the certificate chain, signer's certificate first
	 * @param signatureAlgorithm "SHA1withRSA", "SHA256withRSA", "SHA256withECDSA", "SHA256withDSA",
	 *                           ... (SHA1, SHA256, SHA384, SHA512 with RSA, DSA, ECDSA); it must fit
	 *                           the key. Null or blank picks SHA256 with the key's algorithm.
	 */
	public void setKeys(String name, X509Certificate[] chain, PrivateKey key, String signatureAlgorithm)
			throws GeneralSecurityException {
		if (key == null || chain == null || chain.length == 0 || chain[0] == null)
			throw new InvalidKeyException("a private key and its certificate are needed");
		Algorithm.of(signatureAlgorithm, key);       // fails early on an algorithm that does not fit
		this.mode = null;
		this.keyName = fileName(name);
		this.chain = chain.clone();
		this.key = key;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	/**
	 * Signs the zip {@code inputZip} into {@code outputZip} (which must be another file; it is
	 * replaced, and deleted again if signing fails).
	 */
	public void signZip(String inputZip, String outputZip) throws IOException, GeneralSecurityException {
		File in = new File(inputZip);
		File outFile = new File(outputZip);
		if (in.getCanonicalFile().equals(outFile.getCanonicalFile()))
			throw new IOException("input and output are the same file: " + inputZip);

		PrivateKey signKey = key;
		X509Certificate[] signChain = chain;
		String name = keyName;
		String sigAlg = signatureAlgorithm;
		if (signKey == null) {
			signKey = TestKeys.privateKey();
			signChain = new X509Certificate[]{TestKeys.certificate()};
			name = "CERT";
			sigAlg = "testkey-sha1".equals(mode) ? "SHA1withRSA" : "SHA256withRSA";
		}
		Algorithm alg = Algorithm.of(sigAlg, signKey);

		boolean done = false;
		ZipFile zip = new ZipFile(in);
		try {
			// Entries to keep, in their order; old signature files are left out.
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			Set<String> seen = new HashSet<String>();
			Manifest oldManifest = null;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
				ZipEntry entry = e.nextElement();
				String entryName = entry.getName();
				if (!seen.add(entryName)) throw new IOException("duplicate zip entry: " + entryName);
				if (entryName.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
					InputStream mi = zip.getInputStream(entry);
					try {
						oldManifest = new Manifest(mi);
					} catch (IOException ex) {
						LOG.warn("unreadable old manifest dropped: " + ex);
					} finally {
						mi.close();
					}
					continue;
				}
				if (isSignatureFile(entryName)) continue;
				if (entryName.indexOf('\r') >= 0 || entryName.indexOf('\n') >= 0 || entryName.indexOf('\0') >= 0)
					throw new IOException("entry name cannot go into a manifest: " + entryName);
				entries.add(entry);
			}

			// Pass 1: digest and CRC of every file entry.
			int total = entries.size();
			MessageDigest md = MessageDigest.getInstance(alg.digest);
			CRC32 crc = new CRC32();
			byte[] buffer = new byte[64 * 1024];
			long[] crcs = new long[total];
			long[] sizes = new long[total];
			String[] digests = new String[total];
			for (int k = 0; k < total; k++) {
				ZipEntry entry = entries.get(k);
				fire(new ProgressEvent(ProgressEvent.DIGEST, entry.getName(), k, total));
				if (entry.isDirectory()) continue;
				md.reset();
				crc.reset();
				long size = 0;
				InputStream ei = zip.getInputStream(entry);
				try {
					int n;
					while ((n = ei.read(buffer)) > 0) {
						md.update(buffer, 0, n);
						crc.update(buffer, 0, n);
						size += n;
					}
				} finally {
					ei.close();
				}
				crcs[k] = crc.getValue();
				sizes[k] = size;
				digests[k] = Base64.toBase64String(md.digest());
			}

			// Manifest, signature file and signature block.
			fire(new ProgressEvent(ProgressEvent.SIGN, null, 0, total));
			ByteArrayOutputStream mf = new ByteArrayOutputStream();
			writeAttribute(mf, "Manifest-Version", "1.0");
			writeAttribute(mf, "Created-By", CREATED_BY);
			if (oldManifest != null) {
				for (Map.Entry<Object, Object> a : oldManifest.getMainAttributes().entrySet()) {
					String an = a.getKey().toString();
					if (an.equalsIgnoreCase("Manifest-Version") || an.equalsIgnoreCase("Created-By")) continue;
					writeAttribute(mf, an, String.valueOf(a.getValue()));
				}
			}
			mf.write('\r');
			mf.write('\n');
			byte[] mainSection = mf.toByteArray();

			ByteArrayOutputStream sfSections = new ByteArrayOutputStream();
			ByteArrayOutputStream section = new ByteArrayOutputStream();
			for (int k = 0; k < total; k++) {
				if (digests[k] == null) continue;
				String entryName = entries.get(k).getName();
				section.reset();
				writeAttribute(section, "Name", entryName);
				writeAttribute(section, alg.digestHeader, digests[k]);
				section.write('\r');
				section.write('\n');
				byte[] s = section.toByteArray();
				mf.write(s);
				writeAttribute(sfSections, "Name", entryName);
				writeAttribute(sfSections, alg.digestHeader, Base64.toBase64String(digest(alg.digest, s)));
				sfSections.write('\r');
				sfSections.write('\n');
			}
			byte[] manifest = mf.toByteArray();

			ByteArrayOutputStream sf = new ByteArrayOutputStream();
			writeAttribute(sf, "Signature-Version", "1.0");
			writeAttribute(sf, "Created-By", CREATED_BY);
			writeAttribute(sf, alg.digestHeader + "-Manifest", Base64.toBase64String(digest(alg.digest, manifest)));
			writeAttribute(sf, alg.digestHeader + "-Manifest-Main-Attributes",
					Base64.toBase64String(digest(alg.digest, mainSection)));
			sf.write('\r');
			sf.write('\n');
			sf.write(sfSections.toByteArray());
			byte[] signatureFile = sf.toByteArray();
			byte[] block = signatureBlock(signatureFile, signKey, signChain, alg);

			// Pass 2: write the signed zip, signature files first.
			long now = System.currentTimeMillis();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile), 64 * 1024);
			try {
				ZipSink sink = new ZipSink(os);
				sink.putBytes("META-INF/MANIFEST.MF", manifest, ZipSink.DEFLATED, now);
				sink.putBytes("META-INF/" + name + ".SF", signatureFile, ZipSink.DEFLATED, now);
				sink.putBytes("META-INF/" + name + "." + alg.blockExtension, block, ZipSink.DEFLATED, now);
				for (int k = 0; k < total; k++) {
					ZipEntry entry = entries.get(k);
					fire(new ProgressEvent(ProgressEvent.WRITE, entry.getName(), k, total));
					if (entry.isDirectory()) {
						sink.putDirectory(entry.getName(), entry.getTime());
						continue;
					}
					int method = entry.getMethod() == ZipEntry.STORED ? ZipSink.STORED : ZipSink.DEFLATED;
					InputStream ei = zip.getInputStream(entry);
					try {
						sink.put(entry.getName(), ei, method, entry.getTime(), crcs[k], sizes[k]);
					} finally {
						ei.close();
					}
				}
				sink.finish();
			} finally {
				os.close();
			}
			done = true;
			if (LOG.isEnabled())
				LOG.info("signed " + inputZip + " -> " + outputZip + " (" + total + " entries, " + alg.jca
						+ ", key " + (mode != null ? mode : name) + ")");
			fire(new ProgressEvent(ProgressEvent.DONE, null, total, total));
		} finally {
			zip.close();
			if (!done && outFile.exists() && !outFile.delete())
				LOG.warn("could not delete the partial output " + outputZip);
		}
	}

	private void fire(ProgressEvent event) {
		for (ProgressListener listener : new ArrayList<ProgressListener>(listeners)) listener.onProgress(event);
	}

	/** True for the files of a JAR signature: META-INF/*.SF, .RSA, .DSA, .EC and META-INF/SIG-*. */
	static boolean isSignatureFile(String name) {
		String u = name.toUpperCase(Locale.ROOT);
		if (!u.startsWith("META-INF/") || u.indexOf('/', 9) >= 0) return false;
		return u.endsWith(".SF") || u.endsWith(".RSA") || u.endsWith(".DSA") || u.endsWith(".EC")
				|| u.startsWith("META-INF/SIG-");
	}

	static String fileName(String name) {
		StringBuilder b = new StringBuilder();
		if (name != null) {
			for (char c : name.toUpperCase(Locale.ROOT).toCharArray()) {
				if (b.length() == 8) break;
				if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') b.append(c);
			}
		}
		return b.length() == 0 ? "CERT" : b.toString();
	}

	private static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance(algorithm).digest(data);
	}

	/**
	 * Writes "name: value" in manifest form: CRLF line ends, lines of at most 72 bytes, longer
	 * values continued on lines that start with a space (never splitting a character).
	 */
	static void writeAttribute(ByteArrayOutputStream out, String name, String value) {
		String line = name + ": " + value;
		int lineBytes = 0;
		for (int k = 0; k < line.length(); ) {
			int cp = line.codePointAt(k);
			byte[] b = new String(Character.toChars(cp)).getBytes(UTF_8);
			if (lineBytes + b.length > 72) {
				out.write('\r');
				out.write('\n');
				out.write(' ');
				lineBytes = 1;
			}
			out.write(b, 0, b.length);
			lineBytes += b.length;
			k += Character.charCount(cp);
		}
		out.write('\r');
		out.write('\n');
	}

	/**
	 * Names RSA signatures "rsaEncryption" in the SignerInfo (the digest is named beside it), the
	 * form older Android verifiers look for; other algorithms keep their own identifier.
	 */
	private static final CMSSignatureEncryptionAlgorithmFinder RSA_AS_ENCRYPTION = new CMSSignatureEncryptionAlgorithmFinder() {
		@Override
		public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
			ASN1ObjectIdentifier oid = signatureAlgorithm.getAlgorithm();
			if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
					|| oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)
					|| oid.equals(PKCSObjectIdentifiers.sha384WithRSAEncryption)
					|| oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption))
				return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
			return signatureAlgorithm;
		}
	};

	/** Detached CMS SignedData over the signature file, without signed attributes, with the chain. */
	private static byte[] signatureBlock(byte[] signatureFile, PrivateKey key, X509Certificate[] chain, Algorithm alg)
			throws GeneralSecurityException, IOException {
		try {
			ContentSigner signer = new JcaContentSignerBuilder(alg.jca).build(key);
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build(),
					RSA_AS_ENCRYPTION)
					.setDirectSignature(true)
					.build(signer, chain[0]));
			gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
			CMSSignedData data = gen.generate(new CMSProcessableByteArray(signatureFile), false);
			return data.getEncoded("DER");
		} catch (OperatorCreationException ex) {
			throw new SignatureException("cannot sign with " + alg.jca + ": " + ex.getMessage(), ex);
		} catch (CMSException ex) {
			throw new SignatureException("cannot make the signature block: " + ex.getMessage(), ex);
		}
	}

	/** A signature algorithm as the signer needs it: JCA name, digest, manifest header, block file type. */
	static final class Algorithm {
		final String jca;
		final String digest;
		final String digestHeader;
		final String blockExtension;

		private Algorithm(String jca, String digest, String digestHeader, String blockExtension) {
			this.jca = jca;
			this.digest = digest;
			this.digestHeader = digestHeader;
			this.blockExtension = blockExtension;
		}

		static Algorithm of(String signatureAlgorithm, PrivateKey key) throws GeneralSecurityException {
			String keyAlg = key.getAlgorithm().toUpperCase(Locale.ROOT);
			String sigKey;
			String ext;
			if (keyAlg.equals("RSA")) {
				sigKey = "RSA";
				ext = "RSA";
			} else if (keyAlg.equals("DSA")) {
				sigKey = "DSA";
				ext = "DSA";
			} else if (keyAlg.equals("EC") || keyAlg.equals("ECDSA")) {
				sigKey = "ECDSA";
				ext = "EC";
			} else {
				throw new InvalidKeyException("unsupported key type for a JAR signature: " + key.getAlgorithm());
			}
			if (signatureAlgorithm == null || signatureAlgorithm.trim().length() == 0)
				signatureAlgorithm = "SHA256with" + sigKey;

			String u = signatureAlgorithm.trim().toUpperCase(Locale.ROOT);
			int w = u.indexOf("WITH");
			if (w <= 0) throw new NoSuchAlgorithmException("not a signature algorithm: " + signatureAlgorithm);
			String d = u.substring(0, w).replace("-", "");
			String k = u.substring(w + 4);
			if (k.equals("EC")) k = "ECDSA";
			if (!k.equals(sigKey))
				throw new InvalidKeyException(signatureAlgorithm + " does not fit the " + key.getAlgorithm() + " key");

			String digest, header;
			if (d.equals("SHA1")) {
				digest = "SHA-1";
				header = "SHA1-Digest";
			} else if (d.equals("SHA256") || d.equals("SHA384") || d.equals("SHA512")) {
				digest = "SHA-" + d.substring(3);
				header = digest + "-Digest";
			} else {
				throw new NoSuchAlgorithmException("unsupported digest for a JAR signature: " + signatureAlgorithm);
			}
			return new Algorithm(d + "with" + sigKey, digest, header, ext);
		}
	}
}
