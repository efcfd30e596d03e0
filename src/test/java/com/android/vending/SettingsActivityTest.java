/*
 * Drives SettingsActivity under Robolectric and checks that its two radio groups are saved to the
 * "vending_preferences" shared preferences. It also checks that choosing a language changes the
 * application's locale, finishes the screen and starts it again. Each test builds a new activity
 * from the recorded restart intent, to see that the saved choices are read back and the Spanish
 * resources are used. Choosing a language changes the JVM default locale, so tearDown puts the
 * locale back and resets ServiceLocator after every test.
 */
package com.android.vending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can
     * restore the JVM default; otherwise a Spanish default locale would carry into later tests.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        ServiceLocator.reset();
    }

    @Test
    public void notificationsAndLanguageAreSavedAndApplied() {
        // With empty preferences the screen shows the defaults, notifications enabled and English,
        // as the next two assertions check.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = settings.getSharedPreferences("vending_preferences", 0);
        assertTrue(((RadioButton) settings.findViewById(R.id.notifications_enabled)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.language_english)).isChecked());

        // Clicking the row rather than the radio button must still save false under
        // "notify_updates" and uncheck the enabled button; the default of true in getBoolean makes
        // the check fail if nothing was written.
        settings.findViewById(R.id.notifications_disabled_row).performClick();
        assertFalse(prefs.getBoolean("notify_updates", true));
        assertFalse(((RadioButton) settings.findViewById(R.id.notifications_enabled)).isChecked());

        // One click here must save "es", switch the application configuration's locale, finish
        // this activity and start a new SettingsActivity, all checked below.
        settings.findViewById(R.id.language_spanish).performClick();
        assertEquals("es", prefs.getString("selected_language", null));
        assertEquals("es", RuntimeEnvironment.getApplication().getResources()
                .getConfiguration().locale.getLanguage());
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());

        // Built from the restart intent, the new instance must read the saved choices back instead
        // of showing the defaults.
        Activity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.language_spanish)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.notifications_enabled)).isChecked());
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void choosingSpanishShowsTheSettingsScreenInSpanish() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // "settings" is the English title; after the switch the same view must read "ajustes".
        assertEquals("settings", text(settings, R.id.title_text));

        settings.findViewById(R.id.language_spanish).performClick();
        Activity spanish = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The texts of values-es: the title set in code and a label from the layout.
        assertEquals("ajustes", text(spanish, R.id.title_text));
        assertEquals("Inglés", text(spanish, R.id.language_english));

        // Switching back to English also restarts the screen, and the new instance must show the
        // English texts again, so the locale does not stay Spanish.
        spanish.findViewById(R.id.language_english).performClick();
        Activity english = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(spanish).getNextStartedActivity()).setup().get();
        assertEquals("settings", text(english, R.id.title_text));
        assertEquals("English", text(english, R.id.language_english));
    }

    /**
     * Casts the found view, so the id must name a TextView; RadioButton is one, which is why the
     * language labels can be read this way.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
