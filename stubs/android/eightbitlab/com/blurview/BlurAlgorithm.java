// Stand-in for the library com.eightbitlab:blurview (BlurAlgorithm), which no registry here serves.
// Only what the app's call chain needs.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/** Blurs a bitmap for BlurView. */
public interface BlurAlgorithm {
    /** Blurs bitmap with the given radius in pixels and returns the result (may be bitmap itself). */
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
