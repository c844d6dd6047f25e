/*
 * Shows a full-screen dialog whose only view is an ImageView, filled by Glide from the PHOTO_PATH
 * argument. The style is set in onCreate and the view is built in onCreateView. The dialog window
 * is widened in onStart, once it exists.
 */
package dev.ralvilin.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows one photo large: a local file path or a server URL in the "PHOTO_PATH" argument.
 * Callers also pass "CAN_DELETE", always false, so this viewer offers no delete.
 */
public class PhotoViewDialogFragment extends DialogFragment {

    /**
     * No arguments are set here, yet onCreateView reads PHOTO_PATH from them, so a bundle carrying
     * it has to be set before the fragment is shown.
     */
    public static PhotoViewDialogFragment newInstance() {
        return new PhotoViewDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo is the whole content: no title bar taking space from it.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView photo = new ImageView(getContext());
        photo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER keeps the aspect ratio and fits the whole photo on the screen; the black
        // background fills the rest.
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setBackgroundColor(Color.BLACK);
        // Glide.with(this) ties the load to this fragment's lifecycle, so it stops when the
        // fragment goes.
        Glide.with(this).load(getArguments().getString("PHOTO_PATH")).into(photo);
        return photo;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A dialog wraps its content by default; stretch it so the photo is shown large.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
