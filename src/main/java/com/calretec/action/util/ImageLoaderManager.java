/*
 * Sets up the Universal Image Loader singleton and loads images into views with it.
 * initImageLoader must run before displayImage, because displayImage goes through
 * ImageLoader.getInstance(), which the library only lets load after init.
 */
package com.calretec.action.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.http.CommonConfig;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageLoaderManager {  
	  
    /**
     * RGB_565 takes 2 bytes per pixel rather than 4. With both caches off, every display that uses
     * these options downloads the image again.
     */
    public static DisplayImageOptions createDisplayOptions() {  
    	return new DisplayImageOptions.Builder()
    			.bitmapConfig(Bitmap.Config.RGB_565)  // 设置图片的解码类型  
                .resetViewBeforeLoading(true)  // 设置图片在下载前是否重置，复位  
                .showImageOnLoading(R.mipmap.head_logo)  // 设置图片下载期间显示的图片  
                .cacheInMemory(false)  // 设置下载的图片是否缓存在内存中  
                .cacheOnDisk(false)  // 设置下载的图片是否缓存在SD卡中  
                .build();  
    }  
  
    /** 
     * 初始化imageloader 
     */  
    public static void initImageLoader(Context context) {  
        // Uses one worker thread at priority NORM_PRIORITY - 2 = 3 and takes the newest request
        // first (LIFO). The disk cache folder is named after the logged-in user's phone under
        // CommonConfig.ICON_DIR, so each account keeps its own cache. diskCacheExtraOptions(480,
        // 320, null) scales images to fit 480×320 before they are saved.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)  
                .threadPriority(Thread.NORM_PRIORITY - 2)  
                .denyCacheImageMultipleSizesInMemory()  
                .threadPoolSize(1)  
                .diskCacheExtraOptions(480, 320, null)  
                .memoryCache(new WeakMemoryCache())  
                .diskCacheSize(20 * 1024 * 1024)  // 设置缓存大小  
                .diskCacheFileCount(50)  // 缓存的文件数量  
                .denyCacheImageMultipleSizesInMemory()  
                .imageDownloader(new BaseImageDownloader(context))  
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())  
                .diskCache(new UnlimitedDiskCache(new File(CommonConfig.ICON_DIR + EJYApplication.getInstance().getLoginUser().getPhone())))  
                .tasksProcessingOrder(QueueProcessingType.LIFO)  
                .build();  
        ImageLoader.getInstance().init(config);  
    }  
    
    /**
     * Uses loadImage rather than binding the view, so the bitmap is set from the completion
     * callback and a failure shows load_fail. Start and cancel leave the view as it is. No options
     * are passed, so the configuration's defaults apply.
     */
    public static void displayImage(String url,final ImageView imageView){
    	ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageResource(R.mipmap.load_fail);
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }
        });
    }
}
