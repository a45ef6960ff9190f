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
import com.sylemex.shadow.player.views.controller.VirtualControllerView;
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
        return motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, deviceId, MotionEvent.TOOL_TYPE_UNKNOWN, 0, axes);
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

    private static final float[] STICKS = {MotionEvent.AXIS_X, -1, 1, MotionEvent.AXIS_Y, -1, 1,
            MotionEvent.AXIS_Z, -1, 1, MotionEvent.AXIS_RZ, -1, 1};

    private static InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
    }

    /** The system tells the registered device listeners that a device came (1) or went (2). */
    private static void devicesChanged(int what, int deviceId) {
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, deviceId));
        Host.idle();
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
        expect("input", () -> activity.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY,
                MotionEvent.AXIS_X, 100, MotionEvent.AXIS_Y, 200)), "mouse1 1");
        expect("input", () -> activity.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, 0,
                MotionEvent.AXIS_X, 100, MotionEvent.AXIS_Y, 200)), "mouse1 0");
        MotionEvent move = mouse(MotionEvent.ACTION_HOVER_MOVE, 0, MotionEvent.AXIS_X, 120.7f, MotionEvent.AXIS_Y, 210,
                MotionEvent.AXIS_RELATIVE_X, 5, MotionEvent.AXIS_RELATIVE_Y, -3);
        expect("input", () -> activity.dispatchGenericMotionEvent(move), "abs 0 120 210");
        expect("input", () -> activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 0,
                MotionEvent.AXIS_VSCROLL, -1, MotionEvent.AXIS_HSCROLL, 2)), "vscroll -1", "hscroll 2");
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
        long tap = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(tap, MotionEvent.ACTION_DOWN, 100, 200));
            activity.dispatchTouchEvent(fingers(tap, MotionEvent.ACTION_UP, 100, 200));
            idle(400);
        }, "fingermove 0 0 100 200", "mouse1 1", "mouse1 0");
        // A long press is a right click
        long press = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(press, MotionEvent.ACTION_DOWN, 150, 250));
            idle(1000);
            activity.dispatchTouchEvent(fingers(press, MotionEvent.ACTION_UP, 150, 250));
        }, "fingermove 0 0 150 250", "mouse2 1", "mouse2 0");
        idle(400);
        // A drag holds the finger down while it moves
        long drag = SystemClock.uptimeMillis();
        expect("input", () -> {
            activity.dispatchTouchEvent(fingers(drag, MotionEvent.ACTION_DOWN, 100, 200));
            idle(20);
            activity.dispatchTouchEvent(fingers(drag, MotionEvent.ACTION_MOVE, 160, 260));
            idle(20);
            activity.dispatchTouchEvent(fingers(drag, MotionEvent.ACTION_MOVE, 200, 300));
            activity.dispatchTouchEvent(fingers(drag, MotionEvent.ACTION_UP, 200, 300));
        }, "finger 0 1", "fingermove 0 0 200 300", "finger 0 0");
    }

    @Test
    public void touchOnAScreenWithoutTouchIsNotSent() {
        PlayerActivity activity = stream(2200, false);
        long tap = SystemClock.uptimeMillis();
        int m = expect("input", () -> {
            activity.dispatchTouchEvent(fingers(tap, MotionEvent.ACTION_DOWN, 100, 200));
            activity.dispatchTouchEvent(fingers(tap, MotionEvent.ACTION_UP, 100, 200));
            idle(400);
            type(KeyEvent.KEYCODE_F5, 0, 0).run();
        }, "vk 116 0");
        assertFalse(Cloud.printed(m, "^input 2200 (fingermove|mouse1) "));
    }

    @Test
    public void gamepadsGetPlayerNumbersAndSendAxesHatsAndButtons() {
        float[] axes = {MotionEvent.AXIS_LTRIGGER, 0, 1, MotionEvent.AXIS_RTRIGGER, 0, 1,
                MotionEvent.AXIS_HAT_X, -1, 1, MotionEvent.AXIS_HAT_Y, -1, 1};
        float[] ranges = new float[STICKS.length + axes.length];
        System.arraycopy(STICKS, 0, ranges, 0, STICKS.length);
        System.arraycopy(axes, 0, ranges, STICKS.length, axes.length);
        shadowOf(inputManager()).addInputDevice(gamepad(41, "Pad One", 0x1234, 1, ranges));
        PlayerActivity activity = stream(2300, false);
        assertEquals(activity.getString(R.string.player_joystick_connected, "Pad One", 1), ShadowToast.getTextOfLatestToast());
        // A second pad plugged in while streaming is player 2
        expect("gamepad", () -> {
            shadowOf(inputManager()).addInputDevice(gamepad(42, "Pad Two", 0x1234, 2, ranges));
            devicesChanged(1, 42);
        }, "plugged 2");
        assertEquals(activity.getString(R.string.player_joystick_connected, "Pad Two", 2), ShadowToast.getTextOfLatestToast());
        expect("gamepad", press(KeyEvent.KEYCODE_BUTTON_A, 0, 0, 42, InputDevice.SOURCE_GAMEPAD), "key 2 2 1", "key 2 2 0");
        expect("gamepad", () -> activity.dispatchGenericMotionEvent(pad(41, MotionEvent.AXIS_X, 0.5f,
                MotionEvent.AXIS_RTRIGGER, 1, MotionEvent.AXIS_HAT_X, 1)),
                "axis 1 2 16383", "axis 1 5 32767", "hat 1 1.0 0.0");
        expect("gamepad", () -> {
            shadowOf(inputManager()).removeInputDevice(41);
            devicesChanged(2, 41);
        }, "unplugged 1");
        assertEquals(activity.getString(R.string.player_joystick_disconnected, "Pad One", 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onScreenControllerSendsButtonsDpadAndSticksUntilEdited() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("key_pref_on_screen_controller", true);
        PlayerActivity activity = stream(2400, true);
        idle(100);
        VirtualControllerView controller = (VirtualControllerView) ((ViewGroup) activity.findViewById(R.id.player_content_frame))
                .getChildAt(2);
        List<DragResizeView> controls = new ArrayList<>();
        for (int i = 0; i < controller.getChildCount(); i++) {
            if (controller.getChildAt(i) instanceof DragResizeView) controls.add((DragResizeView) controller.getChildAt(i));
        }
        // Built left to right: L1 L2 SELECT START R1 R2, the dpad, Y B X A, the left stick, LS RS, the right stick
        View l2 = controls.get(1);
        View a = controls.get(10);
        DpadView dpad = (DpadView) controls.get(6);
        JoystickView leftStick = (JoystickView) controls.get(11);
        long t = SystemClock.uptimeMillis();
        for (View c : controls) { int[] at = new int[2]; c.getLocationInWindow(at); System.out.println("CTRL " + c + " " + at[0] + "," + at[1] + " " + c.getWidth() + "x" + c.getHeight()); }
        System.out.println("CTRLR " + controller.getWidth() + "x" + controller.getHeight() + " children " + controller.getChildCount() + " req " + controller.isLayoutRequested() + " " + controls.get(0).isLayoutRequested() + " root " + activity.getWindow().getDecorView().isLayoutRequested());
        idle(1000);
        System.out.println("CTRL1 " + controls.get(0).getWidth());
        activity.getWindow().getDecorView().requestLayout();
        idle(100);
        System.out.println("CTRL2 " + controls.get(0).getWidth() + " " + controls.get(0).getMeasuredWidth() + " " + controller.getChildAt(1).getWidth() + " same " + (controller.getChildAt(1) == controls.get(0)));
        controller.requestLayout();
        idle(100);
        System.out.println("CTRL3 " + controls.get(0).getWidth() + " " + controller.getChildAt(1).getWidth()+ " same " + (controller.getChildAt(1) == controls.get(0)));
        expect("gamepad", () -> {
            touch(a, t, MotionEvent.ACTION_DOWN, 0, 0);
            touch(a, t, MotionEvent.ACTION_UP, 0, 0);
        }, "key 1 " + KeyEvent.KEYCODE_BUTTON_A + " 1", "key 1 " + KeyEvent.KEYCODE_BUTTON_A + " 0");
        expect("gamepad", () -> {
            touch(l2, t, MotionEvent.ACTION_DOWN, 0, 0);
            touch(l2, t, MotionEvent.ACTION_UP, 0, 0);
        }, "axis 1 " + MotionEvent.AXIS_LTRIGGER + " 32767", "axis 1 " + MotionEvent.AXIS_LTRIGGER + " -32768");
        expect("gamepad", () -> {
            touch(dpad, t, MotionEvent.ACTION_DOWN, -dpad.getWidth() / 3, 0);
            touch(dpad, t, MotionEvent.ACTION_UP, -dpad.getWidth() / 3, 0);
        }, "hat 1 -1.0 0.0", "hat 1 0.0 0.0");
        // A stick pushed straight down then straight up: full travel on its Y axis, none on X
        expect("gamepad", () -> {
            touch(leftStick, t, MotionEvent.ACTION_DOWN, 0, 10);
            touch(leftStick, t, MotionEvent.ACTION_MOVE, 0, leftStick.getHeight());
        }, "axis 1 0 0", "axis 1 1 3276[67]");
        expect("gamepad", () -> {
            touch(leftStick, t, MotionEvent.ACTION_MOVE, 0, -leftStick.getHeight());
            touch(leftStick, t, MotionEvent.ACTION_UP, 0, -leftStick.getHeight());
        }, "axis 1 1 -3276[67]", "axis 1 1 0");
        // In edit mode the controls move instead of sending; editing again gives them back
        click(activity.findViewById(R.id.virtual_controller_configure_button));
        int m = Cloud.mark();
        touch(a, t, MotionEvent.ACTION_DOWN, 0, 0);
        touch(a, t, MotionEvent.ACTION_UP, 0, 0);
        click(activity.findViewById(R.id.virtual_controller_configure_button));
        expect("gamepad", () -> touch(l2, t, MotionEvent.ACTION_DOWN, 0, 0), "axis 1 " + MotionEvent.AXIS_LTRIGGER + " 32767");
        assertFalse(Cloud.printed(m, "^gamepad 2400 key 1 " + KeyEvent.KEYCODE_BUTTON_A + " "));
    }

    @Test
    public void pinchZoomsAndPansTheVideoAndTellsTheEngine() {
        new PreferenceStore(RuntimeEnvironment.getApplication()).putBoolean("pref_key_rendering_pinch_to_zoom", true);
        PlayerActivity activity = stream(2500, true);
        TextureView video = (TextureView) Stream.videoView(activity);
        float[] values = new float[9];
        long t = SystemClock.uptimeMillis();
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Two fingers spread apart, then move together to the left
        int m = Cloud.mark();
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 60, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | pointer1, 60, 230, 260, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 30, 230, 290, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 0, 230, 320, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, -40, 230, 280, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | pointer1, -40, 230, 280, 230));
        activity.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_UP, -40, 230));
        video.getTransform(null).getValues(values);
        assertTrue("zoomed in: " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1.2f);
        assertTrue("panned: " + values[Matrix.MTRANS_X], values[Matrix.MTRANS_X] < 0);
        Cloud.await(m, "^input 2500 scale " + values[Matrix.MSCALE_X] + "$");
        Cloud.await(m, "^input 2500 translate " + (int) -values[Matrix.MTRANS_X] + " " + (int) -values[Matrix.MTRANS_Y] + "$");
        // The first finger is lifted for the engine while two fingers zoom; no click comes of it
        assertFalse(Cloud.printed(m, "^input 2500 mouse"));
    }
}
