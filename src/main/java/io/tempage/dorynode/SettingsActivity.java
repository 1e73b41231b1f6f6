/*
 * Shows one switch per logging setting, each set from the stored value or its default. A flip
 * stores the new value, then broadcasts it so a service that is already running can follow the
 * change without being created again. onCreate pairs keys, defaults and view ids by index in a
 * single loop and gives each switch its own listener bound to its key.
 */
package io.tempage.dorynode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

/**
 * The logging switches. Each is kept in the default shared preferences, which MessengerService
 * reads when it is created, and a change is also sent to the running service as the "SETTINGS"
 * broadcast with the key as a boolean extra.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * The three arrays are parallel: index i joins a key, its default and its switch, so they must
     * keep the same length and order.
     */
    private static final String[] KEYS = {"TASK_LOGGING_TMPFILE", "TASK_LOGGING_SCRIPT", "TASK_LOGGING_NPM"};
    private static final boolean[] DEFAULTS = {Dory.TASK_LOGGING_TMPFILE, Dory.TASK_LOGGING_SCRIPT, Dory.TASK_LOGGING_NPM};
    private static final int[] SWITCHES = {R.id.TASK_LOGGING_TMPFILE, R.id.TASK_LOGGING_SCRIPT, R.id.TASK_LOGGING_NPM};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Settings");

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            SwitchCompat logging = (SwitchCompat) findViewById(SWITCHES[i]);
            // The default counts only until a value has been stored for the key.
            logging.setChecked(settings.getBoolean(key, DEFAULTS[i]));
            logging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit writes before the broadcast goes out, so a service created after this
                    // reads the new value.
                    settings.edit().putBoolean(key, isChecked).commit();

                    Intent intent = new Intent("SETTINGS");
                    // Limits delivery to receivers in this app's package.
                    intent.setPackage(getPackageName());
                    // Only the key that changed rides in the broadcast.
                    intent.putExtra(key, isChecked);
                    sendBroadcast(intent);
                }
            });
        }
    }
}
