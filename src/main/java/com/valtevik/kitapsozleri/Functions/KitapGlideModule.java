/*
 * Empty AppGlideModule whose annotation lets Glide generate its application-level API.
 */
package com.valtevik.kitapsozleri.Functions;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class KitapGlideModule extends AppGlideModule {
}
