/*
 * Keeps a table of the attached game controllers and passes their buttons, sticks, triggers and
 * hat to the engine field inherited from AbstractInputHandler. refreshDevices is the single place
 * that builds and drops entries: it scans InputManager's device ids, builds a JoystickInfo for
 * each new device that has all four stick axes, and gives it a player id from 1 to 4. onKeyEvent
 * runs each key through remapKeyCode, then either fakes hat or trigger values or sends a button
 * number from mapKeyToButton. onMotionEvent normalises each mapped axis and sends only values that
 * changed. Both event paths read and write the same per-joystick axisValues map, and onStart
 * registers the device listener that onStop removes.
 */
package com.sylemex.shadow.player.input;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sylemex.shadow.common.utils.SparseIntFloatArray;

import timber.log.Timber;

import java.util.HashSet;

public class GamepadInputHandler extends AbstractInputHandler implements InputManager.InputDeviceListener {

    /**
     * The four axes every accepted device must have. refreshDevices maps them in this order and
     * refuses the device when any one has no range.
     */
    private static final int[] stickAxes = new int[]{
            MotionEvent.AXIS_X,
            MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ
    };

    /**
     * Optional axes. A device without them falls back to the L2 and R2 keys in onKeyEvent.
     */
    private static final int[] triggerAxes = new int[]{
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER
    };

    /**
     * Axes that sendAxisValues scans on every move event. Hat axes are left out because
     * sendHatValues sends them as a separate pair.
     */
    private static final int[] allAxes = new int[]{
            MotionEvent.AXIS_X,
            MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER
    };

    /**
     * Optional hat axes. Their entries in axisValues start at 0 so the key-driven D-pad fallback
     * starts from a centred hat.
     */
    private static final int[] hatAxes = new int[]{
            MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_HAT_Y
    };

    private final InputManager inputManager;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Device ids that refreshDevices has turned down. Ids only ever get added here, so later scans
     * skip them without querying the device again.
     */
    private final HashSet<Integer> ignoredDeviceIds = new HashSet<>();
    /**
     * Accepted joysticks keyed by Android device id, which is the id that key and motion events
     * carry. onStop empties it, and refreshDevices fills it again.
     */
    private final SparseArray<JoystickInfo> joysticks = new SparseArray<>();


    /**
     * Only looks up the system services here. No listener is registered until onStart, so device
     * changes go unseen before then.
     */
    public GamepadInputHandler(Context context) {
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }


    /**
     * Per-device record. It holds the identity fields, the chosen axis ranges and deadzones, and
     * the last value sent for each axis. Only the five public identity fields pass through a
     * Parcel, so a copy read back from one has empty axis maps and all four flags false.
     */
    public static class JoystickInfo implements Parcelable {

        public static final Parcelable.Creator<JoystickInfo> CREATOR = new Parcelable.Creator<JoystickInfo>() {
            public JoystickInfo createFromParcel(Parcel in) {
                return new JoystickInfo(in);
            }

            public JoystickInfo[] newArray(int size) {
                return new JoystickInfo[size];
            }
        };
        public int playerId;
        public String name;
        public int deviceId;
        public int vendorId;
        public int productId;
        /**
         * Keyed by the logical axis, such as AXIS_Z. The range's own getAxis() may be a different
         * device axis chosen by findAxisRange.
         */
        private SparseArray<InputDevice.MotionRange> axisRanges = new SparseArray<>();
        private SparseIntFloatArray axisDeadzones = new SparseIntFloatArray();
        /**
         * Last value sent for each axis, used for change detection and as the state that the key
         * fallbacks build on. Missing keys read as Float.NEGATIVE_INFINITY in the senders, so the
         * first real sample always differs.
         */
        private SparseIntFloatArray axisValues = new SparseIntFloatArray();
        private boolean hasModeButton;
        private boolean hasSelectButton;
        private boolean hasGas;
        private boolean hasBrake;

        public JoystickInfo() {

        }

        /**
         * Reads fields in the same order writeToParcel writes them. Reordering either side alone
         * would shift every value read.
         */
        protected JoystickInfo(Parcel in) {
            playerId = in.readInt();
            name = in.readString();
            deviceId = in.readInt();
            vendorId = in.readInt();
            productId = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(playerId);
            dest.writeString(name);
            dest.writeInt(deviceId);
            dest.writeInt(vendorId);
            dest.writeInt(productId);
        }
    }

    /**
     * Maps an Android axis to the engine's axis slot. Any axis that is not listed, such as the hat
     * axes, gets 0, the same slot as AXIS_Z.
     */
    public static int axisToNativeIndex(int axis) {
        switch (axis) {
            case MotionEvent.AXIS_X:
                return 2;
            case MotionEvent.AXIS_Y:
                return 3;
            case MotionEvent.AXIS_Z:
                return 0;
            case MotionEvent.AXIS_RZ:
                return 1;
            case MotionEvent.AXIS_LTRIGGER:
                return 4;
            case MotionEvent.AXIS_RTRIGGER:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Returns the lowest id from 1 to 4 that no tracked joystick holds, scanning every entry for
     * each candidate. For example, with players 1 and 3 taken it returns 2. With all four taken it
     * returns -1, which addJoystick treats as a refusal.
     */
    private int nextFreePlayerId() {
        final int count = joysticks.size();
        for (int i = 1; i <= 4; ++i) {
            int j = 0;
            while (j < count) {
                if (joysticks.valueAt(j).playerId == i) {
                    break;
                }
                ++j;
            }

            if (j == count)
                return i;
        }

        return -1;
    }

    /**
     * Checks the vendor id first, then the product id within that vendor. A known vendor with an
     * unlisted product breaks out and still gets the name test below. The name must not be null,
     * which refreshDevices ensures by substituting an empty string.
     */
    private static boolean isXboxController(JoystickInfo joystick) {
        switch (joystick.vendorId) {
            case 1118:
                switch (joystick.productId) {
                    case 654:
                    case 655:
                    case 514:
                    case 645:
                    case 649:
                    case 721:
                    case 733:
                    case 736:
                    case 746:
                    case 1817:
                        return true;
                    default:
                        break;
                }
                break;
            case 1133:
                switch (joystick.productId) {
                    case 49693:
                    case 49694:
                    case 49695:
                        return true;
                    default:
                        break;
                }
                break;
            case 1848:
                switch (joystick.productId) {
                    case 17671:
                    case 17800:
                    case 17750:
                    case 17782:
                    case 17686:
                    case 17798:
                    case 17766:
                    case 17702:
                    case 17728:
                    case 17696:
                    case 17718:
                        return true;
                    default:
                        break;
                }
                break;
            case 3090:
                switch (joystick.productId) {
                    case 34818:
                    case 34817:
                        return true;
                    default:
                        break;
                }
                break;
            case 3888:
                if (joystick.productId == 520) {
                    return true;
                }
                break;
            default:
                break;
        }
        // Unknown vendor/product pairs are recognised by their name
        return joystick.name.contains("Xbox") ||
                joystick.name.contains("XBox") ||
                joystick.name.contains("X-Box");
    }

    /**
     * Matches either the one exact vendor/product pair or a name substring. Like isXboxController,
     * it relies on name being non-null.
     */
    private static boolean isSteelSeriesDevice(JoystickInfo joystick) {
        return (joystick.vendorId == 273 && joystick.productId == 5145) ||
                joystick.name.contains("SteelSeries");
    }

    /**
     * Each of these quirk predicates compares exact vendor and product ids only, with no name
     * fallback.
     */
    private static boolean hasSpecialPad(JoystickInfo joystick) {
        return (joystick.vendorId == 6353 && joystick.productId == 11328) ||
                (joystick.vendorId == 2821 && joystick.productId == 17664);
    }

    private static boolean hasSelectStartQuirk(JoystickInfo joystick) {
        return (joystick.vendorId == 5426 && joystick.productId == 2304);
    }

    private static boolean hasScanCodeQuirk(JoystickInfo joystick) {
        return (joystick.vendorId == 1356 && (
                        joystick.productId == 616 ||
                        joystick.productId == 1476 ||
                        joystick.productId == 2508));
    }

    private static boolean hasBackKeyQuirk(JoystickInfo joystick) {
        return (joystick.vendorId == 1848 && (
                        joystick.productId == 21094 ||
                        joystick.productId == 21097 ||
                        joystick.productId == 21090));
    }

    private static boolean hasButtonQuirk(JoystickInfo joystick) {
        return (joystick.vendorId == 4544 && joystick.productId == 20736);
    }

    private static boolean hasAxisQuirk(JoystickInfo joystick) {
        return (joystick.vendorId == 2389 && (
                        joystick.productId == 29200 ||
                                joystick.productId == 29204));
    }

    /**
     * Both flags come from refreshDevices probing for gas and brake axes. They select which axes
     * findAxisRange tries and how remapKeyCode treats Xbox-style devices.
     */
    private static boolean hasGasAndBrake(JoystickInfo joystick) {
        return joystick.hasBrake && joystick.hasGas;
    }

    /**
     * Asks the device about a single key code and reads the only element of the returned array.
     */
    private static boolean hasKey(InputDevice dev, int keyCode) {
        return dev.hasKeys(keyCode)[0];
    }

    /**
     * Rules run in a fixed order and the first match wins. A device matching hasScanCodeQuirk returns
     * from that block for every event, so no later rule ever applies to it. A result of -1 is
     * neither a gamepad button nor a D-pad code, so onKeyEvent drops the event.
     */
    private static int remapKeyCode(JoystickInfo joystick, final int keyCode, final int scanCode) {

        // Converts only BACK and MENU. Other codes from this device carry on to the later rules.
        if (hasButtonQuirk(joystick)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return KeyEvent.KEYCODE_BUTTON_SELECT;
                case KeyEvent.KEYCODE_MENU:
                    return KeyEvent.KEYCODE_BUTTON_START;
                default:
                    break;
            }
        }

        // Devices in this group are mapped by scan code alone, and any scan code not listed
        // becomes -1. Their key codes are never consulted.
        if (hasScanCodeQuirk(joystick)) {
            switch (scanCode) {
                case 304:
                    return KeyEvent.KEYCODE_BUTTON_X;
                case 305:
                    return KeyEvent.KEYCODE_BUTTON_A;
                case 306:
                    return KeyEvent.KEYCODE_BUTTON_B;
                case 307:
                    return KeyEvent.KEYCODE_BUTTON_Y;
                case 308:
                    return KeyEvent.KEYCODE_BUTTON_L1;
                case 309:
                    return KeyEvent.KEYCODE_BUTTON_R1;
                case 312:
                    return KeyEvent.KEYCODE_BUTTON_SELECT;
                case 313:
                    return KeyEvent.KEYCODE_BUTTON_START;
                case 314:
                    return KeyEvent.KEYCODE_BUTTON_THUMBL;
                case 315:
                    return KeyEvent.KEYCODE_BUTTON_THUMBR;
                case 316:
                    return KeyEvent.KEYCODE_BUTTON_MODE;
                default:
                    return -1;
            }
        }

        // Applies only when Android supplied no key code. A scan code other than the two listed
        // falls through to the later rules with KEYCODE_UNKNOWN.
        if (hasSelectStartQuirk(joystick) && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            switch (scanCode) {
                case 314:
                    return KeyEvent.KEYCODE_BUTTON_SELECT;
                case 315:
                    return KeyEvent.KEYCODE_BUTTON_START;
            }
        }

        // Devices reporting both gas and brake have only BACK converted. All others are mapped by
        // scan code, and unlisted scan codes fall through with their original key code.
        if (isXboxController(joystick)) {
            if (hasGasAndBrake(joystick)) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return KeyEvent.KEYCODE_BUTTON_SELECT;
                }
            } else {
                if (scanCode == 139) {
                    return KeyEvent.KEYCODE_BUTTON_MODE;
                }
                switch (scanCode) {
                    case 306:
                        return KeyEvent.KEYCODE_BUTTON_X;
                    case 307:
                        return KeyEvent.KEYCODE_BUTTON_Y;
                    case 308:
                        return KeyEvent.KEYCODE_BUTTON_L1;
                    case 309:
                        return KeyEvent.KEYCODE_BUTTON_R1;
                    case 310:
                        return KeyEvent.KEYCODE_BUTTON_SELECT;
                    case 311:
                        return KeyEvent.KEYCODE_BUTTON_START;
                    case 312:
                        return KeyEvent.KEYCODE_BUTTON_THUMBL;
                    case 313:
                        return KeyEvent.KEYCODE_BUTTON_THUMBR;
                    default:
                        break;
                }
            }
        }

        if (isSteelSeriesDevice(joystick)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            }
        }

        if (hasSpecialPad(joystick)) {
            if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            }
        }

        if (hasBackKeyQuirk(joystick)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return KeyEvent.KEYCODE_BUTTON_SELECT;
            }
        }

        // These four scan codes return D-pad codes before the hat-axis checks below, so they
        // arrive as keys even on devices that also report a hat axis. onKeyEvent then leaves
        // them unconsumed when that hat axis exists.
        switch (scanCode) {
            case 704:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case 705:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 706:
                return KeyEvent.KEYCODE_DPAD_UP;
            case 707:
                return KeyEvent.KEYCODE_DPAD_DOWN;
        }

        // When a hat axis exists, the D-pad keys for it are dropped so the direction arrives once,
        // through sendHatValues. Without the axis they pass through, and onKeyEvent fakes the hat.
        if (joystick.axisRanges.get(MotionEvent.AXIS_HAT_X) != null &&
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return -1;
        }
        if (joystick.axisRanges.get(MotionEvent.AXIS_HAT_Y) != null &&
                (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return -1;
        }

        // The same rule applies to triggers: an analog trigger axis supersedes the L2 or R2 key.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2 &&
                joystick.axisRanges.get(MotionEvent.AXIS_LTRIGGER) != null) {
            return -1;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2 &&
                joystick.axisRanges.get(MotionEvent.AXIS_RTRIGGER) != null) {
            return -1;
        }

        // With no select button, BACK and MODE both become SELECT, while MENU becomes MODE when
        // there is no mode button. MENU returns at once, so on a device lacking both, MENU yields
        // MODE rather than SELECT.
        if (keyCode == KeyEvent.KEYCODE_BACK && !joystick.hasSelectButton) {
            return KeyEvent.KEYCODE_BUTTON_SELECT;
        }
        if (keyCode == KeyEvent.KEYCODE_BUTTON_MODE && !joystick.hasSelectButton) {
            return KeyEvent.KEYCODE_BUTTON_SELECT;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && !joystick.hasModeButton) {
            return KeyEvent.KEYCODE_BUTTON_MODE;
        }

        return keyCode;
    }

    /**
     * Includes DPAD_CENTER, which onKeyEvent has no D-pad case for. It therefore reaches
     * mapKeyToButton and is sent as button 32767.
     */
    private static boolean isDpadKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts from the range's flat value and clamps it per device. For a stick with flat 0.02, the
     * value falls below .05 and becomes .13, while flat 0.1 is kept. For a trigger, flat 0.05
     * becomes 0.13 and flat 0.2 is kept. Hat axes match no case and keep the absolute flat value.
     */
    private static float getDeadzone(JoystickInfo joystick, int axis, InputDevice.MotionRange range) {
        float deadzone = Math.abs(range.getFlat());
        switch (axis) {
            case MotionEvent.AXIS_X:
            case MotionEvent.AXIS_Y:
            case MotionEvent.AXIS_Z:
            case MotionEvent.AXIS_RZ:
                if (hasSpecialPad(joystick)) {
                    deadzone = .3f;
                }
                else if (isSteelSeriesDevice(joystick)) {
                    deadzone = .3f;
                }
                else if (hasAxisQuirk(joystick)) {
                    deadzone = .07f;
                }
                else if (deadzone < .05f ||
                         deadzone > .3f) {
                    deadzone = .13f;
                }
                break;
            case MotionEvent.AXIS_LTRIGGER:
            case MotionEvent.AXIS_RTRIGGER:
                if (hasSpecialPad(joystick) || isSteelSeriesDevice(joystick)) {
                    deadzone = 0.5f;
                }
                else if (deadzone < 0.13f ||
                         deadzone > 0.3f) {
                    deadzone = 0.13f;
                }
        }
        return deadzone;
    }

    /**
     * Tries the joystick source first and the gamepad source second. A null result means the
     * device reports this axis under neither source.
     */
    private static InputDevice.MotionRange queryAxisRange(InputDevice dev, int axis) {
        InputDevice.MotionRange r = dev.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
        if (r == null) {
            r = dev.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
        }
        return r;
    }

    /**
     * Picks the device axis that stands in for a logical axis, trying candidates in order and
     * returning the first with a range. The AXIS_Z and AXIS_LTRIGGER cases fall through to the
     * next case. A device without Z can therefore get the same range for Z as for RZ, or even the
     * HAT_X range, and a left trigger can end up sharing the right trigger's axis.
     */
    private static InputDevice.MotionRange findAxisRange(int axis, InputDevice dev, JoystickInfo joystick) {
        InputDevice.MotionRange range;
        switch (axis) {
            case MotionEvent.AXIS_X:
            case MotionEvent.AXIS_Y:
            case MotionEvent.AXIS_HAT_X:
            case MotionEvent.AXIS_HAT_Y:
                return queryAxisRange(dev, axis);
            case MotionEvent.AXIS_Z:
                // Xbox-style devices without gas and brake carry the right stick on RX and RY, so
                // those are tried before Z and RZ.
                if (isXboxController(joystick) && !hasGasAndBrake(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_RX);
                    if (range != null) {
                        return range;
                    }
                }

                range = queryAxisRange(dev, MotionEvent.AXIS_Z);
                if (range != null) {
                    return range;
                }

                // No Z axis: continue with the RZ lookup
            case MotionEvent.AXIS_RZ:
                if (isXboxController(joystick) && !hasGasAndBrake(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_RY);
                    if (range != null) {
                        return range;
                    }
                }

                range = queryAxisRange(dev, MotionEvent.AXIS_RZ);
                if (range != null) {
                    return range;
                }

                return queryAxisRange(dev, MotionEvent.AXIS_HAT_X);
            case MotionEvent.AXIS_LTRIGGER:
                range = queryAxisRange(dev, MotionEvent.AXIS_LTRIGGER);
                if (range != null) {
                    return range;
                }

                range = queryAxisRange(dev, MotionEvent.AXIS_BRAKE);
                if (range != null) {
                    return range;
                }

                // With no dedicated trigger axis, Xbox-style devices try Z and the scan-code group
                // tries RX. The right trigger mirrors this with RZ and RY.
                if (isXboxController(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_Z);
                    if (range != null) {
                        return range;
                    }
                }
                else if (hasScanCodeQuirk(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_RX);
                    if (range != null) {
                        return range;
                    }
                }

                // No left trigger axis: continue with the right trigger lookup
            case MotionEvent.AXIS_RTRIGGER:
                range = queryAxisRange(dev, MotionEvent.AXIS_RTRIGGER);
                if (range != null) {
                    return range;
                }

                range = queryAxisRange(dev, MotionEvent.AXIS_GAS);
                if (range != null) {
                    return range;
                }

                range = queryAxisRange(dev, MotionEvent.AXIS_THROTTLE);
                if (range != null) {
                    return range;
                }

                if (isXboxController(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_RZ);
                    if (range != null) {
                        return range;
                    }
                }
                else if (hasScanCodeQuirk(joystick)) {
                    range = queryAxisRange(dev, MotionEvent.AXIS_RY);
                    if (range != null) {
                        return range;
                    }
                }

                return null;
            default:
                return null;
        }
    }

    /**
     * Order matters here. Unplug events go to the old engine while the engine field still refers
     * to it. refreshDevices then syncs the table, and only after super stores the new engine is
     * every tracked joystick announced to it.
     */
    @Override
    public void attachEngine(InputEngine newEngine) {
        if (engine != null && newEngine == null) {
            int count = joysticks.size();
            for (int i = 0; i < count; ++i) {
                final JoystickInfo joystick = joysticks.valueAt(i);
                Timber.d("Sending onGamepadUnplugged(" + joystick.playerId + ")");
                engine.gamepadUnplugged(joystick.playerId);
            }
        }
        refreshDevices();

        super.attachEngine(newEngine);

        if (engine != null) {
            int count = joysticks.size();
            for (int i = 0; i < count; ++i) {
                final JoystickInfo joystick = joysticks.valueAt(i);
                Timber.d("Sending onGamepadPlugged(" + joystick.playerId + ")");
                engine.gamepadPlugged(joystick.playerId);
            }
        }
    }

    /**
     * Refreshes before registering, so the table is current when the listener starts, and then
     * announces every tracked joystick to the engine if one is attached.
     */
    @Override
    public void onStart() {
        super.onStart();

        refreshDevices();

        inputManager.registerInputDeviceListener(this, null);

        if (engine != null) {
            int count = joysticks.size();
            for (int i = 0; i < count; ++i) {
                final JoystickInfo joystick = joysticks.valueAt(i);
                Timber.d("Sending onGamepadPlugged(" + joystick.playerId + ")");
                engine.gamepadPlugged(joystick.playerId);
            }
        }
    }

    /**
     * Unregisters first, so no device callback can refill the table while it is being torn down.
     * Every tracked joystick is then reported unplugged before the table is cleared. Ignored ids
     * stay in place.
     */
    @Override
    public void onStop() {
        inputManager.unregisterInputDeviceListener(this);

        if (engine != null) {
            int count = joysticks.size();
            for (int i = 0; i < count; ++i) {
                final JoystickInfo joystick = joysticks.valueAt(i);
                Timber.d("Sending onGamepadUnplugged(" + joystick.playerId + ")");
                engine.gamepadUnplugged(joystick.playerId);
            }
        }

        joysticks.clear();
    }

    /**
     * Returns true only when the event was sent to the engine. It returns false for events from
     * unknown devices, for codes that remapKeyCode turns into something other than a gamepad
     * button or D-pad key, and for D-pad or trigger keys that have a matching axis.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (engine == null) {
            return false;
        }

        if (!isGamepadEvent(event) && !isDpadEvent(event) && !isJoystickEvent(event)) {
            return false;
        }
        final int deviceId = event.getDeviceId();
        JoystickInfo joystick = getJoystick(deviceId);
        if (joystick == null) {
            return false;
        }

        // A result of -1 is neither a gamepad button nor a D-pad code, so the check below rejects
        // it and the event is left unconsumed.
        int code = remapKeyCode(joystick, event.getKeyCode(), event.getScanCode());
        if (!KeyEvent.isGamepadButton(code) && !isDpadKeyCode(code)) {
            return false;
        }

        // A null range here means the device has no such axis. In that case the key itself drives
        // the hat or trigger value.
        InputDevice.MotionRange dpadXRange = joystick.axisRanges.get(MotionEvent.AXIS_HAT_X);
        InputDevice.MotionRange dpadYRange = joystick.axisRanges.get(MotionEvent.AXIS_HAT_Y);
        InputDevice.MotionRange lTriggerRange = joystick.axisRanges.get(MotionEvent.AXIS_LTRIGGER);
        InputDevice.MotionRange rTriggerRange = joystick.axisRanges.get(MotionEvent.AXIS_RTRIGGER);
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (code) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // D-pad keys set one hat component to -1 or 1 in axisValues and send both
                        // components. For example, holding UP and then pressing LEFT sends (-1,
                        // -1), because the Y value is kept from the earlier press.
                        if (dpadXRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_X, -1.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (dpadXRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_X, 1.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (dpadYRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_Y, -1.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (dpadYRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_Y, 1.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    // A trigger without an axis is sent as fully pressed (Short.MAX_VALUE) on key
                    // down and as Short.MIN_VALUE on key up, and the stored value flips between 1
                    // and -1.
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        if (lTriggerRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_LTRIGGER, 1.0f);
                            engine.gamepadAxis(joystick.playerId, axisToNativeIndex(MotionEvent.AXIS_LTRIGGER), Short.MAX_VALUE);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        if (rTriggerRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_RTRIGGER, 1.0f);
                            engine.gamepadAxis(joystick.playerId, axisToNativeIndex(MotionEvent.AXIS_RTRIGGER), Short.MAX_VALUE);
                            return true;
                        }
                        break;
                    default:
                        // Every other accepted code, DPAD_CENTER included, is sent as a button
                        // press using mapKeyToButton's numbering.
                        engine.gamepadKey(joystick.playerId, mapKeyToButton(code), true);
                        return true;
                }
                return false;
            case KeyEvent.ACTION_UP:
                switch (code) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (dpadXRange == null) {
                            // Key up resets only this component to 0, so a hat direction still
                            // held on the other axis keeps being reported.
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_X, 0.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (dpadXRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_X, 0.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (dpadYRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_Y, 0.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (dpadYRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_HAT_Y, 0.0f);
                            engine.gamepadHat(joystick.playerId, joystick.axisValues.get(MotionEvent.AXIS_HAT_X),
                                    joystick.axisValues.get(MotionEvent.AXIS_HAT_Y));
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        if (lTriggerRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_LTRIGGER, -1.0f);
                            engine.gamepadAxis(joystick.playerId, axisToNativeIndex(MotionEvent.AXIS_LTRIGGER), Short.MIN_VALUE);
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        if (rTriggerRange == null) {
                            joystick.axisValues.put(MotionEvent.AXIS_RTRIGGER, -1.0f);
                            engine.gamepadAxis(joystick.playerId, axisToNativeIndex(MotionEvent.AXIS_RTRIGGER), Short.MIN_VALUE);
                            return true;
                        }
                        break;
                    default:
                        engine.gamepadKey(joystick.playerId, mapKeyToButton(code), false);
                        return true;
                }
                return false;
            case KeyEvent.ACTION_MULTIPLE:
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    Timber.e("Unhandled keyboard input : " + event.getCharacters());
                    return false;
                }

                // Sends one press and release pair per repeat plus one more. A repeat count of 2
                // therefore gives three pairs.
                for (int i = event.getRepeatCount(); i >= 0; --i) {
                    engine.gamepadKey(joystick.playerId, mapKeyToButton(code), true);
                    engine.gamepadKey(joystick.playerId, mapKeyToButton(code), false);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Only ACTION_MOVE from joystick, D-pad or gamepad sources is handled. Other actions return
     * false even when the device is tracked.
     */
    @Override
    public boolean onMotionEvent(MotionEvent event) {
        if (engine == null) return false;
        final int deviceId = event.getDeviceId();

        if (isJoystickEvent(event) || isDpadEvent(event) || isGamepadEvent(event)) {
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                return false;
            }

            JoystickInfo joystick = getJoystick(deviceId);
            if (joystick != null) {
                // historyPos -1 selects the current sample. Batched historical samples in the
                // event are not sent.
                sendAxisValues(event, joystick, -1);
                sendHatValues(event, joystick, -1);
                return true;
            }
        }

        return false;
    }

    /**
     * Virtual devices are rejected. Otherwise any one of the three source bits makes the device a
     * candidate, and refreshDevices still demands all four stick axes.
     */
    private static boolean isGameDevice(InputDevice dev) {
        if (dev == null) {
            return false;
        }

        if (dev.isVirtual()) {
            return false;
        }

        final int sources = dev.getSources();
        if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK ||
            (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
            return true;
        }

        return false;
    }

    private static boolean isDpadEvent(InputEvent event) {
        return (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    private static boolean isGamepadEvent(InputEvent event) {
        return (event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    private static boolean isJoystickEvent(InputEvent event) {
        return (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    private JoystickInfo getJoystick(int deviceId) {
        return joysticks.get(deviceId);
    }

    /**
     * Sends the hat only when the device has both hat axes, and rounds each value to an int. For
     * example, readings of -1.0 and 0.0 are sent as (-1, 0). It stores the raw values under the
     * ranges' own axis ids, which are AXIS_HAT_X and AXIS_HAT_Y because findAxisRange queries
     * those axes directly.
     */
    private void sendHatValues(MotionEvent event, JoystickInfo joystick, int historyPos) {
        final int actIdx = event.getActionIndex();
        final InputDevice.MotionRange xRange = joystick.axisRanges.get(MotionEvent.AXIS_HAT_X);
        final InputDevice.MotionRange yRange = joystick.axisRanges.get(MotionEvent.AXIS_HAT_Y);

        if (xRange == null || yRange == null) {
            return;
        }

        final int axisX = xRange.getAxis();
        final float valX = historyPos < 0 ? event.getAxisValue(axisX, actIdx)
                : event.getHistoricalAxisValue(axisX, actIdx, historyPos);
        final float oldValX = joystick.axisValues.get(MotionEvent.AXIS_HAT_X,
                Float.NEGATIVE_INFINITY);

        final int axisY = yRange.getAxis();
        final float valY = historyPos < 0 ? event.getAxisValue(axisY, actIdx) :
                event.getHistoricalAxisValue(axisY, actIdx, historyPos);
        final float oldValY = joystick.axisValues.get(MotionEvent.AXIS_HAT_Y,
                Float.NEGATIVE_INFINITY);

        // Change detection compares raw hat values with the stored ones, so repeated identical
        // move events send nothing.
        if (oldValX != valX || oldValY != valY) {
            engine.gamepadHat(joystick.playerId, Math.round(valX), Math.round(valY));
            joystick.axisValues.put(axisX, valX);
            joystick.axisValues.put(axisY, valY);
        }
    }

    /**
     * Reads each mapped axis from its device axis, rescales it from [min, max] to [-1, 1], and
     * sends 32767 times that value when it differs from the last one sent. For a range of -1 to 1,
     * a reading of 0.5 gives newVal 0.5 and raw 16383. For a trigger range of 0 to 1, a reading of
     * 0 gives -1 and raw -32767.
     */
    private void sendAxisValues(MotionEvent event, JoystickInfo joystick, int historyPos) {
        InputDevice.MotionRange range;
        float val;
        float oldVal;
        float newVal;
        final int actIdx = event.getActionIndex();

        for (int axis : allAxes) {
            range = joystick.axisRanges.get(axis);
            if (range == null) {
                continue;
            }

            val = historyPos < 0 ? event.getAxisValue(range.getAxis(), actIdx)
                : event.getHistoricalAxisValue(range.getAxis(), actIdx, historyPos);
            oldVal = joystick.axisValues.get(axis,
                    Float.NEGATIVE_INFINITY);
            // Normalise to [-1, 1]
            newVal = (val - range.getMin()) / (range.getMax() - range.getMin()) * 2.f - 1.f;

            if (oldVal != newVal) {
                // The narrowing cast truncates toward zero. A reading outside the range would give
                // a value outside [-1, 1], which the cast does not clamp.
                short rawValue = (short) (32767.0f * newVal);
                // Y and RZ are sent inverted. Negating -32768 would not fit in a short and would
                // wrap back to -32768, so that value is first moved to -32767.
                if (axis == MotionEvent.AXIS_Y ||
                    axis == MotionEvent.AXIS_RZ) {
                    if (rawValue == -32768) {
                        rawValue = -32767;
                    }
                    rawValue = (short)-rawValue;
                }

                Timber.i("Sending: axis: " + axisToNativeIndex(axis) + " -> " + rawValue);
                engine.gamepadAxis(joystick.playerId, axisToNativeIndex(axis), rawValue);
                // Stores the normalised value, not the raw short, so the next comparison is made
                // in the same [-1, 1] units.
                joystick.axisValues.put(axis, newVal);
            }
        }
    }

    /**
     * Assigns a player id before storing the joystick, so nextFreePlayerId does not see the new
     * entry. A refused device is neither stored nor added to ignoredDeviceIds, so a later refresh
     * tries it again once a slot frees.
     */
    private void addJoystick(JoystickInfo joystick) {
        joystick.playerId =nextFreePlayerId();
        if (joystick.playerId > 0) {
            Timber.i("Found new joystick "+joystick.name +" ("+joystick.deviceId+" // "+joystick.playerId+") {" +
                    "0x" + Integer.toHexString(joystick.vendorId)+":" +
                    "0x" + Integer.toHexString(joystick.productId)+"}" );

            if (engine != null) {
                // Announces the joystick to the engine before it goes into the table and before
                // the local broadcast.
                engine.gamepadPlugged(joystick.playerId);
            }

            joysticks.put(joystick.deviceId, joystick);
            broadcastManager.sendBroadcast(new Intent("com.sylemex.shadow.joystick.action.JOYSTICK_CONNECTED")
                    .putExtra("com.sylemex.shadow.joystick.extra.JOYSTICK_DISCONNECTED", joystick));
        }
        else {
            Timber.e("Too many device attached, could not set a proper device id  "+ joystick.name+" ("+joystick.deviceId+")");
        }
    }

    /**
     * Tells the engine the player is gone, drops the table entry, and broadcasts the record
     * locally. The player id becomes free for nextFreePlayerId.
     */
    private void removeJoystick(JoystickInfo joystick) {
        Timber.i("Joystick removed "+joystick.name +" ("+joystick.deviceId+" // "+joystick.playerId+") {" +
                "0x" + Integer.toHexString(joystick.vendorId)+":" +
                "0x" + Integer.toHexString(joystick.productId)+"}" );

        if (engine != null) {
            engine.gamepadUnplugged(joystick.playerId);
        }
        joysticks.remove(joystick.deviceId);
        broadcastManager.sendBroadcast(new Intent("com.sylemex.shadow.joystick.action.JOYSTICK_DISCONNECTED")
                .putExtra("com.sylemex.shadow.joystick.extra.JOYSTICK_DISCONNECTED", joystick));
    }

    /**
     * Full resync against InputManager, which adds new game devices and removes vanished ones.
     * Every listener callback, onStart and attachEngine call it, so it must tolerate running with
     * nothing changed: known and ignored ids are skipped.
     */
    private void refreshDevices() {
        final int[] deviceIds = inputManager.getInputDeviceIds();
        for (int index = deviceIds.length - 1; index >= 0; --index) {
            final int deviceId = deviceIds[index];
            if (ignoredDeviceIds.contains(deviceId)) {
                continue;
            }

            if (getJoystick(deviceId) != null) {
                continue;
            }

            boolean ignoreDevice = false;

            // The device can be null if it vanished after the id list was taken. isGameDevice
            // rejects null, so such an id is ignored.
            InputDevice dev = inputManager.getInputDevice(deviceId);

            if (!isGameDevice(dev)) {
                ignoreDevice = true;
            }
            else {
                JoystickInfo joystick = new JoystickInfo();
                // Name, ids and the gas and brake flags must be set before any findAxisRange call,
                // because the vendor predicates and hasGasAndBrake read them. The empty-string
                // default keeps the name tests from dereferencing null.
                joystick.name = dev.getName() != null ? dev.getName() : "";
                joystick.vendorId = dev.getVendorId();
                joystick.productId = dev.getProductId();
                joystick.hasSelectButton = hasKey(dev, KeyEvent.KEYCODE_BUTTON_SELECT);
                joystick.hasModeButton = hasKey(dev, KeyEvent.KEYCODE_BUTTON_MODE);
                joystick.hasGas = queryAxisRange(dev, MotionEvent.AXIS_GAS) != null;
                joystick.hasBrake = queryAxisRange(dev, MotionEvent.AXIS_BRAKE) != null;
                joystick.deviceId = deviceId;
                // These defaults survive only for axes the device lacks, and they are the starting
                // state for the key-driven fallbacks in onKeyEvent: hat centred at 0, triggers
                // released at -1. Any axis that gets a range overwrites its entry below.
                joystick.axisValues.put(hatAxes[0], 0.f);
                joystick.axisValues.put(hatAxes[1], 0.f);
                joystick.axisValues.put(triggerAxes[0], -1.f);
                joystick.axisValues.put(triggerAxes[1], -1.f);

                // Stick axes are mandatory. The first one without a range marks the device ignored
                // and skips trigger and hat mapping, even though earlier stick entries may already
                // be filled in.
                for (int axis : stickAxes) {
                    final InputDevice.MotionRange range = findAxisRange(axis, dev, joystick);
                    if (range == null) {
                        ignoreDevice = true;
                        break;
                    }

                    float deadzone = getDeadzone(joystick, axis, range);
                    float startPos = range.getRange() - 2.0f;
                    Timber.i("Mapping axis " + MotionEvent.axisToString(axis) +
                            " -> " + MotionEvent.axisToString(range.getAxis()) +
                            " Deadzone : " + deadzone +
                            ", Resting : " + startPos);

                    joystick.axisRanges.put(axis, range);
                    joystick.axisDeadzones.put(axis, deadzone);
                    joystick.axisValues.put(axis, startPos);
                }

                if (!ignoreDevice) {
                    // Triggers and hat axes are optional. A missing one leaves its default value,
                    // and onKeyEvent drives it from keys instead.
                    for (int axis : triggerAxes) {
                        final InputDevice.MotionRange range = findAxisRange(axis, dev, joystick);
                        if (range == null) {
                            continue;
                        }

                        float deadzone = getDeadzone(joystick, axis, range);
                        float startPos = range.getRange() - 2.0f;
                        Timber.i("Mapping axis " + MotionEvent.axisToString(axis) +
                                " -> " + MotionEvent.axisToString(range.getAxis()) +
                                " Deadzone : " + deadzone +
                                ", Resting : " + startPos);

                        joystick.axisRanges.put(axis, range);
                        joystick.axisDeadzones.put(axis, deadzone);
                        joystick.axisValues.put(axis, startPos);
                    }

                    for (int axis : hatAxes) {
                        final InputDevice.MotionRange range = findAxisRange(axis, dev, joystick);
                        if (range == null) {
                            continue;
                        }

                        float deadzone = getDeadzone(joystick, axis, range);
                        float startPos = range.getRange() - 2.0f;
                        Timber.i("Mapping axis " + MotionEvent.axisToString(axis) +
                                " -> " + MotionEvent.axisToString(range.getAxis()) +
                                " Deadzone : " + deadzone +
                                ", Resting : " + startPos);

                        joystick.axisRanges.put(axis, range);
                        joystick.axisDeadzones.put(axis, deadzone);
                        joystick.axisValues.put(axis, startPos);
                    }

                    // Reached only when all four stick axes were mapped. addJoystick may still
                    // refuse the device when four players are already present.
                    addJoystick(joystick);
                }
            }

            // Marks devices that are not game devices or that lack a stick axis, so later scans
            // skip them without rebuilding a record.
            if (ignoreDevice) {
                ignoredDeviceIds.add(deviceId);
            }
        }

        // Iterate backwards so removals do not shift the entries still to be checked
        for (int i = joysticks.size() - 1; i >= 0; --i) {
            int deviceId = joysticks.keyAt(i);

            int j;
            // Linear search of the current id list. A tracked id that is not found means the
            // device is gone, and removeJoystick notifies the engine and the broadcast listeners.
            for (j = 0; j < deviceIds.length; ++j) {
                if (deviceId == deviceIds[j]) {
                    break;
                }
            }

            if (j == deviceIds.length) {
                JoystickInfo joystick = getJoystick(deviceId);
                if (joystick != null) {
                    removeJoystick(joystick);
                }
            }
        }
    }

    /**
     * Maps Android gamepad key codes to the engine's button numbers. Numbered buttons share
     * numbers with lettered ones, for example BUTTON_1 and BUTTON_A both give 2. Any unlisted code
     * gives 32767.
     */
    public static int mapKeyToButton(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return 2;
            case KeyEvent.KEYCODE_BUTTON_B:
                return 3;
            case KeyEvent.KEYCODE_BUTTON_C:
                return 11;
            case KeyEvent.KEYCODE_BUTTON_X:
                return 0;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_Z:
                return 12;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return 7;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return 6;
            case KeyEvent.KEYCODE_BUTTON_L2:
                return 14;
            case KeyEvent.KEYCODE_BUTTON_R2:
                return 13;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return 5;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return 4;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 8;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 9;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                return 10;
            case KeyEvent.KEYCODE_BUTTON_1:
                return 2;
            case KeyEvent.KEYCODE_BUTTON_2:
                return 3;
            case KeyEvent.KEYCODE_BUTTON_3:
                return 0;
            case KeyEvent.KEYCODE_BUTTON_4:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_5:
                return 7;
            case KeyEvent.KEYCODE_BUTTON_6:
                return 6;
            case KeyEvent.KEYCODE_BUTTON_7:
                return 9;
            case KeyEvent.KEYCODE_BUTTON_8:
                return 8;
            case KeyEvent.KEYCODE_BUTTON_9:
                return 5;
            case KeyEvent.KEYCODE_BUTTON_10:
                return 4;
            case KeyEvent.KEYCODE_BUTTON_11:
                return 10;
            case KeyEvent.KEYCODE_BUTTON_12:
                return 11;
            case KeyEvent.KEYCODE_BUTTON_13:
                return 12;
            case KeyEvent.KEYCODE_BUTTON_14:
                return 13;
            case KeyEvent.KEYCODE_BUTTON_15:
                return 14;
            case KeyEvent.KEYCODE_BUTTON_16:
                return 15;
            default:
                return 32767;
        }
    }

    /**
     * All three device callbacks ignore the id they get and rescan everything. refreshDevices
     * handles an added, changed or removed device in the same pass.
     */
    @Override
    public void onInputDeviceAdded(int deviceId) {
        refreshDevices();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        refreshDevices();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        refreshDevices();
    }
}
