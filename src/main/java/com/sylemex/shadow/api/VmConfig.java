/*
 * Describes a VM by alias, IP and seven ports, all derived from one offset that is added to fixed
 * base ports. VmConfigAdapter turns it into a JSON object {alias, ip, port} and back, and the
 * class travels between Android components as a Parcel. The JSON writer stores only the offset,
 * recovered from videoPort, so reading it back through create gives the same ports. The Parcel
 * constructor must read in the order writeToParcel writes.
 */
package com.sylemex.shadow.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class VmConfig implements Parcelable {

    public final String alias;
    public final String ip;
    public final int audioPort;
    public final int videoPort;
    public final int inputPort;
    public final int mousePort;
    public final int gamepadPort;
    public final int vmmPort;
    public final int controlChannelPort;

    /**
     * The parameter order puts gamepadPort before mousePort, the reverse of the field order, so
     * positional callers such as create must follow this signature.
     */
    private VmConfig(String alias, String ip, int audioPort, int videoPort, int inputPort, int gamepadPort, int mousePort, int vmmPort, int controlChannelPort) {
        this.alias = alias;
        this.ip = ip;
        this.audioPort = audioPort;
        this.videoPort = videoPort;
        this.inputPort = inputPort;
        this.gamepadPort = gamepadPort;
        this.mousePort = mousePort;
        this.vmmPort = vmmPort;
        this.controlChannelPort = controlChannelPort;
    }

    // Every port is a fixed base port shifted by the same offset.
    public static VmConfig create(String alias, String ip, int baseOffset) {
        // Example with offset 100: audio 7130, video 7110, input 7112, gamepad 7113, mouse 7120,
        // vmm 7101 and control channel 7111; the fifth and sixth values go to gamepadPort and
        // mousePort, in that order.
        return new VmConfig(
            alias,
            ip,
            7030 + baseOffset,
            7010 + baseOffset,
            7012 + baseOffset,
            7013 + baseOffset,
            7020 + baseOffset,
            7001 + baseOffset,
            7011 + baseOffset);
    }

    /**
     * Reads mousePort before gamepadPort, matching writeToParcel rather than the constructor's
     * parameter order.
     */
    protected VmConfig(Parcel in) {
        alias = in.readString();
        ip = in.readString();
        audioPort = in.readInt();
        videoPort = in.readInt();
        inputPort = in.readInt();
        mousePort = in.readInt();
        gamepadPort = in.readInt();
        vmmPort = in.readInt();
        controlChannelPort = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<VmConfig> CREATOR = new Creator<VmConfig>() {
        @Override
        public VmConfig createFromParcel(Parcel in) {
            return new VmConfig(in);
        }

        @Override
        public VmConfig[] newArray(int size) {
            return new VmConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "VmConfig{" +
            "alias='" + alias + '\'' +
            ", ip='" + ip + '\'' +
            ", audio_port=" + audioPort +
            ", video_port=" + videoPort +
            ", input_port=" + inputPort +
            ", mouse_port=" + mousePort +
            ", gamepad_port=" + gamepadPort +
            ", vmm_port=" + vmmPort +
            ", control_channel_port=" + controlChannelPort +
            '}';
    }

    /**
     * The order here defines the Parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(alias);
        dest.writeString(ip);
        dest.writeInt(audioPort);
        dest.writeInt(videoPort);
        dest.writeInt(inputPort);
        dest.writeInt(mousePort);
        dest.writeInt(gamepadPort);
        dest.writeInt(vmmPort);
        dest.writeInt(controlChannelPort);
    }

    public static class VmConfigAdapter extends TypeAdapter<VmConfig> {

        @Override
        public void write(JsonWriter out, VmConfig value) throws IOException {
            writeVmConfig(out, value);
        }

        public void writeVmConfig(JsonWriter out, VmConfig value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            out.name("alias").value(value.alias);
            out.name("ip").value(value.ip);
            // The offset is videoPort less its base 7010, under the key readVmConfig reads.
            out.name("port").value(value.videoPort - 7010);
            out.endObject();
        }

        @Override
        public VmConfig read(JsonReader in) throws IOException {
            return readVmConfig(in);
        }

        /**
         * A missing or null "port" key leaves the offset at 0, giving the base ports 7001 to 7030.
         */
        public VmConfig readVmConfig(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            in.beginObject();
            String alias = null;
            String ip = null;
            int baseOffset = 0;
            while (in.hasNext()) {
                String name = in.nextName();
                // A null value is consumed and skipped, so alias or ip stays null and the offset
                // stays 0.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    continue;
                }
                switch (name) {
                    case "alias":
                        alias = in.nextString();
                        break;
                    case "ip":
                        ip = in.nextString();
                        break;
                    case "port":
                        // Example: a "port" of 5 gives videoPort 7015, which writeVmConfig turns
                        // back into 5.
                        baseOffset = in.nextInt();
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            // Building through create gives ports derived exactly as for a VmConfig created
            // directly from the same offset.
            return VmConfig.create(alias, ip, baseOffset);
        }
    }
}
