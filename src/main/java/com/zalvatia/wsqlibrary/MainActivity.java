package com.zalvatia.wsqlibrary;

import static android.graphics.Color.rgb;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.zalvatia.ImageRetainingFragment;
import com.zalvatia.WSQlib;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads an image from a document Uri, decodes it with WSQlib or BitmapFactory and shows it. On
 * save, it re-encodes the displayed bitmap in the format chosen in the spinner.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    // TAG used to track this activity
    private static final String TAG = MainActivity.class.getSimpleName();

    // TAG used for storing the ImageRetainingFragment class that keeps the image of this activity
    private static final String FRAGMENT_NAME = "imageFragment";

    // Download folder on primary storage, where the document picker and creator start
    private static final Uri DOWNLOADS_FOLDER = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS);

    // ImageRetainingFragment class object used to save images
    private static ImageRetainingFragment imageRetainingFragment = null;

    WSQlib WSQlibrary; // Object of the library

    /**
     * Null until the spinner reports its first selection; after that it holds a position from 0 to
     * 10.
     */
    private Integer save_image_format_int; // Integer value of the index of the spinner image format

    ImageView img; // Part of view where images are displayed

    // File extensions
    String wsq_image_format = "wsq";            // WSQ file extension
    String jp2_image_format = "jp2";            // JP2 file extension
    String jpc_image_format = "jpc";            // JPC file extension
    String pbm_image_format = "pbm";            // PBM file extension
    String pgm_image_format = "pgm";            // PGM file extension
    String ppm_image_format = "ppm";            // PPM file extension
    String type8_signature_image_format = "bin";  // type 8 signature file extension

    String bmp_image_format = "bmp";      // BMP file extension
    String gif_image_format = "gif";      // GIF file extension
    String jpg_image_format = "jpg";      // JPG file extension
    String png_image_format = "png";      // PNG file extension
    String webp_image_format = "webp";     // WEBP file extension
    String heic_image_format = "heic";      // HEIC file extension
    String heif_image_format = "heif";      // HEIF file extension

    String input_filename;             // Variable that holds the name of the selected loaded file
    String output_filename;            // Variable that holds the name of the saved file name

    String comment_text; // Optional comment stored at WSQ header field

    double bitrate; // Variable for hodling bitrate of the compression

    int ppi; // Variable for hodling pixels-per-inch (PPI) of the resolution

    int width; // Variable for the width of the image

    int height; // Variable for the height of the image

    /**
     * width * height, the length of one colour plane.
     */
    int number_of_pixels;

    /**
     * Start offset of the third, blue, plane in planar RGB buffers.
     */
    int number_of_pixels_x_2;

    byte[] wsq_encoded_data_stream; // Variable that holds the WSQ encoded bytes

    byte[] jp2_encoded_data_stream; // Variable that holds the JP2 encoded bytes

    byte[] jpc_encoded_data_stream; // Variable that holds the JPC encoded bytes

    byte[] pbm_encoded_data_stream; // Variable that holds the PBM encoded bytes

    byte[] pgm_encoded_data_stream; // Variable that holds the PGM encoded bytes

    byte[] ppm_encoded_data_stream; // Variable that holds the PPM encoded bytes

    byte[] type8_encoded_uncompressed_data_stream; // Variable that holds the type 8 signature uncompressed encoded bytes

    byte[] type8_encoded_compressed_data_stream; // Variable that holds the type 8 signature compressed encoded bytes

    byte[] input_encoded_data_stream; // bytes at loaded input file

    byte[] wsq_decoded_data_stream; // Variable that holds the WSQ decoded bytes

    byte[] jp2_decoded_data_stream; // Variable that holds the JP2 decoded bytes

    byte[] jpc_decoded_data_stream; // Variable that holds the JPC decoded bytes

    byte[] pbm_decoded_data_stream; // Variable that holds the PBM decoded bytes

    byte[] pgm_decoded_data_stream; // Variable that holds the PGM decoded bytes

    byte[] ppm_decoded_data_stream; // Variable that holds the PPM decoded bytes

    byte[] type8_decoded_uncompressed_data_stream; // Variable that holds the type 8 signature uncompressed decoded bytes

    byte[] type8_decoded_compressed_data_stream; // Variable that holds the type 8 signature compressed decoded bytes

    byte[] input_decoded_data_stream; // Raw pixel bytes passed to the encoders when saving

    /**
     * Filled by the library decoders: index 0 is width, 1 is height and 2 is ppi.
     */
    int[] imageProperties = new int[3]; // Width, height and ppi of the decoded image

    ActivityResultLauncher<Intent> loadImageActivityResultLauncher; // Launcher for the document picker used to load an image

    ActivityResultLauncher<Intent> saveImageActivityResultLauncher; // Launcher for the document creator used to save an image

    Bitmap OutputBitmap; // Variable that holds the output Bitmap image from Android API

    String outputtext; // Output text inserted to Toast

    private ScaleGestureDetector scaleGestureDetector; // Scale gesture detector when image is pinched in display
    private float mScaleFactor = 1.f; // Scale factor variable used in Scale listener and decetor

    EditText imageHeightEditText; // Text field for the image height value
    EditText imageWidthEditText; // Text field for the image width value

    int row; // Integer value for row coordinate in position in 2d array fields.
    int col; // Integer value for column coordinate in position in 2d array fields.

    Integer pixel_integer_value; // Integer value for pixel to be displayed

    Integer type8_width; // Integer value for width
    Integer type8_height; // Integer value for height

    String stringUri;

    Uri intentURI; // Variable that holds the address to the resource of the file

    String height_string; // String value for height used in text field
    String width_string; // String value for width used in text field

    Integer type8_width_remainder; // Integer value for the remainder of the width mod 8
    Integer type8_width_padded; // Integer value for width padded
    Integer number_of_pixels_padded; // Number of pixels number
    Integer type8_compression_type; // Integer value for the compression type

    TextView filenameText; // Text field where the loaded file name is desposited

    private Spinner saveImageFormat; // Spinner for pointing up to the image format desired for saving file

    @Override
    public void onClick(View v) {

        // Select activation from option field that has been clicked

        int view_id = v.getId();

        // Open and Save both return early while storage permission is still being requested.
        if (view_id == R.id.OpenButton) {         // Click on "Open image"

            if (!isStoragePermissionGranted()) return;

            onSelectOpenButton();

        } else if (view_id == R.id.SaveButton) {  // Click on "Save image"

            if (!isStoragePermissionGranted()) return;

            onSelectSaveButton();

        } else {
            outputtext = "Please select button";
            printInToast(outputtext);
            return;
        }

    }

    /**
     * Opens the system document picker for a single file of any type. The format is decided later
     * from the returned name's extension.
     */
    private void onSelectOpenButton () {

        String[] acceptedMimeTypes = new String[] {
                "application/octet-stream",
                "image/bmp",
                "image/gif",
                "image/heic",
                "image/heif",
                "image/jpeg",
                "image/png",
                "image/webp"
        };

        String mimeType = "*/*";

        Intent intent_load_image = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intent_load_image.addCategory(Intent.CATEGORY_OPENABLE);
        intent_load_image.setType(mimeType);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent_load_image.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_load_image.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS_FOLDER);

        }

        loadImageActivityResultLauncher.launch(intent_load_image);

    }

    /**
     * Builds a suggested name from the loaded file name plus the extension for the chosen spinner
     * format, then opens the document creator.
     */
    private void onSelectSaveButton () {

            // Drops only the last extension, so "a.b.png" becomes "a.b". input_filename is set
            // only by a load, and Save stays disabled until one has happened.
            if (input_filename.contains(".")) {
                output_filename = input_filename.substring(0, input_filename.lastIndexOf('.'));
            } else {
                output_filename = input_filename;
            }

            // The index tests here must follow the order of the spinner entries added in onCreate,
            // and the save callback branches on the same numbers. Inserting or reordering an entry
            // there shifts every format below it. Both Type-8 choices, 9 and 10, get the same
            // "bin" extension.
            if (save_image_format_int == 0) {        // WSQ
                output_filename = output_filename + "." + wsq_image_format;
            } else if (save_image_format_int == 1) { // JP2
                output_filename = output_filename + "." + jp2_image_format;
            } else if (save_image_format_int == 2) { // JPC
                output_filename = output_filename + "." + jpc_image_format;
            } else if (save_image_format_int == 3) { // JPG
                    output_filename = output_filename + "." + jpg_image_format;
            } else if (save_image_format_int == 4) { // PNG
                output_filename = output_filename + "." + png_image_format;
            } else if (save_image_format_int == 5) {        // WEBP or WEBP_LOSSLESS
                        output_filename = output_filename + "." + webp_image_format;
            } else if (save_image_format_int == 6) { // PPM
                output_filename = output_filename + "." + ppm_image_format;
            } else if (save_image_format_int == 7) { // PGM
                output_filename = output_filename + "." + pgm_image_format;
            } else if (save_image_format_int == 8) { // PBM
                output_filename = output_filename + "." + pbm_image_format;
            } else if (save_image_format_int == 9) { // Type 8 signature uncompressed
                output_filename = output_filename + "." + type8_signature_image_format;
            } else if (save_image_format_int == 10) { // Type 8 signature compressed
                output_filename = output_filename + "." + type8_signature_image_format;
            }
            // One generic MIME type is used for every format; the extension in the suggested title
            // is what marks the format.
            String fileMimeType = "application/octet-stream";

        Intent intent_save_image = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        intent_save_image.addCategory(Intent.CATEGORY_OPENABLE);
        intent_save_image.setType(fileMimeType);
        intent_save_image.putExtra(Intent.EXTRA_TITLE, output_filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_save_image.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DOWNLOADS_FOLDER);
        }
            saveImageActivityResultLauncher.launch(intent_save_image);

    }

    /**
     * Compares the text after the last dot, ignoring case: "scan.v2.WSQ" matches "wsq". A name
     * without a dot never matches.
     */
    private boolean CheckFileExtension(String filename, String extension) {

        if( (filename.contains(".")) && extension.equalsIgnoreCase(filename.substring(filename.lastIndexOf(".") +1)) )
        {
            return true;
        }
        return false;
    }

    /**
     * The two launchers are registered before super.onCreate, and so before the activity starts,
     * which registerForActivityResult requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Activity launches
        loadImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker returns another result code and leaves everything
                    // unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent_load_image_data = result.getData();

                        // Both buttons stay disabled while the file is read and decoded.
                        findViewById(R.id.OpenButton).setEnabled(false);
                        findViewById(R.id.SaveButton).setEnabled(false);

                        intentURI = intent_load_image_data.getData();

                        ContentResolver contentResolver = getContentResolver();

                        // The display name comes from the content resolver rather than from the
                        // Uri. It is shown to the user and also decides which decoder runs.
                        Cursor returnCursor = contentResolver.query(intentURI, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        returnCursor.moveToFirst();
                        input_filename = returnCursor.getString(nameIndex);

                        filenameText.setText(input_filename);

                        returnCursor.close();

                        // Dispatch is by the extension of the display name, not by content or MIME
                        // type, and ignores case. The single | evaluates every check but gives the
                        // same result as ||.
                        if (CheckFileExtension(input_filename, bmp_image_format)  |
                                CheckFileExtension(input_filename, gif_image_format)  |
                                CheckFileExtension(input_filename, jpg_image_format)  |
                                CheckFileExtension(input_filename, png_image_format)  |
                                CheckFileExtension(input_filename, webp_image_format) |
                                CheckFileExtension(input_filename, heic_image_format) |
                                CheckFileExtension(input_filename, heif_image_format) )

                        {
                            OutputBitmap = GetBitmapFromUri(intentURI);
                            img.setImageBitmap(OutputBitmap);
                        } else if (
                                CheckFileExtension(input_filename, wsq_image_format) |
                                CheckFileExtension(input_filename, jp2_image_format) |
                                CheckFileExtension(input_filename, jpc_image_format) |
                                CheckFileExtension(input_filename, pbm_image_format) |
                                CheckFileExtension(input_filename, pgm_image_format) |
                                CheckFileExtension(input_filename, ppm_image_format) |
                                CheckFileExtension(input_filename, type8_signature_image_format) )
                        {

                          try {

                            input_encoded_data_stream = LoadBytesFromUri(intentURI);

                            if(CheckFileExtension(input_filename, wsq_image_format)) {

                                // The decoder writes width, height and ppi into imageProperties,
                                // so those values can only be read after this call.
                                wsq_decoded_data_stream = WSQlibrary.WSQ_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                // RGB_565 keeps 5 bits for red and blue and 6 for green, so gray
                                // levels are coarsened on display. The save path reads pixels back
                                // from this bitmap, so it encodes the coarsened values, and equal
                                // red, green and blue may come back slightly unequal.
                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                // WSQ decodes to one gray byte per pixel in row-major order. col
                                // wraps to the next row at width, and the same byte is used for
                                // red, green and blue.
                                for (int idx = 0; idx < wsq_decoded_data_stream.length; idx++) {

                                    OutputBitmap.setPixel(col++, row, rgb(wsq_decoded_data_stream[idx] & 0xff, wsq_decoded_data_stream[idx] & 0xff, wsq_decoded_data_stream[idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            } else if(CheckFileExtension(input_filename, jp2_image_format)) {

                                jp2_decoded_data_stream = WSQlibrary.JP2_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                // The colour decoders return planar data: all red bytes first,
                                // then all green, then all blue. So green for pixel idx sits at
                                // number_of_pixels + idx and blue at number_of_pixels_x_2 + idx.
                                // For a 4 x 3 image that is 12 pixels, offsets 12 and 24, and the
                                // buffer must hold 36 bytes.
                                number_of_pixels = width * height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                for (int idx = 0; idx < number_of_pixels; idx++) {

                                    OutputBitmap.setPixel(col++, row, rgb(jp2_decoded_data_stream[idx] & 0xff, jp2_decoded_data_stream[number_of_pixels + idx] & 0xff, jp2_decoded_data_stream[number_of_pixels_x_2 + idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            } else if(CheckFileExtension(input_filename, jpc_image_format)) {

                                jpc_decoded_data_stream = WSQlibrary.JPC_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                number_of_pixels = width * height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                for (int idx = 0; idx < number_of_pixels; idx++) {

                                    OutputBitmap.setPixel(col++, row, rgb(jpc_decoded_data_stream[idx] & 0xff, jpc_decoded_data_stream[number_of_pixels + idx] & 0xff, jpc_decoded_data_stream[number_of_pixels_x_2 + idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            }else if(CheckFileExtension(input_filename, pbm_image_format)) {

                                pbm_decoded_data_stream = WSQlibrary.PBM_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                number_of_pixels = width * height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                for (int idx = 0; idx < number_of_pixels; idx++) {

                                    // PBM decode output is read as one gray byte per pixel, like
                                    // WSQ.
                                    OutputBitmap.setPixel(col++, row, rgb(pbm_decoded_data_stream[idx] & 0xff, pbm_decoded_data_stream[idx] & 0xff, pbm_decoded_data_stream[idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            }else if(CheckFileExtension(input_filename, pgm_image_format)) {

                                pgm_decoded_data_stream = WSQlibrary.PGM_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                number_of_pixels = width * height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                for (int idx = 0; idx < number_of_pixels; idx++) {

                                    // PGM decode output is read as one gray byte per pixel, like
                                    // WSQ.
                                    OutputBitmap.setPixel(col++, row, rgb(pgm_decoded_data_stream[idx] & 0xff, pgm_decoded_data_stream[idx] & 0xff, pgm_decoded_data_stream[idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            }else if(CheckFileExtension(input_filename, ppm_image_format)) {

                                ppm_decoded_data_stream = WSQlibrary.PPM_decode_stream(input_encoded_data_stream, imageProperties);

                                width = imageProperties[0]; // Set image width value
                                height = imageProperties[1]; // Set image height value
                                ppi = imageProperties[2]; // Set image ppi value

                                number_of_pixels = width * height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                                row =0;
                                col = 0;
                                for (int idx = 0; idx < number_of_pixels; idx++) {

                                    OutputBitmap.setPixel(col++, row, rgb(ppm_decoded_data_stream[idx] & 0xff, ppm_decoded_data_stream[number_of_pixels + idx] & 0xff, ppm_decoded_data_stream[number_of_pixels_x_2 + idx] & 0xff));

                                    if (col == width) {
                                        col = 0;
                                        row++;
                                    }
                                }

                            }else if(CheckFileExtension(input_filename, type8_signature_image_format)) {

                                width_string = imageWidthEditText.getText().toString();
                                height_string = imageHeightEditText.getText().toString();

                                // parseInt throws NumberFormatException when a field is empty or
                                // not a number. The catch below absorbs it and the previous bitmap
                                // stays on screen.
                                type8_width = Integer.parseInt(width_string);
                                type8_height = Integer.parseInt(height_string);

                                // Width is rounded up to the next multiple of 8 because each row
                                // is packed one bit per pixel in whole bytes. Width 13 gives
                                // remainder 5 and padded width 16; width 16 stays 16.
                                type8_width_remainder = type8_width % 8;

                                if (type8_width_remainder == 0) {
                                    type8_width_padded = type8_width;
                                } else {
                                    type8_width_padded = type8_width + (8 - type8_width_remainder);
                                }

                                // With width 13 and height 10 this is 160 padded pixels, so an
                                // uncompressed field needs 160 / 8 = 20 bytes. The size used for
                                // this test comes only from the width and height typed into the
                                // text fields.
                                number_of_pixels_padded = type8_width_padded * type8_height;

                                // Uncompressed data holds one bit per padded pixel; anything shorter is compressed
                                if (input_encoded_data_stream.length >= number_of_pixels_padded / 8) {
                                    type8_compression_type = 0;
                                } else {
                                    type8_compression_type = 1;
                                }

                                if (type8_compression_type == 0) {
                                    type8_decoded_uncompressed_data_stream = WSQlibrary.CreateImageFromNISTType8UncompressedBinaryField(input_encoded_data_stream, type8_width, type8_height);
                                } else if (type8_compression_type == 1) {
                                    type8_decoded_compressed_data_stream = WSQlibrary.CreateImageFromNISTType8CompressedBinaryField(input_encoded_data_stream, type8_width, type8_height);
                                }

                                number_of_pixels = type8_width * type8_height;
                                number_of_pixels_x_2 = 2 * number_of_pixels;

                                // The bitmap uses the unpadded width, and the loops below wrap at
                                // type8_width, so the decoded data is read as unpadded rows of one
                                // byte per pixel.
                                OutputBitmap = Bitmap.createBitmap(type8_width, type8_height, Bitmap.Config.RGB_565);

                                row = 0;
                                col = 0;

                                // Only one of the two loops runs, chosen by the same length test
                                // that picked the decoder.
                                if (type8_compression_type == 0) {

                                    for (int idx = 0; idx < type8_decoded_uncompressed_data_stream.length; idx++) {

                                        OutputBitmap.setPixel(col++, row, rgb(type8_decoded_uncompressed_data_stream[idx] & 0xff, type8_decoded_uncompressed_data_stream[idx] & 0xff, type8_decoded_uncompressed_data_stream[idx] & 0xff));

                                        if (col == type8_width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                }

                                if (type8_compression_type == 1) {

                                    for (int idx = 0; idx < type8_decoded_compressed_data_stream.length; idx++) {

                                        OutputBitmap.setPixel(col++, row, rgb(type8_decoded_compressed_data_stream[idx] & 0xff, type8_decoded_compressed_data_stream[idx] & 0xff, type8_decoded_compressed_data_stream[idx] & 0xff));

                                        if (col == type8_width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                }

                            }

                            img.setImageBitmap(OutputBitmap);

                          } catch (Exception e) {
                              e.printStackTrace();
                          }

                        }
                        // These steps run whichever branch was taken, and also after the catch
                        // above, so the buttons disabled at the start of the callback are
                        // re-enabled.
                        imageRetainingFragment.setImage(OutputBitmap); // Kept across recreation
                        outputtext = "Image opened.";
                        printInToast(outputtext);
                        // OutputBitmap is null when no bitmap has been produced yet or Android
                        // could not decode the file. The empty catch then leaves the size fields
                        // unchanged.
                        try {
                            imageWidthEditText.setText(String.format(Locale.getDefault(), "%d",OutputBitmap.getWidth()));
                            imageHeightEditText.setText(String.format(Locale.getDefault(), "%d",OutputBitmap.getHeight()));
                        } catch (Exception e) {
                        }
                        findViewById(R.id.OpenButton).setEnabled(true);
                        findViewById(R.id.SaveButton).setEnabled(OutputBitmap != null); // Save needs an image

                    }
                });

        // Activity launches
        saveImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled save dialog writes nothing.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent_save_image_data = result.getData();
                        findViewById(R.id.OpenButton).setEnabled(false);
                        findViewById(R.id.SaveButton).setEnabled(false);

                        intentURI = intent_save_image_data.getData();

                        stringUri = intentURI.toString();

                        // Saving always works from the displayed bitmap, so every format,
                        // including re-saving a WSQ file, re-encodes the pixels as held in
                        // OutputBitmap.
                        width = OutputBitmap.getWidth();
                        height = OutputBitmap.getHeight();

                        number_of_pixels = width * height;
                        number_of_pixels_x_2 = 2 * number_of_pixels;

                        // getPixels fills one ARGB int per pixel with stride width, in the same
                        // row-major order as the load loops.
                        int[] pixels = new int[number_of_pixels];

                        OutputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        // These branch numbers are spinner positions and must match
                        // onSelectSaveButton and the order of the categories list.
                        if (save_image_format_int == 0) { // Save as WSQ

                            bitrate = 0.75; // Bitrate of 0.75 bits/pixel
                            comment_text = "Example Imaging";
                            input_decoded_data_stream = new byte[number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                // The grayscale encoders take one byte per pixel, so each pixel
                                // becomes the integer mean of its red, green and blue: 200, 100
                                // and 51 give 351 / 3 = 117. byteValue keeps the low 8 bits, so
                                // values above 127 are stored as negative bytes with the same bit
                                // pattern. Reading them back needs & 0xff, as the load loops do.
                                pixel_integer_value = (((pixels[ix] >> 16) & 0xff) + ((pixels[ix] >> 8) & 0xff) + ((pixels[ix]) & 0xff)) / 3;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                            }
                            // ppi is whatever the last library decode stored. Images opened
                            // through BitmapFactory never set it, so it is then the previous
                            // value, or 0 if nothing was decoded by the library.
                            wsq_encoded_data_stream = WSQlibrary.WSQ_encode_stream(input_decoded_data_stream, width, height, bitrate, ppi, comment_text);
                            SaveBytesToUri(wsq_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 1) { // Save as JP2

                            // Planar layout, matching what the colour decoders return: red plane,
                            // then green, then blue, each number_of_pixels long. A 2 x 2 image
                            // gives 12 bytes, with red at 0 to 3, green at 4 to 7 and blue at 8 to
                            // 11.
                            input_decoded_data_stream = new byte[3 * number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = (pixels[ix] >> 16) & 0xff;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix] >> 8) & 0xff;
                                input_decoded_data_stream[number_of_pixels + ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix]) & 0xff;
                                input_decoded_data_stream[number_of_pixels_x_2 + ix] = pixel_integer_value.byteValue();
                            }
                            jp2_encoded_data_stream = WSQlibrary.JP2_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(jp2_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 2) { // Save as JPC

                            input_decoded_data_stream = new byte[3 * number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = (pixels[ix] >> 16) & 0xff;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix] >> 8) & 0xff;
                                input_decoded_data_stream[number_of_pixels + ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix]) & 0xff;
                                input_decoded_data_stream[number_of_pixels_x_2 + ix] = pixel_integer_value.byteValue();
                            }
                            jpc_encoded_data_stream = WSQlibrary.JPC_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(jpc_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 3) { // Save as JPG

                            // 1, 2 and 3 select JPEG, PNG and WEBP in SaveImageTypeToUri.
                            SaveImageTypeToUri(OutputBitmap, intentURI, 1);

                        } else if (save_image_format_int == 4) { // Save as PNG

                            SaveImageTypeToUri(OutputBitmap, intentURI, 2);

                        } else if (save_image_format_int == 5) { // Save as WEBP, or WEBP_LOSSLESS on API 30 or higher

                            SaveImageTypeToUri(OutputBitmap, intentURI, 3);

                        } else if (save_image_format_int == 6) { // Save as PPM

                            input_decoded_data_stream = new byte[3 * number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = (pixels[ix] >> 16) & 0xff;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix] >> 8) & 0xff;
                                input_decoded_data_stream[number_of_pixels + ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix]) & 0xff;
                                input_decoded_data_stream[number_of_pixels_x_2 + ix] = pixel_integer_value.byteValue();
                            }
                            ppm_encoded_data_stream = WSQlibrary.PPM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(ppm_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 7) { // Save as PGM

                            // PGM is given the same three-plane RGB buffer as JP2, not a
                            // one-byte-per-pixel gray buffer.
                            input_decoded_data_stream = new byte[3 * number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = (pixels[ix] >> 16) & 0xff;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix] >> 8) & 0xff;
                                input_decoded_data_stream[number_of_pixels + ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix]) & 0xff;
                                input_decoded_data_stream[number_of_pixels_x_2 + ix] = pixel_integer_value.byteValue();
                            }
                            pgm_encoded_data_stream = WSQlibrary.PGM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(pgm_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 8) { // Save as PBM

                            // PBM likewise receives the three-plane RGB buffer.
                            input_decoded_data_stream = new byte[3 * number_of_pixels];
                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = (pixels[ix] >> 16) & 0xff;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix] >> 8) & 0xff;
                                input_decoded_data_stream[number_of_pixels + ix] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[ix]) & 0xff;
                                input_decoded_data_stream[number_of_pixels_x_2 + ix] = pixel_integer_value.byteValue();
                            }
                            pbm_encoded_data_stream = WSQlibrary.PBM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(pbm_encoded_data_stream, intentURI);

                        } else if (save_image_format_int == 9) { // Save as image field with uncompressed scanned binary image data presented

                            type8_width = OutputBitmap.getWidth();
                            type8_height = OutputBitmap.getHeight();

                            // The Type-8 encoders get one gray byte per pixel along with the
                            // unpadded width and height.
                            input_decoded_data_stream = new byte[number_of_pixels];

                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = ( ((pixels[ix] >> 16) & 0xff) + ((pixels[ix] >> 8) & 0xff) + ((pixels[ix]) & 0xff) ) / 3;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                            }
                            type8_encoded_uncompressed_data_stream = WSQlibrary.CreateNISTType8UncompressedBinaryFieldfromImage(input_decoded_data_stream,width,height);
                            SaveBytesToUri(type8_encoded_uncompressed_data_stream, intentURI);

                        } else if (save_image_format_int == 10) { // Save as image field with compressed (ANSI/EIA-538-1988) scanned binary image data presented

                            type8_width = OutputBitmap.getWidth();
                            type8_height = OutputBitmap.getHeight();

                            input_decoded_data_stream = new byte[number_of_pixels];

                            for (int ix = 0; ix < number_of_pixels; ix++) {
                                pixel_integer_value = ( ((pixels[ix] >> 16) & 0xff) + ((pixels[ix] >> 8) & 0xff) + ((pixels[ix]) & 0xff) ) / 3;
                                input_decoded_data_stream[ix] = pixel_integer_value.byteValue();
                            }
                            type8_encoded_compressed_data_stream = WSQlibrary.CreateNISTType8CompressedBinaryFieldfromImage(input_decoded_data_stream,width,height);
                            SaveBytesToUri(type8_encoded_compressed_data_stream, intentURI);

                        }

                        outputtext = "Image saved.";
                        printInToast(outputtext);
                        findViewById(R.id.OpenButton).setEnabled(true);
                        findViewById(R.id.SaveButton).setEnabled(true);

                    }
                });


        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Requests the permission at startup; the returned value is not used here.
        isStoragePermissionGranted();

        WSQlibrary = new WSQlib();

        findViewById(R.id.OpenButton).setOnClickListener(this);
        findViewById(R.id.SaveButton).setOnClickListener(this);
        // Save stays disabled until an image has been opened. After recreation its state comes
        // from the bundle instead.
        findViewById(R.id.SaveButton).setEnabled(false);

        imageWidthEditText = findViewById(R.id.imageWidthEditTextNumber);
        imageHeightEditText = findViewById(R.id.imageHeightEditTextNumber);

        filenameText = findViewById(R.id.filenameTextView);

        img = findViewById(R.id.imageView);
        img.setAdjustViewBounds(false);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Spinner element
        saveImageFormat = findViewById(R.id.ChooseSaveImageFormatSpinner);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // The order of these entries is the numbering used in onSelectSaveButton and the save
        // callback: position 0 is WSQ and 10 is compressed Type-8.
        categories.add("WSQ - FBI's Wavelet Scalar Quantization");
        categories.add("JP2 - JPEG-2000 Part-1");
        categories.add("JPC - JPEG-2000 Code Stream");
        categories.add("JPG - Joint Photographic Experts Group");
        categories.add("PNG - Portable Network Graphics");
        categories.add("WEBP - Web Picture");

        categories.add("PPM - Portable Pixmap Format");
        categories.add("PGM - Portable Graymap Format");
        categories.add("PBM - Portable Bitmap Format");

        categories.add("BIN - ANSI/NIST-ITL 1-2000 Type-8 signature (Uncompressed scanned binary image data)");
        categories.add("BIN - ANSI/NIST-ITL 1-2000 Type-8 signature (ANSI/EIA-538-1988 facsimile compression)");


        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        saveImageFormat.setAdapter(dataAdapter);

        saveImageFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // save_image_format_int is set only here, from the position the spinner reports. Until
            // this first runs, the field is null.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                save_image_format_int = parent.getSelectedItemPosition();
                String format_text = parent.getItemAtPosition(position).toString();
                Toast.makeText(parent.getContext(), "Selected: " + format_text, Toast.LENGTH_LONG).show();

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        initializeImageRetainingFragment();
        tryReloadImage();

        if (savedInstanceState == null) {
            comment_text = null;
        }

        // A restored Save button state overrides the disabled default set above, when the image
        // came back with it.
        if (savedInstanceState != null) {
            findViewById(R.id.SaveButton).setEnabled(savedInstanceState.getBoolean("SaveButtonEnabled", false) && OutputBitmap != null);
            input_filename = savedInstanceState.getString("input_filename");
            filenameText.setText(input_filename);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Persists the Save button's enabled state and the loaded file name; the image is not put in
     * the bundle, ImageRetainingFragment keeps it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.

        // Remember bool state of the savedInstanceState indicating if the save button is enabled or not
        savedInstanceState.putBoolean("SaveButtonEnabled", findViewById(R.id.SaveButton).isEnabled());
        savedInstanceState.putString("input_filename", input_filename); // Save suggests a name from it

        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * On API 23 and later, a missing permission starts a request and returns false, so the click
     * that triggered it does nothing. The user has to press the button again after granting.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission is granted");
                return true;
            } else {

                Log.v(TAG,"Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG,"Permission is granted");
            return true;
        }
    }

    /**
     * Only logs the outcome; it does not resume the open or save that asked for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }

    private void printInToast(String outputprinttext) {
        Toast.makeText(this, outputprinttext, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the whole document into memory, up to the end of its stream. On
     * FileNotFoundException or IOException it returns the 1-byte placeholder array, so an I/O
     * failure never yields null.
     */
    public byte[] LoadBytesFromUri(Uri _fromUri) {

        byte[] fileBytes = new byte[1];

        try {

            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(_fromUri, "r");
            if (pfd == null)
                throw new AssertionError();

            // Java arrays are indexed by int, so a file larger than Integer.MAX_VALUE bytes cannot
            // be held in one.
            if (pfd.getStatSize() > Integer.MAX_VALUE)
                throw new AssertionError();

            FileInputStream input_file_stream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);

            // Read byte format bytes from file to its end, as a pipe gives them in parts
            ByteArrayOutputStream file_bytes_stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input_file_stream.read(buffer)) != -1; ) {
                file_bytes_stream.write(buffer, 0, count);
            }
            fileBytes = file_bytes_stream.toByteArray();

            input_file_stream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return(fileBytes);

    }

    /**
     * Failures are only printed, so the caller goes on to show "Image saved." either way.
     */
    public void SaveBytesToUri(byte[] _bytes, Uri _toUri) {

        try {

            OutputStream out = getContentResolver().openOutputStream(_toUri, "w");

            out.write(_bytes);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened or BitmapFactory cannot decode it.
     */
    public Bitmap GetBitmapFromUri(Uri _fromUri) {

        Bitmap image = null;

        try {

            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(_fromUri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return(image);

    }

    /**
     * _type 1 is JPEG, 2 is PNG and 3 is WEBP; any other value writes nothing to the opened
     * stream.
     */
    public void SaveImageTypeToUri(Bitmap _bitmap, Uri _toUri, int _type) {

        try {

            OutputStream out = getContentResolver().openOutputStream(_toUri, "w");

            if(_type==1) {
                _bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if(_type==2) {
                 // PNG is lossless, and Android ignores the quality argument for it.
                 _bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } else if(_type==3) {
                // WEBP_LOSSLESS exists only from API 30. Older versions use the lossy WEBP format
                // at quality 90.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    _bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 90, out);
                } else {
                   _bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
                }
            }

            out.close();
            out.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the fragment by FRAGMENT_NAME first, so a recreated activity reuses it instead of
     * adding another.
     */
    private void initializeImageRetainingFragment() {

        // Get the FragmentManager
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Check to see if the retaining fragment already exists (via TAG)
        imageRetainingFragment = (ImageRetainingFragment) fragmentManager.findFragmentByTag(FRAGMENT_NAME);

        // If it doesn't exist, create the fragment and add it via transaction
        if (imageRetainingFragment == null) {

            imageRetainingFragment = new ImageRetainingFragment();

            fragmentManager.beginTransaction()
                            .add(imageRetainingFragment, FRAGMENT_NAME)
                            .commit();

        }

    }

    /**
     * Reload the image into the image view if it exists in imageRetainingFragment
     */
    private void tryReloadImage() {

        // Is there an ImageRetainingFragment yet?
        if (imageRetainingFragment== null) return;

        // Is there a saved image in the ImageRetainingFragment?
        Bitmap selectedImage = imageRetainingFragment.getImage();
        // Without a retained image the view is left empty.
        if (selectedImage == null) return;

        // Get the view where to reset the image
        ImageView selectedImageView = findViewById(R.id.imageView);
        // Display the retained image

        selectedImageView.setImageBitmap(selectedImage);
        OutputBitmap = selectedImage; // Save encodes the retained image again

    }

    /**
     * When activity touch the screen, let the event be examined by
     * the ScaleGestureDetector first. It examines motion events it receives by calling
     * onTouchEvent() on it. If the ScaleGestureDetector reviews events it detects as a scaling
     * gesture, it deliver scaling events to OnScaleGestureListener defined in activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // This redirects the touch event to the detector
        scaleGestureDetector.onTouchEvent(motionEvent);
        // Every touch that reaches the activity is reported as consumed.
        return true;

    }

    /**
     * Handler for scaling event/gesture.
     * onScale() will be invoked in this class as scaling events occur.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Factors multiply per event: starting at 1.0, a 1.5 pinch gives 1.5, and a further factor
         * of 8 gives 12, which is clamped to 10.
         */
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // Use multiplicative property of mScaleFactor to avoid sudden "jumps" in scale
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            // Keep the scale factor between 0.1 and 10
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            // Scale in both dimensions
            img.setScaleX(mScaleFactor);
            img.setScaleY(mScaleFactor);

            return true;

        }

    }

}
