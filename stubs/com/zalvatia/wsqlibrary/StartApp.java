/*
 * Runs one session: grants the permission by hand, lists the formats, optionally opens a file,
 * then saves when both format and save are set, idling the main looper before each printout.
 */
package com.zalvatia.wsqlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: runs MainActivity under Robolectric and does the host's part only (the user's
 * "Allow", the picker and the creator answered by DocumentPicker), printing what the user sees.
 * mvn -q test -Dtest=StartApp [-Dopen=FILE [-Dwidth=W -Dheight=H]] [-Dformat=N -Dsave=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the activity's callback directly with request code 1 instead of going through a
        // system permission dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Spinner spinner = activity.findViewById(R.id.ChooseSaveImageFormatSpinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println("Format " + i + ": " + spinner.getItemAtPosition(i));
        }
        String open = System.getProperty("open");
        if (open != null) {
            ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).setText(System.getProperty("width", ""));
            ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).setText(System.getProperty("height", ""));
            activity.findViewById(R.id.OpenButton).performClick();
            DocumentPicker.answer(activity, new File(open));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("File name: " + ((TextView) activity.findViewById(R.id.filenameTextView)).getText());
            System.out.println("Width field: " + ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).getText()
                    + ", height field: " + ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).getText());
            Drawable shown = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
            Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
            System.out.println("Image shown: " + (bitmap == null ? "none" : bitmap.getWidth() + " x " + bitmap.getHeight()));
        }
        String save = System.getProperty("save");
        if (System.getProperty("format") != null && save != null) {
            spinner.setSelection(Integer.parseInt(System.getProperty("format")));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            if (!activity.findViewById(R.id.SaveButton).isEnabled()) {
                System.out.println("Save is disabled: nothing to save");
                return;
            }
            activity.findViewById(R.id.SaveButton).performClick();
            Intent creator = DocumentPicker.answer(activity, new File(save));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Suggested title: " + creator.getStringExtra(Intent.EXTRA_TITLE));
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("Bytes written: " + new File(save).length());
        }
    }
}
