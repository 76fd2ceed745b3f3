package calridor.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Passes data to the sink, compressed or not. Count and CRC cover the uncompressed bytes written.
 */
public class CrcDeflateOutputStream extends OutputStream {

    int count = 0;
    CRC32 crc = new CRC32();
    OutputStream out = null;
    OutputStream sink = null;
    int checksum = 0;
    Deflater deflater = null;

    /**  
        Accepts an output stream and an int flag that indicates whether to compress
        data written to the stream.  

        @param doCompress  if non-zero, compress data, otherwise, don't compress 
        @param out  the underlying output stream
    */
    public CrcDeflateOutputStream( int doCompress, OutputStream out) { 
        this.out = out;
        if (doCompress != 0) {
            // With nowrap set to true, the output is raw deflate data with no zlib header or
            // trailer.
            sink = new DeflaterOutputStream(out, deflater = new Deflater( Deflater.BEST_COMPRESSION, true));  
        }
        else {
            sink = out;
        }
    }

    /** getter: checksum 
       
        @return int
    */
    public int getChecksum() { 
        // Only valid after close. Until then it is 0.
        return checksum;
    }

    /** getter: count 
       
        @return int
    */
    public int getCount() { 
        return count;
    }

    /** getter: out 
       
        @return OutputStream
    */
   public OutputStream getOut() { 
        // This is the underlying stream, not the compressing sink.
        return out;
    }
    
    @Override
    public void close() throws IOException {
    	// Closing the sink also closes the underlying stream, in both modes.
    	sink.flush();
    	sink.close();
    	// A deflater handed to DeflaterOutputStream is not ended by it.
    	if (deflater != null) deflater.end();
        // Keeps the low 32 bits, so CRC values above 0x7FFFFFFF come out negative.
        checksum = (int) crc.getValue();
    }

    @Override
    public void flush() throws IOException {
    	sink.flush();
    }

    @Override
    public void write(int b) throws IOException {
        sink.write(b);
        crc.update(b);
        count++;
    }

    @Override 
    public void write(byte[] buffer) throws IOException {
    	sink.write( buffer);
        crc.update( buffer);
        count += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
    	sink.write( buffer, offset, length);
        crc.update( buffer, offset, length);
        count += length;        
    }   
}
