/*
 * Runs MainActivity under Robolectric and works it through its buttons, spinner, text fields and
 * touch events, then checks the views, toasts and files that result. Each test starts from a
 * freshly set-up activity. The open and save helpers click a button, let DocumentPicker.answer
 * reply to the intent that the click started with a file in the temporary folder, and idle the
 * main looper so the reply is handled before anything is read back. Storage permission must be
 * granted with allow before Open starts a picker. The spinner positions choose the format: 0 WSQ,
 * 1 JP2, 2 JPC, 3 JPEG, 4 PNG, 5 WebP, 6 PPM, 7 PGM, 8 PBM, 9 uncompressed Type-8 and 10
 * compressed Type-8.
 */
package com.zalvatia.wsqlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvatia.wsqlibrary.databinding.ActivityMainBinding;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Drives MainActivity as a user would, with the picker answered by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every file a test writes or the activity saves lives here and is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so tests can recreate the activity or save its state. Afterwards activity must be
     * reassigned, because every helper reads views through that field.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its startup permission
        // request has already been made when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void allow() {
        // Without this grant a click on Open only requests the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs everything queued on the main thread, such as picker results and spinner callbacks,
        // before the test looks at views or toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A colour pattern with edges, in colours that RGB_565 keeps exactly. */
    static Bitmap pattern(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Cells 4 wide and 3 tall alternate. At x = 5, y = 2 the index is 1 + 0, which is
                // odd, so the pixel is rgb(40, 252, 32). Red steps by 8, green is 252 and blue
                // steps by 16, all of which RGB_565 holds exactly.
                boolean dark = (x / 4 + y / 3) % 2 == 0;
                bitmap.setPixel(x, y, dark ? Color.rgb(0, 0, 0) : Color.rgb(x * 8 % 256, 252, y * 16 % 256));
            }
        }
        return bitmap;
    }

    File png(String name, Bitmap bitmap) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file decodes to exactly these pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    Bitmap shown() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        // Null until an image has been shown.
        return drawable == null ? null : drawable.getBitmap();
    }

    Bitmap open(File file) {
        return open(file, DocumentPicker.class);
    }

    Bitmap open(File file, Class<? extends DocumentPicker> provider) {
        activity.findViewById(R.id.OpenButton).performClick();
        DocumentPicker.answer(activity, file, provider);
        idle();
        // When the open fails, the earlier bitmap is returned, which lets tests see that nothing
        // changed.
        return shown();
    }

    /** Selects the format, clicks Save, answers the creator with a new file; gives the title. */
    String save(int format, File file) {
        return save(format, file, DocumentPicker.class);
    }

    String save(int format, File file, Class<? extends DocumentPicker> provider) {
        ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).setSelection(format);
        // Lets the selection callback run, which shows a "Selected:" toast.
        idle();
        activity.findViewById(R.id.SaveButton).performClick();
        Intent creator = DocumentPicker.answer(activity, file, provider);
        idle();
        // Fails right here if the save did not finish.
        assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
        // The suggested title is the opened file's name with the chosen format's extension.
        return creator.getStringExtra(Intent.EXTRA_TITLE);
    }

    @Test
    public void startShowsTheScreenAndAsksForStorage() {
        int[] ids = {R.id.ChooseSaveImageFormatSpinner, R.id.ChooseSaveImageFormattextView, R.id.OpenButton,
                R.id.SaveButton, R.id.filenameLabelTextView, R.id.filenameTextView, R.id.imageHeightEditTextNumber,
                R.id.imageHeightTextView, R.id.imageView, R.id.imageWidthEditTextNumber, R.id.imageWidthTextView};
        for (int id : ids) {
            assertNotNull(activity.findViewById(id));
        }
        // One entry per save format, positions 0 to 10.
        assertEquals(11, ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).getCount());
        assertTrue(activity.findViewById(R.id.OpenButton).isEnabled());
        // Save stays disabled until an image has been opened.
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bindingGivesTheViewsAndNamesTheFirstMissingOne() {
        // inflate must find every view by its id. bind on a layout holding only the spinner must
        // fail.
        ActivityMainBinding binding = ActivityMainBinding.inflate(activity.getLayoutInflater());
        assertEquals(R.id.OpenButton, binding.OpenButton.getId());
        assertEquals(R.id.imageWidthTextView, binding.imageWidthTextView.getId());
        assertEquals(R.id.ChooseSaveImageFormatSpinner, binding.ChooseSaveImageFormatSpinner.getId());

        ConstraintLayout partial = new ConstraintLayout(activity);
        Spinner spinner = new Spinner(activity);
        spinner.setId(R.id.ChooseSaveImageFormatSpinner);
        partial.addView(spinner);
        // The spinner is present, so the error names the text view that follows it in the id list.
        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(partial));
        assertEquals("Missing required view with ID: com.zalvatia.wsqlibrary:id/ChooseSaveImageFormattextView",
                missing.getMessage());
    }

    @Test
    public void withoutPermissionOpenOnlyAsks() {
        activity.findViewById(R.id.OpenButton).performClick();
        // What the click started last is the permission request, not the document picker.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openAnAndroidImage() throws IOException {
        allow();
        // An empty text file: no decoder takes it, so Save stays disabled.
        open(folder.newFile("notes.txt")); // no decoder, so nothing to save
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
        Bitmap image = open(png("photo.png", pattern(40, 30)));
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
        assertEquals("40", ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).getText().toString());
        assertEquals("30", ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).getText().toString());
        assertEquals("photo.png", ((TextView) activity.findViewById(R.id.filenameTextView)).getText().toString());
        assertEquals("Image opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.SaveButton).isEnabled());
    }

    @Test
    public void chosenFormatNamesTheSavedFile() throws IOException {
        allow();
        // The name has two dots and only the last extension is replaced, giving scan.v2.ppm.
        open(png("scan.v2.png", pattern(8, 6)));
        ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).setSelection(6);
        idle();
        assertEquals("Selected: PPM - Portable Pixmap Format", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.SaveButton).performClick();
        assertEquals("scan.v2.ppm", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Serves each file through a named pipe, as providers that stream from the network do: reads
     * come in parts, and a saved file is whole only once the app closes its end.
     */
    public static class PipedPicker extends DocumentPicker {
        /**
         * The thread from the latest openFile call; a test joins it to learn that the copy into or
         * out of the pipe has ended.
         */
        static Thread copy;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(uri.getPath());
            File pipe = new File(file.getPath() + ".pipe");
            boolean write = mode.contains("w");
            try {
                // A pipe left from an earlier call would make mkfifo fail, so it is removed first.
                // mkfifo must exist on the host.
                pipe.delete();
                new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
            } catch (IOException | InterruptedException e) {
                throw new FileNotFoundException(e.toString());
            }
            // Opening a FIFO blocks until both ends are open, so the copy runs on its own thread.
            // For a read it feeds the file into the pipe. For a write it drains the pipe into the
            // file until the app closes its end and the copy reaches end of stream.
            copy = new Thread(() -> {
                try (InputStream in = new FileInputStream(write ? pipe : file);
                     OutputStream out = new FileOutputStream(write ? file : pipe)) {
                    in.transferTo(out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            // Daemon, so a copy whose other end never opens does not keep the test JVM running.
            copy.setDaemon(true);
            copy.start();
            // The app gets the pipe, not the file, so its stream cannot seek and its reads may
            // come back short.
            return ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test
    public void pipedProviderGetsWholeFiles() throws IOException, InterruptedException {
        allow();
        Bitmap original = open(png("photo.png", pattern(200, 160)));
        File ppm = new File(folder.getRoot(), "photo.ppm");
        save(6, ppm, PipedPicker.class);
        // The copy thread ends only after the app has closed the descriptor; after five seconds
        // the test reports the stream as left open.
        PipedPicker.copy.join(5000);
        assertFalse("the saved stream was not closed", PipedPicker.copy.isAlive());
        // 15 header bytes plus three bytes for each of the 32,000 pixels.
        assertEquals(15 + 3 * 200 * 160, ppm.length());
        // Opening another image first ensures that the next check sees the PPM and not the bitmap
        // still on screen.
        open(png("small.png", pattern(8, 6)));
        // Read back through a pipe as well, the PPM must match the original exactly, with
        // tolerance 0.
        assertPixels(original, open(ppm, PipedPicker.class), c -> c, 0);
    }

    @Test
    public void saveAsAndroidFormats() throws IOException {
        allow();
        open(png("photo.png", pattern(24, 16)));
        File jpg = new File(folder.getRoot(), "out.jpg");
        assertEquals("photo.jpg", save(3, jpg));
        // JPEG is lossy, so only the size is compared.
        Bitmap readJpg = BitmapFactory.decodeFile(jpg.getPath());
        assertEquals(24, readJpg.getWidth());
        assertEquals(16, readJpg.getHeight());
        File png = new File(folder.getRoot(), "out.png");
        assertEquals("photo.png", save(4, png));
        Bitmap readPng = BitmapFactory.decodeFile(png.getPath());
        int[] expected = new int[24 * 16];
        int[] actual = new int[24 * 16];
        shown().getPixels(expected, 0, 24, 0, 0, 24, 16);
        readPng.getPixels(actual, 0, 24, 0, 0, 24, 16);
        // PNG must give back the shown pixels exactly.
        assertArrayEquals(expected, actual);
        File webp = new File(folder.getRoot(), "out.webp");
        assertEquals("photo.webp", save(5, webp));
        // WebP only has to produce a non-empty file.
        assertTrue(webp.length() > 0);
    }

    /** Blocks of black, white, red, green, blue and yellow: colours that RGB_565 keeps exactly. */
    static Bitmap blocks(int width, int height) {
        int[] palette = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index cycles through the six colours every 4 columns and 3 rows. Black, red,
                // green and blue have channel means below 128 (red is 85), and white and yellow
                // are above it (yellow is 170).
                bitmap.setPixel(x, y, palette[(x / 4 + y / 3) % palette.length]);
            }
        }
        return bitmap;
    }

    static int mean(int color) {
        // Integer average of the three colour channels; alpha is left out.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /** Asserts each pixel's channels are within tolerance of what expected gives for the original. */
    static void assertPixels(Bitmap original, Bitmap actual, java.util.function.IntUnaryOperator expected, int tolerance) {
        assertEquals(original.getWidth(), actual.getWidth());
        assertEquals(original.getHeight(), actual.getHeight());
        for (int y = 0; y < original.getHeight(); y++) {
            for (int x = 0; x < original.getWidth(); x++) {
                int want = expected.applyAsInt(original.getPixel(x, y));
                int got = actual.getPixel(x, y);
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int difference = Math.abs(((want >> shift) & 0xff) - ((got >> shift) & 0xff));
                    assertTrue("pixel " + x + "," + y + ": " + Integer.toHexString(got) + " for " + Integer.toHexString(want),
                            difference <= tolerance);
                }
            }
        }
    }

    @Test
    public void saveAsLibraryFormatsAndOpenAgain() throws IOException {
        allow();
        File source = png("sign.png", blocks(37, 24));
        Bitmap original = open(source);
        // What each reduced format should give: PBM and Type-8 keep one bit, PGM keeps the channel
        // mean, and the colour formats keep the pixel.
        java.util.function.IntUnaryOperator bilevel = c -> mean(c) < 128 ? Color.BLACK : Color.WHITE;
        java.util.function.IntUnaryOperator gray = c -> Color.rgb(mean(c), mean(c), mean(c));
        java.util.function.IntUnaryOperator same = c -> c;
        // Each case gives the spinner position, the extension of the saved title and the expected
        // pixel mapping; tolerance 4 allows small differences on reopening.
        Object[][] cases = {{1, "jp2", same}, {2, "jpc", same}, {6, "ppm", same}, {7, "pgm", gray},
                {8, "pbm", bilevel}, {9, "bin", bilevel}, {10, "bin", bilevel}};
        for (Object[] c : cases) {
            File saved = new File(folder.getRoot(), "saved" + c[0] + "." + c[1]);
            assertEquals("sign." + c[1], save((Integer) c[0], saved));
            assertPixels(original, open(saved), (java.util.function.IntUnaryOperator) c[2], 4);
            // Reopening the source makes the next save start from the colour image, not from the
            // reduced one just shown.
            open(source);
        }
        // The compressed field is shorter than the bit image, so opening picks the G4 decoder.
        assertTrue(new File(folder.getRoot(), "saved10.bin").length() < 40 / 8 * 24);
        // 37 pixels round up to 5 bytes a row, times 24 rows, so the uncompressed field is 120
        // bytes.
        assertEquals(40 / 8 * 24, new File(folder.getRoot(), "saved9.bin").length());
    }

    @Test
    public void saveAsWsqAndOpenAgain() throws IOException {
        allow();
        Bitmap ridges = Bitmap.createBitmap(160, 128, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 160; x++) {
                // Rings nine pixels apart around (80, 75), with gray values in 50..230.
                int v = (int) (140 + 90 * Math.sin(2 * Math.PI * Math.hypot(x - 80, y - 75) / 9));
                ridges.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        Bitmap original = open(png("finger.png", ridges));
        File wsq = new File(folder.getRoot(), "finger.wsq");
        // WSQ is lossy, so the reopened image is judged by the mean absolute error of channel
        // means, which must stay below 8.
        assertEquals("finger.wsq", save(0, wsq));
        Bitmap reopened = open(wsq);
        // Opening the WSQ file sets the width field to 160.
        assertEquals("160", ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).getText().toString());
        long error = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 160; x++) {
                error += Math.abs(mean(original.getPixel(x, y)) - mean(reopened.getPixel(x, y)));
            }
        }
        assertTrue(error / (160 * 128) < 8);
    }

    @Test
    public void type8WithoutWidthLeavesTheLastImage() throws IOException {
        allow();
        Bitmap before = open(png("photo.png", pattern(8, 8)));
        ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).setText("");
        // The 16 zero bytes hold no dimensions, and with the width field empty they cannot become
        // an image: the earlier bitmap stays shown and no other toast replaces "Image opened.".
        File bin = folder.newFile("sign.bin");
        java.nio.file.Files.write(bin.toPath(), new byte[16]);
        assertEquals(before, open(bin));
        assertEquals("Image opened.", ShadowToast.getTextOfLatestToast());
    }

    private static MotionEvent pinch(long downTime, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers sit on one horizontal line, a span apart, centred at x = 6000.
            coords[i].x = 6000 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 500;
        }
        // Two pointers at the current event time; every event of one gesture shares downTime.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomScalesWithinLimits() {
        long down = SystemClock.uptimeMillis();
        // The second finger goes down at a 400-pixel span, with pointer index 1 packed into the
        // action.
        activity.onTouchEvent(pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400));
        activity.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 500)); // the gesture begins
        activity.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 1000));
        ImageView image = activity.findViewById(R.id.imageView);
        // The span went from 500 to 1000, a scale of 2 on both axes.
        assertEquals(2f, image.getScaleX(), 0.01f);
        assertEquals(2f, image.getScaleY(), 0.01f);
        activity.onTouchEvent(pinch(down, MotionEvent.ACTION_MOVE, 10000)); // 20, clamped
        // The upper limit is 10.
        assertEquals(10f, image.getScaleX(), 0.001f);
    }

    @Test
    public void recreationKeepsTheImageAndSaveWorks() throws IOException {
        allow();
        open(png("photo.png", pattern(20, 10)));
        // Recreation, as on a rotation, must keep the image and the enabled Save button.
        controller.recreate();
        activity = controller.get();
        assertEquals(20, shown().getWidth());
        assertTrue(activity.findViewById(R.id.SaveButton).isEnabled());
        File out = new File(folder.getRoot(), "again.png");
        assertEquals("photo.png", save(4, out));
        assertEquals(20, BitmapFactory.decodeFile(out.getPath()).getWidth());
        // After the process is gone the image is too, and Save waits for another open.
        Bundle state = new Bundle();
        // Only what this bundle holds reaches the activity that is built from it.
        controller.saveInstanceState(state);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
    }
}
