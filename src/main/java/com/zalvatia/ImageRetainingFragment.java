/*
 * Holds one bitmap in a view-less fragment that asks to be retained, so an activity can store its
 * image with setImage before it is recreated and read it back with getImage afterwards. The single
 * field is all the state it has.
 */
package com.zalvatia;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment without a view that is retained across configuration changes, so the image it holds
 * outlives the activity being recreated (for example on rotation).
 */
public class ImageRetainingFragment extends Fragment {

    private Bitmap image; // The image kept for the activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep this instance, and so the image, when the activity is recreated
        setRetainInstance(true);
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
