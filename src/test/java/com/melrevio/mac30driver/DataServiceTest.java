/*
 * Checks two DataService dialog helpers on a bare AppCompatActivity that Robolectric builds. The
 * progress box must contain a ProgressBar once it is shown, and showAlert must display its message
 * and pass the pressed button to its callback.
 */
package com.melrevio.mac30driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    private AppCompatActivity screen() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void processBoxShowsTheLoadingLayout() {
        // false is passed for the flag that MsgActivity and the other screens set to true.
        AlertDialog box = DataService.getProcessBox(screen(), false);
        box.show();
        assertTrue(box.isShowing());
        assertNotNull(TestApp.find(box.getWindow().getDecorView(), ProgressBar.class));
    }

    @Test
    public void showAlertAnswersWithTheButtonPressed() {
        List<Integer> answers = new ArrayList<>();
        DataService.showAlert(screen(), "عنوان", "متن پیام", "بله", "خیر", 0, answers::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("متن پیام", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper delivers any posted callback before the check; the negative
        // button must report 2.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(2), answers);
    }
}
