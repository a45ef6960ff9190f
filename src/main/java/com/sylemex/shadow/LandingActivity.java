/*
 * Landing screen that first asks in a dialog whether to open a store page. Declining or cancelling
 * moves on to an automatic start of the player, either for a saved account or for a saved debug
 * server address. Bound click handlers open login, settings, or a debug dialog that saves an
 * address and port and starts the player with them. Taps on the logo are counted in a view tag,
 * and every fifth tap runs a two-stage 3D flip: the first half turns the logo edge-on, then
 * LogoFlipRunnable swaps the image and text and finishes the turn.
 */
package com.sylemex.shadow;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.sylemex.shadow.api.VmConfig;
import com.sylemex.shadow.common.BaseActivity;
import com.sylemex.shadow.common.utils.AccountUtils;
import com.sylemex.shadow.common.utils.AnimationEndListener;
import com.sylemex.shadow.common.utils.Rotate3dAnimation;
import com.sylemex.shadow.player.PlayerActivity;
import com.sylemex.shadow.register.LoginActivity;
import com.sylemex.shadow.settings.SettingsActivity;

import timber.log.Timber;

public class LandingActivity extends BaseActivity {

    @BindView(R.id.content_root_view)
    View mRootView;
    @BindView(R.id.landing_shadow_logo)
    ImageView mShadowLogoView;
    @BindView(R.id.landing_app_name)
    TextView mAppNameView;
    @BindView(R.id.landing_button_layout)
    View mLandingButtonLayout;
    @BindView(R.id.landing_button_register)
    Button mLandingButtonRegister;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.ShadowTheme_Landing);
        setContentView(R.layout.activity_landing);

        // Hidden from the start, which also keeps its click handler, the debug server dialog, out
        // of reach.
        mLandingButtonRegister.setVisibility(View.GONE);

        // Only the negative button and cancelling go on to autoLoginOrConnect; the positive button
        // leaves this screen as it is behind the store page.
        new AlertDialog.Builder(this)
                .setMessage(R.string.redirect_dialog_title)
                .setPositiveButton(R.string.redirect_dialog_ok, (dialog, which) -> {
                    openStorePage();
                })
                .setNegativeButton(R.string.redirect_dialog_cancel, (di, i) -> autoLoginOrConnect())
                .setOnCancelListener(dialog -> autoLoginOrConnect())
                .show();
    }
    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP removes any activities
     * above an existing instance in the task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Opens the store page, falling back to the web page when no store app is installed
    private void openStorePage() {

        // The market scheme needs an installed store app; without one, startActivity throws
        // ActivityNotFoundException and the https page is opened instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sylemex.shadowcloudgaming")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sylemex.shadowcloudgaming")));
        }

    }

    /**
     * A saved account wins over the debug server. With no account, the player starts only when a
     * non-empty debug IP is saved, and the port defaults to 0 if none was stored. With neither,
     * nothing happens and the landing screen stays.
     */
    private void autoLoginOrConnect() {
        if (AccountUtils.getAccount(this) != null) {
            Timber.d("Auto login ...");
            PlayerActivity.start(this);

            // Skips the transition animation, and finishing removes the landing screen so that
            // back does not return to it.
            overridePendingTransition(0, 0);
            finish();
        } else {
            String serverIp = preferences.getString("key_landing_debug_server_ip", null);
            int serverPort = preferences.getInt("key_landing_debug_server_port", 0);
            if (!TextUtils.isEmpty(serverIp)) {
                PlayerActivity.start(this, VmConfig.create("Local", serverIp, serverPort), true);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the button layout has been shifted vertically; it slides back to 0 and
        // fades to full opacity together over 500 ms.
        if (mLandingButtonLayout != null && mLandingButtonLayout.getTranslationY() != 0) {
            ObjectAnimator tranY = ObjectAnimator.ofFloat(mLandingButtonLayout, View.TRANSLATION_Y, 0f).setDuration(500);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mLandingButtonLayout, View.ALPHA, 1.0f).setDuration(500);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(tranY, fadeIn);
            set.start();
        }
    }

    @OnClick
    void onButtonLoginClicked() {
        LoginActivity.start(this);
    }

    @OnClick
    void onButtonDebugMenuClicked() {
        SettingsActivity.start(this);
    }

    // Debug dialog to connect directly to a server by address and port
    @OnClick
    void onButtonRegisterClicked() {
        View view = getLayoutInflater().inflate(R.layout.dialog_debug_landing, null, false);
        TextView ipView = (TextView) view.findViewById(R.id.landing_debug_dialog_ip);
        TextView portView = (TextView) view.findViewById(R.id.landing_debug_dialog_port);
        ipView.setText(preferences.getString("key_landing_debug_server_ip", ""));
        // -1 marks a port that was never saved, which leaves the field blank instead of showing a
        // number.
        int savedPort = preferences.getInt("key_landing_debug_server_port", -1);
        if (savedPort >= 0) {
            portView.setText(Integer.toString(savedPort));
        }
        new AlertDialog.Builder(this)
                .setTitle("Where are you ?")
                .setView(view)
                .setPositiveButton("Connect", (di, i) -> {
                    // The typed values are saved first, so the next dialog and autoLoginOrConnect
                    // reuse them.
                    String serverIp = ipView.getEditableText().toString();
                    int serverPort = Integer.parseInt(portView.getEditableText().toString());
                    preferences.putString("key_landing_debug_server_ip", serverIp);
                    preferences.putInt("key_landing_debug_server_port", serverPort);
                    PlayerActivity.start(this, VmConfig.create("Local", serverIp, serverPort), true);
                    overridePendingTransition(R.anim.right_to_left_translation, R.anim.left_to_right_translation);
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * First half of the flip: rotates the logo from start to end degrees about its center with
     * depth 310 while the name fades out. When it ends, the second half is posted with showShadow
     * as LogoFlipRunnable's flag.
     */
    private void animateLogo(float start, float end, boolean showShadow) {
        final float centerX = mShadowLogoView.getWidth() / 2.0f;
        final float centerY = mShadowLogoView.getHeight() / 2.0f;

        Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mShadowLogoView.post(new LogoFlipRunnable(showShadow));
            }
        });
        mShadowLogoView.startAnimation(rotation);
        mAppNameView.animate().setDuration(500).setInterpolator(new AccelerateInterpolator()).alpha(0f).start();
    }

    @OnClick
    void onShadowLogoClicked(View v) {
        // The tag holds the taps already counted, and is 0 when unset. The check uses the count
        // before this tap: the 6th tap sees 5 and flips from 0 to 90 without showShadow, the 11th
        // sees 10 and flips back from 180, the 16th sees 15 again, and so on.
        int count = v.getTag(R.id.data) != null ? (int) v.getTag(R.id.data) : 0;
        if (count > 0 && count % 5 == 0) {
            if (count % 10 == 0) {
                animateLogo(180, 90, true);
            } else {
                animateLogo(0, 90, false);
            }
        }
        v.setTag(R.id.data, count + 1);
    }

    /**
     * Second half of the flip, run after the first half ends. Without the flag it turns from 90 to
     * 180 and shows the old app name; with it, it turns from 90 back to 0 and shows the current
     * name, while the name fades back in.
     */
    private final class LogoFlipRunnable implements Runnable {

        private boolean showAppName;

        private LogoFlipRunnable(boolean showAppName) {
            this.showAppName = showAppName;
        }

        @Override
        public void run() {
            final float centerX = mShadowLogoView.getWidth() / 2.0f;
            final float centerY = mShadowLogoView.getHeight() / 2.0f;
            Rotate3dAnimation rotation;
            if (!showAppName) {
                mShadowLogoView.setImageResource(R.drawable.splash_icon_144dp);
                mAppNameView.setText(R.string.old_app_name);
                rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 310.0f, false);
            } else {
                mShadowLogoView.setImageResource(R.drawable.splash_icon_144dp);
                mAppNameView.setText(R.string.app_name);
                rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
            }

            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mShadowLogoView.startAnimation(rotation);
            mAppNameView.animate().setDuration(500).setInterpolator(new DecelerateInterpolator()).alpha(1f).start();
        }
    }
}
