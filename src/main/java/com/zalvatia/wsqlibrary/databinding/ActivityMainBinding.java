/*
 * Binds the widgets of the main activity layout to one object, so callers reach each one through a
 * typed field instead of looking up IDs themselves. Callers either inflate the layout through one
 * of the two inflate methods, which both end in bind, or pass an already inflated root straight to
 * bind. bind looks up each required child by its R.id constant in a fixed order and stops at the
 * first one it cannot find, reporting that view's resource name. A successful bind yields an
 * object holding the root and eleven child views as final fields.
 */
package com.zalvatia.wsqlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalvatia.wsqlibrary.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Every public view field is set once in the constructor and is never null, because bind
     * builds an instance only after all of its lookups succeed.
     */
    public final Spinner ChooseSaveImageFormatSpinner;
    public final TextView ChooseSaveImageFormattextView;
    public final Button OpenButton;
    public final Button SaveButton;
    public final TextView filenameLabelTextView;
    public final TextView filenameTextView;
    public final EditText imageHeightEditTextNumber;
    public final TextView imageHeightTextView;
    public final ImageView imageView;
    public final EditText imageWidthEditTextNumber;
    public final TextView imageWidthTextView;
    /**
     * Root of the inflated layout, handed out only through getRoot.
     */
    private final ConstraintLayout rootView;

    /**
     * Private, so instances come only from bind, and bind calls it only once every lookup has
     * returned a non-null view.
     */
    private ActivityMainBinding(ConstraintLayout rootView, Spinner ChooseSaveImageFormatSpinner, TextView ChooseSaveImageFormattextView, Button OpenButton, Button SaveButton, TextView filenameLabelTextView, TextView filenameTextView, EditText imageHeightEditTextNumber, TextView imageHeightTextView, ImageView imageView, EditText imageWidthEditTextNumber, TextView imageWidthTextView) {
        this.rootView = rootView;
        this.ChooseSaveImageFormatSpinner = ChooseSaveImageFormatSpinner;
        this.ChooseSaveImageFormattextView = ChooseSaveImageFormattextView;
        this.OpenButton = OpenButton;
        this.SaveButton = SaveButton;
        this.filenameLabelTextView = filenameLabelTextView;
        this.filenameTextView = filenameTextView;
        this.imageHeightEditTextNumber = imageHeightEditTextNumber;
        this.imageHeightTextView = imageHeightTextView;
        this.imageView = imageView;
        this.imageWidthEditTextNumber = imageWidthEditTextNumber;
        this.imageWidthTextView = imageWidthTextView;
    }

    /**
     * Narrows the View return type of the ViewBinding interface to ConstraintLayout, the root type
     * that bind casts to.
     */
    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the root's layout params are not resolved
     * against any container.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, and attaching is done by hand below, so the
        // root is added to parent at most once; when attachToParent is true, parent must be
        // non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * One id variable is reused for every lookup, so when a lookup fails id still holds the
     * missing view's ID for the message below; for example, if OpenButton is absent, the nested
     * ifs fall through with id equal to R.id.OpenButton.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.ChooseSaveImageFormatSpinner;
        Spinner ChooseSaveImageFormatSpinner = ViewBindings.findChildViewById(rootView, id);
        if (ChooseSaveImageFormatSpinner != null) {
            id = R.id.ChooseSaveImageFormattextView;
            TextView ChooseSaveImageFormattextView = ViewBindings.findChildViewById(rootView, id);
            if (ChooseSaveImageFormattextView != null) {
                id = R.id.OpenButton;
                Button OpenButton = ViewBindings.findChildViewById(rootView, id);
                if (OpenButton != null) {
                    id = R.id.SaveButton;
                    Button SaveButton = ViewBindings.findChildViewById(rootView, id);
                    if (SaveButton != null) {
                        id = R.id.filenameLabelTextView;
                        TextView filenameLabelTextView = ViewBindings.findChildViewById(rootView, id);
                        if (filenameLabelTextView != null) {
                            id = R.id.filenameTextView;
                            TextView filenameTextView = ViewBindings.findChildViewById(rootView, id);
                            if (filenameTextView != null) {
                                id = R.id.imageHeightEditTextNumber;
                                EditText imageHeightEditTextNumber = ViewBindings.findChildViewById(rootView, id);
                                if (imageHeightEditTextNumber != null) {
                                    id = R.id.imageHeightTextView;
                                    TextView imageHeightTextView = ViewBindings.findChildViewById(rootView, id);
                                    if (imageHeightTextView != null) {
                                        id = R.id.imageView;
                                        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                                        if (imageView != null) {
                                            id = R.id.imageWidthEditTextNumber;
                                            EditText imageWidthEditTextNumber = ViewBindings.findChildViewById(rootView, id);
                                            if (imageWidthEditTextNumber != null) {
                                                id = R.id.imageWidthTextView;
                                                TextView imageWidthTextView = ViewBindings.findChildViewById(rootView, id);
                                                if (imageWidthTextView != null) {
                                                    // The root must be a ConstraintLayout, and each
                                                    // found view must match its declared type, or a
                                                    // ClassCastException is thrown.
                                                    return new ActivityMainBinding((ConstraintLayout) rootView, ChooseSaveImageFormatSpinner, ChooseSaveImageFormattextView, OpenButton, SaveButton, filenameLabelTextView, filenameTextView, imageHeightEditTextNumber, imageHeightTextView, imageView, imageWidthEditTextNumber, imageWidthTextView);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the integer ID into
        // its resource name, and throws Resources.NotFoundException instead if the ID is unknown
        // to these resources.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
