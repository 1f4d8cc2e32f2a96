/*
 * Resolves files under the external storage root and moves whole files in and out of memory. The
 * two-argument getFile builds root/dir/path and creates any missing folders, and readFile(dir,
 * path), readBitmap and writeFile all locate their file through it. Reading happens in 1024-byte
 * chunks, into a byte array or a Bitmap, and writing copies a stream into a file. Failures are
 * printed and reported as null or false rather than thrown.
 */
package com.weltaria.easypano.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SDCardUtil {

	/**
	 * Creates dir and the parent folders of path, but not the file itself: dir "pano" with path
	 * "a/b.jpg" creates root/pano/a and returns root/pano/a/b.jpg. Returns null when storage is
	 * not mounted or an exception occurs.
	 */
	public static File getFile(String dir, String path) {
		// 检查外部存储的状态
		String status = Environment.getExternalStorageState();
		File dataDir = null;
		// 如果外部存储可挂出或可读写
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			try {
				File p = Environment.getExternalStorageDirectory();
				dataDir = new File(p.getAbsolutePath() + File.separator + dir);
				if (!dataDir.exists()) {
					dataDir.mkdirs();
				}

				// path may hold folders of its own, so the final file's parent is checked
				// separately from dir.
				dataDir = new File(dataDir.getAbsolutePath() + File.separator
						+ path);
				File pathdir = dataDir.getParentFile();
				if (!pathdir.exists()) {
					pathdir.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
				dataDir = null;
			}
		}
		return dataDir;
	}
	
	/**
	 * Unlike the two-argument overload, this creates no folders and returns root/path whether or
	 * not it exists, or null when storage is not mounted.
	 */
	public static File getFile(String path) {
		// 检查外部存储的状态
		String status = Environment.getExternalStorageState();
		File dataDir = null;
		// 如果外部存储可挂出或可读写
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			try {
				File p = Environment.getExternalStorageDirectory();
				dataDir = new File(p.getAbsolutePath() + File.separator
						+ path);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataDir;
	}
	
	/**
	 * An existing empty file yields a zero-length array, while a missing file or a failed read
	 * yields null.
	 */
	public static byte[] readFile(String absFilePath) {
		try {
			File file = new File(absFilePath);

			if(file != null && file.exists()){
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
	
				byte[] data = new byte[1024];
				try {
					// read returns how many bytes it filled, so only data[0..i) is copied, and -1
					// ends the loop.
					for (int i = in.read(data); i != -1; i = in.read(data)) {
						out.write(data, 0, i);
					}
				} finally {
					in.close();
				}
				return out.toByteArray();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Drains the caller's stream and closes it even when reading fails, in which case the result
	 * is null.
	 */
	public static byte[] readFile(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] data = new byte[1024];
			try {
				for (int i = in.read(data); i != -1; i = in.read(data)) {
					out.write(data, 0, i);
				}
			} finally {
				in.close();
			}

			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as readFile(String), except that the file is resolved through getFile(dir, path), which
	 * may create folders.
	 */
	public static byte[] readFile(String dir, String path) {
		try {
			File file = getFile(dir, path);

			if(file != null && file.exists()){
				InputStream in = new FileInputStream(file);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
	
				byte[] data = new byte[1024];
				try {
					for (int i = in.read(data); i != -1; i = in.read(data)) {
						out.write(data, 0, i);
					}
				} finally {
					in.close();
				}
				return out.toByteArray();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从外部存储读取图片
	 * @param inSampleSize 缩放系数
	 */
	public static Bitmap readBitmap(String dir, String path, int inSampleSize) {
		Bitmap bitmap = null;
		try {
			File file = getFile(dir, path);
			if(file == null || !file.exists())
				return null;
			FileInputStream inputStream = new FileInputStream(file);
			// 首先判断图像的大小
			FileDescriptor fileDescriptor = inputStream.getFD();

			// With inJustDecodeBounds set, this first pass fills only outWidth and outHeight and
			// allocates no pixels.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			// Images of at least 800x400, or any downsampled read, use RGB_565 at 2 bytes per
			// pixel instead of 4: a 1000x500 image takes 1,000,000 bytes instead of 2,000,000.
			if(options.outWidth >= 800 && options.outHeight >= 400 || inSampleSize > 1)
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			// The caller's factor applies to the real decode: 2 turns a 1600x800 image into
			// 800x400.
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			BufferedInputStream bufferStream = new BufferedInputStream(
					inputStream, 5 * 1024);
			bitmap = BitmapFactory.decodeStream(bufferStream, null,
					options);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Copies inputStream into dir/path, replacing any existing content, and closes the input
	 * stream in every case. Returns false when storage is not mounted or a write fails.
	 */
	public static boolean writeFile(String dir, String path,
			InputStream inputStream) {
		String status = Environment.getExternalStorageState();
		try {
			if (Environment.MEDIA_MOUNTED.equals(status)) {
				// 先查找文件夹
				File dataDir = getFile(dir, path);
				// getFile has normally created the parent folders already, so this branch mostly
				// just creates the empty file.
				if (!dataDir.exists()) {

					File pathdir = dataDir.getParentFile();
					if (!pathdir.exists()) {
						pathdir.mkdirs();
					}
					dataDir.createNewFile();
				}
				// Opening without append truncates the file, so shorter new content leaves nothing
				// of the old behind.
				FileOutputStream fou = new FileOutputStream(dataDir);
				byte[] data = new byte[1024];
				try {
					for (int i = inputStream.read(data); i != -1; i = inputStream
							.read(data)) {
						fou.write(data, 0, i);
					}
					fou.flush();
				} finally {
					fou.close();
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
