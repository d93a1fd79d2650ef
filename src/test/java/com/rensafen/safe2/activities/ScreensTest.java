/*
 * Robolectric tests for the AdminMode, Intruder, Location and AppNotResponding screens, checking
 * what each writes to the default shared preferences and how the views reflect it. Permission
 * prompts are answered through answer(), which replays the last recorded request through
 * onRequestPermissionsResult with a single result. This lets a test check that a denial turns its
 * switch back off. Dialogs are reached through ShadowDialog, and the AdminMode test opens a second
 * instance to check that stored values are restored.
 */
package com.rensafen.safe2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.rensafen.safe2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Answers the last permission request of the screen as the user would.
    private static void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only one result is passed, which fits single-permission requests. A request for several
        // permissions would receive a shorter result array than its permission list.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void adminModeRestoresAndStoresThePatternAndTheOffset() {
        AdminMode admin = Robolectric.setupActivity(AdminMode.class);
        // With nothing stored, choice_1 is checked by default.
        assertTrue(((RadioButton) admin.findViewById(R.id.choice_1)).isChecked());

        // choice_5 is stored as "reverse_date", the pattern LockScreenService reverses. It belongs
        // to a different group than pin_type_1, so that group has nothing checked (-1).
        admin.findViewById(R.id.choice_5).performClick();
        assertEquals("reverse_date", preferences().getString("pin_pattern_admin", null));
        assertEquals(-1, ((RadioGroup) admin.findViewById(R.id.pin_type_1)).getCheckedRadioButtonId());

        admin.findViewById(R.id.offset_holder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((NumberPicker) custom.getChildAt(0)).setValue(42);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The picker value is taken on the positive click; idling lets the shown offset update
        // before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(42, preferences().getInt("offset_admin", 0));
        assertEquals("42", ((TextView) admin.findViewById(R.id.offset)).getText().toString());

        // A new instance has only the stored preferences to go on, so this checks the restore
        // path.
        AdminMode again = Robolectric.setupActivity(AdminMode.class);
        assertTrue(((RadioButton) again.findViewById(R.id.choice_5)).isChecked());
        assertEquals(-1, ((RadioGroup) again.findViewById(R.id.pin_type_1)).getCheckedRadioButtonId());
        assertEquals("42", ((TextView) again.findViewById(R.id.offset)).getText().toString());
    }

    @Test
    public void intruderSwitchesStoreTheirStateAndTheTone() {
        Intruder intruder = Robolectric.setupActivity(Intruder.class);
        Switch tone = intruder.findViewById(R.id.intruder_toggle);
        // Each switch writes its own key and relabels itself "On" or "Off".
        tone.setChecked(true);
        assertTrue(preferences().getBoolean("intruder_tone_toggle", false));
        assertEquals("On", tone.getText().toString());
        tone.setChecked(false);
        assertFalse(preferences().getBoolean("intruder_tone_toggle", true));
        assertEquals("Off", tone.getText().toString());

        Switch capture = intruder.findViewById(R.id.image_capture_toggle);
        capture.setChecked(true);
        // Turning capture on first asks for CAMERA. A denial unchecks the switch and stores false.
        assertEquals(Manifest.permission.CAMERA, shadowOf(intruder).getLastRequestedPermission().requestedPermissions[0]);
        answer(intruder, PackageManager.PERMISSION_DENIED);
        assertFalse(capture.isChecked());
        assertFalse(preferences().getBoolean("image_capture_toggle", true));
        assertEquals("Off", capture.getText().toString());

        intruder.pickSound(null);
        Intent picker = shadowOf(intruder).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone_uri = Uri.parse("content://media/internal/audio/media/7");
        // receiveResult hands the picker's answer to the activity, which stores the picked Uri as
        // a string.
        shadowOf(intruder).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone_uri));
        assertEquals(tone_uri.toString(), preferences().getString("intruder_tone", null));
    }

    @Test
    public void locationSavesOnlyAValidEmailAfterEdit() {
        Location location = Robolectric.setupActivity(Location.class);
        EditText email = location.findViewById(R.id.receiver_email);
        // The email field stays disabled until edit is pressed.
        assertFalse(email.isEnabled());
        location.findViewById(R.id.edit_email).performClick();
        assertTrue(email.isEnabled());

        // An empty or malformed address opens a dialog and stores nothing. The dialog is dismissed
        // so the next pass checks a newly shown one.
        for (String wrong : new String[]{"", "not an address"}) {
            email.setText(wrong);
            location.findViewById(R.id.send).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            assertFalse(preferences().contains("email"));
        }

        // A valid address is stored, and both the field and the send button are disabled again.
        email.setText("owner@example.com");
        location.findViewById(R.id.send).performClick();
        assertEquals("owner@example.com", preferences().getString("email", null));
        assertFalse(email.isEnabled());
        assertFalse(location.findViewById(R.id.send).isEnabled());

        Switch send = location.findViewById(R.id.send_email_toggle);
        send.setChecked(true);
        // Denying the permission this toggle asks for unchecks it and stores false.
        answer(location, PackageManager.PERMISSION_DENIED);
        assertFalse(send.isChecked());
        assertFalse(preferences().getBoolean("send_email_toggle", true));
    }

    @Test
    public void appNotRespondingNamesTheAppAndOkCloses() {
        AppNotResponding screen = Robolectric.buildActivity(AppNotResponding.class,
                new Intent().putExtra("app_name", "Maps")).setup().get();
        // The message is built from the "app_name" extra.
        assertEquals("Unfortunately, Maps has stopped working.",
                ((TextView) screen.findViewById(R.id.message)).getText().toString());
        screen.findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
    }
}
