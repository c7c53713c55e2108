package ir.velvirex.galritro_GUI.GlideApp;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp, GlideRequests, GlideRequest and GlideOptions
 * into this package from this module.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    // Glide v3 style manifest modules are not used.
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
