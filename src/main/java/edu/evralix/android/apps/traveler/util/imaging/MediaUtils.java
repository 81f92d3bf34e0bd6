/*
 * Static helpers that move media between files, content URIs, the network, bitmaps and the
 * MediaStore. The copy and save methods stream bytes into a destination file and release streams
 * through closeQuietly. The bitmap loaders decode within a size limit, and downloadBitmap passes
 * its result through scaleBitmap. The MediaStore readers fill a Photo from the first cursor row,
 * and resolveMediaPath maps a media type to an app directory. Most methods catch their exceptions
 * and report failure as false, null, an empty Photo or the unchanged input.
 */
package edu.evralix.android.apps.traveler.util.imaging;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import edu.evralix.android.apps.traveler.objects.Photo;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.UUID;

/**
 * static utility methods for working with Media assets
 * 
 */
public class MediaUtils {

	/**
	 * Overwrites destinationPath with a copy of originalPath; returns true only if the source
	 * existed and nothing threw.
	 */
	public static boolean copyFile(String destinationPath, String originalPath) {
		boolean success = false;
		try {
			File originalFile = new File(originalPath);
			File destinationFile = new File(destinationPath);
			if (destinationFile.exists()) {
				if (!destinationFile.delete()) {
					Logger.log("**> MediaUtils", "file delete error");
				}
			}
			int count = 0;
			// Polls for the source up to five times, 1 ms apart (count 0 through 4), then gives up
			// and returns false.
			while ((!originalFile.exists()) && (count <= 4)) {
				Thread.sleep(1L);
				count = count + 1;
			}
			if (originalFile.exists()) {
				FileInputStream inStream = null;
				FileOutputStream outStream = null;
				try {
					inStream = new FileInputStream(originalFile);
					outStream = new FileOutputStream(
							destinationFile);
					FileChannel inChannel = inStream.getChannel();
					FileChannel outChannel = outStream.getChannel();
					// Requests the whole source length from position 0 in one transfer; the
					// finally closes cover an exception that skips the explicit closes.
					outChannel.transferFrom(inChannel, 0L,
							inChannel.size());
					inStream.close();
					outStream.close();
					inChannel.close();
					outChannel.close();
				} finally {
					closeQuietly(inStream);
					closeQuietly(outStream);
				}
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	public static boolean copyFileFromUri(String destinationPath, Uri inputUri) {
		return copyFileFromUri(destinationPath, inputUri, false);
	}

	public static boolean copyFileFromUri(String destinationPath, Uri inputUri,
			boolean deleteOriginal) {
		boolean success = false;
		try {
			// Only a uri with a scheme is percent-encoded; a bare path is used as it is.
			File originalFile = new File((inputUri.getScheme() == null ? inputUri.toString()
					: Uri.decode(inputUri.toString())).replace(
					"file://", "").replace(
							"file:/", ""));
			File destinationFile = new File(destinationPath);
			if (destinationFile.exists()) {
				if (!destinationFile.delete()) {
					Logger.log("**> MediaUtils", "file delete error");
				}
			}
			int count = 0;
			while ((!originalFile.exists()) && (count <= 4)) {
				Thread.sleep(1L);
				count = count + 1;
			}
			if (originalFile.exists()) {
				FileInputStream inStream = null;
				FileOutputStream outStream = null;
				try {
					inStream = new FileInputStream(originalFile);
					outStream = new FileOutputStream(
							destinationFile);
					FileChannel inChannel = inStream.getChannel();
					FileChannel outChannel = outStream.getChannel();
					outChannel.transferFrom(inChannel, 0L,
							inChannel.size());
					inStream.close();
					outStream.close();
					inChannel.close();
					outChannel.close();
				} finally {
					closeQuietly(inStream);
					closeQuietly(outStream);
				}
				if (deleteOriginal) {
					if (originalFile.delete()) {
						Logger.log("***> MediaUtils", "original file deleted");
					}
				}
				success = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return success;
	}

	/**
	 * A missing file is ignored; a failed delete is only logged.
	 */
	public static void deleteFile(String file) {
		File mediaFile = new File(file);
		if (mediaFile.exists()) {
			if (!mediaFile.delete()) {
				Logger.log("**> MediaUtils", "file delete error");
			}
		}
	}

	/**
	 * Copies the content behind uri into filePath in 2 KB chunks and returns a file Uri for it, or
	 * null on any exception. The output file is opened before the input is checked, so a null
	 * stream from the resolver still yields an empty file and its Uri.
	 */
	public static Uri saveUriToFile(Context context, String filePath, Uri uri) {
		File mediaFile = new File(filePath);
		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getContentResolver()
					.openInputStream(uri);
			output = new FileOutputStream(mediaFile);
			byte[] buffer = new byte[2048];
			int read;
			if (input != null) {
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				input.close();
			}
			output.close();
			return Uri.fromFile(mediaFile);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
	}

	/**
	 * Swallows IOException so cleanup in finally blocks does not replace the caller's result.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the image rescaled so its longer side is 1024 px, enlarging small images too; an
	 * undecodable stream gives a null bitmap, which scaleBitmap turns into null.
	 */
	public static Bitmap downloadBitmap(String downloadUrl) {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(downloadUrl);
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			Bitmap image = BitmapFactory.decodeStream(input);
			return scaleBitmap(image, 1024.0F); 
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeQuietly(input);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Local files use a 1600 px bound.
	 */
	public static Bitmap loadBitmap(Context context, Uri photoUri) {
		return loadBitmap(context, photoUri,
				1600);
	}

	/**
	 * local bitmaps are loaded at a higher size limit than remote bitmaps
	 * 
	 * @param context the activity context or application context
	 * @param photoUri the URI for the file to load
	 * @param maxBounds the dimension above which the image is downsampled
	 * @return a bitmap of the photo, or null if the file is missing or cannot be opened
	 */
	public static Bitmap loadBitmap(Context context, Uri photoUri,
			int maxBounds) {
		// Existence is checked through photoUri.getPath(), so the Uri must name a local file even
		// though both reads go through the content resolver.
		try {
			File image = new File(photoUri.getPath());
			if (image.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				int sampleLevel = 1;
				options.inJustDecodeBounds = true;
				// A bounds-only first pass reads the size without allocating pixels; the second
				// decode needs its own stream because the first is consumed.
				InputStream boundsStream = context.getContentResolver()
						.openInputStream(photoUri);
				try {
					BitmapFactory.decodeStream(boundsStream, null, options);
				} finally {
					closeQuietly(boundsStream);
				}
				int height = options.outHeight;
				int width = options.outWidth;
				if (height > maxBounds || width > maxBounds) {
					int heightSample = Math.round((float) height / (float) maxBounds);
					int widthSample = Math.round((float) width / (float) maxBounds);
					// Takes the smaller ratio, so the image shrinks less than its longer side
					// would need; e.g. 4000x3000 with maxBounds 1600 gives round(1.875) = 2 and
					// round(2.5) = 3, so sampleLevel is 2.
					sampleLevel = heightSample < widthSample ? heightSample
							: widthSample;
				}
				BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
				resizeOptions.inSampleSize = sampleLevel;
				resizeOptions.inJustDecodeBounds = false;
				InputStream imageStream = context.getContentResolver()
						.openInputStream(photoUri);
				try {
					return BitmapFactory.decodeStream(imageStream, null, resizeOptions);
				} finally {
					closeQuietly(imageStream);
				}
			} else {
				return null;
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Encodes at JPEG quality 100; a null bitmap gives null instead of throwing.
	 */
	public static byte[] bitmapToJpegBytes(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG,
					100, bytesOutputStream);
			return bytesOutputStream.toByteArray();
		} else {
			return null;
		}
	}

	// centers a rect with the photo's aspect ratio in the view, its longer side half of the view's shorter side
	public static RectF getFitRect(Photo photo, SpenSurfaceView surfaceView) {
		int width = photo.getWidth();
		int height = photo.getHeight();
		int winWidth = surfaceView.getWidth();
		int winHeight = surfaceView.getHeight();
		int maxSide;
		if (winWidth > winHeight) {
			maxSide = winHeight / 4;
		} else {
			maxSide = winWidth / 4;
		}
		int xCenter = winWidth / 2;
		int yCenter = winHeight / 2;
		// A zero photo dimension is replaced by the view's, so the box then follows the view's
		// proportions on that side.
		if (width == 0) {
			width = winWidth;
		}
		if (height == 0) {
			height = winHeight;
		}
		// e.g. a 4000x3000 photo in a 1080x1920 view: maxSide 270, boxHeight 270*3000/4000 = 202
		// by integer division, giving RectF(270, 758, 810, 1162) around the center (540, 960).
		if (width > height) {
			int boxHeight = (maxSide * height) / width;
			return new RectF(xCenter - maxSide, yCenter - boxHeight, xCenter
					+ maxSide, yCenter + boxHeight);
		} else {
			int boxWidth = (maxSide * width) / height;
			return new RectF(xCenter - boxWidth, yCenter - maxSide, xCenter
					+ boxWidth, yCenter + maxSide);
		}
	}

	/**
	 * adds the bitmap to the gallery
	 * 
	 * @param context the activity or application context
	 * @param bitmap the bitmap to save
	 * @return the uri of the saved bitmap in the Gallery
	 */
	public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG,
					100, bytes);
			// The image gets a random UUID name as title and "drawing" as description; any
			// exception gives null.
			String path = MediaStore.Images.Media.insertImage(context.
					getContentResolver(), bitmap, UUID.randomUUID()
					.toString() + ".jpg",
					"drawing");
			return Uri.parse(path);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Rebuilds a local path from the last segment of uri and the directory for mediaType, e.g.
	 * ".../img.jpg" as PHOTO gives the photo directory + "/img.jpg". PATH_PHOTO and TRIP_PHOTO
	 * share the resource directory, and TEMP_TOUR_MARKER shares the photo directory. An unmatched
	 * type, an empty directory path or an exception returns uri unchanged.
	 */
	public static String resolveMediaPath(long mediaType, String uri) {
		String path = "";
		String fileName = "";
		try {
			String[] pathNodes = uri.split("/");
			if (pathNodes.length > 0) {
				fileName = pathNodes[pathNodes.length - 1];
			}
			if (mediaType == AppConstants.ResourceType.AUDIO.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.AUDIO).getPath();
			} else if (mediaType == AppConstants.ResourceType.PATH_PHOTO.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.RESOURCE).getPath();
			} else if (mediaType == AppConstants.ResourceType.PHOTO.getValue()
					|| mediaType == AppConstants.ResourceType.TEMP_TOUR_MARKER.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.PHOTO).getPath();
			} else if (mediaType == AppConstants.ResourceType.SKETCH.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.SKETCH).getPath();
			} else if (mediaType == AppConstants.ResourceType.THUMBNAIL.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.THUMBNAIL).getPath();
			} else if (mediaType == AppConstants.ResourceType.TRIP_PHOTO.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.RESOURCE).getPath();
			} else if (mediaType == AppConstants.ResourceType.VIDEO.getValue()) {
				path = FileUtils.getDirectory(AppConstants.ResourceType.VIDEO).getPath();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			path = "";
		}
		if (!TextUtils.isEmpty(path)) {
			return path + "/" + fileName;
		} else {
			return uri;
		}
	}

	/**
	 * Both durations are truncated to whole seconds first, e.g. 45500 of 180000 ms gives
	 * 45/180*100 = 25. A total under 1000 ms makes tot 0, and the double division yields Infinity
	 * or NaN, which intValue turns into Integer.MAX_VALUE or 0.
	 */
	public static int computePercent(long currentDuration, long totalDuration) {
		int min = (int) (currentDuration / 1000L);
		int tot = (int) (totalDuration / 1000L);
		return Double.valueOf((double) min / tot * 100.0).intValue();
	}

	public static PaintDrawable createFadeDrawable(final int startColor,
			final int endAlpha) {
		// A new shader is built from the drawable's size each time it is resized, so the gradient
		// spans the current height.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				int startAlpha = 0;
				int red = (startColor >> 16) & 0xff;
				int green = (startColor >> 8) & 0xff;
				int blue = startColor & 0xff;
				// startColor's own alpha bits are dropped; the gradient runs down the horizontal
				// center from transparent, through alpha 96 at 60% of the height, to endAlpha at
				// the bottom, clamped past the ends.
				int startColorAlpha = Color.argb(startAlpha, red, green, blue);
				int blend = Color.argb(96, red, green, blue);
				int endColor = Color.argb(endAlpha, red, green, blue);
				Shader shader = new LinearGradient(width / 2, 0, width / 2, height,
						new int[] { startColorAlpha, blend, endColor }, new float[] {
								0, 0.6F, 1 }, Shader.TileMode.CLAMP);
				return shader;
			}
		};
		PaintDrawable paint = new PaintDrawable();
		paint.setShape(new RectShape());
		paint.setShaderFactory(sf);
		return paint;
	}

	/**
	 * read id, path and size info for a photo from the media store
	 * Note: only works with content:// type URIs
	 */
	public static Photo readPhotoInfo(Context context, Uri photoUri) {
		// Each field is set only when its column exists and the cursor has a row, so a failed or
		// empty query returns a Photo with nothing set.
		Photo photo = new Photo();
		try {
			String[] projection = new String[] {
					"_id", "_data",
					"height", "width" };
			Cursor cursor = context.getContentResolver().query(photoUri,
					projection, null, null, null);
			int indexId = -1;
			int indexData = -1;
			int indexHeight = -1;
			int indexWidth = -1;
			if (cursor != null) {
				indexId = cursor.getColumnIndex("_id");
				indexData = cursor.getColumnIndex("_data");
				indexHeight = cursor.getColumnIndex("height");
				indexWidth = cursor.getColumnIndex("width");
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					if (indexId > -1) {
						photo.setId(cursor.getLong(indexId));
					}
					if (indexData > -1) {
						photo.setPath(cursor.getString(indexData));
					}
					if (indexHeight > -1) {
						photo.setHeight(cursor.getInt(indexHeight));
					}
					if (indexWidth > -1) {
						photo.setWidth(cursor.getInt(indexWidth));
					}
				}
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return photo;
	}

	public static Photo getLatestPhoto(Context context) {
		Photo lastPhoto = new Photo();
		try {
			String[] cols = {
					"_id", "_data",
					"height", "width",
					"orientation" };
			// Sorting by _id descending puts the highest id first, and only that row is read;
			// loadInBackground runs the query on the calling thread.
			CursorLoader cursorLoader = new CursorLoader(context,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null,
					"_id DESC");
			Cursor cursor = cursorLoader.loadInBackground();
			int indexData = -1;
			int indexHeight = -1;
			int indexWidth = -1;
			int indexOrientation = -1;
			int orientation;
			if (cursor != null) {
				indexData = cursor.getColumnIndex("_data");
				indexHeight = cursor.getColumnIndex("height");
				indexWidth = cursor.getColumnIndex("width");
				indexOrientation = cursor.getColumnIndex("orientation");
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					if (indexData > -1) {
						lastPhoto.setPath(cursor.getString(indexData));
					}
					if (indexHeight > -1 && indexOrientation > -1
							&& indexWidth > -1) {
						orientation = cursor.getInt(indexOrientation);
						// Swaps width and height for 90 or 270 so they describe the rotated image,
						// e.g. stored 4000 wide by 3000 high at 90 becomes width 3000, height
						// 4000; these fields are set only when all three columns exist.
						if (orientation == 90
								|| orientation == 270) {
							lastPhoto.setHeight(cursor.getInt(indexWidth));
							lastPhoto.setWidth(cursor.getInt(indexHeight));
						} else {
							lastPhoto.setHeight(cursor.getInt(indexHeight));
							lastPhoto.setWidth(cursor.getInt(indexWidth));
						}
						lastPhoto.setOrientation(cursor.getInt(indexOrientation));
					}
				}
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lastPhoto;
	}

	/**
	 * A bounds-only decode allocates no pixels; a non-null outMimeType means the decoder
	 * recognised the format.
	 */
	public static boolean isImageFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			if (options.outMimeType != null) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Fits the bitmap inside a newSize square keeping its aspect ratio, enlarging as well as
	 * shrinking, e.g. 3000x2000 with 1024 gives scale 0.3413 and 1024x683; a null input or any
	 * failure gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap inputBitmap, float newSize) {
		Bitmap scaledBitmap;
		try {
			float scale = Math.min(newSize / inputBitmap.getWidth(), newSize
					/ inputBitmap.getHeight());
			scaledBitmap =
					Bitmap.createScaledBitmap(inputBitmap,
							Math.round(inputBitmap.getWidth() * scale),
							Math.round(inputBitmap.getHeight() * scale), false);
			return scaledBitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * value is cut to whole thousands before the percent applies and the product is truncated
	 * again, e.g. 30 percent of 5000 gives 0.3*5 = 1.5, then 1, so 1000; values from 0 to 999 give
	 * 0.
	 */
	public static int scaleByPercent(int percent, int value) {
		return ((int) ((percent / 100.0) * (value / 1000)))
				* 1000;
	}

	/**
	 * Creates or overwrites the file at path; returns false if opening, writing or either close
	 * throws.
	 */
	public static boolean writeBytesToFile(String path, byte[] bytes) {
		FileOutputStream output = null;
		try {
			File outputJson = new File(path);
			output = new FileOutputStream(outputJson);
			output.write(bytes);
			output.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

}
