/*
 * Robolectric tests that feed session events to a streaming PlayerActivity through Cloud.send and
 * check what the user then sees. Each test builds a player with the static helpers of
 * PlayerSessionTest or with Stream.start, then waits on the state text, a dialog, a toast, a log
 * line or a line printed by Cloud. A Cloud.mark taken before an action limits the later
 * Cloud.await and Cloud.printed checks to output after that point. The players list and the
 * LocalBroadcastManager singleton are shared statics, so setUp resets the singleton and tearDown
 * stops every tracked player before the next test.
 */
package com.sylemex.shadow.player;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.sylemex.shadow.R;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.testing.Cloud;
import com.sylemex.shadow.testing.Host;
import com.sylemex.shadow.testing.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.sylemex.shadow.player.PlayerSessionTest.awaitDialog;
import static com.sylemex.shadow.player.PlayerSessionTest.awaitState;
import static com.sylemex.shadow.player.PlayerSessionTest.player;
import static com.sylemex.shadow.player.PlayerSessionTest.runningVm;
import static com.sylemex.shadow.player.PlayerSessionTest.state;
import static com.sylemex.shadow.player.PlayerSessionTest.surface;
import static com.sylemex.shadow.player.PlayerSessionTest.track;
import static com.sylemex.shadow.testing.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerSessionEventsTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so a broadcast manager bound to the previous test's application is
        // not reused.
        PlayerSessionTest.freshBroadcasts();
    }

    @After
    public void tearDown() {
        // Stops every player that went through track, so no session keeps running into the next
        // test.
        PlayerSessionTest.stopPlayers();
    }

    /** A player on the account's running VM, streaming. */
    private static ActivityController<PlayerActivity> streaming(VmConfig vm, int offset) {
        // The mark comes before the player is built, so the await below cannot match an input line
        // printed by an earlier player.
        int m = Cloud.mark();
        ActivityController<PlayerActivity> player = surface(player(vm));
        // With offset 450 this waits for a line starting "input 450 video ", the number the
        // caller's later sends must also use.
        Cloud.await(m, "^input " + offset + " video ");
        // state returns "" only while the state view is hidden, which is taken here to mean the
        // stream is up.
        Host.idleUntil(() -> state(player.get()).isEmpty(), "the state text to hide");
        return player;
    }

    @Test
    public void vmStatusReachesTheUser() {
        ActivityController<PlayerActivity> player = streaming(runningVm("session.events@example.com", "events-secret"), 450);
        PlayerActivity activity = player.get();

        // The test expects status 3 to show the VM-starting text.
        Cloud.send("send 450 vmm status 3");
        awaitState(activity, R.string.player_state_vm_starting);

        // Rebooting restarts the control channel; the engines its handshake replaces are not heard again
        int m = Cloud.mark();
        Cloud.send("send 450 vmm status 5");
        Cloud.await(m, "^control 450 # closed");
        Cloud.await(m, "^control 450 # connected");
        Host.idleUntil(() -> state(activity).isEmpty(), "the stream again");
        // The closed video line is awaited only after the stream is back, and under the same mark,
        // so it may be printed before or after the reconnect.
        Cloud.await(m, "^video 450 # closed");

        Cloud.send("send 450 vmm status 7");
        awaitState(activity, R.string.player_state_vm_stopping);

        // A new mark, so the control-closed await below matches only the close that status 8
        // causes, not the one from the reboot.
        m = Cloud.mark();
        Cloud.send("send 450 vmm status 8");
        // With null as the baseline, any dialog counts, since none has appeared in this test so
        // far.
        AlertDialog stopped = awaitDialog(null);
        assertEquals(activity.getString(R.string.player_state_vm_stopped_desc), shadowOf(stopped).getMessage());
        Cloud.await(m, "^control 450 # closed");
        click(stopped.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vmProxyClosedShowsTheReasonOrGetsOut() {
        VmConfig vm = runningVm("session.events@example.com", "events-secret");
        ActivityController<PlayerActivity> player = streaming(vm, 450);
        int m = Cloud.mark();
        // The test expects bye 1 to show the I/O-error state and close the control channel, with
        // no dialog.
        Cloud.send("send 450 vmm bye 1");
        awaitState(player.get(), R.string.player_state_vmm_disconnected_io_error);
        Cloud.await(m, "^control 450 # closed");
        // The first player is stopped before a second one streams on the same VM and offset.
        Stream.stop(player);

        player = streaming(vm, 450);
        Cloud.send("send 450 vmm bye 3");
        // Passing the latest dialog makes awaitDialog wait for a newer one, not the one an earlier
        // step left behind.
        AlertDialog getOut = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(player.get().getString(R.string.player_popup_getout_desc), shadowOf(getOut).getMessage());
        // Showing the get-out dialog does not finish the activity; only its positive button does.
        assertFalse(player.get().isFinishing());
        click(getOut.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void lostControlChannelReconnectsAfterFiveSecondsUnlessAskedToQuit() {
        ActivityController<PlayerActivity> player = track(Stream.start(700));
        int m = Cloud.mark();
        Cloud.send("send 700 control bye 1");
        awaitState(player.get(), R.string.player_state_video_stopped);
        // 4.9 s of virtual looper time pass with no new connection, so the retry must not fire
        // early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(Cloud.printed(m, "^control 700 # connected"));
        // 4900 + 100 ms reaches the five seconds at which the new handshake must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Cloud.await(m, "^control 700 handshake ");
        PlayerActivity reconnected = player.get();
        Host.idleUntil(() -> state(reconnected).isEmpty(), "the stream again");

        // The test expects bye 2 to keep the disconnected text with no retry, still shown after 6
        // s.
        Cloud.send("send 700 control bye 2");
        awaitState(player.get(), R.string.player_state_ctrl_disconnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(player.get().getString(R.string.player_state_ctrl_disconnected), state(player.get()));

        // A player that is going away does not reconnect
        Stream.stop(player);
        player = track(Stream.start(700));
        m = Cloud.mark();
        Cloud.send("send 700 control bye 1");
        awaitState(player.get(), R.string.player_state_video_stopped);
        // Finishing comes before the 5 s delay has run, so the pending reconnect must not open a
        // channel.
        player.get().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(Cloud.printed(m, "^control 700 # connected"));
    }

    @Test
    public void refusedHelloSignsOutToLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The token "not-issued" is one the cloud did not issue, so the hello that follows is
        // refused.
        AccountUtils.addAccount(app, "session.errors@example.com", "errors-secret", "not-issued", null);
        int m = Cloud.mark();
        // A VM config built directly, with no API call, so the player goes straight to the hello
        // on 500.
        ActivityController<PlayerActivity> player = surface(player(VmConfig.create("Cloud", "127.0.0.1", 500)));
        Cloud.await(m, "^vmm 500 -> hello 0");
        Intent login = PlayerSessionTest.awaitScreen();
        assertTrue(player.get().isFinishing());
        assertNull(AccountUtils.getAccount(app));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // This reason code is 0, unlike the 1 that the 401 path in PlayerSessionTest expects.
        assertEquals(0, login.getIntExtra(LoginActivity.REASON, -1));
    }

    @Test
    public void streamEventsOldHostAudioVideoErrorsAndCursor() {
        ActivityController<PlayerActivity> player = track(Stream.start(600));
        Host.idleUntil(() -> player.get().getString(R.string.player_error_stream_controller_not_up_to_date)
                .equals(ShadowToast.getTextOfLatestToast()), "the old host toast");

        // Both channels are closed with bye 0; the audio error is then logged as its string text
        // and the video error as onVideoChannelError(104).
        Cloud.send("send 600 audio bye 0");
        Cloud.send("send 600 video bye 0");
        String audioError = player.get().getString(R.string.player_state_audio_error_read_audio_frame);
        Host.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(audioError)), "the audio error");
        Host.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("onVideoChannelError(104)")), "the video error");

        // A cursor shape from the host: not relative (the pointer is captured) sends relative moves, relative absolute ones
        int m = Cloud.mark();
        Cloud.send("send 600 cursor cursor 0 1 1 0 0 ff000000");
        // idleUntil calls move on each round, so moves keep being dispatched until one of the
        // wanted kind is printed.
        Host.idleUntil(() -> move(player.get(), m, "rel"), "a relative move");
        // A second mark, so relative moves printed before it cannot satisfy the absolute check.
        int m2 = Cloud.mark();
        Cloud.send("send 600 cursor cursor 1 1 1 0 0 ff000000");
        Host.idleUntil(() -> move(player.get(), m2, "abs"), "an absolute move");
    }

    /** A mouse move; whether the stand-in has printed one of the kind since the mark. */
    private static boolean move(PlayerActivity player, int mark, String kind) {
        // One mouse pointer hovering, with absolute (10, 20) and relative (3, -2) axes both set,
        // so either kind of move has values to send.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 20;
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_X, 3);
        coords.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, -2);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        player.dispatchGenericMotionEvent(event);
        // Session 600 is fixed here, so this helper only fits the player that Stream.start(600)
        // built.
        return Cloud.printed(mark, "^input 600 " + kind + " ");
    }
}
