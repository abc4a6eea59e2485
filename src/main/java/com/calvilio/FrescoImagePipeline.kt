/*
 * Builds a custom Fresco configuration once per process. It sets up two disk caches with separate
 * size caps and directories, a bitmap memory cache sized from the heap, and network loading
 * through the OkHttp client that React Native's OkHttpClientProvider creates. The initialized flag
 * is set only after Fresco.initialize returns, so a failed attempt leaves it false and a later
 * call tries again. Any Throwable thrown while building or installing the config is caught and
 * logged, and startup continues.
 */
package com.calvilio

import android.app.Application
import android.util.Log
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import java.util.concurrent.TimeUnit

/**
 * Tunes the Fresco image pipeline; on failure React Native's default setup is kept.
 *
 * - Disk: cache caps of ~256MB (main) / ~64MB (small), with index populated at startup.
 * - Bitmap memory: a quarter of the max heap, capped at ~96MB, so decoded posters stay
 *   resident in RAM within a session.
 * - Downsample AUTO: decode at the target view size.
 */
object FrescoImagePipeline {
    private const val TAG = "FrescoImagePipeline"

    /**
     * Bytes per megabyte, so every size below is a Long byte count; e.g. MAIN_DISK_MAX is 256 *
     * 1,048,576 = 268,435,456.
     */
    private const val MB = 1024L * 1024L

    /**
     * The main cache cap drops from 256 to 160 to 64 MB as the device reports low and then very
     * low free disk space.
     */
    private const val MAIN_DISK_MAX = 256L * MB
    private const val MAIN_DISK_LOW = 160L * MB
    private const val MAIN_DISK_VERY_LOW = 64L * MB

    private const val SMALL_DISK_MAX = 64L * MB
    private const val SMALL_DISK_LOW = 40L * MB
    private const val SMALL_DISK_VERY_LOW = 16L * MB

    private const val BITMAP_MEM_CAP = 96L * MB

    @Volatile
    private var initialized = false

    @JvmStatic
    fun initialize(app: Application) {
        if (initialized) return
        try {
            val mainDiskConfig = DiskCacheConfig.newBuilder(app)
                .setMaxCacheSize(MAIN_DISK_MAX)
                .setMaxCacheSizeOnLowDiskSpace(MAIN_DISK_LOW)
                .setMaxCacheSizeOnVeryLowDiskSpace(MAIN_DISK_VERY_LOW)
                .setIndexPopulateAtStartupEnabled(true)
                .build()

            val smallDiskConfig = DiskCacheConfig.newBuilder(app)
                .setBaseDirectoryName("rivo_image_cache_small")
                .setMaxCacheSize(SMALL_DISK_MAX)
                .setMaxCacheSizeOnLowDiskSpace(SMALL_DISK_LOW)
                .setMaxCacheSizeOnVeryLowDiskSpace(SMALL_DISK_VERY_LOW)
                .setIndexPopulateAtStartupEnabled(true)
                .build()

            // A quarter of the heap, at most 96 MB. E.g. a 512 MB heap gives 128 MB, which is
            // capped to 100,663,296 bytes, while a 256 MB heap gives 67,108,864. The cap keeps the
            // value inside Int range before toInt().
            val dynamicMem = (Runtime.getRuntime().maxMemory() / 4).coerceAtMost(BITMAP_MEM_CAP).toInt()
            // The arguments in order are: total cache bytes, at most 256 entries, no separate
            // limit on the eviction queue's size or count, one bitmap may fill the whole cache,
            // and the supplier is re-read every 2 minutes.
            val memoryCacheParams = MemoryCacheParams(
                dynamicMem,
                256,
                Int.MAX_VALUE,
                Int.MAX_VALUE,
                dynamicMem,
                TimeUnit.MINUTES.toMillis(2),
            )

            // The supplier lambda always returns the same params object, so the periodic re-reads
            // never change the limits.
            val config = OkHttpImagePipelineConfigFactory.newBuilder(app, OkHttpClientProvider.createClient())
                .setMainDiskCacheConfig(mainDiskConfig)
                .setSmallImageDiskCacheConfig(smallDiskConfig)
                .setBitmapMemoryCacheParamsSupplier { memoryCacheParams }
                .setDownsampleMode(DownsampleMode.AUTO)
                .build()

            Fresco.initialize(app, config)
            ImagePipelineFactory.forceSingleInstance()
            // Set last, so the guard only skips calls after a complete, successful setup.
            initialized = true
        } catch (t: Throwable) {
            Log.w(TAG, "Custom Fresco init failed; using RN default", t)
        }
    }
}
