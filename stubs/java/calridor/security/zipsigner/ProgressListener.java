// Stand-in for the zip-signing library, written from its callers (ApkSigner); not the published library.
package calridor.security.zipsigner;

/**
 * Progress listener of the signer {@link ZipSigner}, added with
 * {@link ZipSigner#addListener(ProgressListener)}. It is called on the thread that signs; an
 * exception it throws stops the signing.
 */
public interface ProgressListener {
	/** Called for every step of the signing, see {@link ProgressEvent}. */
	void onProgress(ProgressEvent event);
}
