/*
 * Loads images into ImageViews through a memory cache, a file cache and a download, and also
 * exposes file-cache helpers and image upload. DisplayImage records the latest request for each
 * view and either sets a memory-cached bitmap at once or shows a placeholder and queues an
 * ImageFetchRunnable. The fetch reads the file cache or downloads into it, decodes with
 * downsampling, and posts a BitmapPostRunnable back through handler. Each step checks
 * viewRequests, so a view recycled for another URL never gets the older image.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public enum eImageType {
		PROFILE_IMAGE, THUMBNAIL_IMAGE, FULL_IMAGE
	}

	public MemoryCache memoryCache = new MemoryCache();
	public FileCache fileCache;

	/**
	 * Holds the latest request per view; weak keys let discarded views drop out, and the
	 * synchronized wrapper lets the UI thread and the worker share it.
	 */
	public Map<ImageView, ImageDisplayOptions> viewRequests = Collections
			.synchronizedMap(new WeakHashMap<ImageView, ImageDisplayOptions>());

	public ExecutorService executor;

	public UploadHelper uploadHelper;

	public List<File> workingFiles = new ArrayList<File>();

	/**
	 * Created when the loader is constructed, so it posts to that thread's looper, and that is
	 * where bitmaps are set on views.
	 */
	public Handler handler = new Handler();

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);

		// One worker thread, so fetches run one at a time in the order they were submitted.
		executor = Executors.newFixedThreadPool(1);

		uploadHelper = new UploadHelper(context);
	}

	public class ImageDisplayOptions {
		public String url;
		public eImageType type;
		/**
		 * Used as the decode target size for downsampling in decodeFile.
		 */
		public Integer size;
		public boolean cacheInMemory;

		public ImageDisplayOptions(String url, eImageType type, Integer size,
				boolean cacheInMemory) {
			this.url = url;
			this.type = type;
			this.size = size;
			this.cacheInMemory = cacheInMemory;
		}
	}

	public class ImageViewRequest {
		public ImageDisplayOptions options;
		public ImageView view;

		public ImageViewRequest(ImageDisplayOptions options, ImageView view) {
			this.options = options;
			this.view = view;
		}
	}

	public void DisplayImage(String url, ImageView imageView, Integer size,
			eImageType type, boolean cacheInMemory) {
		ImageDisplayOptions options = new ImageDisplayOptions(url, type, size,
				cacheInMemory);
		// Recorded before the cache check, so any fetch still running for this view's older URL
		// becomes stale right away.
		viewRequests.put(imageView, options);

		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			Log.debug("chachedImage");
			imageView.setImageBitmap(bitmap);
		} else {
			ImageViewRequest request = new ImageViewRequest(options, imageView);
			executor.submit(new ImageFetchRunnable(request));
			// When DisplayImage runs on the handler's thread, the placeholder is set before any
			// fetched bitmap can be posted.
			imageView.setImageResource(getPlaceholderResId(options.type));
		}
	}

	public final int getPlaceholderResId(eImageType type) {
		// FULL_IMAGE gives please_wait, THUMBNAIL_IMAGE gives camera, and every other type,
		// including null, gives user.
		if (type == eImageType.FULL_IMAGE) {
			return R.drawable.please_wait;
		} else if (type == eImageType.THUMBNAIL_IMAGE) {
			return R.drawable.camera;
		} else if (type == eImageType.FULL_IMAGE) {
			return R.drawable.user;
		}

		return R.drawable.user;
	}

	public class BitmapPostRunnable implements Runnable {
		public Bitmap bitmap;
		public ImageViewRequest request;

		public BitmapPostRunnable(Bitmap bitmap, ImageViewRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		public void run() {
			// Checked again on the handler's thread because the view may have been rebound while
			// the post was queued.
			if (isRequestStale(request)) {
				return;
			}

			if (bitmap != null) {
				request.view.setImageBitmap(bitmap);
			} else {
				// A failed download puts the placeholder back rather than leaving the view
				// unchanged.
				request.view.setImageResource(getPlaceholderResId(request.options.type));
			}
		}
	}

	public class ImageFetchRunnable implements Runnable {
		public ImageViewRequest request;

		public ImageFetchRunnable(ImageViewRequest request) {
			this.request = request;
		}

		public void run() {
			try {
				// Skips the download entirely if the view already asked for another URL while this
				// task waited in the queue.
				if (isRequestStale(request)) {
					return;
				}

				Bitmap bitmap = downloadBitmap(request.options.url,
						request.options.size);

				// The bitmap is cached even when the view has gone stale, so a later request for
				// this URL can hit memory.
				if (request.options.cacheInMemory) {
					memoryCache.put(request.options.url, bitmap);
				}

				if (isRequestStale(request)) {
					return;
				}

				BitmapPostRunnable bd = new BitmapPostRunnable(bitmap, request);
				handler.post(bd);

			} catch (Throwable th) {
				// Any error is only printed, and the view keeps its placeholder.
				th.printStackTrace();
			}
		}
	}

	public File getImageFromFileCache(String url) {
		return fileCache.getFile(url);
	}

	public File getTempUploadFile() {
		return fileCache.getTempUploadFile(0);
	}

	public void clearImage(String url) {
		memoryCache.remove(url);
		fileCache.removeFile(url);
	}

	public void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}

	public void clearUploadCache() {
		fileCache.clearUploadCache();
	}

	public void clearWorkingFiles() {
		workingFiles.clear();
	}

	public void addWorkingFile(File file) {
		this.workingFiles.add(file);
	}

	public List<File> getWorkingFiles() {
		return this.workingFiles;
	}

	public final Bitmap downloadBitmap(String url, Integer nearestNum) {
		Log.debug("image url: " + url);
		// The cache file is looked up from the raw URL before the spaces are encoded, so it
		// matches the key used by getImageFromFileCache and clearImage.
		File f = fileCache.getFile(url);
		url = url.replace(" ", "%20");

		// from SD cache
		Bitmap b = decodeFile(f, nearestNum);
		if (b != null)
			return b;

		// from web
		try {
			Bitmap bitmap = null;
			URL urlObj = new URL(AttachmentUtil.appendSecurityToken(url));
			HttpURLConnection conn = (HttpURLConnection) urlObj
					.openConnection();
			// Connect and read each time out after 30000 ms.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			try {
				InputStream is = conn.getInputStream();
				try {
					OutputStream os = new FileOutputStream(f);
					try {
						Utils.CopyStream(is, os, null, null);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			} finally {
				conn.disconnect();
			}
			// The downloaded file is decoded from disk, so it is now the file-cache entry for
			// later calls.
			bitmap = decodeFile(f, nearestNum);
			return bitmap;
		} catch (Throwable ex) {
			ex.printStackTrace();
			// On running out of memory the memory cache is emptied to free space, and null is
			// returned.
			if (ex instanceof OutOfMemoryError)
				memoryCache.clear();
			return null;
		}
	}

	// decodes image and scales it to reduce memory consumption
	public static Bitmap decodeFile(File f, Integer nearestNum) {
		// Two passes over the file: the first reads only the dimensions, the second decodes with a
		// power-of-two inSampleSize. Errors while reading or out-of-memory errors give null.
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();

			// find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Downsampling applies when a target size is given or either side exceeds 3072 px;
			// otherwise the image decodes at full size.
			if (nearestNum != null || o.outWidth > 3072 || o.outHeight > 3072) {
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				if (nearestNum == null)
					nearestNum = 3072;
				// The size is halved while a half still reaches the target. For a 1000x800 image
				// with target 60: 500x400 (2), 250x200 (4), 125x100 (8), 62x50 (16), then 31 and
				// 25 are both under 60, so the scale is 16. With no target, 8000x6000 gets scale
				// 2.
				while ((width_tmp / 2 >= nearestNum)
						|| (height_tmp / 2 >= nearestNum)) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				o = new BitmapFactory.Options();
				o.inSampleSize = scale;
			} else {
				// Null options decode at the file's natural size.
				o = null;
			}

			// decode with inSampleSize
			FileInputStream stream2 = new FileInputStream(f);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o);
				return bitmap;
			} finally {
				stream2.close();
			}
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
		}

		return null;
	}

	public boolean isRequestStale(ImageViewRequest request) {
		// Compares the view's current URL with this request's URL; a missing or different URL
		// means the result must not be shown.
		String currentUrl = viewRequests.get(request.view).url;
		if (currentUrl == null || !currentUrl.equals(request.options.url)) {
			return true;
		} else {
			return false;
		}
	}

	public void SendImage(String imageFilePath, String imageFileName,
			String callbackUrl, String imageFileType,
			UploadHelper.UploadImageListener listener) {
		// The callback URL goes first here, ahead of the file path and name, in UploadHelper's
		// argument order.
		uploadHelper.SendImage(callbackUrl, imageFilePath, imageFileName,
				imageFileType, listener);
	}
}
