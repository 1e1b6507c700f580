/*
 * Loads file icons off the UI thread and caches them under a key made of a one-digit type code
 * followed by a file path. loadDrawable returns a cached drawable if it is still reachable;
 * otherwise it starts a thread that waits for a decode slot from thread_control, builds the
 * drawable with loadImage, caches it and posts it to the callback through a Handler. Image decodes
 * are capped at max_thread at a time and video thumbnails run one at a time, while other codes are
 * not throttled.
 */
package cn.talvirix.fof.explorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import cn.talvirix.fof.R;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class Class_Async_Image_Loader {

	private int max_thread = 10;
	private int current_thread = 0;
	private boolean video_decode = false;
	/**
	 * Soft references let the VM reclaim cached drawables under memory pressure; a cleared entry
	 * is simply loaded again.
	 */
	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	// manner 0 acquires a decoding slot, any other value releases it;
	// images (4) share max_thread slots, videos (5) decode one at a time
	private synchronized boolean thread_control(int type, int manner) {
		// Types other than 4 and 5 are always granted.
		boolean result = true;
		if (type == 5)
			if (manner == 0) {
				if (!video_decode)
					video_decode = true;
				else
					result = false;
			} else
				video_decode = false;
		else if (type == 4)
			if (manner == 0) {
				if (current_thread < max_thread)
					current_thread++;
				else
					result = false;
			} else
				current_thread--;
		return result;
	}

	public Drawable loadDrawable(final Context ctx, final String type,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(type)) {
			SoftReference<Drawable> softReference = imageCache.get(type);
			Drawable drawable = softReference.get();
			// A cleared soft reference falls through to a fresh load.
			if (drawable != null)
				return drawable;
		}
		// The Handler binds to the calling thread's Looper, so imageLoaded runs there; called from
		// getView, that is the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, type);
			}
		};
		new Thread() {
			public void run() {
				// Only the first character is parsed, so type codes must be single digits.
				int type_code = Integer.parseInt(type.substring(0, 1));
				// Polls every 500 ms until a slot is granted.
				while (!thread_control(type_code, 0))
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				if (type.startsWith("5"))
					if (Integer.parseInt(Build.VERSION.SDK) >= 8)
						video_decode = true;
				Drawable drawable = loadImage(ctx, type);
				imageCache.put(type, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
				if (type.startsWith("5"))
					if (Integer.parseInt(Build.VERSION.SDK) >= 8)
						video_decode = false;
				// The slot is released only after the drawable has been cached and posted.
				thread_control(type_code, 1);
			}
		}.start();
		// Null means the load is in progress and the result will arrive through the callback.
		return null;
	}

	/**
	 * Picks by the first character: 0 gives the folder icon, 4 a scaled image decode, 5 a micro
	 * video thumbnail on SDK 8 and later, 6 an APK icon, and anything else the unknown icon; the
	 * rest of the key is the path.
	 */
	public static Drawable loadImage(Context ctx, String type) {
		Drawable result;
		if (type.startsWith("0")) {
			result = ctx.getResources().getDrawable(R.drawable.file_folder);
		} else if (type.startsWith("1"))
			result = ctx.getResources().getDrawable(R.drawable.file_unknown);
		else if (type.startsWith("2"))
			result = ctx.getResources().getDrawable(R.drawable.file_unknown);
		else if (type.startsWith("3"))
			result = ctx.getResources().getDrawable(R.drawable.file_unknown);
		else if (type.startsWith("4"))
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				int max_l;
				opt.inSampleSize = 160;
				// The first pass fills only outWidth and outHeight.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(type.substring(1), opt);
				opt.inJustDecodeBounds = false;
				if (opt.outWidth > opt.outHeight)
					max_l = opt.outWidth;
				else
					max_l = opt.outHeight;
				// For an 800x600 image max_l becomes 1600, which becomes the sample size; sides of
				// 1 or less give a sample size of 1.
				if (max_l > 1)
					max_l *= 2;
				else
					max_l = 1;
				opt.inSampleSize = max_l;
				Bitmap bm = BitmapFactory.decodeFile(type.substring(1), opt);
				result = new BitmapDrawable(bm);
			} catch (OutOfMemoryError er) {
				er.printStackTrace();
				result = ctx.getResources()
						.getDrawable(R.drawable.file_unknown);
			}
		else if (type.startsWith("5"))
			if (Integer.parseInt(Build.VERSION.SDK) >= 8)
				result = new BitmapDrawable(ThumbnailUtils
						.createVideoThumbnail(type.substring(1),
								MediaStore.Images.Thumbnails.MICRO_KIND));
			else
				result = ctx.getResources()
						.getDrawable(R.drawable.file_unknown);
		else if (type.startsWith("6"))
			result = Class_File_Relative.getApkIcon(ctx, type.substring(1));
		else
			result = ctx.getResources().getDrawable(R.drawable.file_unknown);
		return result;
	}

}
