/*
 * Carries a protobuf Packets.Packet across binder calls as bytes: writeToParcel writes the byte
 * count followed by the byte array, and CREATOR reads the count, sizes an array from it, fills it
 * and lets the protobuf parser rebuild the packet.
 */
package cn.telnevia.push.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;

import packet.Packets;

public class PushMessage implements Parcelable {
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel source) {
            int length = source.readInt();
            byte[] bytes = new byte[length];
            source.readByteArray(bytes);
            try {
                return new PushMessage(Packets.Packet.parseFrom(bytes));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            // If the bytes do not parse, the exception is printed and a message with a null
            // payload is returned, so getPayload can yield null.
            return new PushMessage(null);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    public PushMessage(Packets.Packet payload) {
        this.payload = payload;
    }

    Packets.Packet payload;

    public Packets.Packet getPayload() {
        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = payload.toByteArray();
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }
}
