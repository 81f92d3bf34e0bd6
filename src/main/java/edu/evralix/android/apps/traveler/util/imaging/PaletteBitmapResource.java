package edu.evralix.android.apps.traveler.util.imaging;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

import edu.evralix.android.apps.traveler.objects.PaletteBitmap;

/**
 * wraps a bitmap and its palette as a single Glide resource, returning the
 * bitmap to the pool when recycled
 * 
 */
public class PaletteBitmapResource implements Resource {

	private final PaletteBitmap paletteBitmap;
	private final BitmapPool bitmapPool;

	@Override
	public Object get() {
		// Returns the wrapper, not the bare bitmap.
		return getPaletteBitmap();
	}

	public PaletteBitmapResource(PaletteBitmap bitmap, BitmapPool pool) {
		paletteBitmap = bitmap;
		bitmapPool = pool;
	}

	public PaletteBitmap getPaletteBitmap() {
		return paletteBitmap;
	}

	@Override
	public int getSize() {
		return Util.getBitmapByteSize(paletteBitmap.bitmap);
	}

	@Override
	public void recycle() {
		// The bitmap is returned to the pool for reuse and is recycled only when the pool declines
		// it. Either way, it must not be used after this call.
		if (!bitmapPool.put(paletteBitmap.bitmap)) {
			paletteBitmap.bitmap.recycle();
		}
	}
}
