package com.sylemex.shadow.player;

import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.sylemex.shadow.R;
import com.sylemex.shadow.common.utils.PreferenceStore;
import com.sylemex.shadow.player.views.controller.DpadView;
import com.sylemex.shadow.player.views.controller.DragResizeView;
import com.sylemex.shadow.player.views.controller.JoystickView;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;
import com.sylemex.shadow.testing.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.view.MotionEvent.ACTION_BUTTON_PRESS;
import static android.view.MotionEvent.ACTION_BUTTON_RELEASE;
import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_HOVER_MOVE;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_SCROLL;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.MotionEvent.AXIS_HAT_X;
import static android.view.MotionEvent.AXIS_HAT_Y;
import static android.view.MotionEvent.AXIS_HSCROLL;
import static android.view.MotionEvent.AXIS_LTRIGGER;
import static android.view.MotionEvent.AXIS_RELATIVE_X;
import static android.view.MotionEvent.AXIS_RELATIVE_Y;
import static android.view.MotionEvent.AXIS_RTRIGGER;
import static android.view.MotionEvent.AXIS_RX;
import static android.view.MotionEvent.AXIS_RY;
import static android.view.MotionEvent.AXIS_RZ;
import static android.view.MotionEvent.AXIS_VSCROLL;
import static android.view.MotionEvent.AXIS_X;
import static android.view.MotionEvent.AXIS_Y;
import static android.view.MotionEvent.AXIS_Z;
import static android.view.MotionEvent.BUTTON_BACK;
import static android.view.MotionEvent.BUTTON_FORWARD;
import static android.view.MotionEvent.BUTTON_PRIMARY;
import static android.view.MotionEvent.BUTTON_SECONDARY;
import static android.view.MotionEvent.BUTTON_STYLUS_SECONDARY;
import static android.view.MotionEvent.BUTTON_TERTIARY;
import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerInputTest {

    private ActivityController<PlayerActivity> player;
    private int offset;

    /** A direct session on the stand-in's VM at this offset (touch screen or not). */
    private PlayerActivity stream(int offset, boolean touchScreen) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchScreen);
        this.offset = offset;
        player = Stream.start(offset);
        return player.get();
    }

    @After
    public void stop() {
        if (player != null) Stream.stop(player);
    }

    /** Runs the action, then waits for each line on the VM's channel (timestamps left out). */
    private int expect(String channel, Runnable action, String... lines) {
        int m = Cloud.mark();
        action.run();
        for (String line : lines) Cloud.await(m, "^" + channel + " " + offset + " " + line + "( \\d+)?$");
        return m;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static KeyEvent key(int action, int keyCode, int scanCode, int metaState, int deviceId, int source) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, metaState, deviceId, scanCode, 0, source);
    }

    /** Presses then releases a key of a device. */
    private Runnable press(int keyCode, int scanCode, int metaState, int deviceId, int source) {
        return () -> {
            player.get().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, keyCode, scanCode, metaState, deviceId, source));
            player.get().dispatchKeyEvent(key(KeyEvent.ACTION_UP, keyCode, scanCode, metaState, deviceId, source));
        };
    }

    /** Presses then releases a key of the keyboard (device 1). */
    private Runnable type(int keyCode, int scanCode, int metaState) {
        return press(keyCode, scanCode, metaState, 1, InputDevice.SOURCE_KEYBOARD);
    }

    /** A one-pointer event; axes given as pairs (axis, value). */
    private static MotionEvent motion(int action, int source, int deviceId, int toolType, int buttonState, float... axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axes.length; i += 2) coords.setAxisValue((int) axes[i], axes[i + 1]);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, buttonState, 1, 1, deviceId, 0, source, 0);
    }

    /** A touch-screen event with one finger per (x, y) pair, pointer ids 0, 1, ... */
    private static MotionEvent fingers(long downTime, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static MotionEvent mouse(int action, int buttonState, float... axes) {
        return motion(action, InputDevice.SOURCE_MOUSE, 0, MotionEvent.TOOL_TYPE_MOUSE, buttonState, axes);
    }

    private static MotionEvent pad(int deviceId, float... axes) {
        return motion(ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, deviceId, MotionEvent.TOOL_TYPE_UNKNOWN, 0, axes);
    }

    /** A game pad with the given joystick axes, each (axis, min, max). */
    private static InputDevice gamepad(int id, String name, int vendorId, int productId, float... ranges) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setVendorId(vendorId)
                .setProductId(productId).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int i = 0; i < ranges.length; i += 3) {
            builder.addMotionRange((int) ranges[i], InputDevice.SOURCE_JOYSTICK, ranges[i + 1], ranges[i + 2], 0.1f, 0, 0);
        }
        return builder.build();
    }

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    /** Plugs a device in, or with null out, as the system does: listed, then its listeners told (1 added, 2 removed). */
    private static void plug(int id, InputDevice device) {
        if (device != null) shadowOf(inputManager()).addInputDevice(device);
        else shadowOf(inputManager()).removeInputDevice(id);
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, device != null ? 1 : 2), ClassParameter.from(int.class, id));
        Host.idle();
    }

    /** A one-finger tap, then the double-tap time. */
    private Runnable tap(float x, float y) {
        return () -> {
            long t = SystemClock.uptimeMillis();
            player.get().dispatchTouchEvent(fingers(t, ACTION_DOWN, x, y));
            player.get().dispatchTouchEvent(fingers(t, ACTION_UP, x, y));
            idle(400);
        };
    }

    /** Two fingers land at the first points, move through the others, idling after each move, and lift. */
    private static void twoFingers(PlayerActivity activity, long idleMillis, float[]... points) {
        long t = SystemClock.uptimeMillis();
        int pointer1 = 1 << ACTION_POINTER_INDEX_SHIFT;
        float[] last = points[points.length - 1];
        activity.dispatchTouchEvent(fingers(t, ACTION_DOWN, points[0][0], points[0][1]));
        activity.dispatchTouchEvent(fingers(t, ACTION_POINTER_DOWN | pointer1, points[0]));
        for (int i = 1; i < points.length; i++) {
            activity.dispatchTouchEvent(fingers(t, ACTION_MOVE, points[i]));
            idle(idleMillis);
        }
        activity.dispatchTouchEvent(fingers(t, ACTION_POINTER_UP | pointer1, last));
        activity.dispatchTouchEvent(fingers(t, ACTION_UP, last[0], last[1]));
    }

    /** Touches a view where the user sees it: the action at (dx, dy) from its centre. */
    private void touch(View view, long downTime, int action, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        player.get().dispatchTouchEvent(fingers(downTime, action,
                at[0] + view.getWidth() / 2 + dx, at[1] + view.getHeight() / 2 + dy));
    }

    @Test
    public void keysGoOutAsScanCodesUnicodeOrVirtualKeys() {
        stream(2000, false);
        // A hardware key with a scan code goes as that scan code, pressed then released
        expect("input", type(KeyEvent.KEYCODE_A, 30, 0), "scan 30 1", "scan 30 0");
        // Without one, a printable key goes as its character, with the shift state applied
        expect("input", type(KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON),
                "unicode 65 1", "unicode 65 0");
        // A key with no character goes as a Windows virtual key
        expect("input", type(KeyEvent.KEYCODE_F5, 0, 0), "vk 116 1", "vk 116 0");
    }

    @Test
    public void mouseButtonsMovesAndWheelFollowTheCursorMode() {
        PlayerActivity activity = stream(2100, false);
        expect("input", () -> activity.dispatchTouchEvent(mouse(ACTION_DOWN, BUTTON_PRIMARY,
                AXIS_X, 100, AXIS_Y, 200)), "mouse1 1");
        expect("input", () -> activity.dispatchTouchEvent(mouse(ACTION_UP, 0,
                AXIS_X, 100, AXIS_Y, 200)), "mouse1 0");
        MotionEvent move = mouse(ACTION_HOVER_MOVE, 0, AXIS_X, 120.7f, AXIS_Y, 210,
                AXIS_RELATIVE_X, 5, AXIS_RELATIVE_Y, -3);
        expect("input", () -> activity.dispatchGenericMotionEvent(move), "abs 0 120 210");
        expect("input", () -> activity.dispatchGenericMotionEvent(mouse(ACTION_SCROLL, 0,
                AXIS_VSCROLL, -1, AXIS_HSCROLL, 2)), "vscroll -1", "hscroll 2");
        // A cursor shape without the flag (the pointer is captured) makes the moves relative
        int m = Cloud.mark();
        Cloud.send("send 2100 cursor cursor 0 32 32 0 0");
        Host.idleUntil(() -> activity.dispatchGenericMotionEvent(move) && Cloud.printed(m, "^input 2100 rel 5 -3 "),
                "relative moves");
    }

    @Test
    public void touchGesturesBecomeClicksRightClicksAndDrags() {
        PlayerActivity activity = stream(2200, true);
        // A tap moves the pointer there and clicks once the double-tap time is over
        expect("input", tap(100, 200), "fingermove 0 0 100 200", "mouse1 1", "mouse1 0");
        // A long press is a right click
        long press = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(press, ACTION_DOWN, 150, 250));
            idle(1000);
            activity.dispatchTouchEvent(fingers(press, ACTION_UP, 150, 250));
        }, "fingermove 0 0 150 250", "mouse2 1", "mouse2 0");
        idle(400);
        // A drag holds the finger down while it moves
        long drag = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(drag, ACTION_DOWN, 100, 200));
            idle(20);
            activity.dispatchTouchEvent(fingers(drag, ACTION_MOVE, 160, 260));
            idle(20);
            activity.dispatchTouchEvent(fingers(drag, ACTION_MOVE, 200, 300));
            activity.dispatchTouchEvent(fingers(drag, ACTION_UP, 200, 300));
        }, "finger 0 1", "fingermove 0 0 200 300", "finger 0 0");
        // A drag the system cancels lets the finger go as well
        long cancelled = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(cancelled, ACTION_DOWN, 100, 200));
            idle(20);
            activity.dispatchTouchEvent(fingers(cancelled, ACTION_MOVE, 160, 260));
            activity.dispatchTouchEvent(fingers(cancelled, ACTION_CANCEL, 160, 260));
        }, "finger 0 1", "finger 0 0");
    }

    @Test
    public void touchOnAScreenWithoutTouchIsNotSent() {
        stream(2200, false);
        int m = expect("input", () -> {
            tap(100, 200).run();
            type(KeyEvent.KEYCODE_F5, 0, 0).run();
        }, "vk 116 0");
        assertFalse(Cloud.printed(m, "^input 2200 (fingermove|mouse1) "));
    }

    @Test
    public void gamepadsGetPlayerNumbersAndSendAxesHatsAndButtons() {
        float[] ranges = {AXIS_X, -1, 1, AXIS_Y, -1, 1, AXIS_Z, -1, 1, AXIS_RZ, -1, 1,
                AXIS_LTRIGGER, 0, 1, AXIS_RTRIGGER, 0, 1, AXIS_HAT_X, -1, 1, AXIS_HAT_Y, -1, 1};
        shadowOf(inputManager()).addInputDevice(gamepad(41, "Pad One", 0x1234, 1, ranges));
        PlayerActivity activity = stream(2300, false);
        assertEquals(activity.getString(R.string.player_joystick_connected, "Pad One", 1), ShadowToast.getTextOfLatestToast());
        // A second pad plugged in while streaming is player 2
        expect("gamepad", () -> plug(42, gamepad(42, "Pad Two", 0x1234, 2, ranges)), "plugged 2");
        assertEquals(activity.getString(R.string.player_joystick_connected, "Pad Two", 2), ShadowToast.getTextOfLatestToast());
        expect("gamepad", press(KeyEvent.KEYCODE_BUTTON_A, 0, 0, 42, InputDevice.SOURCE_GAMEPAD), "key 2 2 1", "key 2 2 0");
        expect("gamepad", () -> activity.dispatchGenericMotionEvent(pad(41, AXIS_X, 0.5f,
                AXIS_RTRIGGER, 1, AXIS_HAT_X, 1)),
                "axis 1 2 16383", "axis 1 5 32767", "hat 1 1.0 0.0");
        expect("gamepad", () -> plug(41, null), "unplugged 1");
        assertEquals(activity.getString(R.string.player_joystick_disconnected, "Pad One", 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onScreenControllerSendsButtonsDpadAndSticksUntilEdited() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("key_pref_on_screen_controller", true);
        PlayerActivity activity = stream(2400, true);
        idle(100);
        ViewGroup controller = (ViewGroup) activity.findViewById(R.id.virtual_controller_configure_button).getParent();
        List<DragResizeView> controls = new ArrayList<>();
        for (int i = 0; i < controller.getChildCount(); i++) {
            if (controller.getChildAt(i) instanceof DragResizeView) controls.add((DragResizeView) controller.getChildAt(i));
        }
        // Each control goes out in the slot a pad's same control uses (A 2, L2 4, sticks X 2 Y 3, Z 0 RZ 1)
        // Built left to right: L1 L2 SELECT START R1 R2, the dpad, Y B X A, the left stick, LS RS, the right stick
        View l2 = controls.get(1);
        View a = controls.get(10);
        DpadView dpad = (DpadView) controls.get(6);
        JoystickView leftStick = (JoystickView) controls.get(11);
        JoystickView rightStick = (JoystickView) controls.get(14);
        long t = SystemClock.uptimeMillis();
        expect("gamepad", () -> {
            touch(a, t, ACTION_DOWN, 0, 0);
            touch(a, t, ACTION_UP, 0, 0);
        }, "key 1 2 1", "key 1 2 0");
        expect("gamepad", () -> {
            touch(l2, t, ACTION_DOWN, 0, 0);
            touch(l2, t, ACTION_UP, 0, 0);
        }, "axis 1 4 32767", "axis 1 4 -32768");
        expect("gamepad", () -> {
            touch(dpad, t, ACTION_DOWN, -dpad.getWidth() / 3, 0);
            touch(dpad, t, ACTION_UP, -dpad.getWidth() / 3, 0);
        }, "hat 1 -1.0 0.0", "hat 1 0.0 0.0");
        // A stick pushed straight down then straight up: full travel on its Y axis, sent inverted as
        // a pad sends it, none on X
        expect("gamepad", () -> {
            touch(leftStick, t, ACTION_DOWN, 0, 10);
            touch(leftStick, t, ACTION_MOVE, 0, leftStick.getHeight());
        }, "axis 1 2 0", "axis 1 3 -3276[67]");
        expect("gamepad", () -> {
            touch(leftStick, t, ACTION_MOVE, 0, -leftStick.getHeight());
            touch(leftStick, t, ACTION_UP, 0, -leftStick.getHeight());
        }, "axis 1 3 3276[67]", "axis 1 3 0");
        expect("gamepad", () -> {
            touch(rightStick, t, ACTION_DOWN, 10, 0);
            touch(rightStick, t, ACTION_MOVE, rightStick.getWidth(), 0);
            touch(rightStick, t, ACTION_UP, rightStick.getWidth(), 0);
        }, "axis 1 0 3276[67]", "axis 1 1 0", "axis 1 0 0");
        // In edit mode the controls move instead of sending; editing again gives them back
        click(activity.findViewById(R.id.virtual_controller_configure_button));
        int m = Cloud.mark();
        touch(a, t, ACTION_DOWN, 0, 0);
        touch(a, t, ACTION_UP, 0, 0);
        click(activity.findViewById(R.id.virtual_controller_configure_button));
        expect("gamepad", () -> touch(l2, t, ACTION_DOWN, 0, 0), "axis 1 4 32767");
        assertFalse(Cloud.printed(m, "^gamepad 2400 key 1 2 "));
    }

    @Test
    public void keyMappingExtendedScanCodesVirtualKeysAndCharacters() {
        PlayerActivity activity = stream(2600, false);
        // Extended keys get the 0xE0 prefix (Insert 0xE052, right Ctrl 0xE01D), Pause its three bytes
        expect("input", type(KeyEvent.KEYCODE_INSERT, 110, 0), "scan 57426 1", "scan 57426 0");
        expect("input", type(KeyEvent.KEYCODE_CTRL_RIGHT, 97, 0), "scan 57373 1", "scan 57373 0");
        expect("input", type(KeyEvent.KEYCODE_BREAK, 119, 0), "scan 14753093 1", "scan 14753093 0");
        // A scan code the table lacks falls back to the virtual key
        expect("input", type(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 200, 0), "vk 179 1", "vk 179 0");
        // Without scan codes: Page Up 33, Page Down 34; Tab and Enter as keys rather than control characters
        expect("input", type(KeyEvent.KEYCODE_PAGE_UP, 0, 0), "vk 33 1", "vk 33 0");
        expect("input", type(KeyEvent.KEYCODE_PAGE_DOWN, 0, 0), "vk 34 1", "vk 34 0");
        expect("input", type(KeyEvent.KEYCODE_TAB, 0, 0), "vk 9 1", "vk 9 0");
        expect("input", type(KeyEvent.KEYCODE_ENTER, 0, 0), "vk 13 1", "vk 13 0");
        // Modifiers go as their own keys, and a letter typed with one as that letter
        expect("input", () -> {
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0, 1, InputDevice.SOURCE_KEYBOARD));
            type(KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON).run();
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0, 1, InputDevice.SOURCE_KEYBOARD));
        }, "vk 162 1", "unicode 99 1", "unicode 99 0", "vk 162 0");
        // Text from the soft keyboard: each code point pressed and released, one outside the BMP whole
        expect("input", () -> activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "\u00e9\uD83D\uDE00", 1,
                KeyEvent.FLAG_SOFT_KEYBOARD)), "unicode 233 1", "unicode 233 0", "unicode 128512 1", "unicode 128512 0");
    }

    @Test
    public void mouseButtonsMapByWhatChangedAndItsBackAndForwardKeysClick() {
        PlayerActivity activity = stream(2700, false);
        expect("input", () -> activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS,
                BUTTON_PRIMARY)), "mouse1 1");
        // Only the button that changed is sent
        int m = expect("input", () -> activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS,
                BUTTON_PRIMARY | BUTTON_SECONDARY)), "mouse2 1");
        assertFalse(Cloud.printed(m, "^input 2700 mouse1 "));
        expect("input", () -> activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_RELEASE,
                BUTTON_SECONDARY)), "mouse1 0");
        expect("input", () -> activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_RELEASE, 0)), "mouse2 0");
        expect("input", () -> {
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS, BUTTON_TERTIARY));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS, BUTTON_BACK));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS, BUTTON_BACK | BUTTON_FORWARD));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_RELEASE, 0));
        }, "mouse3 1", "mouse3 0", "mousex1 1", "mousex2 1", "mousex1 0", "mousex2 0");
        // Stylus buttons are the left and right buttons
        expect("input", () -> {
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS, BUTTON_STYLUS_SECONDARY));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_RELEASE, 0));
        }, "mouse2 1", "mouse2 0");
        // A press that changes no button (a touch pad tap) is a left click
        expect("input", () -> {
            activity.dispatchTouchEvent(mouse(ACTION_DOWN, 0, AXIS_X, 100, AXIS_Y, 200));
            activity.dispatchTouchEvent(mouse(ACTION_UP, 0, AXIS_X, 100, AXIS_Y, 200));
        }, "mouse1 1", "mouse1 0");
        // The mouse's back key is a right click, its forward key a left click; the player stays
        expect("input", press(KeyEvent.KEYCODE_BACK, 0, 0, 0, InputDevice.SOURCE_MOUSE), "mouse2 1", "mouse2 0");
        expect("input", press(KeyEvent.KEYCODE_FORWARD, 0, 0, 0, InputDevice.SOURCE_MOUSE), "mouse1 1", "mouse1 0");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gamepadMappingInvertsYSynthesisesHatAndTriggersAndRemapsButtons() {
        shadowOf(inputManager()).addInputDevice(gamepad(51, "Plain Pad", 0x1234, 3, AXIS_X, -1, 1, AXIS_Y, -1, 1,
                AXIS_Z, -1, 1, AXIS_RZ, -1, 1));
        PlayerActivity activity = stream(2800, false);
        // Stick slots: Z 0, RZ 1, X 2, Y 3; Y and RZ are sent inverted
        expect("gamepad", () -> activity.dispatchGenericMotionEvent(pad(51, AXIS_X, 1, AXIS_Y, -1,
                AXIS_Z, -1, AXIS_RZ, 1)),
                "axis 1 2 32767", "axis 1 3 32767", "axis 1 0 -32767", "axis 1 1 -32767");
        // Without hat axes the dpad keys make the hat, keeping the other direction held
        int dpad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD;
        expect("gamepad", () -> {
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 51, dpad));
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, 51, dpad));
            activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 51, dpad));
        }, "hat 1 0.0 -1.0", "hat 1 -1.0 -1.0", "hat 1 -1.0 0.0");
        // Without trigger axes L2 goes as its trigger slot at full scale
        expect("gamepad", press(KeyEvent.KEYCODE_BUTTON_L2, 0, 0, 51, InputDevice.SOURCE_GAMEPAD), "axis 1 4 32767", "axis 1 4 -32768");
        // Buttons: X 0, L1 7, R1 6, START 8; Back is SELECT (9) on a pad without one, and the player stays
        int gamepad = InputDevice.SOURCE_GAMEPAD;
        expect("gamepad", () -> {
            press(KeyEvent.KEYCODE_BUTTON_X, 0, 0, 51, gamepad).run();
            press(KeyEvent.KEYCODE_BUTTON_L1, 0, 0, 51, gamepad).run();
            press(KeyEvent.KEYCODE_BUTTON_R1, 0, 0, 51, gamepad).run();
            press(KeyEvent.KEYCODE_BUTTON_START, 0, 0, 51, gamepad).run();
            press(KeyEvent.KEYCODE_BACK, 0, 0, 51, gamepad).run();
        }, "key 1 0 1", "key 1 7 1", "key 1 6 1", "key 1 8 1", "key 1 9 1", "key 1 9 0");
        assertFalse(activity.isFinishing());
        // An Xbox pad: right stick from RX and RY, triggers from Z and RZ, buttons by scan code
        expect("gamepad", () -> plug(52, gamepad(52, "Xbox Pad", 1118, 654, AXIS_X, -1, 1, AXIS_Y, -1, 1,
                AXIS_RX, -1, 1, AXIS_RY, -1, 1, AXIS_Z, 0, 1, AXIS_RZ, 0, 1)), "plugged 2");
        expect("gamepad", () -> activity.dispatchGenericMotionEvent(pad(52, AXIS_RX, 1, AXIS_RY, 1,
                AXIS_Z, 1, AXIS_RZ, 0.5f)),
                "axis 2 0 32767", "axis 2 1 -32767", "axis 2 4 32767", "axis 2 5 0");
        expect("gamepad", press(KeyEvent.KEYCODE_BUTTON_X, 307, 0, 52, gamepad), "key 2 1 1", "key 2 1 0");
    }

    @Test
    public void pinchZoomsAndPansTheVideoAndTellsTheEngine() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("pref_key_rendering_pinch_to_zoom", true);
        PlayerActivity activity = stream(2500, true);
        TextureView video = (TextureView) Stream.videoView(activity);
        float[] values = new float[9];
        // Two fingers spread apart, then move together to the left
        int m = Cloud.mark();
        twoFingers(activity, 0, new float[]{60, 230, 260, 230}, new float[]{30, 230, 290, 230},
                new float[]{0, 230, 320, 230}, new float[]{-40, 230, 280, 230});
        video.getTransform(null).getValues(values);
        assertTrue("zoomed in: " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1.2f);
        assertTrue("panned: " + values[Matrix.MTRANS_X], values[Matrix.MTRANS_X] < 0);
        Cloud.await(m, "^input 2500 scale " + values[Matrix.MSCALE_X] + "$");
        Cloud.await(m, "^input 2500 translate " + (int) -values[Matrix.MTRANS_X] + " " + (int) -values[Matrix.MTRANS_Y] + "$");
        // Two fingers make no click
        assertFalse(Cloud.printed(m, "^input 2500 mouse"));
    }

    @Test
    public void pinchedBackToItsSizeTheVideoTakesTapsAgain() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("pref_key_rendering_pinch_to_zoom", true);
        PlayerActivity activity = stream(2500, true);
        TextureView video = (TextureView) Stream.videoView(activity);
        float[] values = new float[9];
        // Spread to zoom in, then pinch back past the original size
        twoFingers(activity, 0, new float[]{240, 230, 440, 230}, new float[]{200, 230, 480, 230},
                new float[]{160, 230, 520, 230});
        twoFingers(activity, 0, new float[]{160, 230, 520, 230}, new float[]{220, 230, 460, 230},
                new float[]{250, 230, 430, 230});
        video.getTransform(null).getValues(values);
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);
        expect("input", tap(100, 200), "fingermove 0 0 100 200", "mouse1 1", "mouse1 0");
    }

    @Test
    public void aTwoFingerPanOverTheZoomedVideoIsNoClickShortOrLong() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("pref_key_rendering_pinch_to_zoom", true);
        PlayerActivity activity = stream(2500, true);
        twoFingers(activity, 0, new float[]{300, 240, 500, 240}, new float[]{250, 240, 550, 240},
                new float[]{200, 240, 600, 240});
        idle(400);
        int m = Cloud.mark();
        // Both fingers move left together, once quickly and once held past the long-press time
        for (long held : new long[]{0, 1000}) {
            twoFingers(activity, held, new float[]{300, 240, 500, 240}, new float[]{280, 240, 480, 240},
                    new float[]{260, 240, 460, 240});
            idle(400);
        }
        Cloud.await(m, "^input 2500 translate ");
        type(KeyEvent.KEYCODE_F5, 0, 0).run();
        Cloud.await(m, "^input 2500 vk 116 0");
        assertFalse(Cloud.printed(m, "^input 2500 (mouse|fingermove)"));
    }

    @Test
    public void aMouseClickSendsOnlyItsOwnButton() {
        PlayerActivity activity = stream(2700, false);
        // A right click as a device delivers it: down and button press carry the button, release and up none
        int m = expect("input", () -> {
            activity.dispatchTouchEvent(mouse(ACTION_DOWN, BUTTON_SECONDARY, AXIS_X, 100, AXIS_Y, 200));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_PRESS, BUTTON_SECONDARY, AXIS_X, 100, AXIS_Y, 200));
            activity.dispatchGenericMotionEvent(mouse(ACTION_BUTTON_RELEASE, 0, AXIS_X, 100, AXIS_Y, 200));
            activity.dispatchTouchEvent(mouse(ACTION_UP, 0, AXIS_X, 100, AXIS_Y, 200));
            type(KeyEvent.KEYCODE_F5, 0, 0).run();
        }, "mouse2 1", "mouse2 0", "vk 116 0");
        assertFalse(Cloud.printed(m, "^input 2700 mouse1 "));
    }

    @Test
    public void capturedMouseMovesArriveAsTrackballEventsAndGoOutRelative() {
        PlayerActivity activity = stream(2100, false);
        int m = Cloud.mark();
        // A cursor shape without the flag makes the player capture the pointer
        Cloud.send("send 2100 cursor cursor 0 32 32 0 0");
        MotionEvent captured = motion(ACTION_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, 0, MotionEvent.TOOL_TYPE_MOUSE, 0,
                AXIS_X, 7, AXIS_Y, -4, AXIS_RELATIVE_X, 7, AXIS_RELATIVE_Y, -4);
        Host.idleUntil(() -> activity.dispatchTrackballEvent(captured) && Cloud.printed(m, "^input 2100 rel 7 -4 "),
                "captured moves");
    }
}
