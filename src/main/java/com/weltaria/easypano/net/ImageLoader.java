/*
 * Loads images for the app from memory, external storage or the network and keeps them on disk
 * under the EasyPano folder. Requests go through loadImage or loadNetImage: a memory-cache or disk
 * hit is posted straight to the handler, while a miss runs readNetImage on a five-thread pool.
 * readNetImage downloads through asByteArray, writes the bytes to disk, optionally saves a scaled
 * clip, and then posts one result to every callback waiting on that URL. Panoramas take an extra
 * step: formatBitmap cuts the downloaded bitmap into tiles and writes them as a .panoeasy file,
 * which loadPano reads back.
 */
package com.weltaria.easypano.net;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.weltaria.easypano.gl.ImageFormat;
import com.weltaria.easypano.util.FIFOCache;
import com.weltaria.easypano.util.ICache;
import com.weltaria.easypano.util.SDCardUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	public static IHttpChannel httpChannel;
	/**
	 * Must be set before asByteArray is given a content or file URL, because its content resolver
	 * opens those streams.
	 */
	public static Application application;
	private static ImageLoader instance = new ImageLoader();
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Created when the class loads, so every posted callback runs on the thread whose looper that
	 * was.
	 */
	private final Handler handler = new Handler();
	/**
	 * Memory cache keyed by "folder/name" and, for clips, "folder/clip_name"; cacheImage only
	 * admits small bitmaps.
	 */
	public ICache imageCache = new FIFOCache(10);
	/**
	 * Holds URLs whose last fetch gave no data, for isNull; a later successful fetch removes the
	 * URL again.
	 */
	private ICache nullCache = new FIFOCache(15);
	/**
	 * Maps a URL to the callbacks waiting on its download. An entry exists from the first
	 * readNetImage call until the handler delivers the result.
	 */
	private Map<String, List<IImageLoadCallback>> loaddings = new ConcurrentHashMap<String, List<IImageLoadCallback>>();

	private ImageLoader() {

	}

	public static ImageLoader getInstance() {
		return instance;
	}

	/**
	 * Returns EasyPano/temp/fileName under external storage, creating missing folders and an empty
	 * file, or null when storage is not mounted.
	 */
	public static File createTempFile(String fileName) {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File tempFile = new File(
					Environment.getExternalStorageDirectory() + File.separator + EASYPANO_FOLDER + File.separator + "temp" + File.separator + fileName);
			File parentFile = tempFile.getParentFile();
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (!tempFile.exists())
				try {
					tempFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			return tempFile;
		} else {
			return null;
		}
	}

	public static final String EASYPANO_FOLDER = "EasyPano";

	/**
	 * The file is named by the URL's hashCode plus everything from its last '.', so "x/pic.jpg" is
	 * saved as "<hash>.jpg" in folder. The download happens only when no such file exists; a
	 * failed download returns the unchanged lookup result.
	 */
	public static File downLoad(String folder, String url) {

		String fileName = url.hashCode() + url.substring(url.lastIndexOf('.'));
		String imageUri = folder + File.separator + fileName;
		File dataFile = SDCardUtil.getFile(EASYPANO_FOLDER, imageUri);
		if (dataFile == null || !dataFile.exists() || !dataFile.isFile()) {
			byte[] data = asByteArray(url, null);
			if (data != null) {
				SDCardUtil.writeFile(EASYPANO_FOLDER, imageUri, new ByteArrayInputStream(data));
				dataFile = SDCardUtil.getFile(EASYPANO_FOLDER, imageUri);
			}
		}
		return dataFile;
	}

	public byte[] loadFile(String url) {
		byte[] dataBuff = null;
		try {
			if (url.startsWith("file:///mnt/sdcard")) {
				url = url.substring("file:///mnt/sdcard".length());
			}
			if (url.startsWith("/")) {
				File file = SDCardUtil.getFile(url);
				InputStream inputStream = new FileInputStream(file);
				dataBuff = SDCardUtil.readFile(inputStream);
			} else {
				dataBuff = ImageLoader.asByteArray(url, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataBuff;
	}

	/**
	 * Uses the same "folder/last path segment" key as loadFile(url, folder) and loadLocalImage.
	 */
	public String getCacheSDCardFile(String url, String folder) {
		String dataUri = url.substring(url.lastIndexOf('/') + 1);
		String filePath = folder + File.separator + dataUri;
		File file = SDCardUtil.getFile(EASYPANO_FOLDER, filePath);
		return file.getAbsolutePath();
	}

	/**
	 * Looks for "folder/<name after the last '/'>" on disk first. Read errors are caught, so a
	 * failed disk read can leave null without the network fallback being tried.
	 */
	public byte[] loadFile(String url, String folder) {
		String dataUri = url.substring(url.lastIndexOf('/') + 1);
		String uri = folder + File.separator + dataUri;
		byte[] dataBuff = null;
		try {
			File file = SDCardUtil.getFile(EASYPANO_FOLDER, uri);
			// A file not stored yet is fetched from url instead.
			if (file != null && file.isFile()) {
				InputStream is = new FileInputStream(file);
				dataBuff = SDCardUtil.readFile(is);
			}
			if (dataBuff == null) {
				dataBuff = ImageLoader.asByteArray(url, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataBuff;
	}

	public Bitmap loadLocalImage(String folder, String url) {
		// The "Thumbnail" folder is decoded at sample size 4, and every other folder at full size.
		return loadLocalImage(folder, url, folder.equals("Thumbnail") ? 4 : 1);
	}

	public Bitmap loadLocalImage(String folder, String url, int inSampleSize) {
		return loadLocalImage(folder, url, inSampleSize, null);
	}

	/**
	 * Checks memory, then disk, and never touches the network. With a clip, the key becomes
	 * "folder/clip_name", for example "thumbs/200_a.jpg" for clip "200" and url ".../a.jpg".
	 */
	public Bitmap loadLocalImage(String folder, String url, int inSampleSize, String clip) {
		if (url == null)
			return null;
		String dataUri = url.substring(url.lastIndexOf('/') + 1);
		String imageUri = folder + File.separator + dataUri;
		String imageUri2 = folder + File.separator + clip + "_" + dataUri;
		Bitmap image = null;
		if (clip != null) {
			image = (Bitmap) imageCache.get(imageUri2);
		} else {
			image = (Bitmap) imageCache.get(imageUri);
		}
		if (image == null) {
			if (clip != null) {
				image = SDCardUtil.readBitmap(EASYPANO_FOLDER, imageUri2, inSampleSize);
				if (image != null) {
					cacheImage(imageUri2, image);
				}
			} else {
				image = SDCardUtil.readBitmap(EASYPANO_FOLDER, imageUri, inSampleSize);
				if (image != null) {
					cacheImage(imageUri, image);
				}
			}
		}
		return image;
	}

	public boolean isNull(String url) {
		return nullCache.contains(url);
	}

	/**
	 * Full size, no clip.
	 */
	public void loadImage(final String folder, final String url, final IImageLoadCallback callback) {
		loadImage(folder, url, callback, 1, null, 0, 0);
	}

	public void loadImage(String folder, final String url, final IImageLoadCallback callback, final int inSampleSize) {
		loadImage(folder, url, callback, inSampleSize, null, 0, 0);
	}

	/**
	 * A cached or stored image is still posted, so the callback always runs on the handler's
	 * thread and never inside this call. A miss goes to the pool; there, readNetImage posts the
	 * result, null included.
	 */
	public void loadImage(final String folder, final String url, final IImageLoadCallback callback, final int inSampleSize, final String clip, final int clipWidth,
			final int clipHeight) {
		final Bitmap image = loadLocalImage(folder, url, inSampleSize, clip);
		if (image != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String dataUri = url.substring(url.lastIndexOf('/') + 1);
					String imageUri = folder + File.separator + dataUri;
					callback.imageLoaded(image, url, imageUri);
				}
			});
		} else {
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						readNetImage(folder, url, callback, inSampleSize, clip, clipWidth, clipHeight);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * Only bitmaps under 80000 pixels are kept: 200x300 = 60000 is cached, while 400x300 = 120000
	 * is returned but not cached.
	 */
	private void cacheImage(String imageUri, Bitmap image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int cw = w * h;
		if (cw < 80000) {
			imageCache.put(imageUri, image);
		}
	}

	public void loadNetImage(final String folder, final String url, final IImageLoadCallback callback) {
		loadNetImage(folder, url, callback, 1);
	}

	public void loadNetImage(final String folder, final String url, final IImageLoadCallback callback, final int inSampleSize) {
		loadNetImage(folder, url, callback, inSampleSize, null, 0, 0);
	}

	/**
	 * Always downloads, skipping the memory and disk checks that loadImage makes.
	 */
	public void loadNetImage(final String folder, final String url, final IImageLoadCallback callback, final int inSampleSize, final String clip,
			final int clipWidth, final int clipHeight) {
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				try {
					readNetImage(folder, url, callback, inSampleSize, clip, clipWidth, clipHeight);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The first request for a URL creates the waiting list and does the download; later requests
	 * only join that list. The first callback alone is passed to asByteArray, so its isActive and
	 * progress govern the shared download.
	 */
	private void readNetImage(String folder, final String url, final IImageLoadCallback callback, final int inSampleSize, String clip, final int clipWidth,
			final int clipHeight) {
		if (url == null)
			return;

		List<IImageLoadCallback> callbacks;
		synchronized (loaddings) {
			callbacks = loaddings.get(url);
			if (callbacks == null) {
				callbacks = new CopyOnWriteArrayList<IImageLoadCallback>();
				loaddings.put(url, callbacks);
				callbacks.add(callback);
			} else {
				// already loading: the callback is notified when that load finishes
				callbacks.add(callback);
				return;
			}
		}

		String dataUri = url.substring(url.lastIndexOf('/') + 1);
		String imageUri = folder + File.separator + dataUri;
		String clipUri = folder + File.separator + clip + "_" + dataUri;
		Bitmap image = null;
		byte[] data = asByteArray(url, callback);
		if (data != null) {
			// The full download is always stored under imageUri, even when only a clip is decoded.
			SDCardUtil.writeFile(EASYPANO_FOLDER, imageUri, new ByteArrayInputStream(data));
			if (clip != null) {
				saveBackImage(data, clipWidth, clipHeight, clipUri);
				image = SDCardUtil.readBitmap(EASYPANO_FOLDER, clipUri, inSampleSize);
				if (image != null) {
					cacheImage(clipUri, image);
				}
			} else {
				image = SDCardUtil.readBitmap(EASYPANO_FOLDER, imageUri, inSampleSize);
				if (image != null) {
					cacheImage(imageUri, image);
				}
			}
			nullCache.remove(url);
		} else {
			nullCache.put(url, true);
		}

		final List<IImageLoadCallback> finalCallbacks = callbacks;
		final Bitmap fImage = image;
		final String finalImageUri = imageUri;
		// All waiting callbacks get the same bitmap, possibly null, and the unclipped imageUri
		// even for clip requests. The URL leaves loaddings before they run, so no callback can
		// join the list once it is being delivered; a later request loads it anew.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (loaddings) {
					loaddings.remove(url);
				}
				for (IImageLoadCallback c : finalCallbacks) {
					c.imageLoaded(fImage, url, finalImageUri);
				}
			}
		});
	}

	/**
	 * Decodes the whole image, stretches it onto a width x height RGB_565 canvas, and writes it as
	 * a quality-100 JPEG to imageUri.
	 */
	private void saveBackImage(byte[] data, int width, int height, String imageUri) {

		// get thumbnail bitmap
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Data that does not decode saves nothing, so the clip read after it gives null.
		if (bitmap == null)
			return;

		// convert to 16 RGB
		Bitmap aBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas aCanvas = new Canvas(aBitmap);
		Rect safe = new Rect();
		safe.left = 0;
		safe.top = 0;
		safe.right = safe.left + bitmap.getWidth();
		safe.bottom = safe.top + bitmap.getHeight();

		Rect dest = new Rect();
		dest.left = 0;
		dest.top = 0;
		dest.right = dest.left + width;
		dest.bottom = dest.top + height;

		aCanvas.drawBitmap(bitmap, safe, dest, null);

		bitmap.recycle();
		OutputStream out1 = null;
		try {
			File faceImgFile = SDCardUtil.getFile(EASYPANO_FOLDER, imageUri);
			out1 = new FileOutputStream(faceImgFile);
			aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out1);
			out1.close();
			aBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes content to disk and caches the decoded bitmap under "folder/name" directly, skipping
	 * cacheImage's size limit.
	 */
	public void refreshCache(String folder, String url, byte[] content) {
		if (url == null || url.length() == 0)
			return;
		String dataUri = url.substring(url.lastIndexOf('/') + 1);
		String imageUri = folder + File.separator + dataUri;
		InputStream is = new ByteArrayInputStream(content);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		SDCardUtil.writeFile(EASYPANO_FOLDER, folder + File.separator + dataUri, new ByteArrayInputStream(content));
		imageCache.put(imageUri, bmp);
	}

	/**
	 * content and file URLs open through the content resolver, and everything else through
	 * URLConnection with a 5000 ms read timeout. Progress is reported as a running total after
	 * each read of up to 1024 bytes, and the read stops with null once the callback turns
	 * inactive.
	 */
	public static byte[] asByteArray(String url, IImageLoadCallback callback) {
		try {
			Log.e("asByteArray ", url);
			InputStream is;
			if (url.startsWith("content") || url.startsWith("file")) {
				Uri uri = Uri.parse(url);
				is = application.getContentResolver().openInputStream(uri);
			} else {
				URL imageUrl = new URL(url);
				URLConnection conn = imageUrl.openConnection();
				conn.setReadTimeout(5000);
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
			}
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buffer = new byte[1024];
				int len = 0;
				int totalLen = 0;
				while ((len = is.read(buffer)) != -1) {
					if (callback != null && !callback.isActive()) {
						is.close();
						return null;
					}
					outstream.write(buffer, 0, len);
					totalLen += len;
					if (callback != null) {
						callback.setLoadedSize(totalLen);
					}
				}
				Log.e("Read Image from net", "success " + totalLen + " " + url);
				// Fewer than four bytes, or a header that isPicture rejects, gives null.
				byte[] temp = new byte[4];
				byte[] total = outstream.toByteArray();
				if (total.length < 4) {
					is.close();
					Log.e("Read Image from net", "is not a picture");
					return null;
				}

				temp[0] = total[0];
				temp[1] = total[1];
				temp[2] = total[2];
				temp[3] = total[3];
				is.close();
				if (!ImageLoader.isPicture(temp)) {
					Log.e("Read Image from net", "is not a picture");
					return null;
				}
				return total;
			}
		} catch (Exception e) {
			// Any failure, such as a content URI that cannot be read, gives null.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with a 0 padded in front, so 0x0A gives "0a".
	 * Null or empty input gives null.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	// 文件类型
	public static final int JPG = 1;
	public static final int PNG = 2;
	public static final int GIF = 3;
	public static final int BMP = 4;
	public static final int TIF = 5;

	public static final String PANO_FORMAT_EXT = ".panoeasy";

	/**
	 * 根据文件流判断文件类型
	 *
	 * @param b
	 *            文件头字节 return 文件尾缀类型
	 */

	public static int getTypeByStream(byte[] b) {
		// Signatures are tried in order and the first one found anywhere in the hex string wins,
		// so bytes containing both a JPG and a BMP pattern count as JPG.
		String fileTypeHex = ImageLoader.bytesToHexString(b);
		fileTypeHex = fileTypeHex.toUpperCase();
		int type = -1;
		if (fileTypeHex.contains("FFD8FF")) // JPG
		{
			type = JPG;
		} else if (fileTypeHex.contains("89504E47")) {
			type = PNG;
		} else if (fileTypeHex.contains("47494638")) // GIF
		{
			type = GIF;
		} else if (fileTypeHex.contains("49492A00")) {
			type = TIF;
		} else if (fileTypeHex.contains("424D")) // BMP
		{
			type = BMP;
		}
		return type;
	}

	public static boolean isPicture(byte[] b) {
		int type = ImageLoader.getTypeByStream(b);
		// TIF is detected but not accepted, so asByteArray rejects it.
		return type == JPG || type == PNG || type == GIF || type == BMP;
	}

	public ImageFormat loadPano(File f) {
		Log.e("Load ImageFormat", f.getAbsolutePath());
		return new ImageFormat(f.getAbsolutePath());
	}

	/**
	 * Reads the configuration before the data from the same buffered stream. Any exception gives
	 * null, and the stream is closed either way.
	 */
	public ImageFormat loadPano(InputStream input) {

		ImageFormat imf = null;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(input);
			imf = new ImageFormat("");
			imf.readConfig(bis);
			imf.readData(bis);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				bis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return imf;
	}

	/**
	 * Looks for EasyPano/panos/<name>.panoeasy. On a miss, the image downloads into "panos", and
	 * formatBitmap writes imageUri + ".panoeasy", the same path as file, before it is loaded. On a
	 * hit, the callback runs at once on the caller's thread.
	 */
	public void loadPano(String url, final IImageLoadCallback callback) {
		String imageUri = url.substring(url.lastIndexOf('/') + 1);
		imageUri = "panos" + File.separator + imageUri;
		imageUri += ImageLoader.PANO_FORMAT_EXT;
		final File file = SDCardUtil.getFile(EASYPANO_FOLDER, imageUri);
		if (file == null || !file.exists() || !file.isFile()) {
			loadNetImage("panos", url, new IImageLoadCallback() {

				@Override
				public void setLoadedSize(int size) {
					callback.setLoadedSize(size);
				}

				@Override
				public void setTotalSize(int size) {
					callback.setTotalSize(size);
				}

				@Override
				public void imageLoaded(Bitmap bitmap, String url, String imageUri) {
					// The downloaded bitmap is recycled only after it has been tiled and the pano
					// file read back.
					if (bitmap != null) {
						ImageLoader.formatBitmap(bitmap, imageUri);
						ImageFormat imf = loadPano(file);
						callback.imageForamtLoaded(imf, url, imageUri);
						bitmap.recycle();
					} else {
						callback.imageForamtLoaded(null, url, imageUri);
					}

				}

				@Override
				public void imageForamtLoaded(ImageFormat imageForamt, String url, String imageUri) {

				}

				@Override
				public boolean isActive() {
					return callback.isActive();
				}
			}, 1, null, 0, 0);
		} else {
			ImageFormat imf = loadPano(file);
			callback.imageForamtLoaded(imf, url, imageUri);
		}
	}

	/**
	 * Cuts the bitmap into a grid of the block size that ImageFormat gives for these dimensions,
	 * rounding up. For width 1000 and block width 256 that makes 4 columns, and the last column is
	 * 1000 - 768 = 232 wide.
	 */
	public static void formatBitmap(Bitmap bitmap, String url) {
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			ImageFormat imf = new ImageFormat("", width, height);

			int clipWidth = imf.getBlockWidth();
			int clipHeight = imf.getBlockHeight();
			int len = width / clipWidth;
			int len2 = height / clipHeight;
			if (width % clipWidth != 0) {
				len += 1;
			}
			if (height % clipHeight != 0) {
				len2 += 1;
			}
			String to = url + ImageLoader.PANO_FORMAT_EXT;
			for (int j = 0; j < len2; j++) {
				for (int i = 0; i < len; i++) {
					int fromW = clipWidth;
					int fromH = clipHeight;
					int toW = clipWidth;
					int toH = clipHeight;
					if (i == len - 1) {
						fromW = i * clipWidth;
						toW = width - fromW;
					}
					if (j == len2 - 1) {
						fromH = j * clipHeight;
						toH = height - fromH;
					}

					ByteArrayOutputStream os = new ByteArrayOutputStream();

					// Each tile is drawn at the top-left of a canvas the full block size and is
					// stored as a JPEG under index j * len + i, so edge tiles keep unused canvas
					// area.
					Bitmap aBitmap = Bitmap.createBitmap(clipWidth, clipHeight, Bitmap.Config.RGB_565);
					Canvas aCanvas = new Canvas(aBitmap);
					Rect from = new Rect();
					from.left = i * clipWidth;
					from.top = j * clipHeight;
					from.right = from.left + toW;
					from.bottom = from.top + toH;

					Rect dest = new Rect();
					dest.left = 0;
					dest.top = 0;
					dest.right = dest.left + toW;
					dest.bottom = dest.top + toH;
					aCanvas.drawBitmap(bitmap, from, dest, null);
					aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
					imf.addBlock(new ImageFormat.ImageBlock(os.size(), os.toByteArray(), j * len + i));
					aBitmap.recycle();
				}
			}
			OutputStream out1 = null;
			try {
				// The file path is the input string plus ".panoeasy", so callers pass the storage
				// key without the extension.
				File faceImgFile = SDCardUtil.getFile(EASYPANO_FOLDER, to);
				Log.e("FormatImage", faceImgFile.getAbsolutePath() + " " + to);
				out1 = new FileOutputStream(faceImgFile);
				imf.output(out1);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out1 != null) {
					try {
						out1.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
