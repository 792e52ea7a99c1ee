/*
 * Configures Glide for the app: a 2 MiB memory cache, a 2 MiB disk cache in the internal cache
 * directory, and circle crop by default wherever it applies.
 */
package es.syberex.allocy.core.Utils;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class MyGlideApp extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 2*1024*1024 = 2,097,152 bytes, used for both the memory and the disk cache.
        long MEMORY_CAHCE_SIZE = 2*1024*1024;
        builder.setMemoryCache(new LruResourceCache(MEMORY_CAHCE_SIZE));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, MEMORY_CAHCE_SIZE));
        builder.setDefaultRequestOptions(new RequestOptions().optionalCircleCrop());
        super.applyOptions(context, builder);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
