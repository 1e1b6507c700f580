/*
 * Loads icons and thumbnails for file entries off the calling thread. Each entry is keyed by a
 * string whose first character is a type digit; for types 4 and 5 the rest of the string is a file
 * path. loadDrawable answers from a soft-reference cache when it can. Otherwise it starts a worker
 * that waits for a slot from thread_control, builds the drawable with loadImage, caches it, and
 * posts it through a Handler to the ImageCallback. The slot is released only after the message is
 * sent, so the counter and video flag in thread_control are the state all workers share.
 */
package cn.talvirix.fof.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import cn.talvirix.fof.R;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {  
	//线程控制与缩略图生成控制设置：不同类型文件的缩略图线程和视频文件的缩略图连接个数的控制，防止程序止卡没响应等异常情况发生
	private int max_thread=10;//最大缩略图的线程数，同个线程控制一类，Text，image，apk…
	private int current_thread=0;
	/**
	 * Set while a type-5 thumbnail is being made, so at most one video decode runs at once.
	 */
	private boolean video_decode=false;//视频只允许做一个
    /**
     * Soft references let the system reclaim drawables under memory pressure; a cleared entry
     * counts as a miss and is loaded again.
     */
    private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();  

    
    /**
     * With manner 0 the caller asks for a slot and gets false when none is free; any other manner
     * releases the slot. Type 4 counts up to max_thread, so an eleventh concurrent image worker
     * gets false until one finishes. Type 5 uses the single flag, and every other type gets true
     * and holds nothing. The method is synchronized so each check and its update happen together.
     */
    private synchronized boolean thread_control(int type,int manner)//是否允许小类型的缩略图开启
    {
    	boolean result=true;
    	if(type==5)//因为video只允许现在支持API8以上的手机，而且要先销毁程序创建的Bitmap,因此只允许一个
    	{
    		if(manner==0)
    		{
    			if(!this.video_decode)
    				this.video_decode=true;
    			else
    				result=false;
    		}
    		else
    			this.video_decode=false;
    	}
    	else if(type==4) //对最大的线程控制
        {
    		if(manner==0)
    		{
		    	if(this.current_thread<this.max_thread)
		    	{
		    		this.current_thread+=1;
		    	}
		    	else
		    		result=false;
    		}
    		else
    			this.current_thread-=1;
        }
    	return result;
    }
    
    public Drawable loadDrawable(final Context ctx,final String type,final ImageCallback imageCallback) {  
        
    	// The key may be present while its referent has been cleared, so the null check below
    	// decides whether this is a hit.
    	if (imageCache.containsKey(type)) {  
            SoftReference<Drawable> softReference = imageCache.get(type);  
            Drawable cached=softReference.get();
            if(cached!=null)
            	return cached;
        }  
    	// Created on the calling thread, so it delivers to that thread's Looper; loadDrawable must
    	// therefore run on a thread that has one, such as the UI thread.
    	final Handler handler = new Handler() {
    		public void handleMessage(Message message) {
    			imageCallback.imageLoaded((Drawable) message.obj, type);
    		}
    	};
        new Thread() {
        	public void run() {
        		// The first character must be a digit; otherwise parseInt throws inside the worker
        		// and no callback is made.
        		int type_code= Integer.parseInt(type.substring(0,1));
        		// Polls every half second until admitted; an interrupt is only logged and the
        		// waiting continues.
        		while(!thread_control(type_code,0))//对线程排队
        		{
        			try {
        				Thread.sleep(500);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        		}
        		//对视频的线程控制
        		if(type.startsWith("5") )
        			if(Integer.parseInt(android.os.Build.VERSION.SDK)>= 8)
        				//保证一个线程对视频文件进行缩略图生成
        			{
        				video_decode=true;
        			}
        		Drawable drawable = loadImage(ctx,type);
        		// Cached before delivery, so a later call with the same key returns this drawable
        		// directly.
        		imageCache.put(type, new SoftReference<Drawable>(drawable));  
        		Message message = handler.obtainMessage(0, drawable);  
        		handler.sendMessage(message);
        		
        		if(type.startsWith("5"))
        			if(Integer.parseInt(android.os.Build.VERSION.SDK)>= 8)
        		{
        			video_decode=false;
        		}
        			
        		// Release comes after delivery; manner 1 frees the image slot or clears the video
        		// flag.
        		thread_control(type_code,1);
        	}  
        }.start();  
        // Null tells the caller that the drawable will arrive later through imageCallback.
        return null;  
    }  
   
    /**
     * Builds the drawable synchronously; types 1, 2 and 3 and unknown prefixes all get the generic
     * file_unknown resource.
     */
    public static Drawable loadImage(Context ctx,String type) {  
    	Drawable drawable=null;
    	
    	if(type.startsWith("1"))//Text
    	{
    		drawable =ctx.getResources().getDrawable(R.drawable.file_unknown);//Text
    	}
    	else if(type.startsWith("2"))//APP
    	{
    		drawable =ctx.getResources().getDrawable(R.drawable.file_unknown);//APP

    	}
    	else if(type.startsWith("3"))//AUDIO
    	{
    		drawable =ctx.getResources().getDrawable(R.drawable.file_unknown);//AUDIO
    	}
    	else if(type.startsWith("4"))//图片缩略图
    	{
    		try{
    		 BitmapFactory.Options opts = new BitmapFactory.Options();
    		 opts.inSampleSize=160;
    		 
    	     // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the
    	     // size is known before the sample factor is chosen.
    	     opts.inJustDecodeBounds = true;
    	     BitmapFactory.decodeFile(type.substring(1), opts);

    	     opts.inJustDecodeBounds = false;

    	     // zoom is the larger side and at least 1, so non-positive sizes fall back to 1. For a
    	     // 1024x768 image zoom is 1024 and inSampleSize becomes 2048; a 1x1 image keeps 1.
    	     int zoom = (opts.outWidth > opts.outHeight ? (opts.outWidth > 1 ? opts.outWidth
    	                 : 1) : (opts.outHeight > 1 ? opts.outHeight : 1));
    	   
    	     int tar=1;
    	     if(zoom>1)
    	    	 tar=zoom*2;
    	     opts.inSampleSize = tar;
    	 
    	     Bitmap bm = BitmapFactory.decodeFile(type.substring(1), opts);
			 drawable =new BitmapDrawable(bm);
			}
    		catch (java.lang.OutOfMemoryError e) {
    	          e.printStackTrace();
    	          drawable=ctx.getResources().getDrawable(R.drawable.file_unknown);
    	        }
    	}
    	else if(type.startsWith("5"))//视频缩略图
    	{
    		// Build.VERSION.SDK is a string and is parsed here; below 8 the generic icon is used
    		// instead of ThumbnailUtils.
    		if(Integer.parseInt(android.os.Build.VERSION.SDK)>= 8)
    			drawable =new BitmapDrawable(
						 ThumbnailUtils.createVideoThumbnail(type.substring(1), MediaStore.Images.Thumbnails.MICRO_KIND));
    		else
    			drawable =ctx.getResources().getDrawable(R.drawable.file_unknown);
    	}
    	else
    	{
    		drawable =ctx.getResources().getDrawable(R.drawable.file_unknown);
    	}
        return drawable;  
    } 
    
    /**
     * Receives the drawable and the same key string that was passed to loadDrawable.
     */
    public interface ImageCallback {  
        public void imageLoaded(Drawable imageDrawable,String imageUrl);  
    } 
    
}
