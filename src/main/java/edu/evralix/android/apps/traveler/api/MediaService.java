/*
 * Moves media records and their files between the device and the server through ApiClient. One
 * call PUTs a media record as JSON, and one uploads the main or thumbnail file with a MIME type
 * picked from its file name. A third downloads a file into a temporary download file and then
 * copies it over the local path. Each returns true when it failed or stopped early and false when
 * it finished; exceptions are printed and turned into true rather than thrown.
 */
package edu.evralix.android.apps.traveler.api;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import edu.evralix.android.apps.traveler.objects.JsonUtils;
import edu.evralix.android.apps.traveler.objects.Media;
import edu.evralix.android.apps.traveler.objects.PostMediaRequest;
import edu.evralix.android.apps.traveler.parser.ApiClient;
import edu.evralix.android.apps.traveler.util.AppConstants;
import edu.evralix.android.apps.traveler.util.AppConstants.HttpMethod;
import edu.evralix.android.apps.traveler.util.FileUtils;
import edu.evralix.android.apps.traveler.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class MediaService
{
	/**
	 * Serializes the whole media object with JsonUtils and PUTs it to v1/media under the login
	 * guid; any exception from serializing or from the request gives true.
	 */
	public static boolean putMedia(OkHttpClient oHttpClient,String loginGuid,Media media,boolean a_bIsMobile){
		try {
			JsonObject obj = JsonUtils.toJson(media);
			ApiClient oApiClient = new ApiClient(oHttpClient, "v1/media", loginGuid, obj);
			oApiClient.execute(HttpMethod.PUT);
		} catch(Exception e) {
			e.printStackTrace();
            return true;
		}
		return false;
	}

	/**
	 * Uploads either the thumbnail or the main file of the media, along with a JSON request that
	 * holds its file name, media guid, thumbnail flag and media type id.
	 */
	public static boolean uploadMedia(OkHttpClient oHttpClient,String loginGuid,Media media,boolean a_bIsThumbnail,boolean a_bIsMobile){
		try{
			String format = "v1/media/upload";
			// The mobile route carries the media guid in its path.
			if(a_bIsMobile) {
				format = "v1/media/upload/" + media.getMediaGuid();
			}
			String s = a_bIsThumbnail?media.getThumbnailPath():media.getPath();
			// The file name is the text after the last slash. Because split drops trailing empty
			// strings, a path of "/" yields no parts and returns true. An empty path yields one
			// empty part and is caught by the check below, and a null path throws and also ends in
			// true.
			String[] sp = s.split("/");
			if(sp.length == 0) return true;
			String sFileName = sp[sp.length - 1];
			if(TextUtils.isEmpty(sFileName)) return true;
			PostMediaRequest oRequest = new PostMediaRequest();
			oRequest.setFilename(sFileName);
			oRequest.setMediaGuid(media.getMediaGuid());
			oRequest.setThumbnail(a_bIsThumbnail);
            oRequest.setMediaTypeId(media.getMediaTypeId());

			// Names are matched with contains, not a suffix test, and the first match wins in this
			// order; a name that matches none leaves the type null for ApiClient. An
			// audio-extension name on VIDEO media skips to the video branch, and a video thumbnail
			// is sent as JPEG.
			MediaType mediaType = null;
			if(sFileName.contains(AppConstants.FileExtension.JPG.getValue())) {
				mediaType = MediaType.parse(AppConstants.MimeType.IMAGE_JPG.getValue());
			} else if(sFileName.contains(AppConstants.FileExtension.PNG.getValue())) {
				mediaType = MediaType.parse(AppConstants.MimeType.IMAGE_PNG.getValue());
			} else if(sFileName.contains(AppConstants.FileExtension.AUDIO.getValue()) && media.getMediaTypeId() != AppConstants.ResourceType.VIDEO.getValue()) {
				mediaType = MediaType.parse(AppConstants.MimeType.AUDIO.getValue());
			} else if(sFileName.contains(AppConstants.FileExtension.VIDEO.getValue())) {
				mediaType = a_bIsThumbnail ? MediaType.parse(AppConstants.MimeType.IMAGE_JPG.getValue()) : MediaType.parse(AppConstants.MimeType.VIDEO.getValue());
			} else if(sFileName.contains(AppConstants.FileExtension.SPD.getValue())) {
				mediaType = MediaType.parse(AppConstants.MimeType.SPD.getValue());
			} else if(sFileName.contains(AppConstants.FileExtension.TXT.getValue())) {
				mediaType = MediaType.parse(AppConstants.MimeType.TEXT.getValue());
			}

			ApiClient oApiClient = new ApiClient(oHttpClient, format, loginGuid, JsonUtils.toJson(oRequest), sFileName, s, mediaType);
			oApiClient.uploadMedia();
		}
		catch (Exception e) {
			e.printStackTrace();
            return true;
		}
        return false;
	}

	/**
	 * Fetches the main or thumbnail file for a media guid by putting the guid into the {mediaGuid}
	 * path segment. The sync user guid goes in the URL parameters and the thumbnail flag in the
	 * data parameters.
	 */
	public static boolean downloadMedia(OkHttpClient oHttpClient,String loginGuid,String syncUserGuid,Media media,boolean a_bIsThumbnail,boolean a_bIsMobile) {
		ContentValues params = new ContentValues();
		params.put("{mediaGuid}", media.getMediaGuid());
		ContentValues urlParams = new ContentValues();
        urlParams.put("syncUserGuid", syncUserGuid);
        ContentValues dataParams = new ContentValues();
        dataParams.put("isThumbnail", a_bIsThumbnail);

		InputStream entity = null;
		try {
			String s = media.getPath();
			String[] sp = s.split("/");
			// The temporary name always comes from the main path and gets a prefix for a
			// thumbnail, so "a/b/photo.jpg" becomes "thumbnail_photo.jpg" in the download folder.
			String sFileName = a_bIsThumbnail? "thumbnail_" + sp[sp.length - 1] : sp[sp.length - 1];
			File f = FileUtils.getFile(AppConstants.ResourceType.DOWNLOAD,sFileName);
			// A leftover temporary file is deleted so the stream below starts writing to an empty
			// file.
			if(f.exists()){
				if(!f.delete()) Logger.log("**> MediaHandler", "file delete error");
			}else{
				if(!f.createNewFile()) Logger.log("**> MediaHandler", "file create error");
			}
			entity = new ApiClient(oHttpClient, "v1/media/download/{mediaGuid}", loginGuid, urlParams, params, dataParams).execute(HttpMethod.GET);
			// A null response counts as failure before any local file is touched.
			if(entity==null) return true;
			FileOutputStream fout = new FileOutputStream(f);
			try {
				byte[] buffer = new byte[4*1024];
				int bytesRead;
				// Copies in 4 KB chunks until read returns 0 or -1.
				while((bytesRead = entity.read(buffer)) > 0) {
					fout.write(buffer, 0, bytesRead);
				}
			} finally {
				fout.close();
			}
			entity.close();

			File file = new File(a_bIsThumbnail? media.getThumbnailPath() : media.getPath());
			// b decides whether the download replaces the local file, and a local file at least as
			// long as the download is kept. For example, a 5000-byte local file beats a 3000-byte
			// download, while a 1000-byte one is overwritten. An empty download returns true
			// unless a non-empty local file exists, in which case that file is kept.
			boolean b = true;
			if (file.exists()) {
				if(f.length()==0 && file.length()==0) return true;
				if(file.length() >= f.length()) {
					b = false;
					if(!f.delete()) Logger.log("**> MediaHandler", "file delete error");;
				}
			} else {
				if(f.length()==0) return true;
			}
			if(b){
				// Copies the temporary file over the target through channels, closing the
				// destination before the source.
				FileChannel src = new FileInputStream(f).getChannel();
				try {
					FileChannel dst = new FileOutputStream(file).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						dst.close();
					}
				} finally {
					src.close();
				}
			}

			if(f.exists()){
				if(!f.delete()) Logger.log("**> MediaHandler", "file delete error");
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
            return true;
		} finally {
			// Closes the response stream on every exit path, including early returns and
			// exceptions, even if it was already closed above.
			if(entity!=null) try { entity.close(); } catch (Exception ignored) {}
		}
	}
}
