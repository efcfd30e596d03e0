/*
 * Shows two radio-button pairs, update notifications on or off and Spanish or English, and keeps
 * them in step with stored preferences. onCreate gives each row and its radio button one click
 * listener, which calls a setter with persist true. updateSelections runs from onCreate and
 * onResume; it reads the stored values and calls the same setters with persist false, so only the
 * buttons change. The shared mUpdatingUi flag is raised around every programmatic check change,
 * and the listeners ignore clicks while it is set. Choosing a language stores it, applies the
 * locale and restarts this activity so its text is reloaded.
 */
package com.android.vending;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import com.android.vending.model.LocalAssetInfo;

public class SettingsActivity extends BaseActivity {

    private RadioButton mNotificationsEnabled;
    private RadioButton mNotificationsDisabled;
    private RadioButton mLanguageSpanish;
    private RadioButton mLanguageEnglish;
    /**
     * True only while a setter is changing checked state in code; the listeners built in
     * bindOptionRow return early while it is set.
     */
    private boolean mUpdatingUi;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings_activity);
        setupTitleBar(getString(R.string.help_and_info).toLowerCase(), false);

        mNotificationsEnabled = (RadioButton) findViewById(R.id.notifications_enabled);
        mNotificationsDisabled = (RadioButton) findViewById(R.id.notifications_disabled);
        mLanguageSpanish = (RadioButton) findViewById(R.id.language_spanish);
        mLanguageEnglish = (RadioButton) findViewById(R.id.language_english);

        bindOptionRow(R.id.notifications_enabled_row, R.id.notifications_enabled, new Runnable() {
            public void run() {
                setNotificationsSelected(true, true);
            }
        });
        bindOptionRow(R.id.notifications_disabled_row, R.id.notifications_disabled, new Runnable() {
            public void run() {
                setNotificationsSelected(false, true);
            }
        });
        bindOptionRow(R.id.language_spanish_row, R.id.language_spanish, new Runnable() {
            public void run() {
                setLanguageSelected("es", true);
            }
        });
        bindOptionRow(R.id.language_english_row, R.id.language_english, new Runnable() {
            public void run() {
                setLanguageSelected("en", true);
            }
        });

        updateSelections();
    }

    @Override
    public void updateStateDependentUi(String assetId, LocalAssetInfo.AssetState newState) {
    }

    /**
     * Gives the row and its radio button the same listener, so a tap anywhere on the row has the
     * same effect; a view missing from the layout is skipped instead of failing.
     */
    private void bindOptionRow(int rowId, int radioId, final Runnable action) {
        View row = findViewById(rowId);
        View radio = findViewById(radioId);
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (mUpdatingUi) {
                    return;
                }
                action.run();
            }
        };

        if (row != null) {
            row.setOnClickListener(listener);
        }
        if (radio != null) {
            radio.setOnClickListener(listener);
        }
    }

    /**
     * Checks exactly one button of the pair. With persist false it only mirrors a stored value;
     * with persist true it also writes notify_updates to vending_preferences.
     */
    private void setNotificationsSelected(boolean enabled, boolean persist) {
        mUpdatingUi = true;
        mNotificationsEnabled.setChecked(enabled);
        mNotificationsDisabled.setChecked(!enabled);
        mUpdatingUi = false;

        if (persist) {
            SharedPreferences.Editor editor = getSharedPreferences(
                    "vending_preferences", MODE_PRIVATE).edit();
            editor.putBoolean("notify_updates", enabled);
            editor.commit();
        }
    }

    private void setLanguageSelected(String language, boolean persist) {
        boolean useSpanish = "es".equals(language);
        mUpdatingUi = true;
        mLanguageSpanish.setChecked(useSpanish);
        mLanguageEnglish.setChecked(!useSpanish);
        mUpdatingUi = false;

        // Finishing and restarting with the same intent rebuilds the screen in the newly applied
        // locale. updateSelections then reads the saved choice with persist false, so the restart
        // happens only once.
        if (persist) {
            VendingApplication.setSelectedLanguagePreference(this, language);
            VendingApplication.applyPreferredLocale(this);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSelections();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean parentReturn = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.help_info_menu_item).setVisible(false);
        return parentReturn;
    }

    private void updateSelections() {
        SharedPreferences prefs = getSharedPreferences("vending_preferences", MODE_PRIVATE);
        // Notifications default to enabled when nothing has been saved yet.
        boolean notifyUpdates = prefs.getBoolean("notify_updates", true);
        setNotificationsSelected(notifyUpdates, false);

        String language = VendingApplication.getSelectedLanguagePreference(this);
        // With no saved language the device locale decides: a locale whose language is es selects
        // Spanish, and any other, for example fr, falls back to English.
        if (language == null) {
            language = "es".equals(getResources().getConfiguration().locale.getLanguage()) ? "es" : "en";
        }
        setLanguageSelected(language, false);
    }
}
