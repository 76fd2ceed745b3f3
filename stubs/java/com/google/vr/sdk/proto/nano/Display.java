// Stands in for the GVR SDK's message holder com.google.vr.sdk.proto.nano.Display: the phone screen's parameters.
package com.google.vr.sdk.proto.nano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Display {
    private Display() {
    }

    /** The screen's size and density; toByteArray and parseFrom round-trip every field. */
    public static final class DisplayParams {
        /** Marks bytes written by toByteArray, so a file in another format is refused. */
        private static final int MAGIC = 0x43445331; // "CDS1"

        public int widthPixels;
        public int heightPixels;
        /** Pixels per inch across and down. */
        public float xPpi;
        public float yPpi;

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(MAGIC);
                out.writeInt(widthPixels);
                out.writeInt(heightPixels);
                out.writeFloat(xPpi);
                out.writeFloat(yPpi);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e); // cannot happen: memory only
            }
        }

        /** Reads what toByteArray wrote; IOException for anything else. */
        public static DisplayParams parseFrom(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) {
                throw new IOException("not display params");
            }
            DisplayParams p = new DisplayParams();
            p.widthPixels = in.readInt();
            p.heightPixels = in.readInt();
            p.xPpi = in.readFloat();
            p.yPpi = in.readFloat();
            return p;
        }
    }
}
