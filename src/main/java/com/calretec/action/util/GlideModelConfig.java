/*
 * Configures Glide's disk cache, memory cache, bitmap pool and decode format when the library
 * applies this module's options; registerComponents adds nothing.
 */
package com.calretec.action.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

/**
 * diskCacheSize is 100 × 1024 × 1024 = 104,857,600 bytes. memoryCacheSize casts maxMemory to int
 * before dividing, so a 256 MiB heap gives 268,435,456 / 8 = 33,554,432 bytes.
 */
public class GlideModelConfig implements GlideModule{
	// 定义缓存大小 100M
	int diskCacheSize = 1024*1024*100;
	// 内存缓存大小，取最大运行内存的 1/8
	int memoryCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// 在内部存储定义缓存区域
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));
		// 在外部存储器上指定缓存路径
		builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "iot_life/cache", diskCacheSize));
		
		// 使用 Glide 默认计算的内存缓存和图片池大小
		MemorySizeCalculator calculator = new MemorySizeCalculator(context);
		int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
		int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
		builder.setMemoryCache(new LruResourceCache(defaultMemoryCacheSize));
		builder.setBitmapPool(new LruBitmapPool(defaultBitmapPoolSize));

		// 设置程序运行默认指定大小
		builder.setMemoryCache(new LruResourceCache(memoryCacheSize));
		// The same one-eighth-of-heap figure sizes both the memory cache and the bitmap pool, so
		// together they may take up to a quarter of the heap.
		builder.setBitmapPool(new LruBitmapPool(memoryCacheSize));

		// 先设为 ARGB_8888，随后被 RGB_565 覆盖
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
		builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {

	}
}
