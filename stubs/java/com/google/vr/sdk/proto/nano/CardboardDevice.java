// Stands in for the GVR SDK's message holder com.google.vr.sdk.proto.nano.CardboardDevice: a Cardboard viewer's parameters.
package com.google.vr.sdk.proto.nano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CardboardDevice {
    private CardboardDevice() {
    }

    /** A viewer's parameters; toByteArray and parseFrom round-trip every field. */
    public static final class DeviceParams {
        /** Marks bytes written by toByteArray, so a file in another format is refused. */
        private static final int MAGIC = 0x43445031; // "CDP1"

        public String vendor;
        public String model;
        /** Metres from the screen to the lenses. */
        public float screenToLensDistance;
        /** Metres between the centres of the two lenses. */
        public float interLensDistance;

        public byte[] toByteArray() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(MAGIC);
                writeString(out, vendor);
                writeString(out, model);
                out.writeFloat(screenToLensDistance);
                out.writeFloat(interLensDistance);
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e); // cannot happen: memory only
            }
        }

        /** Reads what toByteArray wrote; IOException for anything else. */
        public static DeviceParams parseFrom(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) {
                throw new IOException("not device params");
            }
            DeviceParams p = new DeviceParams();
            p.vendor = readString(in);
            p.model = readString(in);
            p.screenToLensDistance = in.readFloat();
            p.interLensDistance = in.readFloat();
            return p;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
