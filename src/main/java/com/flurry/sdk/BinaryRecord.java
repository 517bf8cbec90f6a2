/*
 * Turns a record made of a flag, two optional byte arrays and an integer into bytes, and back
 * again, through a stream codec. The nested codec writes the flag, then the payload and the header
 * as length-prefixed blocks, then the version. Decoding reads these fields in the same order, so
 * the two methods must be changed together. A missing array is written as length zero, and a
 * length of zero is read back as null, so an empty array also comes back as null.
 */
package com.flurry.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BinaryRecord {
    byte[] header;
    boolean enabled;
    int version;
    byte[] payload;

    /**
     * Lets decode create an empty instance and then set each field as it reads it.
     */
    private BinaryRecord() {
    }

    public BinaryRecord(byte[] header, byte[] payload, boolean enabled, int version) {
        this.payload = payload;
        this.header = header;
        this.enabled = enabled;
        this.version = version;
    }

    static final class RecordCodec implements StreamCodec {
        RecordCodec() {
        }

        @Override
        public final void encode(OutputStream outputStream, Object obj) throws IOException {
            BinaryRecord binaryRecord = (BinaryRecord) obj;
            // A null stream or a null record writes nothing and raises no error.
            if (outputStream == null) {
                return;
            }
            if (binaryRecord != null) {
                DataOutputStream dataOutputStream = new BinaryRecordOutputStream(this, outputStream);
                dataOutputStream.writeBoolean(binaryRecord.enabled);
                // A 3-byte payload is written as the int 3 followed by its 3 bytes, and a null
                // payload as a single zero int.
                if (binaryRecord.payload == null) {
                    dataOutputStream.writeInt(0);
                } else {
                    dataOutputStream.writeInt(binaryRecord.payload.length);
                    dataOutputStream.write(binaryRecord.payload);
                }
                if (binaryRecord.header == null) {
                    dataOutputStream.writeInt(0);
                } else {
                    dataOutputStream.writeInt(binaryRecord.header.length);
                    dataOutputStream.write(binaryRecord.header);
                }
                dataOutputStream.writeInt(binaryRecord.version);
                dataOutputStream.flush();
            }
        }

        @Override
        public final Object decode(InputStream inputStream) throws IOException {
            // With a null stream there is nothing to read, so the result is null.
            if (inputStream == null) {
                return null;
            }
            DataInputStream binaryRecordInputStream = new BinaryRecordInputStream(this, inputStream);
            BinaryRecord binaryRecord = new BinaryRecord();
            binaryRecord.enabled = binaryRecordInputStream.readBoolean();
            int readInt = binaryRecordInputStream.readInt();
            // Zero and negative lengths both give null; readFully throws EOFException if the
            // stream ends before readInt bytes arrive.
            if (readInt > 0) {
                byte[] payloadBytes = new byte[readInt];
                binaryRecord.payload = payloadBytes;
                binaryRecordInputStream.readFully(payloadBytes, 0, readInt);
            } else {
                binaryRecord.payload = null;
            }
            readInt = binaryRecordInputStream.readInt();
            if (readInt > 0) {
                byte[] headerBytes = new byte[readInt];
                binaryRecord.header = headerBytes;
                binaryRecordInputStream.readFully(headerBytes, 0, readInt);
            } else {
                binaryRecord.header = null;
            }
            // Read last because encode writes the version after both arrays.
            binaryRecord.version = binaryRecordInputStream.readInt();
            return binaryRecord;
        }
    }
}
