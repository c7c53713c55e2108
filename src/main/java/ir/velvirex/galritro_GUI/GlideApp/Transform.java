/*
 * Glide bitmap transformation keyed on targetWidth: equals, hashCode and updateDiskCacheKey all
 * combine the class ID with the width, so results cached for different widths stay apart and equal
 * widths share them.
 */
package ir.velvirex.galritro_GUI.GlideApp;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Scales the bitmap to a fixed width and keeps its aspect ratio, ignoring the requested size.
 * For example, width 1020 and an 800x600 image give 1020x765.
 */
public class Transform extends BitmapTransformation {

    private static final String ID = "ir.velvirex.galritro_GUI.GlideApp.Transform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int targetWidth;

    public Transform(int targetWidth) {
        this.targetWidth = targetWidth;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Height comes from the source's ratio and is truncated: a 300x1000 image at width 500
        // gives 500 * 3.333 = 1666.
        int height = (int) (targetWidth * ((double) toTransform.getHeight() / toTransform.getWidth()));
        return Bitmap.createScaledBitmap(toTransform, targetWidth, height, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transform && ((Transform) o).targetWidth == targetWidth;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + targetWidth;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Four big-endian bytes of the width follow the ID bytes, matching the field that equals
        // compares.
        messageDigest.update(ByteBuffer.allocate(4).putInt(targetWidth).array());
    }
}
