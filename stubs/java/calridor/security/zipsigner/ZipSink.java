// Stand-in for the zip-signing library, written from its callers (ApkSigner); not the published library.
package calridor.security.zipsigner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import calridor.zip.CrcDeflateOutputStream;

/**
 * Writes a plain zip file (no zip64) entry by entry: local header, data (through
 * {@link CrcDeflateOutputStream}, raw deflate or stored), a data descriptor after deflated data,
 * then the central directory. Stored entries are aligned in the file (4 bytes, native libraries
 * to 16 KiB pages) by an alignment extra field, as Android expects of uncompressed APK entries.
 * The target stream is not closed.
 */
final class ZipSink {
	static final int STORED = 0;
	static final int DEFLATED = 8;

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/** Extra field id of the alignment padding Android's tools use. */
	private static final int ALIGNMENT_EXTRA_ID = 0xD935;
	private static final long MAX_32 = 0xFFFFFFFFL;

	private static final class Central {
		byte[] name;
		int flags, method, dosTime, externalAttrs;
		long crc, compressedSize, size, offset;
	}

	/** Counts what reaches the target; close only flushes, so the target stays open. */
	private static final class Counter extends OutputStream {
		final OutputStream target;
		long count;

		Counter(OutputStream target) {
			this.target = target;
		}

		@Override
		public void write(int b) throws IOException {
			target.write(b);
			count++;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			target.write(b, off, len);
			count += len;
		}

		@Override
		public void flush() throws IOException {
			target.flush();
		}

		@Override
		public void close() throws IOException {
			target.flush();
		}
	}

	private final Counter out;
	private final List<Central> central = new ArrayList<Central>();
	private final Set<String> names = new HashSet<String>();
	private final byte[] buffer = new byte[64 * 1024];
	private boolean finished;

	ZipSink(OutputStream target) {
		out = new Counter(target);
	}

	/** The alignment a stored entry gets: native libraries a 16 KiB page, everything else 4. */
	static int alignmentFor(String name) {
		return name.startsWith("lib/") && name.endsWith(".so") ? 16384 : 4;
	}

	void putDirectory(String name, long time) throws IOException {
		if (!name.endsWith("/")) name = name + "/";
		put(name, new ByteArrayInputStream(new byte[0]), STORED, time, 0, 0);
	}

	void putBytes(String name, byte[] data, int method, long time) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		put(name, new ByteArrayInputStream(data), method, time, crc.getValue(), data.length);
	}

	/**
	 * Writes one entry whose uncompressed data comes from {@code data}. {@code crc} and
	 * {@code size} are what the data must have (known from an earlier pass); a mismatch fails.
	 */
	void put(String name, InputStream data, int method, long time, long crc, long size) throws IOException {
		if (finished) throw new IllegalStateException("zip already finished");
		if (method != STORED && method != DEFLATED) throw new IOException("unsupported zip method " + method + ": " + name);
		if (size < 0 || size > Integer.MAX_VALUE) throw new IOException("entry too large for this signer: " + name);
		if (!names.add(name)) throw new IOException("duplicate zip entry: " + name);
		boolean directory = name.endsWith("/");

		Central c = new Central();
		c.name = name.getBytes(UTF_8);
		if (c.name.length > 0xFFFF) throw new IOException("entry name too long: " + name);
		c.method = method;
		c.flags = isAscii(name) ? 0 : 0x0800;          // bit 11: name is UTF-8
		if (method == DEFLATED) c.flags |= 0x0008;     // bit 3: sizes follow in a data descriptor
		c.dosTime = dosTime(time);
		// Unix mode in the high half (rw-r--r--, directories rwxr-xr-x), plus the MS-DOS directory bit.
		c.externalAttrs = directory ? (040755 << 16) | 0x10 : 0100644 << 16;
		c.offset = out.count;
		if (c.offset > MAX_32) throw new IOException("zip too large for this signer (no zip64)");

		byte[] extra = new byte[0];
		if (method == STORED && !directory) {
			int align = alignmentFor(name);
			long dataStart = c.offset + 30 + c.name.length;
			int pad = (int) ((align - dataStart % align) % align);
			if (pad > 0) {
				while (pad < 6) pad += align;          // the field needs 6 bytes: id, length, alignment
				extra = new byte[pad];
				putShort(extra, 0, ALIGNMENT_EXTRA_ID);
				putShort(extra, 2, pad - 4);
				putShort(extra, 4, align);
			}
		}

		// Local file header. Deflated entries leave CRC and sizes to the data descriptor.
		boolean descriptor = method == DEFLATED;
		writeInt(0x04034b50);
		writeShort(method == DEFLATED ? 20 : 10);
		writeShort(c.flags);
		writeShort(method);
		writeInt(c.dosTime);
		writeInt(descriptor ? 0 : crc);
		writeInt(descriptor ? 0 : size);
		writeInt(descriptor ? 0 : size);
		writeShort(c.name.length);
		writeShort(extra.length);
		out.write(c.name);
		out.write(extra);

		long dataOffset = out.count;
		CrcDeflateOutputStream body = new CrcDeflateOutputStream(method == DEFLATED ? 1 : 0, out);
		int n;
		while ((n = data.read(buffer)) > 0) body.write(buffer, 0, n);
		body.close();                                  // finishes the deflate stream; out stays open

		c.crc = body.getChecksum() & MAX_32;
		c.size = body.getCount() & MAX_32;
		c.compressedSize = out.count - dataOffset;
		if (c.crc != (crc & MAX_32) || c.size != size)
			throw new IOException("entry changed while signing: " + name);
		if (c.compressedSize > MAX_32) throw new IOException("entry too large for this signer: " + name);

		if (descriptor) {
			writeInt(0x08074b50);
			writeInt(c.crc);
			writeInt(c.compressedSize);
			writeInt(c.size);
		}
		central.add(c);
	}

	/** Writes the central directory and its end record. */
	void finish() throws IOException {
		if (finished) return;
		finished = true;
		if (central.size() > 0xFFFF) throw new IOException("too many entries for this signer (no zip64)");
		long start = out.count;
		for (Central c : central) {
			writeInt(0x02014b50);
			writeShort((3 << 8) | 20);                 // made by: Unix attributes, zip 2.0
			writeShort(c.method == DEFLATED ? 20 : 10);
			writeShort(c.flags);
			writeShort(c.method);
			writeInt(c.dosTime);
			writeInt(c.crc);
			writeInt(c.compressedSize);
			writeInt(c.size);
			writeShort(c.name.length);
			writeShort(0);                             // extra
			writeShort(0);                             // comment
			writeShort(0);                             // disk
			writeShort(0);                             // internal attributes
			writeInt(c.externalAttrs);
			writeInt(c.offset);
			out.write(c.name);
		}
		long size = out.count - start;
		if (out.count > MAX_32) throw new IOException("zip too large for this signer (no zip64)");
		writeInt(0x06054b50);
		writeShort(0);
		writeShort(0);
		writeShort(central.size());
		writeShort(central.size());
		writeInt(size);
		writeInt(start);
		writeShort(0);                                 // comment
		out.flush();
	}

	private static boolean isAscii(String s) {
		for (int k = 0; k < s.length(); k++) if (s.charAt(k) >= 0x80) return false;
		return true;
	}

	/** MS-DOS date (high 16 bits) and time (low 16 bits) in local time; unknown or old times become 1980-01-01. */
	static int dosTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time < 0 ? System.currentTimeMillis() : time);
		int year = cal.get(Calendar.YEAR);
		if (year < 1980) return (1 << 21) | (1 << 16);
		if (year > 2107) year = 2107;
		return ((year - 1980) << 25)
				| ((cal.get(Calendar.MONTH) + 1) << 21)
				| (cal.get(Calendar.DAY_OF_MONTH) << 16)
				| (cal.get(Calendar.HOUR_OF_DAY) << 11)
				| (cal.get(Calendar.MINUTE) << 5)
				| (cal.get(Calendar.SECOND) >> 1);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}

	private void writeInt(long v) throws IOException {
		writeShort((int) (v & 0xFFFF));
		writeShort((int) ((v >>> 16) & 0xFFFF));
	}
}
