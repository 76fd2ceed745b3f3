// Stand-in for the zip-signing library, written from its callers (SignSetupActivity, ApkSigner); not the published library.
package calridor.security.zipsigner.optional;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

/**
 * Reversible storage encoding of key store and key passwords, so that they do not sit in the
 * preferences as plain text. The encoding is bound to the key store path (and for a key password
 * to the alias too): decoding with another path or alias gives null, as does a damaged value.
 * This hides the passwords from a casual look only; anyone with this code can decode them.
 * <p>
 * Format: "1:" + base64(nonce[8] | text xor stream | tag[12]), where stream and tag come from
 * HMAC-SHA256 under a key made from the path and alias.
 */
public class PasswordObfuscator {
	private static final PasswordObfuscator INSTANCE = new PasswordObfuscator();
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final String PREFIX = "1:";
	private static final int NONCE = 8;
	private static final int TAG = 12;

	private final SecureRandom random = new SecureRandom();

	protected PasswordObfuscator() {
	}

	public static PasswordObfuscator getInstance() {
		return INSTANCE;
	}

	/** Encodes the password of the key store at {@code keystorePath}; null gives null. */
	public String encodeKeystorePassword(String keystorePath, String password) {
		return password == null ? null : encode(context("keystore", keystorePath, null), password.toCharArray());
	}

	/** Encodes the password of key {@code alias} in the key store at {@code keystorePath}; null gives null. */
	public String encodeAliasPassword(String keystorePath, String alias, String password) {
		return password == null ? null : encode(context("alias", keystorePath, alias), password.toCharArray());
	}

	/** The key store password, or null if {@code encoded} was not made for this path or is damaged. */
	public char[] decodeKeystorePassword(String keystorePath, String encoded) {
		return decode(context("keystore", keystorePath, null), encoded);
	}

	/** The key password, or null if {@code encoded} was not made for this path and alias or is damaged. */
	public char[] decodeAliasPassword(String keystorePath, String alias, String encoded) {
		return decode(context("alias", keystorePath, alias), encoded);
	}

	private static byte[] context(String kind, String path, String alias) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String part : new String[]{"org.c.ide password storage", kind, path, alias}) {
			byte[] bytes = String.valueOf(part).getBytes(UTF_8);
			b.write(bytes, 0, bytes.length);
			b.write(0);
		}
		try {
			return MessageDigest.getInstance("SHA-256").digest(b.toByteArray());
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private String encode(byte[] key, char[] password) {
		ByteBuffer bb = UTF_8.encode(CharBuffer.wrap(password));
		byte[] text = new byte[bb.remaining()];
		bb.get(text);
		byte[] nonce = new byte[NONCE];
		random.nextBytes(nonce);
		byte[] out = new byte[NONCE + text.length + TAG];
		System.arraycopy(nonce, 0, out, 0, NONCE);
		xor(key, nonce, text, out, NONCE);
		byte[] tag = tag(key, out, NONCE + text.length);
		System.arraycopy(tag, 0, out, NONCE + text.length, TAG);
		Arrays.fill(text, (byte) 0);
		return PREFIX + Base64.toBase64String(out);
	}

	private char[] decode(byte[] key, String encoded) {
		if (encoded == null || !encoded.startsWith(PREFIX)) return null;
		byte[] in;
		try {
			in = Base64.decode(encoded.substring(PREFIX.length()));
		} catch (RuntimeException ex) {
			return null;
		}
		if (in.length < NONCE + TAG) return null;
		int length = in.length - NONCE - TAG;
		byte[] tag = tag(key, in, NONCE + length);
		if (!MessageDigest.isEqual(Arrays.copyOf(tag, TAG), Arrays.copyOfRange(in, NONCE + length, in.length)))
			return null;
		byte[] nonce = Arrays.copyOf(in, NONCE);
		byte[] cipher = Arrays.copyOfRange(in, NONCE, NONCE + length);
		byte[] text = new byte[length];
		xor(key, nonce, cipher, text, 0);
		try {
			CharBuffer cb = UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(text));
			char[] chars = new char[cb.remaining()];
			cb.get(chars);
			return chars;
		} catch (CharacterCodingException ex) {
			return null;
		} finally {
			Arrays.fill(text, (byte) 0);
		}
	}

	/** out[off..] = data xor HMAC(key, "stream" | nonce | counter) blocks. */
	private static void xor(byte[] key, byte[] nonce, byte[] data, byte[] out, int off) {
		Mac mac = mac(key);
		byte[] block = null;
		for (int k = 0; k < data.length; k++) {
			if (k % 32 == 0) {
				mac.update("stream".getBytes(UTF_8));
				mac.update(nonce);
				mac.update(new byte[]{(byte) (k >>> 29), (byte) (k >>> 21), (byte) (k >>> 13), (byte) (k >>> 5)});
				block = mac.doFinal();
			}
			out[off + k] = (byte) (data[k] ^ block[k % 32]);
		}
	}

	/** HMAC(key, "tag" | data[0..length]). */
	private static byte[] tag(byte[] key, byte[] data, int length) {
		Mac mac = mac(key);
		mac.update("tag".getBytes(UTF_8));
		mac.update(data, 0, length);
		return mac.doFinal();
	}

	private static Mac mac(byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac;
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
