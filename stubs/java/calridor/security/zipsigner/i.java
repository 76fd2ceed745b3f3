// Stand-in for the zip-signing library, written from its callers (ApkSigner); not the published library.
package calridor.security.zipsigner;

/**
 * Progress listener of the signer {@link l}, added with {@link l#a(i)}. It is called on the thread
 * that signs; an exception it throws stops the signing.
 */
public interface i {
	/** Called for every step of the signing, see {@link g}. */
	void a(g event);
}
