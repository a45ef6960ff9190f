package com.sylemex.shadow.stubs;

import android.os.Build;

import com.sylemex.shadow.common.utils.EdidGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the display description builder of the native streaming library libShadowFramework:
 * a Robolectric shadow of EdidGenerator's natives. It builds a 128-byte EDID 1.3 base block (no
 * extension) from what the app sets:
 *   header; vendor code "ZZZ" (a placeholder), product 0, serial 0, week and year of the build;
 *   digital input; the screen size in cm (0..255); gamma 2.2; RGB colour, sRGB, the preferred
 *   timing in the first descriptor; sRGB chromaticity; no established timings;
 *   standard timings: each added mode that the format can hold (width a multiple of 8 from 256 to
 *   2288, aspect 16:10, 4:3, 5:4 or 16:9 exactly, 60..123 Hz), up to 8, duplicates once;
 *   descriptors: the first two added modes as detailed timings (CVT reduced blanking, image size
 *   from the screen size), the range limits of all modes, the device model as monitor name, and
 *   dummy descriptors in slots left over;
 *   checksum.
 * A handle serves one build: BuildNative frees it.
 */
@Implements(EdidGenerator.class)
public class ShadowEdidGenerator {

    private static final int DETAILED_TIMINGS = 2;

    private static final class Mode {
        final int width;
        final int height;
        final float rate;

        Mode(int width, int height, float rate) {
            this.width = width;
            this.height = height;
            this.rate = rate;
        }
    }

    private static final class Description {
        int widthCm;
        int heightCm;
        final List<Mode> modes = new ArrayList<>();
    }

    /**
     * A mode's CVT reduced-blanking timing.
     */
    private static final class Timing {
        final Mode mode;
        final int hBlank = 160;
        final int hFrontPorch = 48;
        final int hSync = 32;
        final int vFrontPorch = 3;
        final int vSync;
        final int vBlank;
        final int clock10kHz;
        final double hFrequencyKHz;

        private Timing(Mode mode, int vSync, int vBlank, int clock10kHz, double hFrequencyKHz) {
            this.mode = mode;
            this.vSync = vSync;
            this.vBlank = vBlank;
            this.clock10kHz = clock10kHz;
            this.hFrequencyKHz = hFrequencyKHz;
        }

        /**
         * Null for a mode no timing fits.
         */
        static Timing of(Mode mode) {
            if (mode.width <= 0 || mode.height <= 0 || mode.rate <= 0) {
                return null;
            }
            int vSync;
            switch (aspect(mode.width, mode.height)) {
                case 1:
                    vSync = 4;
                    break;
                case 3:
                    vSync = 5;
                    break;
                case 0:
                    vSync = 6;
                    break;
                case 2:
                    vSync = 7;
                    break;
                default:
                    vSync = mode.width * 9 == mode.height * 15 ? 7 : 10;
                    break;
            }
            double minVBlankMicros = 460;
            double hPeriodEstimate = (1000000.0 / mode.rate - minVBlankMicros) / mode.height;
            if (hPeriodEstimate <= 0) {
                return null;
            }
            int vBlank = Math.max((int) (minVBlankMicros / hPeriodEstimate) + 1, 3 + vSync + 6);
            int hTotal = mode.width + 160;
            int vTotal = mode.height + vBlank;
            // Pixel clock in steps of 0.25 MHz, rounded down.
            double clockMHz = 0.25 * Math.floor(mode.rate * hTotal * vTotal / 1000000.0 / 0.25);
            int clock10kHz = (int) Math.round(clockMHz * 100);
            if (clock10kHz <= 0 || clock10kHz > 0xffff || hTotal > 0xfff || mode.height > 0xfff || vBlank > 0xfff) {
                return null;
            }
            return new Timing(mode, vSync, vBlank, clock10kHz, clockMHz * 1000 / hTotal);
        }
    }

    @Implementation
    protected long ConstructNative() {
        return Handles.put(new Description());
    }

    @Implementation
    protected void SetScreenSizeNative(long handle, int width, int height) {
        Description description = Handles.get(handle, Description.class);
        if (description != null) {
            description.widthCm = width;
            description.heightCm = height;
        }
    }

    @Implementation
    protected void AddResolutionNative(long handle, int width, int height, float rate) {
        Description description = Handles.get(handle, Description.class);
        if (description != null) {
            description.modes.add(new Mode(width, height, rate));
        }
    }

    @Implementation
    protected byte[] BuildNative(long handle) {
        Description description = Handles.remove(handle, Description.class);
        return description == null ? null : build(description);
    }

    /**
     * Standard timing aspect code: 0 16:10, 1 4:3, 2 5:4, 3 16:9; -1 for any other.
     */
    private static int aspect(int width, int height) {
        if (width * 10 == height * 16) {
            return 0;
        } else if (width * 3 == height * 4) {
            return 1;
        } else if (width * 4 == height * 5) {
            return 2;
        } else if (width * 9 == height * 16) {
            return 3;
        }
        return -1;
    }

    private static byte[] build(Description description) {
        byte[] edid = new byte[128];
        for (int i = 1; i <= 6; i++) {
            edid[i] = (byte) 0xff;
        }
        int vendor = (('Z' - 'A' + 1) << 10) | (('Z' - 'A' + 1) << 5) | ('Z' - 'A' + 1);
        edid[8] = (byte) (vendor >> 8);
        edid[9] = (byte) vendor;
        Calendar now = Calendar.getInstance();
        edid[16] = (byte) Math.min(now.get(Calendar.WEEK_OF_YEAR), 53);
        edid[17] = (byte) (now.get(Calendar.YEAR) - 1990);
        edid[18] = 1;
        edid[19] = 3;
        edid[20] = (byte) 0x80;
        edid[21] = (byte) Math.max(0, Math.min(255, description.widthCm));
        edid[22] = (byte) Math.max(0, Math.min(255, description.heightCm));
        edid[23] = (byte) (220 - 100);
        // RGB colour, sRGB the default colour space.
        edid[24] = 0x0c;
        putChromaticity(edid);

        // Standard timings, 01 01 when unused.
        for (int i = 38; i < 54; i++) {
            edid[i] = 1;
        }
        List<Integer> standard = new ArrayList<>();
        for (Mode mode : description.modes) {
            int refresh = Math.round(mode.rate);
            int aspect = aspect(mode.width, mode.height);
            if (mode.width % 8 != 0 || mode.width < 256 || mode.width > 2288 || aspect < 0 || refresh < 60 || refresh > 123) {
                continue;
            }
            int code = ((mode.width / 8 - 31) << 8) | (aspect << 6) | (refresh - 60);
            if (standard.size() < 8 && !standard.contains(code)) {
                edid[38 + standard.size() * 2] = (byte) (code >> 8);
                edid[39 + standard.size() * 2] = (byte) code;
                standard.add(code);
            }
        }

        List<Timing> timings = new ArrayList<>();
        for (Mode mode : description.modes) {
            Timing timing = Timing.of(mode);
            if (timing != null) {
                timings.add(timing);
            }
        }
        int slot = 54;
        for (int i = 0; i < timings.size() && i < DETAILED_TIMINGS; i++) {
            putDetailedTiming(edid, slot, timings.get(i), description);
            slot += 18;
        }
        if (!timings.isEmpty()) {
            edid[24] |= 0x02;
            putRangeLimits(edid, slot, timings);
            slot += 18;
        }
        putMonitorName(edid, slot);
        for (slot += 18; slot < 126; slot += 18) {
            edid[slot + 3] = 0x10;
        }

        int sum = 0;
        for (int i = 0; i < 127; i++) {
            sum += edid[i] & 0xff;
        }
        edid[127] = (byte) (256 - sum % 256);
        return edid;
    }

    /**
     * sRGB primaries and D65 white, 10 bits each: the low bits in bytes 25 and 26, the high 8 in
     * bytes 27 to 34.
     */
    private static void putChromaticity(byte[] edid) {
        double[] xy = {0.640, 0.330, 0.300, 0.600, 0.150, 0.060, 0.3127, 0.3290};
        int[] value = new int[8];
        for (int i = 0; i < 8; i++) {
            value[i] = (int) Math.round(xy[i] * 1024);
        }
        edid[25] = (byte) (((value[0] & 3) << 6) | ((value[1] & 3) << 4) | ((value[2] & 3) << 2) | (value[3] & 3));
        edid[26] = (byte) (((value[4] & 3) << 6) | ((value[5] & 3) << 4) | ((value[6] & 3) << 2) | (value[7] & 3));
        for (int i = 0; i < 8; i++) {
            edid[27 + i] = (byte) (value[i] >> 2);
        }
    }

    private static void putDetailedTiming(byte[] edid, int at, Timing timing, Description description) {
        int hActive = timing.mode.width;
        int vActive = timing.mode.height;
        int widthMm = Math.max(0, Math.min(0xfff, description.widthCm * 10));
        int heightMm = Math.max(0, Math.min(0xfff, description.heightCm * 10));
        edid[at] = (byte) timing.clock10kHz;
        edid[at + 1] = (byte) (timing.clock10kHz >> 8);
        edid[at + 2] = (byte) hActive;
        edid[at + 3] = (byte) timing.hBlank;
        edid[at + 4] = (byte) (((hActive >> 8) << 4) | (timing.hBlank >> 8));
        edid[at + 5] = (byte) vActive;
        edid[at + 6] = (byte) timing.vBlank;
        edid[at + 7] = (byte) (((vActive >> 8) << 4) | (timing.vBlank >> 8));
        edid[at + 8] = (byte) timing.hFrontPorch;
        edid[at + 9] = (byte) timing.hSync;
        edid[at + 10] = (byte) (((timing.vFrontPorch & 0xf) << 4) | (timing.vSync & 0xf));
        edid[at + 11] = (byte) (((timing.hFrontPorch >> 8) << 6) | ((timing.hSync >> 8) << 4)
                | ((timing.vFrontPorch >> 4) << 2) | (timing.vSync >> 4));
        edid[at + 12] = (byte) widthMm;
        edid[at + 13] = (byte) heightMm;
        edid[at + 14] = (byte) (((widthMm >> 8) << 4) | (heightMm >> 8));
        // No borders; digital separate sync, horizontal positive, vertical negative.
        edid[at + 17] = 0x1a;
    }

    private static void putRangeLimits(byte[] edid, int at, List<Timing> timings) {
        double minRate = Double.MAX_VALUE;
        double maxRate = 0;
        double minKHz = Double.MAX_VALUE;
        double maxKHz = 0;
        int maxClock10kHz = 0;
        for (Timing timing : timings) {
            minRate = Math.min(minRate, timing.mode.rate);
            maxRate = Math.max(maxRate, timing.mode.rate);
            minKHz = Math.min(minKHz, timing.hFrequencyKHz);
            maxKHz = Math.max(maxKHz, timing.hFrequencyKHz);
            maxClock10kHz = Math.max(maxClock10kHz, timing.clock10kHz);
        }
        edid[at + 3] = (byte) 0xfd;
        edid[at + 5] = (byte) Math.min(255, (int) Math.floor(minRate));
        edid[at + 6] = (byte) Math.min(255, (int) Math.ceil(maxRate));
        edid[at + 7] = (byte) Math.max(1, Math.min(255, (int) Math.floor(minKHz)));
        edid[at + 8] = (byte) Math.min(255, (int) Math.ceil(maxKHz));
        // Maximum pixel clock in 10 MHz steps, rounded up.
        edid[at + 9] = (byte) Math.min(255, (maxClock10kHz + 999) / 1000);
        // No secondary timing formula; then a line feed and spaces.
        edid[at + 11] = 0x0a;
        for (int i = at + 12; i < at + 18; i++) {
            edid[i] = 0x20;
        }
    }

    private static void putMonitorName(byte[] edid, int at) {
        edid[at + 3] = (byte) 0xfc;
        byte[] name = String.valueOf(Build.MODEL).getBytes(StandardCharsets.US_ASCII);
        int length = Math.min(13, name.length);
        System.arraycopy(name, 0, edid, at + 5, length);
        if (length < 13) {
            edid[at + 5 + length] = 0x0a;
            for (int i = at + 6 + length; i < at + 18; i++) {
                edid[i] = 0x20;
            }
        }
    }
}
