/*
 * Loads coupon images into image views away from the UI thread, trying a memory cache, then a
 * cache file, then an HTTP download, with both caches keyed by the param's thumbnail GUID.
 * DisplayImage must run on the UI thread, because a memory hit sets the view at once; a miss
 * records the wanted GUID and submits a task to a thread pool. The task reads or downloads the
 * image, hands it to the memory cache and posts it back through the view's activity. The recorded
 * GUID is compared before loading, after loading and just before painting, so a task whose view
 * now wants another GUID ends without painting.
 */
package com.brirolor.mrlife.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.brirolor.mrlife.util.DownCouponThumbParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader3 {	
	private static final String TAG = "nti debug log";
	
    MemoryCache memoryCache = new MemoryCache ();
    FileCache fileCache;
    /**
     * Holds the GUID each view wants now. Weak keys let discarded views drop out, and the
     * synchronized wrapper is needed because the UI thread writes while workers read.
     */
    private Map<ImageView, String> mapImgViews = Collections.synchronizedMap(
    		new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
     
    public ImageLoader3(Context context){
        fileCache = new FileCache(context);
        // At most five loads run at once; any further requests wait in the pool's queue.
        executorService= Executors.newFixedThreadPool(5);
    }    
    
    public void DisplayImage(ImageView imageView, DownCouponThumbParam param)
    {
    	String guid = param.getThumbnailGUID();
    	// A null or empty GUID clears the view and forgets its recorded GUID, so that no pending
    	// load paints it.
    	if (guid == null || guid.equals("")) {
    		mapImgViews.remove(imageView);
    		imageView.setImageDrawable(null);
    		return;
    	}
    	
        // Recording before the cache lookup makes any older task for this view fail its reuse
        // check, so it cannot replace this image.
        mapImgViews.put(imageView, guid);
        
        Bitmap bitmap = memoryCache.get(guid);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
        {
            queuePhoto(param, imageView);
        }
    }
        
    private void queuePhoto(DownCouponThumbParam param, ImageView imageView)
    {
        PhotoToLoad photoToLoad = new PhotoToLoad(param, imageView);
        executorService.submit(new PhotosLoaderRunnable(photoToLoad));
    }
    
    /**
     * Runs on a worker thread. decodeFile returns null for a missing or undecodable cache file,
     * and only then is the image downloaded into that file.
     */
    private Bitmap getBitmap(DownCouponThumbParam param) 
    {
        File f=fileCache.getFile(param.getThumbnailGUID());
        
        //from SD cache
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;
        
        //from web
        Bitmap bitmap = downloadThumbnail(f, param);
        
        return bitmap;
    }
    
    /**
     * Copies in 1024-byte chunks and closes both streams; a failed read or write is thrown.
     */
    public void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        try {
            byte[] bytes = new byte[1024];
            for (;;) {
                // read may return fewer than 1024 bytes and gives -1 only at end of stream, so a
                // 2500-byte body goes out as 1024, 1024 and 452.
                int count=is.read(bytes, 0, 1024);
                if (count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        }
        finally {
            is.close();
            os.close();
        }
    }
    
    //decodes the cached image file at full size
    private Bitmap decodeFile(File f){
        try {
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.inSampleSize = 1;
            // A missing file throws FileNotFoundException, caught below as an IOException, so a
            // cache miss returns null.
            FileInputStream is = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            
            return bitmap;
            
        } catch (IOException e) {}
        
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public DownCouponThumbParam param;
        public ImageView imageView;
        
        public PhotoToLoad(DownCouponThumbParam param, ImageView i)
        {
            this.param = param;
            imageView = i;
        }
    }
    
    class PhotosLoaderRunnable implements Runnable {
        PhotoToLoad photoToLoad;
        
        PhotosLoaderRunnable(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            // Skips the work if the view was rebound or cleared while this task waited in the
            // queue.
            if(imageViewReused(photoToLoad))
                return;
            String guid = photoToLoad.param.getThumbnailGUID();
            Bitmap bmp = getBitmap(photoToLoad.param);
            memoryCache.put(guid, bmp);
            // Checked again since the row may have been recycled while the image was read or
            // downloaded.
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayRunnable bdr = new BitmapDisplayRunnable(bmp, photoToLoad);
            // The view's context must be an Activity to reach the UI thread; a view on another
            // context fails this cast.
            Activity a = (Activity)photoToLoad.imageView.getContext();            
            a.runOnUiThread(bdr);
        }
    }
    
    /**
     * True means stale: the view has no recorded GUID, or it now wants a different one.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
    	String tag = mapImgViews.get(photoToLoad.imageView);
        if(tag == null || !tag.equals(photoToLoad.param.getThumbnailGUID()))
            return true;
        return false;
    }
  
    //Used to display bitmap in the UI thread
    class BitmapDisplayRunnable implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayRunnable(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run()
        {
            // A final check on the UI thread covers a rebind between posting and running; a null
            // bitmap leaves the view as it was.
            if(imageViewReused(photoToLoad))
                return;
            if(bitmap!=null)
            	photoToLoad.imageView.setImageBitmap(bitmap);
        }
    }

    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }
    
    public Bitmap downloadThumbnail(File f, DownCouponThumbParam param) 
    {  
        Bitmap b = null;
        HttpURLConnection conn = null;
        
        try {
        	StringBuilder sb = new StringBuilder(
        			"http://www.download-host.example/download.ashx?ver=1&opt=getproimg&thumb=false&id=");
        	sb.append(param.getThumbId());
			URL imageUrl = new URL(sb.toString());
	        conn = (HttpURLConnection)imageUrl.openConnection();
	        // 60000 ms gives a 60-second limit to connect and to each read.
	        conn.setConnectTimeout(60000);
	        conn.setReadTimeout(60000);
	        conn.setInstanceFollowRedirects(true);
	        InputStream is = conn.getInputStream();
	        // The body streams into the cache file and is decoded back from it, so a successful
	        // download is stored for the next request.
	        OutputStream os = new FileOutputStream(f);
	        CopyStream(is, os);
	                        
	        b = decodeFile(f);
		} catch (Exception ex) {
			// A failed or cut-off download leaves no partial file in the cache.
			f.delete();
			ex.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
        
        return b;
        
    } 
}
