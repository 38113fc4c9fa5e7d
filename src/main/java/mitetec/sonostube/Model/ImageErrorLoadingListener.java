package mitetec.sonostube.Model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import mitetec.sonostube.R;

/**
 * Keeps a placeholder in the ImageView when its image cannot be shown. Callers put the right
 * dummy_thumbnail_* in the view before displayImage; that is what the view shows when loading
 * starts, and it is put back when the load fails or the URL is empty (the loader clears the view
 * for an empty URL). A view that showed nothing gets the video placeholder. One instance serves
 * one displayImage call.
 */
public class ImageErrorLoadingListener extends SimpleImageLoadingListener {

    private Drawable placeholder = null;

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (view instanceof ImageView)
            placeholder = ((ImageView) view).getDrawable();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        showPlaceholder(view);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage == null)
            showPlaceholder(view);
    }

    private void showPlaceholder(View view) {
        if (view instanceof ImageView) {
            if (placeholder != null)
                ((ImageView) view).setImageDrawable(placeholder);
            else
                ((ImageView) view).setImageResource(R.mipmap.dummy_thumbnail_video);
        }
    }
}
