package com.brirolor.mrlife.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.brirolor.mrlife.util.DownAdThumbParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads ad images into ImageViews off the UI thread. It tries the memory cache, then the
 * file cache, then the network.
 */
public class ImageLoader4 {	
	private static final String TAG = "nti debug log";
	
    MemoryCache memoryCache = new MemoryCache ();
    FileCache fileCache;
    /**
     * Records the last GUID asked of each view, and weak keys let discarded views drop out. A task
     * paints a view only while that view's recorded GUID still matches its own.
     */
    private Map<ImageView, String> mapImgViews = Collections.synchronizedMap(
    		new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
     
    public ImageLoader4(Context context){
        fileCache = new FileCache(context);
        // At most five loads run at once, and later requests wait in the queue.
        executorService= Executors.newFixedThreadPool(5);
    }    
    
    public void DisplayImage(ImageView imageView, DownAdThumbParam param)
    {
    	String guid = param.getThumbnailGUID();
    	// A null or empty GUID returns without touching the view or its recorded GUID.
    	if (guid == null || guid.equals(""))
    		return;
    	
        mapImgViews.put(imageView, guid);
        
        Bitmap bitmap = memoryCache.get(guid);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
        {
            queuePhoto(param, imageView);
        }
    }
        
    private void queuePhoto(DownAdThumbParam param, ImageView imageView)
    {
        PhotoToLoad photoToLoad = new PhotoToLoad(param, imageView);
        executorService.submit(new PhotosLoaderRunnable(photoToLoad));
    }
    
    private Bitmap getBitmap(DownAdThumbParam param) 
    {
        // The cache file is named by the GUID, while the download uses the thumb id.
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
     * Copies in 1024-byte chunks and closes both streams once the input ends.
     */
    public void CopyStream(InputStream is, OutputStream os)    
    {
        try {
            byte[] bytes = new byte[1024];
            for (;;) {
                int count=is.read(bytes, 0, 1024);
                if (count==-1)
                    break;
                os.write(bytes, 0, count);
            }
            is.close();
            os.close();
        }
        catch(Exception ex){}
    }
    
    //decodes the cached image file at full size
    private Bitmap decodeFile(File f){
        try {
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	// A sample size of 1 decodes every pixel. Returns null when the file is absent or is
        	// not a decodable image.
        	opts.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, opts);
            
            return bitmap;
            
        } catch (FileNotFoundException e) {}
        
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public DownAdThumbParam param;
        public ImageView imageView;
        
        public PhotoToLoad(DownAdThumbParam param, ImageView i)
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
            // Skips the work if the view was rebound before this task ran.
            if(imageViewReused(photoToLoad))
                return;
            String guid = photoToLoad.param.getThumbnailGUID();
            Bitmap bmp = getBitmap(photoToLoad.param);
            memoryCache.put(guid, bmp);
            // Checked again because the download may outlast the view's binding.
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayRunnable bdr = new BitmapDisplayRunnable(bmp, photoToLoad);
            // The view's context must be an Activity, or this cast throws.
            Activity a = (Activity)photoToLoad.imageView.getContext();            
            a.runOnUiThread(bdr);
        }
    }
    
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
            // Final check on the UI thread, since the view may be rebound while the post waits.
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
    
    public Bitmap downloadThumbnail(File f, DownAdThumbParam param) 
    {  
        Bitmap b = null;
        
        try {
        	StringBuilder sb = new StringBuilder(
        			"http://www.download-host.example/download.ashx?ver=1&opt=getadimg&thumb=false&id=");
        	sb.append(param.getThumbId());
			URL imageUrl = new URL(sb.toString());
	        HttpURLConnection conn = 
	                (HttpURLConnection)imageUrl.openConnection();
	        // 60000 ms gives a 60-second connect limit.
	        conn.setConnectTimeout(60000);
	        conn.setInstanceFollowRedirects(true);
	        InputStream is = conn.getInputStream();
	        OutputStream os = new FileOutputStream(f);
	        CopyStream(is, os);
	                        
	        b = decodeFile(f);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        
        return b;
        
    } 
}
