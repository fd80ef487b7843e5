/*
 * Turns a circular 360 photo into a flat JPEG and reads basic information from 360 photos.
 * dewarp360Photo first decodes the source and takes the frame-0 rotation from a
 * VideoRotationFeeder built over the eye file. It reads the circle geometry from the file, falling
 * back to getTypicalMS360CircleInfo, and dewarps through Dewarp360. It then copies the source EXIF
 * with new dimensions, adds a panorama XMP packet, writes destPath and asks the media scanner to
 * index it. getThumbnailAndInfo decodes a photo, optionally has native code draw a thumbnail, and
 * reports the size and a capture time. Every method is static and no state is shared between
 * calls.
 */
package com.obrorex.support._360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obrorex.BasicResultCodes;
import com.obrorex.log.LogSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class Photo360Util implements BasicResultCodes
{
	private static final String TAG = "P360Util";
	
	/**
	 * XMP packet written into each JPEG that dewarp360Photo produces; its GPano ProjectionType of
	 * equirectangular marks the output as a panorama for viewers that read the Google photo-sphere
	 * namespace.
	 */
	private static final String XMP_TAG = 
		"<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>" +
		"<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"MySight360\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
		"<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">" +
	    "<GPano:ProjectionType>equirectangular</GPano:ProjectionType></rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
	
	/**
	 * Result holder filled by getThumbnailAndInfo; thumbnail is only assigned when a thumbnail is
	 * requested, so otherwise it keeps whatever value it had.
	 */
	public static class 
	Photo360ThumbnailAndInfo
	{
		/**
		 * Capture time from EXIF DateTimeOriginal, or the file's last-modified time when that tag
		 * is missing or cannot be parsed.
		 */
		public Date   dtTaken;
		public int    width;
		public int    height;
		
		public
		Bitmap    thumbnail;
	}
	
	/**
	 * Default circle geometry: centered in the image with a radius of 14/30 of the shorter side.
	 * For a 1920x1080 photo the center is (960, 540) and the radius is 1080*14/30.0 = 504;
	 * dividing by 30.0 keeps the fraction instead of truncating.
	 */
	public static void
	getTypicalMS360CircleInfo(Bitmap photo, MS360CircleInfo out_360info)
	{
		int w, h;
		
		w = photo.getWidth();
		h = photo.getHeight();
		
		out_360info.centerX = w / 2.0;
		out_360info.centerY = h / 2.0;
		out_360info.radius  = (w > h) ? (h * 14) / 30.0 : (w * 14) / 30.0; 
	}
	
	/**
	 * Returns 0 on success and -1 if the source cannot be decoded. Returns -12, after logging the
	 * cause, when the source has no EXIF or when a metadata read, a write or any IO step fails.
	 * destWidth and destHeight set both the dewarped bitmap size and the EXIF dimension tags.
	 */
	public static int 
	dewarp360Photo(Context ctxt, String sourcePath, String eyePath, String destPath, int destWidth, int destHeight)
	{
		Bitmap  photo;
		
		photo = BitmapFactory.decodeFile(sourcePath);
		if ( photo == null )
			return -1;
		
		VideoRotationFeeder vrf;

		// Passing true imports keyframes from eyePath; only frame 0 is read afterwards, since a
		// photo has a single orientation.
		vrf = new VideoRotationFeeder(eyePath, true);
		vrf.prepareFilteredRotationData(0);
		
		double  rMatrix[][];

		{
			rMatrix = vrf.getRotationData(0);

			// The matrix is a plain Java array, so the native feeder can be freed right after
			// reading it instead of waiting for finalize.
			vrf.releaseResources();
		}
		
		MS360CircleInfo  c360Info;
		c360Info = new MS360CircleInfo();
		
		// A negative result means no circle data could be read from the file, so the typical
		// centered geometry is used instead.
		if ( MS360FileUtil.getMS360CircleInfo(sourcePath, c360Info) < 0 )
			getTypicalMS360CircleInfo(photo, c360Info);
		
		Bitmap  dewarpedImg;
		dewarpedImg = Dewarp360.dewarp(photo, c360Info, rMatrix, destWidth, destHeight);
			
		ByteArrayOutputStream  bufJpegPhoto;
		bufJpegPhoto = new ByteArrayOutputStream();
		
		// The JPEG stays in memory because the EXIF and XMP steps rewrite these bytes before
		// anything reaches disk.
		dewarpedImg.compress(Bitmap.CompressFormat.JPEG, 100, bufJpegPhoto);
		try {
			bufJpegPhoto.close();
		} catch (IOException e) {
			// Will not happen
		}
		
		byte[] bytesDewarpedJPG;
		bytesDewarpedJPG = bufJpegPhoto.toByteArray();
			
		/*
		 * EXIF
		 */
		try
		{
			ImageMetadata  srcPhotoMetaData;
			// Metadata is read from the original file, since the freshly compressed JPEG carries
			// none of the source tags.
			srcPhotoMetaData = Imaging.getMetadata(new File(sourcePath));
			
			TiffOutputSet           outputSet = null;
			TiffImageMetadata       exifMetadata = null;
			
            if (srcPhotoMetaData instanceof JpegImageMetadata) 
            {
                    final JpegImageMetadata jpegMetadata = (JpegImageMetadata) srcPhotoMetaData;
                    exifMetadata = jpegMetadata.getExif();
                    
            } 
            else if (srcPhotoMetaData instanceof TiffImageMetadata) 
            {
                    exifMetadata = (TiffImageMetadata)srcPhotoMetaData;
            }
			
            // Returns before destPath is opened, so no output file is created.
            if (null == exifMetadata) 
            {
                    LogSystem.e(TAG, "Cannot find EXIF from source file \"" + sourcePath + "\".");
                    return -12;
            }
            
			// The output set starts from the source EXIF so the other camera tags carry over; only
			// the two size tags are replaced below.
			outputSet = exifMetadata.getOutputSet();
            
            TiffOutputDirectory  dirExif;
            dirExif = outputSet.getOrCreateExifDirectory();  // EXIF directory
            // Dropping the source width before adding the new one makes the file report the
            // dewarped width rather than the original.
            dirExif.removeField (ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
            dirExif.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short)destWidth);
            dirExif.removeField (ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
            dirExif.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short)destHeight);
            
            ExifRewriter  exifRw;
            exifRw = new ExifRewriter();
            
			ByteArrayOutputStream  bufRenewedJpg;
			bufRenewedJpg = new ByteArrayOutputStream();
			
			// The lossless update replaces only the EXIF segment and leaves the compressed image
			// data as it is.
			exifRw.updateExifMetadataLossless(bytesDewarpedJPG, bufRenewedJpg, outputSet);

			try {
				bufRenewedJpg.close();
			} catch (IOException e) {
				// Will not happen
			}
			bytesDewarpedJPG = bufRenewedJpg.toByteArray();
			
            /*
             * add XMP tag
             */
            JpegXmpRewriter  xmpRw;
            xmpRw = new JpegXmpRewriter();
                     
            FileOutputStream  os;
            os = null;
            
            try
            {
            	// The destination file is first created here, after the EXIF step succeeded; if
            	// updateXmpXml then throws, whatever was already written stays at destPath.
            	os = new FileOutputStream(new File(destPath));
            	xmpRw.updateXmpXml(bytesDewarpedJPG, os, XMP_TAG);
            } 
            finally 
            {
                // Closing in finally runs even when the XMP write throws; a failure while closing
                // is caught by the IOException handler below.
                if (null != os) 
                    os.close();
            }
		}
		catch (ImageReadException e)
		{
            LogSystem.e(TAG, "Cannot read EXIF from source file \"" + sourcePath + "\".", e);
            
            return -12;
		} 
		catch (ImageWriteException e) 
		{
			LogSystem.e(TAG, "Cannot write EXIF to target file \"" + destPath + "\".", e);
        
			return -12;
		} 
		catch (IOException e) 
		{
			LogSystem.e(TAG, "General IO error.", e);
		
			return -12;
		}
		
		// Every failure path returns before this point, so the scan request goes out only for a
		// fully written file, letting media providers list it.
		Intent intent;

		intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(destPath)));     
		ctxt.sendBroadcast(intent);
		return 0;
	}
	
	/**
	 * Returns -1 if the JPEG cannot be decoded, otherwise 0 with width, height and dtTaken set.
	 * The full image is decoded even when no thumbnail is wanted, because the size comes from the
	 * decoded bitmap.
	 */
	public static int
	getThumbnailAndInfo(String sourceJPG, int wThumbnail, int hThumbnail, int dewTotalPixels, Photo360ThumbnailAndInfo out_info, boolean bNeedThumbnail)
	{
		Bitmap  photo;
		
		photo = BitmapFactory.decodeFile(sourceJPG);
		if ( photo == null )
			return -1;
		
		if ( bNeedThumbnail )
		{		
			Bitmap  thumbnail;
			
			// The caller fixes the thumbnail size; the native routine draws into this bitmap, with
			// dewTotalPixels passed through widened to double.
			thumbnail = Bitmap.createBitmap(wThumbnail, hThumbnail, Bitmap.Config.ARGB_8888);
			_getThumbnail(photo, dewTotalPixels, thumbnail);
			
			out_info.thumbnail = thumbnail;
		}
		
		out_info.width  = photo.getWidth();
		out_info.height = photo.getHeight();
		
		/*
		 * extract "take date" from EXIF
		 */
		{
			JpegImageMetadata  dimg;
			TiffImageMetadata  exif;
			
			exif = null;
			
			// Reset first so that a date left from an earlier call on the same holder cannot
			// survive a failed lookup.
			out_info.dtTaken = null;
			try 
			{
				ImageMetadata meta;
				
				meta = Imaging.getMetadata(new File(sourceJPG));
				
				if ( meta instanceof JpegImageMetadata )
				{
					dimg = (JpegImageMetadata)meta;					
					exif = dimg.getExif();
				}
				else if ( meta instanceof TiffImageMetadata )
				{
					exif = (TiffImageMetadata)meta;
				}
				
				if ( exif != null )
				{
					String astrDateTaken[];
					
					astrDateTaken = exif.getFieldValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
					if ( astrDateTaken != null && astrDateTaken.length > 0 )
					{
						SimpleDateFormat  sdf;
						
						// The EXIF date string carries no zone, so this parser reads it in the
						// device's default time zone.
						sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						
						out_info.dtTaken = sdf.parse(astrDateTaken[0]);
					}
				}
			} catch (ParseException e) { 
			} catch (ImageReadException e) { 
			} catch (IOException e) { 
			}
			
			// Any parse, read or IO failure above is swallowed and lands here with dtTaken still
			// null; File.lastModified returns 0 for a missing file, which yields the epoch.
			if ( out_info.dtTaken == null )
			{
				File fDetail;
				fDetail = new File(sourceJPG);
				out_info.dtTaken = new Date(fDetail.lastModified());
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Native routine that fills out_thumbnail from the decoded source bitmap.
	 */
	private static native void
	_getThumbnail(Bitmap source, double totalPixels, Bitmap out_thumbnail);
}
