/*
 * Runs a full-screen streaming session against a remote VM. It gets a VM config from the intent or
 * by logging in through the API, then starts the VM proxy, then the control channel, and after the
 * control-channel handshake the audio, video and input engines. The video view's surface gates the
 * whole chain: nothing starts until onSurfaceReady delivers a new surface, and onSurfaceDestroyed
 * tears everything down in reverse order. Engine callbacks and local broadcasts may arrive off the
 * UI thread, so view changes are posted with runOnUiThread, and progress goes through showState
 * into one text view that is hidden once the decoder is ready. Key and motion events pass through
 * an ordered list of input handlers, while a preference listener and a connectivity receiver adjust
 * bitrate, resolution and overlays during a running session.
 */
package com.sylemex.shadow.player;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.PointerIconCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.OnClick;

import com.sylemex.shadow.LandingActivity;
import com.sylemex.shadow.R;
import com.sylemex.shadow.api.Resolution;
import com.sylemex.shadow.api.User;
import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.api.exception.AuthException;
import com.sylemex.shadow.api.exception.ConfigException;
import com.sylemex.shadow.api.exception.ConnectionException;
import com.sylemex.shadow.api.exception.DeviceException;
import com.sylemex.shadow.api.exception.InputException;
import com.sylemex.shadow.api.exception.ProtocolException;
import com.sylemex.shadow.api.exception.QuotaException;
import com.sylemex.shadow.api.exception.ResourceException;
import com.sylemex.shadow.api.exception.ServiceError;
import com.sylemex.shadow.api.exception.SessionException;
import com.sylemex.shadow.api.exception.StreamException;
import com.sylemex.shadow.api.exception.TimeoutException;
import com.sylemex.shadow.api.exception.VersionException;
import com.sylemex.shadow.api.model.AuthUuid;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.lettertile.LetterTileDrawable;
import com.sylemex.shadow.common.observables.AuthUserObservable;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.DeviceInfo;
import com.sylemex.shadow.common.utils.DisplayUtils;
import com.sylemex.shadow.common.utils.EdidGenerator;
import com.sylemex.shadow.common.utils.glide.CircleCropTransformation;
import com.sylemex.shadow.common.utils.glide.GlideRequestsUtil;
import com.sylemex.shadow.player.audio.AudioEngine;
import com.sylemex.shadow.player.control.CtrlChanEngine;
import com.sylemex.shadow.player.input.GamepadInputHandler;
import com.sylemex.shadow.player.input.GestureInputHandler;
import com.sylemex.shadow.player.input.InputEngine;
import com.sylemex.shadow.player.input.InputHandler;
import com.sylemex.shadow.player.input.KeyInputHandler;
import com.sylemex.shadow.player.input.LogoAutoHideHandler;
import com.sylemex.shadow.player.input.MouseInputHandler;
import com.sylemex.shadow.player.input.TextureZoomHandler;
import com.sylemex.shadow.player.video.VideoEngine;
import com.sylemex.shadow.player.views.AspectRatioFrameLayout;
import com.sylemex.shadow.player.views.DraggableLogoView;
import com.sylemex.shadow.player.views.SurfaceProvider;
import com.sylemex.shadow.player.views.controller.VirtualControllerView;
import com.sylemex.shadow.player.vmm.VMProxyEngine;
import com.sylemex.shadow.register.ApprovalCodeActivity;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.settings.SettingsActivity;
import com.google.gson.JsonSyntaxException;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnLayoutChangeListener, View.OnSystemUiVisibilityChangeListener, AudioEngine.AudioListener, CtrlChanEngine.CtrlChanListener, InputEngine.CursorListener, VideoEngine.VideoChannelListener, VideoEngine.VideoDecoderListener, SurfaceProvider.SurfaceCallback, VMProxyEngine.VMProxyListener {

    static {
        // Loaded once when the class is initialised, before onCreate or any engine constructor
        // runs.
        System.loadLibrary("ShadowFramework");
    }

    /**
     * Key and motion events are dispatched in the insertion order set in onCreate. The first
     * handler that returns true consumes the event, and later handlers never see it.
     */
    private final List<InputHandler> inputHandlers = new ArrayList<>();
    /**
     * One shared instance lets hideUiDelayed cancel a pending hide before posting a new one.
     */
    private final Runnable hideUiRunnable = new PlayerActivity.HideUiRunnable();
    /**
     * Registered through the context in onCreate and unregistered in onDestroy. It retunes the
     * bitrate whenever connectivity changes.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private final BroadcastReceiver joystickReceiver = new JoystickReceiver();
    private final BroadcastReceiver mvProxyReceiver = new MvProxyReceiver();
    private final BroadcastReceiver ctrlChanReceiver = new PlayerActivity.CtrlChanReceiver();
    /**
     * Registered at the end of onCreate and unregistered in onDestroy. It reacts to settings
     * changed while the stream runs.
     */
    private PreferenceChangeListener prefChangeListener = new PreferenceChangeListener();
    private InputMethodManager inputMethodManager;
    /**
     * Collects the subscriptions made by startLogin and by the VM-reboot menu action. onDestroy
     * calls its dispose() when the activity goes away.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until it comes from the intent extra or from a successful login. startVmProxy,
     * startCtrlChan and every engine constructor read it, so none of them may run while it is
     * null.
     */
    private VmConfig vmConfig;
    /**
     * Package-private and compared by identity in onSurfaceReady. onSurfaceDestroyed resets it to
     * null, so the next surface delivery starts a fresh session even when it is the same object.
     */
    Surface surface;
    /**
     * Null whenever no control channel is open. Many callbacks and receivers check it before
     * sending, so clearing it is how the code marks the channel as gone.
     */
    private CtrlChanEngine ctrlChanEngine;
    private VMProxyEngine vmProxyEngine;
    private AudioEngine audioEngine;
    private VideoEngine videoEngine;
    private Account account;
    /**
     * True only when the activity was launched with both a VM config and the bypass flag. In that
     * case onSurfaceReady skips login and the VM proxy and opens the control channel directly.
     */
    private boolean bypassVmm;
    /**
     * Created non-reference-counted in onCreate, so the single release in onDestroy frees it no
     * matter how often acquire was called.
     */
    private WifiManager.WifiLock wifiLock;
    private LocalBroadcastManager localBroadcastManager;

    @BindView(R.id.player_video_frame) AspectRatioFrameLayout mAdaptiveRatioFrameLayout;
    @BindView(R.id.player_menu) DraggableLogoView mDraggableLogoView;
    @BindView(R.id.player_content_frame) FrameLayout mContentFrame;
    @BindView(R.id.player_left_panel) NavigationView mDrawerNavigation;
    @BindView(R.id.player_drawer_layout) DrawerLayout mDrawerLayout;
    @BindView(R.id.player_state) TextView mStateTextView;

    /**
     * Kept so setStateText can restore the size and padding that onVideoDecoderReady sets to zero
     * when it hides the text.
     */
    @BindDimen(R.dimen.player_state_text_font_size) float mStateTextSize;
    @BindDimen(R.dimen.spacing_normal) int mStateTextPadding;

    View videoView;
    /**
     * Created in onCtrlChanHandshake and destroyed in onSurfaceDestroyed or onCtrlChanDisconnected.
     * Handlers receive it through attachEngine and get null on teardown.
     */
    private InputEngine inputEngine;
    /**
     * The same MouseInputHandler is also in inputHandlers. This separate reference lets
     * onNewCursor switch it between relative and absolute mode.
     */
    private MouseInputHandler mouseInputHandler;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while the on-screen controller preference is on. It is created in onCreate or
     * by the preference listener, and gets the input engine once the handshake creates one.
     */
    VirtualControllerView virtualController = null;
    /**
     * Rebuilt by updateDisplayMode on every onStart. It is sent to the control channel during the
     * handshake only when the upload preference is set.
     */
    private byte[] edidBytes = null;
    /**
     * Stops startLogin from starting a second concurrent login chain. It is cleared in both the
     * success consumer and the error consumer.
     */
    private boolean loginInProgress = false;

    /**
     * Describes this device's screen to the remote side. It builds an EDID block from the physical
     * size and the supported modes, and writes a preferred display mode or refresh rate into the
     * window attributes. It runs from onStart, before any handshake can read edidBytes.
     */
    private void updateDisplayMode() {
        int width;
        int height;

        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Physical screen size in centimeters, with a fallback for bogus DPI values
        if (metrics.xdpi >= 1000000 || metrics.ydpi >= 1000000) {
            width = 30;
            height = 40;
        } else {
            // Pixels divided by dots per inch gives inches, and times 2.54 gives centimetres,
            // truncated. For example, 1080 px at 400 dpi is 2.7 in, which is 6.858 cm, stored as
            // 6.
            width = (int) ((double) metrics.widthPixels / metrics.xdpi * 2.54);
            height = (int) ((double) metrics.heightPixels / metrics.ydpi * 2.54);
        }
        EdidGenerator edidGenerator = new EdidGenerator();
        edidGenerator.setScreenSize(width, height);

        int selectedWidth;
        int selectedHeight;
        float selectedRate;
        double selectedResWeight = 0;
        // From API 23 the Display exposes full modes, so every supported resolution and rate goes
        // into the EDID. Older releases report only a list of refresh rates at the current pixel
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode selectedMode = display.getMode();

            selectedResWeight = selectedMode.getPhysicalWidth() * selectedMode.getPhysicalWidth() * selectedMode.getRefreshRate();

            // Every supported mode is logged and added, including the current one, so the EDID
            // lists the full set the panel can show.
            for (Display.Mode mode : display.getSupportedModes()) {
                Timber.i("Examining display mode: " + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + "@" + mode.getRefreshRate() + "hz");

                // Add this resolution to the EDID block
                edidGenerator.addResolution(mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());

                if (mode.getPhysicalWidth() >= selectedMode.getPhysicalWidth() && mode.getPhysicalHeight() >= selectedMode.getPhysicalHeight()) {
                    double resWeight = mode.getPhysicalWidth() * mode.getPhysicalWidth() * mode.getRefreshRate();
                    if (resWeight >= selectedResWeight) {
                        selectedResWeight = resWeight;
                        selectedMode = mode;
                    }
                }
            }
            // The window asks for the mode held in selectedMode. Its width, height and rate also
            // seed the downscaled entries added below.
            params.preferredDisplayModeId = selectedMode.getModeId();
            selectedWidth = selectedMode.getPhysicalWidth();
            selectedHeight = selectedMode.getPhysicalHeight();
            selectedRate = selectedMode.getRefreshRate();

            Timber.i("Selected display mode: " + selectedMode.getPhysicalWidth() + "x" + selectedMode.getPhysicalHeight() + "@" + selectedMode.getRefreshRate() + "hz");
        } else {
            // Use the refresh rate reported by the Display object
            selectedRate = display.getRefreshRate();
            // Only API 21 and 22 reach this loop. Below 21, this branch adds nothing to the EDID,
            // so it holds only the downscaled entries, and no preferred rate is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for (float rate : display.getSupportedRefreshRates()) {
                    // Add this resolution to the EDID block
                    edidGenerator.addResolution(metrics.widthPixels, metrics.heightPixels, rate);

                    Timber.i("Examining refresh rate: " + rate);

                    // We want the highest refresh rate
                    if (rate > selectedRate) {
                        selectedRate = rate;
                    }
                }

                // preferredRefreshRate is the pre-M way to request a rate. It takes the highest
                // value found in the loop, starting from the display's current rate.
                params.preferredRefreshRate = selectedRate;
            }

            selectedWidth = metrics.widthPixels;
            selectedHeight = metrics.heightPixels;

            Timber.i("Selected refresh rate : " + selectedRate + "hz");
        }

        // Add downscaled resolutions keeping the display's aspect ratio
        float resScaleFactor = (float) selectedHeight / (float) selectedWidth;
        if (selectedWidth > 1920) {
            edidGenerator.addResolution(1920, (int) (1920 * resScaleFactor), selectedRate);
        }
        if (selectedWidth > 1280) {
            edidGenerator.addResolution(1280, (int) (1280 * resScaleFactor), selectedRate);
        }
        // Built after every resolution has been added; anything added to the generator after this
        // line would not reach edidBytes.
        edidBytes = edidGenerator.build();

        // Applies the preferred mode or rate chosen above to the window.
        this.getWindow().setAttributes(params);
    }

    /**
     * Creates a VM proxy for vmConfig.ip and vmmPort and starts it. Progress then arrives through
     * onVMProxyConnected and onVMProxyStatus. An existing proxy is stopped first and replaced.
     */
    private void startVmProxy() {
        if (vmProxyEngine != null) {
            Timber.w("Control Channel Service is already started");
            vmProxyEngine.stop();
        }
        vmProxyEngine = new VMProxyEngine(this, vmConfig.ip, vmConfig.vmmPort, this);
        vmProxyEngine.start();

        showState(R.string.player_state_vmm_starting);
    }

    /**
     * Does nothing when no proxy exists. An IOException from close is ignored, and the field is
     * cleared either way, so a later startVmProxy begins from scratch.
     */
    private void stopVmProxy() {
        if (vmProxyEngine != null) {
            showState(R.string.player_state_vmm_stopping);
            vmProxyEngine.stop();
            try {
                vmProxyEngine.close();
            } catch (IOException ignored) {
            }
            vmProxyEngine = null;
            showState(R.string.player_state_vmm_stopped);
        }
    }

    /**
     * Needs vmConfig to be set. It is reached from onVMProxyStatus when the VM reports started,
     * from the bypass path in onSurfaceReady and from the reconnect timer in
     * onCtrlChanDisconnected. Any existing engine is torn down first, so only one channel is ever
     * live.
     */
    private void startCtrlChan() {
        if (ctrlChanEngine != null) {
            Timber.w("Control Channel Service is already started");
            stopCtrlChan();
        }

        showState(R.string.player_state_ctrl_connecting);
        ctrlChanEngine = new CtrlChanEngine(this, vmConfig, this);
        ctrlChanEngine.start();
    }

    /**
     * Shows the stopping and stopped states around stop and close. Callers such as
     * onVMProxyDisconnected may call it twice, and the null check turns the second call into a
     * no-op.
     */
    private void stopCtrlChan() {
        if (ctrlChanEngine != null) {
            showState(R.string.player_state_ctrl_stopping);
            ctrlChanEngine.stop();
            ctrlChanEngine.close();
            ctrlChanEngine = null;
            showState(R.string.player_state_ctrl_stopped);
        }
    }

    /**
     * Stops, then closes, then clears the field, so the next handshake creates a fresh engine.
     */
    private void stopAudio() {
        if (audioEngine != null) {
            audioEngine.stop();
            audioEngine.close();
            audioEngine = null;
        }
    }

    /**
     * Same order as stopAudio, followed by a state update.
     */
    private void stopVideo() {
        if (videoEngine != null) {
            videoEngine.stop();
            videoEngine.close();
            videoEngine = null;
            showState(R.string.player_state_video_stopped);
        }
    }

    /**
     * A network that is still connecting counts as connected. With no active network the result is
     * false.
     */
    private boolean isNetworkConnected() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Only TYPE_MOBILE counts as mobile. Any other transport, or no network at all, returns false.
     */
    private boolean isMobileNetwork() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private void onJoystickConnected(GamepadInputHandler.JoystickInfo joystickInfo) {
        Toast.makeText(PlayerActivity.this, getString(R.string.player_joystick_connected, joystickInfo.name, joystickInfo.playerId), Toast.LENGTH_LONG).show();
    }

    private void onJoystickDisconnected(GamepadInputHandler.JoystickInfo joystickInfo) {
        Toast.makeText(PlayerActivity.this, getString(R.string.player_joystick_disconnected, joystickInfo.name, joystickInfo.playerId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the surface from onSurfaceReady, so it may run only after a surface has been
     * delivered. Decoder and channel events come back through the onVideoDecoder and
     * onVideoChannel callbacks. An existing engine, left by a reboot, is stopped first and replaced.
     */
    private void startVideo(boolean pixelChannel, boolean tcpVideo) {
        stopVideo();
        showState(R.string.player_state_video_started);
        videoEngine = new VideoEngine(surface, vmConfig, pixelChannel, this, this);
        videoEngine.start();
    }

    /**
     * Decoder and player failures come back as integer codes through onAudioStreamError. An
     * existing engine, left by a reboot, is stopped first and replaced.
     */
    private void startAudio(boolean udpAudioChannel, boolean opusChannel, boolean tcpAudioChannel) {
        stopAudio();
        audioEngine = new AudioEngine(vmConfig, opusChannel, tcpAudioChannel, this);
        audioEngine.start();
    }

    /**
     * The menu key is taken here, before any handler sees it, and toggles the drawer. Other keys
     * go to the handlers in list order until one consumes the key. A false result lets the caller
     * fall back to the default Activity handling.
     */
    private boolean dispatchKeyToInputs(KeyEvent keyEvent) {
        if (KeyEvent.KEYCODE_MENU == keyEvent.getKeyCode()) {
            onMenuClicked();
            return true;
        }
        for (InputHandler inputHandler : inputHandlers) {
            if (inputHandler.onKeyEvent(keyEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-consumer-wins walk as for keys, used for touch and generic motion events.
     */
    private boolean dispatchMotionToInputs(MotionEvent motionEvent) {
        for (InputHandler inputHandler : inputHandlers) {
            if (inputHandler.onMotionEvent(motionEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any pending hide before posting, so repeated calls leave a single hide scheduled
     * delay ms after the last call. Before the decor view is attached its handler is null, and the
     * call does nothing.
     */
    private void hideUiDelayed(int delay) {
        Handler handler = getWindow().getDecorView().getHandler();

        if (handler != null) {
            handler.removeCallbacks(hideUiRunnable);
            handler.postDelayed(hideUiRunnable, delay);
        }
    }

    /**
     * Starts the player with no extras. onCreate then finds no VM config and bypass off, so a
     * signed-in account is required and the session begins with a login.
     */
    @Keep
    public static void start(Context context) {
        Intent intent = new Intent(context, PlayerActivity.class);
        context.startActivity(intent);
    }

    /**
     * Stores the config and the bypass flag under the keys onCreate reads. Passing bypass true
     * with a null config makes onCreate throw.
     */
    @Keep
    public static void start(Context context, VmConfig vmConfig, boolean bypassVmm) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_extra_vm_config", vmConfig);
        bundle.putBoolean("key_extra_bypass_vmm", bypassVmm);
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Login chain. After the account observable emits, the API is asked for an auth UUID, then to
     * start the VM, then for the VM config, each step taking the previous result. On success it
     * stores vmConfig and starts the VM proxy; on failure it maps the error to a screen or a
     * message. It returns at once if a login is already running.
     */
    private void startLogin() {
        if (loginInProgress) return;

        showState(R.string.player_state_login);
        loginInProgress = true;
        disposables.add(AuthUserObservable.create(this, account)
                .subscribeOn(Schedulers.io())
                .flatMap((Function) ((Function<User, ObservableSource>) user -> shadowApi.getAuthUuid()))
                .flatMap((Function) ((Function<AuthUuid, ObservableSource>) authUuid -> shadowApi.startVm()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((Consumer<AuthUuid>) authUuid -> showState(R.string.player_state_start_vm_connecting))
                .observeOn(Schedulers.io())
                .flatMap((Function) ((Function<AuthUuid, ObservableSource>) authUuid -> shadowApi.getVmIp()
                        .retryWhen(errors ->
                                errors.flatMap(throwable -> {
                                    // Keep retrying while the VM is offline (470), forward any other error
                                    if (throwable instanceof HttpException) {
                                        // A code of 470 from code() becomes the value 1337, and any
                                        // other code or throwable type is returned as an error.
                                        // The 1337 itself is discarded by the pairing lambda
                                        // below, which keeps only the attempt number from the
                                        // range 1 to 120.
                                        if (((HttpException) throwable).code() == 470)
                                            return Observable.just(1337);
                                    }
                                    return Observable.error(throwable);
                                })
                                        .zipWith(
                                                Observable.range(1, 120),
                                                (error, attempt) -> attempt)
                                        .delay(5L, TimeUnit.SECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext(attempt -> {
                                            // The attempt number picks the text. Attempts 1 to 30
                                            // keep the connecting state, 31 to 75 show the
                                            // win_update state, and 76 onwards show the too_long
                                            // state.
                                            if (attempt > 30 && attempt <= 75)
                                                showState(R.string.player_state_start_vm_connecting_win_update);
                                            else if (attempt > 75)
                                                showState(R.string.player_state_start_vm_connecting_too_long);
                                        })
                                        .observeOn(Schedulers.io())
                                        .map(attempt -> attempt))))
                .compose((ObservableTransformer<Object, Object>) stream -> stream.retry((numberOfAttempts, throwable) -> {
                    // Returns true only for a 401 on the first attempt (count 1), after
                    // invalidating the cached auth token. Any other error, or a second 401,
                    // returns false.
                    if (numberOfAttempts <= 1 && throwable instanceof HttpException) {
                        if (((HttpException) throwable).code() == 401) {
                            AccountUtils.invalidateAuthToken(this);
                            return true;
                        }
                    }
                    return false;
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<VmConfig>) vmConfig -> {
                    showState(R.string.player_state_authenticated);
                    this.vmConfig = vmConfig;

                    // Both engines must be absent here; otherwise a session left running from an
                    // earlier surface would be duplicated, so the lifecycle error is thrown
                    // instead.
                    if (ctrlChanEngine != null)
                        throw new IllegalStateException("mCtrlChanEngine was already running, check your lifecycle!");

                    if (vmProxyEngine != null)
                        throw new IllegalStateException("mVmProxyEngine was already running, check your lifecycle!");

                    // Shown once. The preference defaults to true and becomes false only when the
                    // user presses the positive button, and the dialog cannot be cancelled.
                    if (preferences.getBoolean("key_pref_warn_first_launch", true)) {
                        new AlertDialog.Builder(PlayerActivity.this)
                                .setTitle(R.string.player_popup_first_launch_warning_title)
                                .setMessage(R.string.player_popup_first_launch_warning_desc)
                                .setCancelable(false)
                                .setPositiveButton(R.string.player_popup_first_launch_warning_positive,
                                        (dialog, which) -> preferences.putBoolean("key_pref_warn_first_launch", false))
                                .show();
                    }

                    // Cleared before the proxy starts, so startLogin accepts a new call from here
                    // on.
                    loginInProgress = false;
                    startVmProxy();

                }, (Consumer<Throwable>) throwable -> {
                    // Error path. The guard is cleared first, so every branch below leaves
                    // startLogin callable again.
                    showState(R.string.player_state_authentication_failed);
                    loginInProgress = false;
                    String message;
                    if (throwable instanceof HttpException) {
                        HttpException error = (HttpException) throwable;
                        int code = error.code();
                        // 412 opens the approval-code screen with LoginActivity's REQUEST_CODE.
                        // onActivityResult matches that code and retries the login when the result
                        // is OK.
                        if (code == 412) {
                            // Two-factor approval required
                            ApprovalCodeActivity.start(this, LoginActivity.REQUEST_CODE);
                        } else if (code == 401 || code == 404) {
                            // 401 and 404 sign the account out and open the login screen with
                            // REASON_GAP_REQUIRED, and finish closes the player.
                            AccountUtils.logout(this);
                            LoginActivity.startWithReason(this, LoginActivity.REASON_GAP_REQUIRED);
                            finish();
                        } else if (code == 469) {
                            // 469: VM not ready yet
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.player_popup_vm_not_ready_yet_title)
                                    .setMessage(R.string.player_popup_vm_not_ready_yet_desc)
                                    .setPositiveButton(R.string.player_popup_vm_not_ready_yet_positive, null)
                                    .show();
                        } else {
                            Timber.e(throwable, "Failed :(");
                            // When the error carries a body, Gson parses it as a ServiceError and
                            // its message is shown followed by the code, for example the message
                            // then (500). The early return skips the generic toast.
                            Response response = error.response();
                            if (response != null && response.errorBody() != null) {
                                try {
                                    ServiceError serviceError = gson.fromJson(response.errorBody().string(), ServiceError.class);
                                    Toast.makeText(this, serviceError.getMessage() + " (" + error.code() + ")", Toast.LENGTH_LONG).show();
                                    return;
                                } catch (JsonSyntaxException ex) {
                                    // Not a service error body
                                }
                            }
                            // Reached when there is no body or it is not valid JSON. For example,
                            // a code of 503 shows Http Error (503).
                            message = "Http Error (" + error.code() + ")";

                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else if (throwable instanceof IOException) {
                        Timber.e(throwable, "Failed :(");
                        message = "Network Error";
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }else {
                        Timber.e(throwable, "Failed :(");
                        // Any other failure shows the throwable's own message.
                        message = throwable.getMessage();
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                }));

    }


    public void onCtrlChanGeometry(int width, int height, float ratio) {
    }

    public void onCtrlChanVideo(int loop, int cursor, int quality, int shadowMode, int bitrate, int colorSpace, float colorSpaceValue, int codec) {
    }

    /**
     * Called from the CtrlChanVersion broadcast. Any build_version below 160300 shows a short
     * toast; build_time is not read. The toast is posted to the UI thread, so the call works from
     * any thread.
     */
    public void checkStreamVersion(long build_time, long build_version) {
        if (build_version < 160300) {
            // Notify user that their stream host is too old
            runOnUiThread(() -> {
                Toast.makeText(PlayerActivity.this, R.string.player_error_stream_controller_not_up_to_date, Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        Timber.d("onSurfaceReady()");
        if (this.surface == surface)
            return;

        this.surface = surface;

        if (bypassVmm) {
            startCtrlChan();
            return;
        }

        // Throws rather than replacing a running proxy, so onSurfaceDestroyed must have run between
        // two sessions.
        if (vmProxyEngine != null)
            throw new IllegalStateException("mVmProxyEngine was already running, check your lifecycle!");

        if (vmConfig != null) {
            startVmProxy();
        } else {
            startLogin();
        }
    }

    @Override
    public void onSurfaceChanged(Surface surface, int format, int width, int height) {
        // Only logs. Size changes reach the input engine through onLayoutChange and
        // onVideoDecoderFormatChanged instead.
        Timber.d("onSurfaceChanged(" + format + " " + width + " " + height + ")");
    }


    /**
     * Must run on the UI thread; showState is the wrapper that is safe to call from other threads.
     * It resets visibility, size and padding because onVideoDecoderReady shrinks and hides the
     * view.
     */
    public void setStateText(CharSequence text) {
        mStateTextView.setVisibility(View.VISIBLE);
        mStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStateTextSize);
        mStateTextView.setPadding(mStateTextPadding, mStateTextPadding, mStateTextPadding, mStateTextPadding);
        mStateTextView.setText(text);
    }

    public void onCtrlChanCapabilities(boolean video, boolean audio, boolean edid, boolean cursor) {
    }

    /**
     * Runs after the control channel reports its handshake result and brings up the media: audio,
     * then video, then the input engine with the current frame bounds. Every input handler and the
     * virtual controller then share that engine. It finishes by sending the video mode, a version
     * request, the microsleep value, a flush and, optionally, the EDID to the control channel.
     */
    public void onCtrlChanHandshake(boolean tcpVideo, boolean tcpAudio, boolean tcpCursor, boolean tcpInput, boolean opusChannel, boolean hevcAllowed, boolean pixelChannel) {
        runOnUiThread(() -> {
            showState(R.string.player_state_ctrl_handshake);

            //Audio Engine
            startAudio(opusChannel, opusChannel, tcpAudio);

            //Video Engine
            startVideo(pixelChannel, tcpVideo);

            // Native touch is requested from API 24 onward.
            boolean nativeTouch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            // A reboot restarts the control channel without a disconnect, leaving the old engine.
            if (inputEngine != null) {
                inputEngine.stop();
                inputEngine.close();
            }
            inputEngine = new InputEngine(vmConfig, tcpCursor, tcpInput, nativeTouch, this);
            // Seeded with the current frame bounds, because onLayoutChange reports only later
            // changes.
            inputEngine.viewPositionChanged(mAdaptiveRatioFrameLayout.getLeft(), mAdaptiveRatioFrameLayout.getRight(), mAdaptiveRatioFrameLayout.getTop(), mAdaptiveRatioFrameLayout.getBottom());

            inputEngine.start();

            // Every handler and the controller get the same engine. onSurfaceDestroyed and
            // onCtrlChanDisconnected hand null back before the engine stops.
            for (InputHandler input : inputHandlers) {
                input.attachEngine(inputEngine);
            }

            if (virtualController != null) {
                virtualController.setInputEngine(inputEngine);
            }

            // With the bitrate preference at its default of 0, the third setVideoMode argument is
            // 7, otherwise -1. The preference value itself is the fifth argument, and shadow mode
            // is sent as 1 or 0.
            int bitrate = preferences.getInt("pref_key_ocapture_bitrate", 0);
            int shadowMode = preferences.getBoolean("pref_key_rendering_shadow_mode", false) ? 1 : 0;
            ctrlChanEngine.setVideoMode(1, 0, bitrate == 0 ? 7 : -1, shadowMode, bitrate, -1, 0.0f, -1);
            ctrlChanEngine.version();
            ctrlChanEngine.setMicrosleep(-1);
            ctrlChanEngine.flush(true, false, false);

            //Hand off our EDID bytes if we have them and upload is enabled
            if (preferences.getBoolean("pref_key_rendering_upload_edid", false) && edidBytes != null) {
                ctrlChanEngine.setEdid(edidBytes);
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        mDrawerLayout.closeDrawer(mDrawerNavigation);

        switch (item.getItemId()) {
            case R.id.navigation_account_help: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/questions/"));
                startActivity(intent);
                return true;
            }
            case R.id.navigation_settings: {
                SettingsActivity.start(PlayerActivity.this);
                mDrawerLayout.closeDrawer(mDrawerNavigation);
                return true;
            }
            case R.id.navigation_account_logout: {
                // Asks for confirmation first. On OK, the two debug server preferences are removed
                // before signing out, so the landing screen starts without them.
                new AlertDialog.Builder(PlayerActivity.this)
                        .setMessage(R.string.logout_message)
                        .setTitle(R.string.logout_title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            preferences.remove("key_landing_debug_server_ip");
                            preferences.remove("key_landing_debug_server_port");

                            AccountUtils.logout(PlayerActivity.this);
                            LandingActivity.start(PlayerActivity.this);
                            finish();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
            case R.id.navigation_toggle_virtual_keyboard:
                inputMethodManager.toggleSoftInput(0, 0);
                return true;
            case R.id.navigation_reboot_vm:
                // Asks the API to stop the VM for the signed-in account. Success is only logged,
                // and an error shows its message in a toast. The subscription is added to
                // disposables.
                disposables.add(AuthUserObservable.create(this, account)
                        .subscribeOn(Schedulers.io())
                        .flatMap((Function) ((Function<User, ObservableSource>) user -> shadowApi.getAuthUuid()))
                        .flatMap((Function) ((Function<AuthUuid, ObservableSource>) authUuid -> shadowApi.stopVm()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> Timber.i("Stop posted successfully"), (Consumer<Throwable>) error -> {
                            Timber.e(error, "Error");
                            Toast.makeText(PlayerActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        })
                );

                return true;
            case R.id.navigation_reboot_stream_vm:
                // Does nothing when no control channel is open.
                if (ctrlChanEngine != null) {
                    ctrlChanEngine.finish(false);
                }
                return true;
            case R.id.navigation_special_keys_vm:
                // Key codes below are Windows virtual-key codes
                new AlertDialog.Builder(PlayerActivity.this)
                        .setTitle(R.string.navigation_special_keys_title)
                        .setItems(R.array.navigation_special_keys, (dialog, which) -> {
                            Thread keysEmuThread;
                            if (inputEngine == null) return;
                            switch (which) {
                                case 0:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(17, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(18, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(46, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(17, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(18, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(46, false, SystemClock.uptimeMillis());
                                    });
                                    break;
                                case 1:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(18, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(9, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(18, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(9, false, SystemClock.uptimeMillis());

                                    });
                                    break;
                                case 2:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(18, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(13, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(18, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(13, false, SystemClock.uptimeMillis());
                                    });
                                    break;
                                case 3:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(91, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(91, false, SystemClock.uptimeMillis());
                                    });
                                    break;
                                case 4:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(91, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(76, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(91, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(76, false, SystemClock.uptimeMillis());
                                    });
                                    break;
                                case 5:
                                    keysEmuThread = new Thread(() -> {
                                        inputEngine.virtualKey(91, true, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(68, true, SystemClock.uptimeMillis());
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException ignored) {
                                        }
                                        inputEngine.virtualKey(91, false, SystemClock.uptimeMillis());
                                        inputEngine.virtualKey(68, false, SystemClock.uptimeMillis());
                                    });
                                    break;
                                default:
                                    return;
                            }
                            keysEmuThread.start();
                        }).show();
                return true;
        }

        return false;
    }

    /**
     * Maps the scaled-resolution preference to a size for the control channel. native sends the
     * physical mode unchanged, while 1080 and 720 fix the width at 1920 or 1280, scale the height
     * by the physical aspect ratio and keep the rate. Unknown values send nothing, and nothing is
     * sent without a control channel.
     */
    public void applyResolution(boolean uploadEdid) {
        Resolution res = DisplayUtils.getPhysicalDisplayMode(this);
        String resolutionPref = preferences.getString("pref_key_scaled_resolution", getString(R.string.preferences_scaled_resolution_native));
        runOnUiThread(() -> {
            switch (resolutionPref) {
                case "native":
                    if (ctrlChanEngine != null) {
                        ctrlChanEngine.setResolution(res.width, res.height, res.rate);
                    }
                    break;
                case "1080":
                    if (ctrlChanEngine != null) {
                        ctrlChanEngine.setResolution(1920, Math.round(1920f * res.height / res.width), res.rate);
                    }
                    break;
                case "720":
                    if (ctrlChanEngine != null) {
                        ctrlChanEngine.setResolution(1280, Math.round(1280f * res.height / res.width), res.rate);
                    }
                    break;
            }
        });
    }

    public void onCtrlChanSleep(int usleep) {
    }

    /**
     * Can be called from any thread; the string lookup and the view update both run on the UI
     * thread.
     */
    public void showState(int text) {
        runOnUiThread(() -> setStateText(getString(text)));
    }

    @Override
    public void onSurfaceDestroyed() {
        surface = null;
        stopVideo();
        stopAudio();
        if (inputEngine != null) {
            for (InputHandler input : inputHandlers) {
                input.attachEngine(null);
            }

            if (virtualController != null) {
                virtualController.setInputEngine(null);
            }
            inputEngine.stop();
            inputEngine.close();
            inputEngine = null;
        }
        
        stopCtrlChan();
        stopVmProxy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LoginActivity.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    startLogin();
                } else {
                    Toast.makeText(this, "2 Factor Auth failed", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAudioPlayerReady() {
        Timber.i("Audio Decoder Ready");
    }

    @Override
    public void onAudioStreamError(int error) {
        runOnUiThread(() -> {
            String text;
            Throwable throwable;
            switch (error) {
                case 0:
                    return;
                case 1:
                    text = getString(R.string.player_state_audio_error_no_pkt_received);
                    throwable = new ResourceException();
                    break;
                case 2:
                    text = getString(R.string.player_state_audio_error_init_audio_player);
                    throwable = new SessionException();
                    break;
                case 3:
                    text = getString(R.string.player_state_audio_error_init_audio_decoder);
                    throwable = new SessionException();
                    break;
                case 4:
                    text = getString(R.string.player_state_audio_error_start_audio_player);
                    throwable = new TimeoutException();
                    break;
                case 5:
                    text = getString(R.string.player_state_audio_error_read_audio_frame);
                    throwable = new ConnectionException();
                    break;
                case 6:
                    return;
                case 7:
                    text = getString(R.string.player_state_audio_error_pause_player);
                    throwable = new StreamException();
                    break;
                case 8:
                    text = getString(R.string.player_state_audio_error_stop_player);
                    throwable = new QuotaException();
                    break;
                case 9:
                    text = getString(R.string.player_state_audio_error_audio_format);
                    throwable = new AuthException();
                    break;
                case 10:
                    text = getString(R.string.player_state_audio_error_audio_fatal_error);
                    throwable = new AuthException();
                    break;
                default:
                    text = getString(R.string.player_state_audio_error_unknown, error);
                    throwable = new UnknownError(text);
                    break;
            }
            Timber.e(throwable, "Ex");
            Timber.e(text);
        });
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerNavigation)) {
            mDrawerLayout.closeDrawer(mDrawerNavigation);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean hasTouchscreen = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        boolean enablePinchToZoom = preferences.getBoolean("pref_key_rendering_pinch_to_zoom", false);
        boolean enableVirtualController = preferences.getBoolean("key_pref_on_screen_controller", false);

        account = AccountUtils.getAccount(this);

        vmConfig = getIntent().getParcelableExtra("key_extra_vm_config");
        bypassVmm = getIntent().getBooleanExtra("key_extra_bypass_vmm", false);

        // Bypass mode has no login step, so it cannot work without a config.
        if (bypassVmm && vmConfig == null) {
            throw new IllegalArgumentException("Bypass VMM should be combined with a VM Config");
        }

        // A config alone is enough to stream without an account. With neither, the user is sent to
        // the landing screen.
        if (account == null && vmConfig == null) {
            Toast.makeText(this, R.string.start_vm_error_not_logged_in, Toast.LENGTH_SHORT).show();
            LandingActivity.start(this);
            finish();
            return;
        }

        setTheme(R.style.ShadowTheme_Fullscreen_Player);

        setContentView(R.layout.activity_player);

        // Load Surface or TextureView
        videoView = (hasTouchscreen && enablePinchToZoom ? getLayoutInflater().inflate(R.layout.include_texture_view, mAdaptiveRatioFrameLayout, false) :
                getLayoutInflater().inflate(R.layout.include_surface_view, mAdaptiveRatioFrameLayout, false));
        // A TextureView is chosen only when there is a touchscreen and pinch-to-zoom is on, which
        // TextureZoomHandler below relies on. Otherwise the SurfaceView layout is used.
        mAdaptiveRatioFrameLayout.addView(videoView);
        // OnScreen Controller
        if (enableVirtualController) {
            virtualController = (VirtualControllerView) getLayoutInflater().inflate(R.layout.include_virtual_controller,
                    mContentFrame, false);
            mContentFrame.addView(virtualController);
        }

        // Only a SurfaceProvider view reports surfaces, and onSurfaceReady is what starts the
        // session.
        if (videoView instanceof SurfaceProvider) {
            ((SurfaceProvider) videoView).setCallback(this);
        }
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Layout changes of the frame forward its new bounds to the input engine.
        mAdaptiveRatioFrameLayout.addOnLayoutChangeListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Applies the immersive flags once, immediately. Later hides come through hideUiDelayed.
        hideUiRunnable.run();

        // Acquire a WifiLock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // High-performance mode keeps the WiFi radio out of power saving while streaming.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "StreamPlayer");

        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        // The zoom handler is added first, so it sees every event before the others.
        if (hasTouchscreen && enablePinchToZoom && videoView instanceof TextureView) {
            inputHandlers.add(new TextureZoomHandler((TextureView) videoView));
        }

        inputHandlers.add(new GamepadInputHandler(this));
        inputHandlers.add(new LogoAutoHideHandler(mDraggableLogoView));
        // Mouse comes before keys, and the gesture handler is added last, so touch gestures get
        // only what earlier handlers decline.
        mouseInputHandler = new MouseInputHandler(this);
        inputHandlers.add(mouseInputHandler);
        inputHandlers.add(new KeyInputHandler());

        if (hasTouchscreen) {
            inputHandlers.add(new GestureInputHandler(this));
        }

        // Lock the drawer closed; it is opened from the menu
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mDrawerNavigation);
        // Each drawer callback brings the drawer to the front and requests layout, so it stays
        // above the video views in the content.
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED, drawerView);
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }

        });

        // Header views: the title, subtitle and image are filled from the stored user, and with no
        // user they keep their layout defaults.
        View view = mDrawerNavigation.getHeaderView(0);

        TextView title = view.findViewById(R.id.drawer_title);
        TextView subtitle = view.findViewById(R.id.drawer_subtitle);
        ImageView image = view.findViewById(R.id.drawer_image);

        mDrawerNavigation.setNavigationItemSelectedListener(this);

        User user = User.fromContext(this);
        if (user != null) {
            title.setText(user.displayName);
            subtitle.setText(user.email);

            GlideRequestsUtil.with(this)
                    .load(user.picture)
                    .transform(new CircleCropTransformation())
                    .placeholder(LetterTileDrawable.create(this, user.email))
                    .error(LetterTileDrawable.create(this, user.email))
                    .into(image);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Joystick, VM proxy and control-channel events arrive as in-process broadcasts. Each
        // filter lists exactly the actions its receiver switches on.
        IntentFilter joystickIntentFilter = new IntentFilter();
        joystickIntentFilter.addAction("com.sylemex.shadow.joystick.action.JOYSTICK_CONNECTED");
        joystickIntentFilter.addAction("com.sylemex.shadow.joystick.action.JOYSTICK_DISCONNECTED");
        localBroadcastManager.registerReceiver(joystickReceiver, joystickIntentFilter);

        IntentFilter mvProxyStateIntentFilter = new IntentFilter();
        mvProxyStateIntentFilter.addAction("com.sylemex.shadow.mvProxy.ACTION_HELLO");
        mvProxyStateIntentFilter.addAction("com.sylemex.shadow.mvProxy.ACTION_VERSION");
        mvProxyStateIntentFilter.addAction("com.sylemex.shadow.mvProxy.ACTION_REBOOT");
        mvProxyStateIntentFilter.addAction("com.sylemex.shadow.mvProxy.ACTION_REBOOT_DELAYED");
        localBroadcastManager.registerReceiver(mvProxyReceiver, mvProxyStateIntentFilter);

        IntentFilter ctrlChanStateIntentFilter = new IntentFilter();
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanHandshake");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanReset");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanFinish");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanVersion");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanUsleep");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanUpdate");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanGeometry");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanEdid");
        ctrlChanStateIntentFilter.addAction("com.sylemex.shadow.CtrlChanVideo");
        localBroadcastManager.registerReceiver(ctrlChanReceiver, ctrlChanStateIntentFilter);

        // Connectivity changes are system broadcasts, so this receiver is registered through the
        // context rather than LocalBroadcastManager.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        preferences.registerListener(prefChangeListener);
    }

    @Override
    public void onCtrlChanConnected() {
        runOnUiThread(() -> {
            showState(R.string.player_state_ctrl_connected);
            if (ctrlChanEngine != null) {
                boolean video = preferences.getBoolean("pref_key_ocapture_tcp", false);
                boolean hevc = preferences.getBoolean("pref_key_ocapture_hevc", false);

                ctrlChanEngine.handshake(false, false, video, video, true, true, hevc);
            }
        });
    }

    @Override
    public void onCtrlChanDisconnected(int reason) {
        if (reason < 0 && reason >= CtrlChanEngine.ShutdownReason.values().length)
            throw new IllegalArgumentException("CtrlchanEngine ShutdownReason enum error, check validity");

        CtrlChanEngine.ShutdownReason shutdownReason = CtrlChanEngine.ShutdownReason.values()[reason];

        runOnUiThread(() -> {
            stopAudio();
            stopVideo();
            if (inputEngine != null) {
                // Detach from the input engine
                for (InputHandler input : inputHandlers) {
                    input.attachEngine(null);
                }
                if (virtualController != null) {
                    virtualController.setInputEngine(null);
                }
                inputEngine.stop();
                inputEngine.close();
                inputEngine = null;
            }
            // The reference is dropped, so startCtrlChan later creates a new engine instead of
            // stopping this one.
            ctrlChanEngine = null;

            switch (shutdownReason) {
                case SHUTDOWN_REASON_ASKED_TO_QUIT:
                    showState(R.string.player_state_ctrl_disconnected);
                    break;
                default:
                    // Schedule a reconnect after 5 seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed task can run after the user has left, so the finishing
                            // check stops a reconnect at that point.
                            if (!isFinishing()) {
                                startCtrlChan();
                            }
                        }
                    }, 5000);
                    break;
            }
        });
    }

    @Override
    public void onCtrlChanNotifyType(int type) {
        Timber.e("OCapture notified : " + type);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (wifiLock != null) {
                wifiLock.release();
            }

            preferences.unregisterListener(prefChangeListener);
            localBroadcastManager.unregisterReceiver(joystickReceiver);
            localBroadcastManager.unregisterReceiver(mvProxyReceiver);
            localBroadcastManager.unregisterReceiver(ctrlChanReceiver);
            unregisterReceiver(connectivityReceiver);
            disposables.dispose();
        }catch (Exception e){
            Timber.e("Error", e);
        }

    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return dispatchMotionToInputs(motionEvent) || super.onGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return dispatchKeyToInputs(keyEvent) || super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent) {
        return dispatchKeyToInputs(keyEvent) || super.onKeyMultiple(keyCode, repeatCount, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return dispatchKeyToInputs(keyEvent) || super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (inputEngine != null) {
            inputEngine.viewPositionChanged(newLeft, newRight, newTop, newBottom);
        }
    }

    @OnClick
    public void onMenuClicked() {
        if (mDrawerLayout.isDrawerOpen(mDrawerNavigation)) {
            mDrawerLayout.closeDrawer(mDrawerNavigation);
        } else {
            mDrawerLayout.openDrawer(mDrawerNavigation);
        }
    }

    @Override
    public void onNewCursor(boolean relative, int[] buffer, int width, int height, int stride, int hotspotX, int hotspotY) {
        // Update the input handler according to the calling cursor engine
        mouseInputHandler.setRelative(relative);
        PointerIconCompat icon;

        if (relative) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.releasePointerCapture();
                return;
            }
            // The stride is divided by 4 before use as the row stride for createBitmap, which
            // counts int elements. For example, 128 becomes 32 for a cursor 32 pixels wide.
            Bitmap bitmap = Bitmap.createBitmap(buffer, 0, stride / 4, width, height, Bitmap.Config.ARGB_8888);
            icon = PointerIconCompat.create(bitmap, hotspotX, hotspotY);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoView.requestPointerCapture();
                return;
            }
            icon = PointerIconCompat.getSystemIcon(this, PointerIconCompat.TYPE_NULL);
        }
        // Only releases before API 26 reach this line.
        ViewCompat.setPointerIcon(videoView, icon);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateDisplayMode();
        for (InputHandler inputHandler : inputHandlers) {
            inputHandler.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (InputHandler inputHandler : inputHandlers) {
            inputHandler.onStop();
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 &&
                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            return;
        }

        hideUiDelayed(2000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return dispatchMotionToInputs(motionEvent) || super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        // Captured mouse events (SOURCE_MOUSE_RELATIVE) that no view takes arrive here.
        return dispatchMotionToInputs(motionEvent) || super.onTrackballEvent(motionEvent);
    }

    @Override
    public void onVMProxyConnected() {
        runOnUiThread(() -> {
            showState(R.string.player_state_vmm_connected);
            vmProxyEngine.hello(AccountUtils.getCachedAuthToken(getApplicationContext()), DeviceInfo.getUserAgent() + "|" + DeviceInfo.getDeviceName(), false);
        });
    }

    @Override
    public void onVMProxyDisconnected(int vmmReason) {
        runOnUiThread(() -> {
            if (vmmReason < 0 && vmmReason >= VMProxyEngine.VMProxyReason.values().length) {
                throw new RuntimeException("reason unexpected");
            }
            VMProxyEngine.VMProxyReason reason = VMProxyEngine.VMProxyReason.values()[vmmReason];

            // Every reason, including the default ones, drops the control channel before the state
            // is shown.
            stopCtrlChan();

            int stringRes;
            switch (reason) {
                case kVmProxyReasonGetOut: {
                    stopCtrlChan();
                    if(vmProxyEngine != null)
                        stopVmProxy();
                    new AlertDialog.Builder(PlayerActivity.this)
                            .setTitle(R.string.player_popup_getout_title)
                            .setMessage(R.string.player_popup_getout_desc)
                            .setPositiveButton(R.string.player_popup_getout_positive, null)
                            .setOnDismissListener(dialog -> finish())
                            .show();
                    return;
                }
                case kVmProxyReasonIOError: {
                    stringRes = R.string.player_state_vmm_disconnected_io_error;
                    break;
                }
                default:
                    stringRes = R.string.player_state_vmm_disconnected;
                    break;
            }

            showState(stringRes);
        });
    }

    @Override
    public void onVMProxyStatus(int status) {
        if (status < 0 && status >= VMProxyEngine.VMProxyStatus.values().length) {
            throw new RuntimeException("status unexpected");
        }
        VMProxyEngine.VMProxyStatus vmProxyStatus = VMProxyEngine.VMProxyStatus.values()[status];

        Runnable runnable;
        switch (vmProxyStatus) {
            case kVmProxyStatusStarting: {
                runnable = () -> showState(R.string.player_state_vm_starting);
                break;
            }
            case kVmProxyStatusStarted: {
                runnable = this::startCtrlChan;
                break;
            }
            case kVmProxyStatusStopping: {
                runnable = () -> showState(R.string.player_state_vm_stopping);
                break;
            }
            case kVmProxyStatusRebootDelayed: {
                return;
            }
            case kVmProxyStatusReboot: {
                // Reboot restarts the control channel in place. The old one is stopped first, so
                // startCtrlChan finds no running engine.
                runnable = () -> {
                    stopCtrlChan();
                    showState(R.string.player_state_vm_rebooting);
                    startCtrlChan();
                };
                break;
            }
            case kVmProxyStatusStopped: {
                // Stopped asks the user what to do. The positive button recreates the activity,
                // which runs the whole flow again from onCreate; the negative button finishes.
                runnable = () -> {
                    stopCtrlChan();
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.player_state_vm_stopped_title)
                            .setMessage(R.string.player_state_vm_stopped_desc)
                            .setPositiveButton(R.string.player_state_vm_stopped_positive, (dialog, which) -> recreate())
                            .setNegativeButton(R.string.player_state_vm_stopped_negative, (dialog, which) -> finish())
                            .show();
                };
                break;
            }
            default:
                throw new IllegalStateException("VM state is unknown, WTF (" + vmProxyStatus + ")");
        }
        runOnUiThread(runnable);
    }

    @Override
    public void onVideoChannelError(int error) {
        Timber.e("onVideoChannelError(" + error + ")");

    }

    @Override
    public void onVideoChannelReady() {
        Timber.v("onVideoChannelReady()");
    }

    @Override
    public void onVideoDecoderError(int error) {
        runOnUiThread(() -> {
            String text;
            Exception throwable;
            switch (error) {
                case 0:
                case 1:
                    return;
                case 2:
                    text = getString(R.string.player_state_video_error_init_decoder);
                    throwable = new ProtocolException();
                    break;
                case 3:
                    text = getString(R.string.player_state_video_error_read_video_frame);
                    throwable = new ConfigException();
                    break;
                case 4:
                    text = getString(R.string.player_state_video_error_feed_decoder);
                    throwable = new VersionException();
                    break;
                case 5:
                    text = getString(R.string.player_state_video_error_render_frame);
                    throwable = new DeviceException();
                    break;
                case 6:
                    text = getString(R.string.player_state_video_error_no_stream);
                    throwable = new InputException();
                    break;
                case 7:
                    text = getString(R.string.player_state_video_error_no_stream);
                    throwable = new InputException();
                    break;
                default:
                    return;
            }
            Timber.e(throwable, "Ex");
            Timber.e(text);
        });
    }

    @Override
    public void onVideoDecoderFormatChanged(int width, int height, float scale, int colorFormat) {
        Timber.i("Size (" + width + ", " + height + ") Ratio (" + scale + ") Color (" + colorFormat + ")");

        inputEngine.videoChanged(width, height, scale);
        runOnUiThread(() -> mAdaptiveRatioFrameLayout.setAspectRatio(height == 0 ? 1.0f : ((float) width * scale) / (float) height));


    }

    @Override
    public void onVideoDecoderReady() {
        Timber.v("Video Decoder Ready");
        runOnUiThread(() -> {
            mStateTextView.setTextSize(0);
            mStateTextView.setPadding(0, 0, 0, 0);
            mStateTextView.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideUiDelayed(2000);
        }
    }

    /**
     * Shows a toast for each joystick change with its name and player id: long on connect, short
     * on disconnect.
     */
    private class JoystickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sylemex.shadow.joystick.action.JOYSTICK_CONNECTED":
                    GamepadInputHandler.JoystickInfo connected = intent.getParcelableExtra("com.sylemex.shadow.joystick.extra.JOYSTICK_DISCONNECTED");
                    onJoystickConnected(connected);
                    break;
                case "com.sylemex.shadow.joystick.action.JOYSTICK_DISCONNECTED":
                    GamepadInputHandler.JoystickInfo disconnected = intent.getParcelableExtra("com.sylemex.shadow.joystick.extra.JOYSTICK_DISCONNECTED");
                    onJoystickDisconnected(disconnected);
                    break;
            }
        }
    }

    /**
     * Unpacks control-channel broadcasts into the matching callback. Missing extras fall back to 0
     * or false, or to 1 for the codec. CtrlChanUpdate and CtrlChanFinish are received but do
     * nothing.
     */
    private class CtrlChanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sylemex.shadow.CtrlChanVideo":
                    onCtrlChanVideo(
                            intent.getIntExtra("CtrlChanLoop", 0),
                            intent.getIntExtra("CtrlChanCursor", 0),
                            intent.getIntExtra("CtrlChanQuality", 0),
                            intent.getIntExtra("CtrlChanShadowMode", 0),
                            intent.getIntExtra("CtrlChanBitrate", 0),
                            intent.getIntExtra("CtrlChanColorSpace", 0),
                            intent.getFloatExtra("CtrlChanColorRatio", .0f),
                            intent.getIntExtra("CtrlChanCodec", 1));
                    break;
                case "com.sylemex.shadow.CtrlChanEdid":
                    // An EDID event sends the resolution chosen in settings again.
                    applyResolution(intent.getBooleanExtra("CtrlChanEdidSuccess", false));
                    break;
                case "com.sylemex.shadow.CtrlChanGeometry":
                    onCtrlChanGeometry(
                            intent.getIntExtra("CtrlChanWidth", 0),
                            intent.getIntExtra("CtrlChanHeight", 0),
                            intent.getFloatExtra("CtrlChanRatio", 0f)
                    );
                    break;
                case "com.sylemex.shadow.CtrlChanUpdate":
                case "com.sylemex.shadow.CtrlChanFinish":
                    break;
                case "com.sylemex.shadow.CtrlChanUsleep":
                    onCtrlChanSleep(intent.getIntExtra("CtrlChanUSleep", 0));
                    break;
                case "com.sylemex.shadow.CtrlChanVersion":
                    checkStreamVersion(intent.getLongExtra("CtrlChanDate", 0), intent.getLongExtra("CtrlChanVersion", 0));
                    break;
                case "com.sylemex.shadow.CtrlChanReset":
                    onCtrlChanCapabilities(
                            intent.getBooleanExtra("CtrlChanVideo", false),
                            intent.getBooleanExtra("CtrlChanAudio", false),
                            intent.getBooleanExtra("CtrlChanEdid", false),
                            intent.getBooleanExtra("CtrlChanDevice", false)
                    );
                    break;
                case "com.sylemex.shadow.CtrlChanHandshake":
                    onCtrlChanHandshake(
                            intent.getBooleanExtra("CtrlChanTcpVideo", false),
                            intent.getBooleanExtra("CtrlChanTcpAudio", false),
                            intent.getBooleanExtra("CtrlChanTcpCursor", false),
                            intent.getBooleanExtra("CtrlChanTcpInput", false),
                            intent.getBooleanExtra("CtrlChanOpus", false),
                            intent.getBooleanExtra("CtrlChanHevc", false),
                            intent.getBooleanExtra("CtrlChanPixel", false)
                    );
                    break;
            }
        }
    }

    /**
     * A false hello extra means the VM proxy rejected the session. The account is signed out, the
     * login screen opens with REASON_VMM_REQUIRED and the player finishes. Version and reboot
     * actions are received but ignored, and a delayed reboot is only logged.
     */
    private class MvProxyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.sylemex.shadow.mvProxy.ACTION_HELLO":
                    if (!intent.getBooleanExtra("hello", false)) {
                        Timber.e("VMM returned an authentication error: ");

                        // Our token might be invalidated, reset it
                        AccountUtils.logout(context);

                        // Launch the login screen with an auth error
                        LoginActivity.startWithReason(PlayerActivity.this, LoginActivity.REASON_VMM_REQUIRED);
                        finish();
                    }
                    break;
                case "com.sylemex.shadow.mvProxy.ACTION_VERSION":
                    break;
                case "com.sylemex.shadow.mvProxy.ACTION_REBOOT":
                    break;
                case "com.sylemex.shadow.mvProxy.ACTION_REBOOT_DELAYED":
                    Timber.e("VMProxy reboot delayed: " + intent.getIntExtra("extra_reboot_delayed", 0));
                    break;
            }
        }
    }

    /**
     * Fires on every connectivity change. Without a network it shows the lost state; on a mobile
     * network it sets the custom bitrate to 0; otherwise it restores the stored bitrate
     * preference. Nothing is sent while no control channel exists.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                if (ctrlChanEngine != null) {
                    if (isMobileNetwork()) {
                        ctrlChanEngine.setCustomBitrate(0);
                    } else {
                        int bitrate = preferences.getInt("pref_key_ocapture_bitrate", 0);
                        ctrlChanEngine.setCustomBitrate(bitrate);
                    }
                }
            } else {
                showState(R.string.player_state_internet_lost);
            }
        }
    }

    /**
     * Applies settings changed during a stream. It toggles the on-screen controller and pushes
     * bitrate, post-processing and resolution to the control channel. For pinch-to-zoom it
     * recreates the activity, because the video view type is fixed in onCreate.
     */
    private class PreferenceChangeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
            // Handle specific settings that can be modified during the stream here
            if ("key_pref_on_screen_controller".equals(key)) {
                if (sharedPreferences.getBoolean("key_pref_on_screen_controller", false)) {
                    // Virtual controller enabled
                    if (virtualController == null) {
                        virtualController = (VirtualControllerView) getLayoutInflater().inflate(R.layout.include_virtual_controller,
                                mContentFrame, false);
                        // The engine may still be null before the handshake, and
                        // onCtrlChanHandshake hands it over later.
                        virtualController.setInputEngine(inputEngine);
                        mContentFrame.addView(virtualController);
                    }
                } else {
                    // Virtual controller disabled
                    if (virtualController != null) {
                        mContentFrame.removeView(virtualController);
                        virtualController = null;
                    }
                }
            } else if ("pref_key_ocapture_bitrate".equals(key)) {
                int bitrate = sharedPreferences.getInt("pref_key_ocapture_bitrate", 0);
                if (ctrlChanEngine != null) {
                    ctrlChanEngine.setCustomBitrate(bitrate);
                }
            } else if ("pref_key_rendering_shadow_mode".equals(key)) {
                if (ctrlChanEngine != null) {
                    boolean shadowMode = preferences.getBoolean(key, false);
                    // Shadow mode is sent as post-processing mode 1 or 0, matching the value
                    // onCtrlChanHandshake sends at start.
                    ctrlChanEngine.setPostProcessingMode(shadowMode ? 1 : 0);
                }
            } else if ("pref_key_rendering_pinch_to_zoom".equals(key)) {
                // recreate runs onCreate again, the only place that chooses between TextureView
                // and SurfaceView.
                recreate();
            } else if ("pref_key_scaled_resolution".equals(key)) {
                // Same mapping as applyResolution, but applied inline instead of being posted to
                // the UI thread.
                Resolution res = DisplayUtils.getPhysicalDisplayMode(PlayerActivity.this);
                String resolutionPref = preferences.getString("pref_key_scaled_resolution", getString(R.string.preferences_scaled_resolution_native));
                switch (resolutionPref) {
                    case "native":
                        if (ctrlChanEngine != null) ctrlChanEngine.setResolution(res.width, res.height, res.rate);
                        break;
                    case "1080":
                        if (ctrlChanEngine != null)
                            ctrlChanEngine.setResolution(1920, Math.round(1920f * res.height / res.width), res.rate);
                        break;
                    case "720":
                        if (ctrlChanEngine != null)
                            ctrlChanEngine.setResolution(1280, Math.round(1280f * res.height / res.width), res.rate);
                        break;
                }
            }
        }
    }

    /**
     * Immersive-sticky fullscreen: the bars stay hidden and reappear only briefly on a swipe.
     * Layout-stable flags keep the content from jumping when they show.
     */
    private class HideUiRunnable implements Runnable {

        @Override
        public void run() {
            // Immersive fullscreen
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
