/*
 * Applies per-user theme backgrounds and prepares bitmaps and display strings for Android views.
 * Theme choices are strings in the private preference file "gcp", each key suffixed with
 * Constants.currentUsername, so that value must be set before saveState or getState is called.
 * getImgId turns a stored choice into a drawable id, and setBackground either applies that id or
 * treats the stored string as an image path, both handed to setUIBg and getZoomBitmap for
 * stretching to the screen. Most image loaders use the same two-pass decode: a bounds-only pass
 * reads the size, then a subsampled decode follows, often cropped by ThumbnailUtils. The remaining
 * static helpers convert dp and px, label timestamps relative to today, read EXIF rotation and
 * size views for fixed screen resolutions.
 */
package com.gardevik.cp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.gardevik.cp.Constants;
import com.gardevik.cp.view.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateUI {

	/**
	 * The shared instance is created when the class loads, so newInstance returns it without
	 * building another; the public constructor still allows separate instances, which hold no
	 * state of their own.
	 */
	private static UpdateUI mUpdateUI = new UpdateUI();
	public UpdateUI()
	{}
	
	public static UpdateUI newInstance()
	{
		if(mUpdateUI==null)
			mUpdateUI = new UpdateUI();
		return mUpdateUI;
	}
	
	/**
	 * Builds a drawable name from the stored theme choice and resolves it to a resource id. For
	 * "theme_titlebarset" a stored 1 appends "_2" and 2 appends "_3", and other numbers keep the
	 * base name; for "theme_talkbagset" the number is appended directly, so 3 gives
	 * "theme_talkbag3"; for "theme_talkbubbleset" only 1 changes the name, to "_2". Returns 0 when
	 * no drawable has the built name and -1 when the stored value is not a number.
	 */
	private int getImgId(Context context,String backroundName,String themeName)
	{
		try{
			int backroundNum = Integer.parseInt(getState(context, themeName));
			if(themeName.equals("theme_titlebarset"))
			{
				switch (backroundNum) {
				case 1:
					backroundName=backroundName+"_2";
					break;
				case 2:
					backroundName=backroundName+"_3";
					break;
				}
			}
			else if(themeName.equals("theme_talkbagset"))
				backroundName=backroundName+backroundNum;
			else if(themeName.equals("theme_talkbubbleset"))
			{
				switch (backroundNum) {
				case 1:
					backroundName=backroundName+"_2";
					break;
				}
			}
			return context.getResources().getIdentifier(backroundName,"drawable", context.getPackageName());
		}catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Only the title bar id and -1 are handled; any other id leaves the view unchanged. The -1
	 * branch casts context to Activity, so callers must pass an Activity there.
	 */
	public void setBackground(Context context,View v,int id){
		switch(id){
			case R.drawable.titlebar_backbround:
				v.setBackgroundResource(getImgId(context,"titlebar_backbround","theme_titlebarset"));
				break;
			// A non-numeric talk background setting makes getImgId return -1, and the stored
			// string is then used as an image file path; if that file does not exist the frame
			// colour is used. Id 0, meaning no matching drawable, also falls back to that colour.
			case -1:
				int talkbag = getImgId(context,"theme_talkbag","theme_talkbagset");
				if(talkbag!=0 && talkbag!=-1)
				{
					setUIBg((Activity)context, talkbag, null,v);
				}
				else if(talkbag==0)
					v.setBackgroundResource(R.color.frame_background);
				else if(talkbag==-1)
				{
					String pic = getState(context, "theme_talkbagset");
					if(new File(pic).exists())
						setUIBg((Activity)context, 0, pic,v);
					else
						v.setBackgroundResource(R.color.frame_background);
				}
				break;
		}
	}
	/**
	 * Any exception thrown while decoding is caught, printed and reported as null.
	 */
	public Drawable getDrawable(Activity activity,String path)
	{
		try {
			return new BitmapDrawable(BitmapFactory.decodeFile(path));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}											    
	}
	
	 /**
	  * Each key gets "_" plus the current user name, so settings are kept apart per user, e.g.
	  * "theme_talkbagset" for user "u1" is stored as "theme_talkbagset_u1". commit writes
	  * synchronously before returning.
	  */
	 public static void saveState(Context context,String key,String value){
	    	SharedPreferences settings = context.getSharedPreferences("gcp", Context.MODE_PRIVATE);	
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.putString(key+"_"+Constants.currentUsername, value);
	    	editor.commit();	
	    }
	 
	 /**
	  * Reads the same per-user key that saveState writes. Returns "0" when the key was never saved
	  * or context is null, which getImgId parses as choice 0.
	  */
	 public static String getState(Context context,String key){
		 if(context!=null)
		 {
		    	SharedPreferences settings = context.getSharedPreferences("gcp", Context.MODE_PRIVATE);	
		    	return settings.getString(key+"_"+Constants.currentUsername, "0");
		 }
		 else
			 return "0";
	    }
	 
	 /**
	  * CLAMP extends the edge pixels instead of repeating the image if the view is larger than the
	  * bitmap.
	  */
	 public void setUIBg(Activity activity,int id,String path,View v){
		 BitmapDrawable bd = new BitmapDrawable(getZoomBitmap(activity,id,path));
		 bd.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);  
		 v.setBackgroundDrawable(bd);
	 }
	 
	 /**
	  * Loads a resource when path is null, otherwise a file, and stretches it to the screen width
	  * and to the screen height less 80 pixels, or the full height for the login background. The
	  * bounds pass lets the real decode be subsampled to roughly half the target size before the
	  * final stretch, which ignores aspect ratio.
	  */
	 private Bitmap getZoomBitmap(Activity activity,int id,String path){
		 DisplayMetrics dm = new DisplayMetrics();
		 activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	   int width = dm.widthPixels;
	   int height = dm.heightPixels-80;
	   // 判断是不是登录界面，只有登录界面拉伸整张图片，而不是控制会话背景拉伸状态栏以下那一部分
	   if (id == R.drawable.login_layout_bg1) {
		   height = dm.heightPixels;
	   }
	   Bitmap bitmap;
	   BitmapFactory.Options opt = new BitmapFactory.Options();  
	   opt.inJustDecodeBounds = true;
	   if(path!=null)
		   BitmapFactory.decodeFile(path, opt);  
	   else
		   BitmapFactory.decodeResource(activity.getResources(), id, opt);
	   opt.inTempStorage = new byte[1024 * 1024];
	   opt.inJustDecodeBounds = false;
	   opt.inPreferredConfig = Bitmap.Config.ARGB_8888;  
	   opt.inPurgeable = true;  
	   opt.inInputShareable = true;
	   // Example: a 2000x3000 source on a 720x1280 screen (target 720x1200) gives w = 2000/360 = 5
	   // and h = 3000/600 = 5, so sample size 5 is requested; the decoder rounds it down to a
	   // power of two, 4, giving 500x750. A source smaller than half the target gives 0, which is
	   // raised to 1.
	   int w = opt.outWidth/(width/2);
	   int h = opt.outHeight/(height/2);
	   int sampleSize = w<h?h:w;
	   opt.inSampleSize =sampleSize>0?sampleSize:1; 
	   if(path!=null)
		   bitmap = BitmapFactory.decodeFile(path, opt);  
	   else
		   bitmap = BitmapFactory.decodeResource(activity.getResources(), id, opt);
	   int bitmapWidth = bitmap.getWidth();  
	   int bitmapHeight = bitmap.getHeight();
	   Matrix matrix = new Matrix(); 
	   // The two factors differ when aspect ratios differ, so the image is stretched, not cropped:
	   // 500x750 becomes 720x1200 with factors 1.44 and 1.6.
	   float scaleWidth = ((float) width / bitmapWidth); 
	   float scaleHeight = ((float) height / bitmapHeight);
	   matrix.postScale(scaleWidth, scaleHeight); 
	   Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmapWidth, bitmapHeight,  matrix, true); 
	   // createBitmap can return the input itself when no change is needed, so the source is
	   // recycled only when a new bitmap was made.
	   if(bitmap!=resizeBitmap)
	   	  bitmap.recycle();  
	   return resizeBitmap;  
	}
	 
	/**
	 * Decodes a file to a thumbnail of at most width x height, centre-cropped to that aspect
	 * ratio. The sample size is the larger size ratio: a 1600x1200 source for 240x240 gives max(6,
	 * 5) = 6, which the decoder lowers to 4, so about 400x300 is decoded before cropping.
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width,int height) 
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        opt.inTempStorage = new byte[1024 * 1024];
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;  
        opt.inPurgeable = true;  
        opt.inInputShareable = true;
        // These hold the full source size from the bounds pass; the second decode overwrites
        // outWidth and outHeight with the sampled size.
        int bit_height = opt.outHeight;
        int bit_width = opt.outWidth;
 	    int w = opt.outWidth/width;
 	    int h = opt.outHeight/height;
 	    int sampleSize = w<h?h:w;
 	   opt.inSampleSize =sampleSize>0?sampleSize:1; 
	Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(imagePath, opt);  

		 // OPTIONS_RECYCLE_INPUT recycles the sampled input. The target is capped at the original size so small
		 // images are not enlarged. Example: a 200x100 source with a 300x300 request yields
		 // 200x100.
		 return ThumbnailUtils.extractThumbnail(bitmap, bit_width<width?bit_width:width, bit_height<height?bit_height:height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
	
	/**
	 * Decodes a photo sampled against the full screen size. h is the source height over the screen
	 * height, so a photo at least twice the screen height is shrunk to 70% of its decoded size;
	 * otherwise the decoded size is kept. Example: 2000x3000 on 720x1280 gives sample 2, decoded
	 * 1000x1500, result 700x1050.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getPhotoImageThumbnail(Activity activity,String imagePath) 
	{
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	   int width = dm.widthPixels;
	   int height = dm.heightPixels;
	   
		BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        opt.inTempStorage = new byte[1024 * 1024];
        opt.inJustDecodeBounds = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;  
        opt.inPurgeable = true;  
        opt.inInputShareable = true;
 	    int w = opt.outWidth/width;
 	    int h = opt.outHeight/height;
 	    int sampleSize = w<h?h:w;
 	   opt.inSampleSize =sampleSize>0?sampleSize:1; 
	    Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(imagePath, opt);  
		// size of the decoded (sampled) image
		int w2 = opt.outWidth;
        int h2 = opt.outHeight;
		if(h>1)
		{
		    w2 = (int)(opt.outWidth*0.7);  
	        h2 = (int)(opt.outHeight*0.7);    
		}
       	 return ThumbnailUtils.extractThumbnail(bitmap, w2,h2,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
	
	
	/**
	 * The square edge is one third of the shorter screen side, e.g. 240x240 on a 720x1280 screen.
	 */
	public static Bitmap getBitmapOptions(Activity activity,String imagePath) 
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	   int width = dm.widthPixels;
	   int height = dm.heightPixels;
       return getImageThumbnail(imagePath, width<height?width/3:height/3, width<height?width/3:height/3);  
	}
	
	// Draws the bitmap on top of a stretched nine-patch resource.
	public static Drawable spliceBitmaps(Context activity,Bitmap bitmap,int id,boolean isLeft){
		Drawable drawable=null;
		Resources r = activity.getResources();  
		Bitmap baseBitmap =BitmapFactory.decodeResource(r, id);  
	    // The canvas is the bitmap plus px2dip(60) on each axis. At density 2 that margin is 30
	    // pixels; the bitmap sits 15 pixels from the top and 15 - px2dip(5) = 12 or 15 + px2dip(3)
	    // = 17 pixels from the left, depending on isLeft.
	    int width =  bitmap.getWidth()+px2dip(activity, 60);          
	    int height = bitmap.getHeight()+px2dip(activity, 60);
	    // The resource must be a compiled nine-patch so it carries a chunk for NinePatch to
	    // stretch by.
	    byte[] chunk = baseBitmap.getNinePatchChunk();  
	    NinePatch patch = new NinePatch(baseBitmap, chunk, null);  
	    Bitmap bt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
	    Canvas canvas = new Canvas(bt);  
	    patch.draw(canvas, new RectF(0, 0, width, height));  
	    canvas.drawBitmap(bitmap, isLeft?(px2dip(activity, 60)/2-px2dip(activity, 5)):(px2dip(activity, 60)/2+px2dip(activity, 3)), px2dip(activity, 60)/2, null);  
	    drawable = new BitmapDrawable(bt);
	    // The nine-patch source is no longer needed once drawn into bt; the caller's bitmap is not
	    // recycled.
	    baseBitmap.recycle();
	    return drawable;
	}
	
	 
	    /**
	     * A zero-saturation colour matrix maps each pixel to grey while keeping alpha; the copy is
	     * ARGB_4444, so each channel drops to 4 bits. The input bitmap is not recycled.
	     */
	    private static Bitmap toGrey(Bitmap bitmap) {  
	        Bitmap faceIconGreyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap  
	                .getHeight(), Bitmap.Config.ARGB_4444);  
	        Canvas canvas = new Canvas(faceIconGreyBitmap);  
	        Paint paint = new Paint();  
	        ColorMatrix colorMatrix = new ColorMatrix();  
	        colorMatrix.setSaturation(0);  
	        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(  
	                colorMatrix);  
	        paint.setColorFilter(colorMatrixFilter);  
	        canvas.drawBitmap(bitmap, 0, 0, paint);  
	        canvas.save();  
	        return faceIconGreyBitmap;  
	    }  
    /**
     * Paints an opaque rounded rectangle of radius r pixels, then draws the bitmap with SRC_IN so
     * only pixels inside that shape keep colour and the corners stay transparent.
     */
    private static Bitmap getRoundCornerImage(Bitmap bitmap,int r) {    
        int width =bitmap.getWidth();    
        int height =bitmap.getHeight();    
           
        Bitmap roundConcerImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);    
        Canvas canvas = new Canvas(roundConcerImage);    
        Paint paint =new Paint();        
        Rect rect =new Rect(0, 0, width, height);    
        RectF rectF =new RectF(rect);    
        float roundPx = r;    
        paint.setAntiAlias(true);    
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);    
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));    
        canvas.drawBitmap(bitmap, null, rect, paint);    
        return roundConcerImage;    
    }    
    /**
     * Builds a small avatar: a decode sampled against 35dp, a centre crop to a 50dp square,
     * optional greying, then 8-pixel rounded corners. At density 2 that is a 70-pixel sampling
     * base and a 100x100 result. Any exception is printed and the last assigned bitmap is
     * returned, possibly null.
     */
    public static Bitmap getUserImageBitmap(Activity activity,String imagePath,boolean grey) 
    {
    	Bitmap bitmap = null;
    	try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call returns null and only fills outWidth and
			// outHeight.
			bitmap = BitmapFactory.decodeFile(imagePath, opt);
			opt.inTempStorage = new byte[1024 * 1024];
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			int w = opt.outWidth / dip2px(activity, 35);
			int h = opt.outHeight / dip2px(activity, 35);
			int sampleSize = w < h ? h : w;
			opt.inSampleSize = sampleSize > 0 ? sampleSize : 1;
			bitmap = BitmapFactory.decodeFile(imagePath, opt);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, dip2px(activity, 50),dip2px(activity, 50), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			// The greyscale conversion runs only when grey is true.
			if(grey)
				bitmap=toGrey(bitmap);
	                  	bitmap = getRoundCornerImage(bitmap,8);
		}catch(Exception e) {
			e.printStackTrace();
		}
    	
		return bitmap;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {        
    	return bitmap;
    }
    
    /**
     * Divides by display density and adds 0.5 so positive values round to nearest: 60 px at
     * density 1.5 gives 40.5, truncated to 40.
     */
    public static int px2dip(Context context, float pxValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (pxValue / scale + 0.5f);  
    } 
    
    /**
     * Same rounding in the other direction: 35 dp at density 1.5 is 52.5 + 0.5, so 53.
     */
    public static int dip2px(Context context, float dipValue) { 
    		final float scale = context.getResources().getDisplayMetrics().density;  
    		return (int) (dipValue * scale + 0.5f);  
    } 
    
    /**
     * Labels a timestamp as today, yesterday, the day before, within a year or older; "other" puts
     * the time on a new line, while "talk" and "approval" keep it on one line. Text containing "/"
     * is parsed as year/month/day. An unknown flag gives an empty string and a parse failure
     * returns null.
     */
    @SuppressLint("SimpleDateFormat")
	public static String parseDate(String dateTime, String flag) {
		
		try {
			String formatStr = "yyyy-MM-dd HH:mm:ss";
			if(dateTime.contains("/"))
				formatStr = "yyyy/MM/dd HH:mm:ss";
			
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			Date d = sdf.parse(dateTime);
			long time = d.getTime();
			Calendar c = Calendar.getInstance();
			long hour = c.get(Calendar.HOUR_OF_DAY);
			long min = c.get(Calendar.MINUTE);
			long sec = c.get(Calendar.SECOND);
			// duration is milliseconds since local midnight, so diff < duration means today. At
			// 10:00 duration is 36,000,000; 23:00 on the previous day has diff 39,600,000, past
			// duration but under duration + 86,400,000, so it is labelled yesterday. Future times
			// give a negative diff and count as today.
			long duration = ((hour * 60 * 60) + (min * 60) + sec) * 1000;
			
			long now = c.getTimeInMillis();
			long diff = now - time;
			
			String result = "";
			if (diff < duration) {
				if ("talk".equals(flag)) {
					result = "今天  " + formatDate("HH:mm:ss", dateTime);
				}
				if ("other".equals(flag)) {
					result = "今天\n" + formatDate("HH:mm:ss", dateTime);
				} else if ("approval".equals(flag)) {
					result = "今天  " + formatDate("HH:mm:ss", dateTime);
				}
			} else if (diff < duration + 24 * 3600 * 1000) {
				if ("talk".equals(flag)) {
					result = "昨天  " + formatDate("HH:mm:ss", dateTime);
				} else if ("other".equals(flag)) {
					result = "昨天\n" + formatDate("HH:mm:ss", dateTime);
				} else if ("approval".equals(flag)) {
					result = "昨天  " + formatDate("HH:mm:ss", dateTime);
				}
			} else if (diff < duration + 24 * 3600 * 1000 * 2) {
				if ("talk".equals(flag)) {
					result = "前天  " + formatDate("HH:mm:ss", dateTime);
				} else if ("other".equals(flag)) {
					result = "前天\n" + formatDate("HH:mm:ss", dateTime);
				} else if ("approval".equals(flag)) {
					result = "前天  " + formatDate("HH:mm:ss", dateTime);
				}
			} else if (diff < duration + 24L * 3600 * 1000 * 365) {
				if ("talk".equals(flag)) {
					result = formatDate("MM-dd", dateTime) + " " + formatDate("HH:mm:ss", dateTime);
				} else if ("other".equals(flag)) {
					result = formatDate("MM-dd", dateTime) + "\n" + formatDate("HH:mm:ss", dateTime);
				} else if ("approval".equals(flag)) {
					result = formatDate("MM-dd", dateTime) + " " + formatDate("HH:mm:ss", dateTime);
				}
		
			} else {
				// Past a year, "talk" and "approval" show only the date, while "other" adds the
				// time on a second line.
				if ("talk".equals(flag)) {
					result = formatDate("yyyy-MM-dd", dateTime);
				} else if ("other".equals(flag)) {
					result = formatDate("yyyy-MM-dd", dateTime) + "\n" + formatDate("HH:mm:ss", dateTime);
				} else if ("approval".equals(flag)) {
					result = formatDate("yyyy-MM-dd", dateTime);
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    
	/**
	 * Converts the EXIF orientation tag to clockwise degrees. Normal, flipped or missing
	 * orientation, and files that cannot be read, all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exifInterface == null) {
			return degree;
		}
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}
		return degree;
	}
	
	/**
	 * Parses d with the same slash-or-dash rule as parseDate and reformats it with formatStr;
	 * "HH:mm:ss" keeps only the time part.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(String formatStr, String d) {
		
		String formatStr2 = "yyyy-MM-dd HH:mm:ss";
		if(d.contains("/"))
			formatStr2 = "yyyy/MM/dd HH:mm:ss";
		
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr2);
		SimpleDateFormat sdf_2 = new SimpleDateFormat(formatStr);
		Date date = null;
		try {
			date = sdf.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sdf_2.format(date);
		
	}
	
	/**
	 * Picks a base height for a few exact resolutions (160, 286, 334 or 335) and adds 7 to a
	 * non-zero v1 on all but 320x480. Screens taller than 1280 ignore v1 and v2 and pass -80 and
	 * 160. Any unlisted resolution with height at most 960 leaves the view unchanged.
	 */
	public static void setLayoutParam(Activity activity, View view, String flag, int v1, int v2) {

		// 获取手机屏幕大小
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		if (height == 480 && width == 320) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 160, flag, v1, v2);
		} else if (height == 800 && width == 480) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 286, flag,
					v1 == 0 ? v1 : v1 + 7, v2);
		} else if (height == 854 && width == 480) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 286, flag,
					v1 == 0 ? v1 : v1 + 7, v2);
		} else if (height == 960 && width == 640) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 335, flag,
					v1 == 0 ? v1 : v1 + 7, v2);
		} else if (height == 960 && width == 540) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 334, flag,
					v1 == 0 ? v1 : v1 + 7, v2);
		} else if (height > 960 && height <= 1280) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 335, flag,
					v1 == 0 ? v1 : v1 + 7, v2);
		} else if (height > 1280) {
			setWidthAndHeight(view, LinearLayout.LayoutParams.WRAP_CONTENT, 335, flag, -80,
					160);
		}

	}
	
	/**
	 * The flag chooses the sizing rule; width is only used by "software" and "other", and an
	 * unknown flag sets nothing. "software" adds 60 to 286, 45 to 335 and 30 otherwise, so 160
	 * becomes 190.
	 */
	private static void setWidthAndHeight(View view, int width, int height,
			String flag, int v1, int v2) {
		android.widget.LinearLayout.LayoutParams lParams;
		if (flag.equals("software")) {
			if (286 == height) {
				lParams = new android.widget.LinearLayout.LayoutParams(width,
						height + 60);
			} else if (335 == height) {
				lParams = new android.widget.LinearLayout.LayoutParams(width,
						height + 45);
			} else {
				lParams = new android.widget.LinearLayout.LayoutParams(width,
						height + 30);
			}
			view.setLayoutParams(lParams);
		} else if (flag.equals("other")) {
			if (286 == height) {
				// Heights above 160 become half plus 50 for 286 (193) or half plus 30 otherwise
				// (335 gives 197); 160 gives 100.
				lParams = new android.widget.LinearLayout.LayoutParams(width,
						height > 160 ? height / 2 + 50 : 100);
			} else {
				lParams = new android.widget.LinearLayout.LayoutParams(width,
						height > 160 ? height / 2 + 30 : 100);
			}
			view.setLayoutParams(lParams);
		} else if (flag.equals("image")) { // 调整背景图片大小
			// A square of 80 - v1 above 160, e.g. v1 = 10 on 480x800 arrives as 17 and gives
			// 63x63; on the 160 screen the side is 40 - v1.
			lParams = new android.widget.LinearLayout.LayoutParams(
					height > 160 ? 80 - v1 : height - 120 - v1,
					height > 160 ? 80 - v1 : height
							- 120 - v1);
			view.setLayoutParams(lParams);
		} else if (flag.equals("image_layout")) { // 调整内容layout大小
			// Base 335 gives v2 + 90 wide by v2 + 110 high, so 250x270 on screens taller than
			// 1280; other bases above 160 give a v2 + 90 square, and 160 gives a v2 + 30 square.
			if (335 == height) {
				lParams = new android.widget.LinearLayout.LayoutParams(
						height > 160 ? v2 + 90 : height - 130 + v2,
						height > 160 ? v2 + 110 : 
								v2 + (height - 130));
			} else {
				lParams = new android.widget.LinearLayout.LayoutParams(
						height > 160 ? v2 + 90 : height - 130 + v2,
						height > 160 ? v2 + 90 : 
								v2 + (height - 130));
			}
			view.setLayoutParams(lParams);
		}
	}
}
