// Stand-in for the zip-signing library, written from its callers (ApkSigner); not the published library.
package calridor.security.zipsigner;

/**
 * One progress step of the signer {@link ZipSigner}, handed to each {@link ProgressListener}.
 * Signing goes through {@link #DIGEST} once per entry (reading and digesting), {@link #SIGN} once
 * (manifest, signature file and signature block), {@link #WRITE} once per entry (copying to the
 * output) and ends with one {@link #DONE}.
 */
public class ProgressEvent {
	public static final int DIGEST = 1;
	public static final int SIGN = 2;
	public static final int WRITE = 3;
	public static final int DONE = 4;

	private final int type;
	private final String entryName;
	private final int index;
	private final int total;

	public ProgressEvent(int type, String entryName, int index, int total) {
		this.type = type;
		this.entryName = entryName;
		this.index = index;
		this.total = total;
	}

	/** One of DIGEST, SIGN, WRITE, DONE. */
	public int getType() {
		return type;
	}

	/** The zip entry this step is about; null for SIGN and DONE. */
	public String getEntryName() {
		return entryName;
	}

	/** 0-based number of the entry within its pass (DIGEST, WRITE); 0 otherwise. */
	public int getIndex() {
		return index;
	}

	/** Number of entries in the pass. */
	public int getTotal() {
		return total;
	}

	/** Overall progress 0..100: digesting is the first half, writing the second. */
	public int getPercent() {
		switch (type) {
			case DIGEST: return total <= 0 ? 0 : (int) (index * 50L / total);
			case SIGN: return 50;
			case WRITE: return total <= 0 ? 50 : 50 + (int) (index * 50L / total);
			default: return 100;
		}
	}

	@Override
	public String toString() {
		String[] names = {"?", "digest", "sign", "write", "done"};
		String t = type >= 1 && type <= 4 ? names[type] : names[0];
		return t + " " + getPercent() + "%" + (entryName != null ? " " + entryName : "");
	}
}
