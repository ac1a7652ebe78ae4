/*
 * Opens a RadialDurationPickerDialog in a bare activity, feeds it dial selections through
 * onValueSelected as the dial would, checks the header's hours, minutes and seconds, and presses
 * done to check the values the listener receives and that the dialog closes.
 */
package com.ixraria.uilib.pickers.radial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.ixraria.uilib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadialDurationPickerDialogTest {

    /**
     * On the 12-hour dial the app uses: hours then minutes then seconds (the minute hand), a full
     * turn reads as 0, PM adds 12 hours, tapping a header part picks that part again; done hands
     * the h/m/s to the listener.
     */
    @Test
    public void doneReturnsTheChosenDuration() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The lambda can't assign locals, so the listener writes h, m and s into this array.
        final int[] chosen = new int[3];
        // Starts at 1:05:10 on the 12-hour dial.
        RadialDurationPickerDialog picker = RadialDurationPickerDialog.newInstance(
                (dialog, h, m, s) -> {
                    chosen[0] = h;
                    chosen[1] = m;
                    chosen[2] = s;
                }, "Time", 1, 5, 10, false);
        picker.show(activity.getSupportFragmentManager(), "picker");
        // Runs the show transaction so getView is no longer null.
        shadowOf(Looper.getMainLooper()).idle();
        View view = picker.getView();

        picker.onValueSelected(RadialTimePickerDialog.HOUR_INDEX, 3, true);
        // 60 is a full turn and reads as 0; true moves on to the next part, so the minute hand now
        // sets seconds.
        picker.onValueSelected(RadialTimePickerDialog.MINUTE_INDEX, 60, true);
        picker.onValueSelected(RadialTimePickerDialog.MINUTE_INDEX, 45, false);
        // PM turns hour 3 into 15, giving "15:00:45".
        picker.onValueSelected(RadialTimePickerDialog.AMPM_INDEX, RadialTimePickerDialog.PM, false);
        assertEquals("15:00:45", text(view, R.id.hours) + ":" + text(view, R.id.minutes) + ":" + text(view, R.id.seconds));

        // Tapping the minutes header makes the minute hand set minutes again, so 20 replaces 00
        // and the seconds stay 45.
        view.findViewById(R.id.minutes).performClick();
        picker.onValueSelected(RadialTimePickerDialog.MINUTE_INDEX, 20, false);
        view.findViewById(R.id.done_button).performClick();
        // Lets the dismissal finish so isAdded reflects that the dialog has closed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("15:20:45", chosen[0] + ":" + chosen[1] + ":" + chosen[2]);
        assertFalse(picker.isAdded());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
