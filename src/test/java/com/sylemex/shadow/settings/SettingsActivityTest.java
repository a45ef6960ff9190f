package com.sylemex.shadow.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylemex.shadow.R;
import com.sylemex.shadow.ReleaseApplication;
import com.sylemex.shadow.common.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import static com.sylemex.shadow.testing.Host.click;
import static com.sylemex.shadow.testing.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static Preference find(SettingsActivity activity, String key) {
        return activity.getPreferenceScreen().findPreference(key);
    }

    // Taps the setting's row in the screen's list
    private static void tap(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) == find(activity, key)) {
                list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
                idle();
                return;
            }
        }
        throw new AssertionError("No row for " + key);
    }

    // Picks an entry of the list dialog the row opened
    private static void pick(int which) {
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    private static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void startStoresTheDefaultsTheCodeAssumes() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        assertEquals(0, stored.get("pref_key_ocapture_bitrate"));
        assertEquals("native", stored.get("pref_key_scaled_resolution"));
        assertEquals(app.getString(R.string.pref_gap_url_default), stored.get("pref_key_gap_url"));
        for (String key : new String[]{"pref_key_log_to_file_enabled", "pref_key_ocapture_tcp",
                "pref_key_ocapture_hevc", "pref_key_rendering_shadow_mode", "pref_key_rendering_pinch_to_zoom",
                "pref_key_rendering_upload_edid", "key_pref_on_screen_controller"}) {
            assertEquals(key, false, stored.get(key));
        }
    }

    @Test
    public void changesOnTheScreenAreStoredAsTheirReadersReadThem() {
        SettingsActivity activity = open();
        PreferenceStore preferences = new PreferenceStore(activity);

        tap(activity, "pref_key_ocapture_bitrate");
        pick(4);
        assertEquals(20, preferences.getInt("pref_key_ocapture_bitrate", -1));

        tap(activity, "pref_key_scaled_resolution");
        pick(2);
        assertEquals("720", preferences.getString("pref_key_scaled_resolution", null));

        tap(activity, "pref_key_ocapture_hevc");
        assertTrue(preferences.getBoolean("pref_key_ocapture_hevc", false));

        tap(activity, "pref_key_gap_url");
        ((EditTextPreference) find(activity, "pref_key_gap_url")).getEditText().setText("https://live.gw.vendor.example:2442/");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("https://live.gw.vendor.example:2442/", preferences.getString("pref_key_gap_url", null));

        // Opened again, the screen reads the stored int back as the chosen entry
        activity = open();
        assertEquals("20 Mbit/s", find(activity, "pref_key_ocapture_bitrate").getSummary().toString());
        assertEquals("720p", find(activity, "pref_key_scaled_resolution").getSummary().toString());
    }

    @Test
    public void logToFileFollowsTheSettingAtOnceAndAtStart() throws IOException {
        SettingsActivity activity = open();
        File log = new File(activity.getFilesDir(), "log.txt");
        tap(activity, "pref_key_log_to_file_enabled");
        Timber.d("while on");
        assertTrue(read(log).contains(" D/SettingsActivityTest: while on\n"));

        tap(activity, "pref_key_log_to_file_enabled");
        Timber.d("while off");
        assertFalse(read(log).contains("while off"));

        // The app starts again with the setting already on (the old one and its listener are gone)
        Application app = RuntimeEnvironment.getApplication();
        app.onTerminate();
        new PreferenceStore(app).putBoolean("pref_key_log_to_file_enabled", true);
        ReleaseApplication restarted = new ReleaseApplication();
        shadowOf(restarted).callAttach(app.getBaseContext());
        restarted.onCreate();
        Timber.d("after start");
        assertTrue(read(log).contains(" D/SettingsActivityTest: after start\n"));
        new PreferenceStore(app).putBoolean("pref_key_log_to_file_enabled", false);
    }
}
