package edu.evralix.android.apps.traveler.util.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import edu.evralix.android.apps.traveler.objects.PaletteBitmap;

/**
 * transcodes a bitmap resource into a resource holding the bitmap together
 * with its generated palette
 * 
 */

public class PaletteBitmapTranscoder implements ResourceTranscoder<Bitmap, PaletteBitmap> {

	private final BitmapPool bitmapPool;

	public PaletteBitmapTranscoder(Context context) {
		bitmapPool = Glide.get(context).getBitmapPool();
	}
	
	/**
	 * generates the palette for the bitmap and wraps both in a single resource
	 */
	@Override
	public Resource<PaletteBitmap> transcode(Resource<Bitmap> toTranscode) {
		Bitmap bitmap = toTranscode.get();
		// The palette is generated synchronously from the whole bitmap on the calling thread.
		Palette palette = new Palette.Builder(bitmap).generate();
		PaletteBitmap paletteBitmap = new PaletteBitmap(bitmap, palette);
		// The bitmap is handed to the new resource, whose recycle returns it to the shared Glide
		// pool; toTranscode is not recycled here.
		return new PaletteBitmapResource(paletteBitmap, bitmapPool);
	}

	@Override
	public String getId() {
		// The id is the same for every instance because it depends only on the class name.
		return PaletteBitmapTranscoder.class.getName();
	}

}
