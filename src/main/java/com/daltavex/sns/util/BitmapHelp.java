/*
 * Builds bitmaps for display and manages an on-disk image cache. constructGroupIcon picks one of
 * nine fixed layouts by the number of input images and scales each image into a 90-pixel tile on a
 * 300x300 canvas. DrawStringBitmap wraps text with staticLayout and renders it centred, usually
 * into a square image. Both downloadBitmapFromWeb overloads, isFileExist and getBitmapFromSD share
 * one cache key: a file in the app cache directory named by MD5.hexdigest of the URL. A URL
 * downloaded by either overload can therefore be found and decoded later, while the remaining
 * methods decode resources or files with less memory and release a view's background bitmap.
 */
package com.daltavex.sns.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.daltavex.sns.QyesApp;
import com.sina.weibo.sdk.utils.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class BitmapHelp {

	/**
	 * Text bitmap sizes in unscaled units; DrawStringBitmap multiplies them by its density
	 * argument, so at density 2 the width cap is 800 pixels and the text size is 60. OFFSET_H is
	 * used both scaled, as padding, and unscaled, as per-line spacing.
	 */
	private static final int STRING_BITMAP_WIDTH = 400;
	private static final int STRING_BITMAP_HEIGHT = 600;
	private static final int COLOR_TEXT = Color.BLACK;
	private static final int COLOR_TEXT_BG = Color.WHITE;
	private static final int OFFSET_H = 6;
	private static final int TEXT_SIZE = 30;
	
	private static HttpsURLConnection conn;
	
	/**
	 * Side of the square canvas built by constructGroupIcon; tiles are 90 pixels per side, and a
	 * full row of three spans x = 5 to 295, leaving 5-pixel margins and 10-pixel gaps.
	 */
	private static final int GROUP_ICON_WIDTH = 300; 
	private static final int GROUP_ICON_HEIGHT = 300;
	
	private static final int THUMB_ICON_WIDTH = 90;
	private static final int THUMB_ICON_HEIGHT = 90;
	
	/**
	 * Returns a 300x300 ARGB bitmap filled with light grey, with the inputs scaled into tiles. An
	 * array of length 0 or more than 9 reaches the empty default case and yields only the
	 * background. Each entry must be non-null because the helpers read its size. The shared paint
	 * carries anti-aliasing and a SRC_IN transfer mode into every drawBitmap call.
	 */
	public static Bitmap constructGroupIcon(Bitmap[] bitmaps) {
		Bitmap target = Bitmap.createBitmap(GROUP_ICON_WIDTH, GROUP_ICON_HEIGHT, Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		Paint paint = new Paint();
		paint.setAntiAlias(true);//画笔抗锯齿
		canvas.drawARGB(0xff, 0xf2, 0xf4, 0xf3);
		paint.setColor(0xff424242);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The case number equals the array length, and each helper reads exactly that many
		// entries, so the layout always matches the images supplied.
		switch (bitmaps.length) {
		case 1:
			drawOne(canvas, paint, target, bitmaps);
			break;
		case 2:
			drawTwo(canvas, paint, target, bitmaps);
			break;
		case 3:
			drawThree(canvas, paint, target, bitmaps);
			break;
		case 4:
			drawFour(canvas, paint, target, bitmaps);
			break;
		case 5:
			drawFive(canvas, paint, target, bitmaps);
			break;
		case 6:
			drawSix(canvas, paint, target, bitmaps);
			break;
		case 7:
			drawSeven(canvas, paint, target, bitmaps);
			break;
			case 8:
			drawEight(canvas, paint, target, bitmaps);
			break;
			case 9:
			drawNine(canvas, paint, target, bitmaps);
			break;
		default:

		}
		return target;
	}
	/**
	 * A single tile is centred: 105 to 195 on both axes leaves 105 pixels on each side. The source
	 * rectangle covers the whole input, so any size or aspect ratio is stretched into the 90x90
	 * tile.
	 */
	private static void drawOne(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(105, 105, 195, 195);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
	}

	/**
	 * Two tiles side by side at mid-height; with a 10-pixel gap the pair spans 55 to 245, centred
	 * with 55-pixel margins.
	 */
	private static void drawTwo(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(55, 105, 145, 195);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(155, 105, 245, 195);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
	}

	/**
	 * One full row of three at mid-height, x from 5 to 295.
	 */
	private static void drawThree(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(5, 105, 95, 195);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(105, 105, 195, 195);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(205, 105, 295, 195);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
	}

	/**
	 * Two centred rows of two, forming a 2x2 block from 55 to 245 on both axes.
	 */
	private static void drawFour(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(55, 55, 145, 145);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(155, 55, 245, 145);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(55, 155, 145, 245);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		destination = new Rect(155, 155, 245, 245);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
	}

	/**
	 * A centred pair on the upper row (y 55 to 145) above a full row of three (y 155 to 245), so
	 * the two rows sit centred vertically as a block.
	 */
	private static void drawFive(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(55, 55, 145, 145);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(155, 55, 245, 145);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(5, 155, 95, 245);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		destination = new Rect(105, 155, 195, 245);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
		destination = new Rect(205, 155, 295, 245);
		source = new Rect(0, 0, bitmaps[4].getWidth(), bitmaps[4].getHeight());
		canvas.drawBitmap(bitmaps[4], source, destination, paint);
	}

	/**
	 * Two full rows of three, at y 55 to 145 and y 155 to 245.
	 */
	private static void drawSix(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(5, 55, 95, 145);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(105, 55, 195, 145);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(205, 55, 295, 145);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		destination = new Rect(5, 155, 95, 245);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
		destination = new Rect(105, 155, 195, 245);
		source = new Rect(0, 0, bitmaps[4].getWidth(), bitmaps[4].getHeight());
		canvas.drawBitmap(bitmaps[4], source, destination, paint);
		destination = new Rect(205, 155, 295, 245);
		source = new Rect(0, 0, bitmaps[5].getWidth(), bitmaps[5].getHeight());
		canvas.drawBitmap(bitmaps[5], source, destination, paint);
	}
	/**
	 * A single centred tile on top, then two full rows of three, filling y from 5 to 295.
	 */
	private static void drawSeven(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(105, 5, 195, 95);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		
		destination = new Rect(5, 105, 95, 195);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(105, 105, 195, 195);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		destination = new Rect(205, 105, 295, 195);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
		
		destination = new Rect(5, 205, 95, 295);
		source = new Rect(0, 0, bitmaps[4].getWidth(), bitmaps[4].getHeight());
		canvas.drawBitmap(bitmaps[4], source, destination, paint);
		destination = new Rect(105, 205, 195, 295);
		source = new Rect(0, 0, bitmaps[5].getWidth(), bitmaps[5].getHeight());
		canvas.drawBitmap(bitmaps[5], source, destination, paint);
		destination = new Rect(205, 205, 295, 295);
		source = new Rect(0, 0, bitmaps[6].getWidth(), bitmaps[6].getHeight());
		canvas.drawBitmap(bitmaps[6], source, destination, paint);
	}
	
	/**
	 * A centred pair on top, followed by two full rows of three.
	 */
	private static void drawEight(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(55, 5, 145, 95);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(155, 5, 245, 95);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		
		destination = new Rect(5, 105, 95, 195);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		destination = new Rect(105, 105, 195, 195);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
		destination = new Rect(205, 105, 295, 195);
		source = new Rect(0, 0, bitmaps[4].getWidth(), bitmaps[4].getHeight());
		canvas.drawBitmap(bitmaps[4], source, destination, paint);
		
		destination = new Rect(5, 205, 95, 295);
		source = new Rect(0, 0, bitmaps[5].getWidth(), bitmaps[5].getHeight());
		canvas.drawBitmap(bitmaps[5], source, destination, paint);
		destination = new Rect(105, 205, 195, 295);
		source = new Rect(0, 0, bitmaps[6].getWidth(), bitmaps[6].getHeight());
		canvas.drawBitmap(bitmaps[6], source, destination, paint);
		destination = new Rect(205, 205, 295, 295);
		source = new Rect(0, 0, bitmaps[7].getWidth(), bitmaps[7].getHeight());
		canvas.drawBitmap(bitmaps[7], source, destination, paint);
	}
	
	/**
	 * Full 3x3 grid in row-major order: entry i goes to column i % 3 and row i / 3, each starting
	 * at 5 plus 100 times its index, so entry 4 lands at (105, 105).
	 */
	private static void drawNine(Canvas canvas, Paint paint, Bitmap target,
			Bitmap[] bitmaps) {
		Rect destination = new Rect(5, 5, 95, 95);
		Rect source = new Rect(0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], source, destination, paint);
		destination = new Rect(105, 5, 195, 95);
		source = new Rect(0, 0, bitmaps[1].getWidth(), bitmaps[1].getHeight());
		canvas.drawBitmap(bitmaps[1], source, destination, paint);
		destination = new Rect(205, 5, 295, 95);
		source = new Rect(0, 0, bitmaps[2].getWidth(), bitmaps[2].getHeight());
		canvas.drawBitmap(bitmaps[2], source, destination, paint);
		
		destination = new Rect(5, 105, 95, 195);
		source = new Rect(0, 0, bitmaps[3].getWidth(), bitmaps[3].getHeight());
		canvas.drawBitmap(bitmaps[3], source, destination, paint);
		destination = new Rect(105, 105, 195, 195);
		source = new Rect(0, 0, bitmaps[4].getWidth(), bitmaps[4].getHeight());
		canvas.drawBitmap(bitmaps[4], source, destination, paint);
		destination = new Rect(205, 105, 295, 195);
		source = new Rect(0, 0, bitmaps[5].getWidth(), bitmaps[5].getHeight());
		canvas.drawBitmap(bitmaps[5], source, destination, paint);
		
		destination = new Rect(5, 205, 95, 295);
		source = new Rect(0, 0, bitmaps[6].getWidth(), bitmaps[6].getHeight());
		canvas.drawBitmap(bitmaps[6], source, destination, paint);
		destination = new Rect(105, 205, 195, 295);
		source = new Rect(0, 0, bitmaps[7].getWidth(), bitmaps[7].getHeight());
		canvas.drawBitmap(bitmaps[7], source, destination, paint);
		destination = new Rect(205, 205, 295, 295);
		source = new Rect(0, 0, bitmaps[8].getWidth(), bitmaps[8].getHeight());
		canvas.drawBitmap(bitmaps[8], source, destination, paint);
	}
	
	/**
	 * Renders str as black text on white. The width starts at the density-scaled cap and shrinks
	 * to fit the longest line plus padding when that line fits. The text is wrapped to that width
	 * and the height follows from the line count. The result is made square unless the height
	 * exceeds the cap.
	 */
	public  static Bitmap DrawStringBitmap(String str,float nDensity) {
		int m_nBmpWidth = (int)(STRING_BITMAP_WIDTH*nDensity);
		int bmpHeight = 0;
		Paint textPaint = new Paint();
		textPaint.setColor(COLOR_TEXT);
		textPaint.setTextSize(TEXT_SIZE*nDensity);
		textPaint.setAntiAlias(true);
		ArrayList<String> char_list = new ArrayList<String>();
		// For an empty str the widest line measures 0, so at density 2 the width becomes 12,
		// staticLayout returns no lines, and the output is a blank 12x12 square.
		int maxLineWidth = getBaseStringMaxLineWidth(str, textPaint);
		// Example at density 2 with a 300-pixel longest line: 300 fits under the 800 cap, so the
		// width becomes 300 + 2*12 = 324; a line wider than the cap keeps the width at 800 without
		// padding.
		m_nBmpWidth = maxLineWidth<=m_nBmpWidth?maxLineWidth+(int)((float)OFFSET_H*nDensity)*2:m_nBmpWidth;
		char_list = staticLayout(textPaint, m_nBmpWidth, str);
		// Each line takes the font height plus an unscaled OFFSET_H, plus one scaled OFFSET_H of
		// padding: two lines with a font height of 70 at density 2 give 2*(70+6)+12 = 164.
		bmpHeight = char_list.size()*(getFontHeight(textPaint)+OFFSET_H)+(int)((float)OFFSET_H*nDensity);
		// Squaring rule: 164 against a width of 324 takes the else branch, so the height becomes
		// 324. A height above the width but within the cap becomes the width too. Only a height
		// above the cap, 800 at density 2, gives a taller, non-square bitmap with the cap as its
		// width.
		if(bmpHeight > m_nBmpWidth){
			if(bmpHeight>(float)STRING_BITMAP_WIDTH*nDensity){
				m_nBmpWidth = (int)((float)STRING_BITMAP_WIDTH*nDensity);
			}else{
				m_nBmpWidth = bmpHeight;
			}
		}else{
			bmpHeight = m_nBmpWidth;
		}
		Bitmap bitmap = Bitmap.createBitmap(m_nBmpWidth, bmpHeight,
				Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		/**
		 * 画背景色
		 */
		canvas.drawColor(COLOR_TEXT_BG);
		/**
		 * 画文字
		 */
		Path mPath = new Path();
		// Text is drawn along a horizontal line through the vertical middle, so each vOffset
		// passed to drawTextOnPath is measured from the bitmap's centre and each hOffset from its
		// left edge.
		mPath.moveTo(0, bmpHeight/2);
		mPath.lineTo(m_nBmpWidth, bmpHeight/2);
		mPath.close();
		
		if(char_list != null && char_list.size() == 1){
			// A single line is centred horizontally by splitting the spare width equally, with its
			// baseline 6*density + 6 below the middle, which is 18 pixels at density 2.
			canvas.drawTextOnPath(char_list.get(0), mPath, (m_nBmpWidth - textPaint.measureText(char_list.get(0)))/2, ((float)OFFSET_H*nDensity) + OFFSET_H,
					textPaint);
		}else{
			for(int j=0;j<char_list.size();j++){
				// Line j sits (j+1) line heights down, minus half the block height (integer
				// division), then moves up by 6*density + 6. With 2 lines of height 76 at density
				// 2, the offsets are 76-76-18 = -18 and 152-76-18 = 58, which places the block
				// around the middle.
				canvas.drawTextOnPath(char_list.get(j), mPath, (m_nBmpWidth - textPaint.measureText(char_list.get(j)))/2, (j+1)*(getFontHeight(textPaint)+OFFSET_H) - (char_list.size()*(getFontHeight(textPaint)+OFFSET_H))/2  - ((float)OFFSET_H*nDensity) - OFFSET_H,
						textPaint);
			}
		}
		return bitmap;
	}
	
	/**
	 * 获取指定Paint的近似字符高度
	 * @param paint
	 * @return
	 */
	public static int getFontHeight(Paint paint) {
	    // top is negative, so descent - top is the full extent from the highest glyph top to the
	    // lowest descent; it is rounded up and 2 pixels are added as spacing.
	    FontMetrics fm = paint.getFontMetrics();
	    return (int)Math.ceil(fm.descent - fm.top) + 2;
	}
	/**
	 * Same computation, chosen by overload resolution when the argument is statically a TextPaint.
	 */
	public static int getFontHeight(TextPaint paint) {
	    FontMetrics fm = paint.getFontMetrics();
	    return (int)Math.ceil(fm.descent - fm.top) + 2;
	}
	
	/**将TEXT根据paint和width打散成字串数组
	 * @param tp
	 * @param weidth
	 * @param str
	 * @return
	 */
	public static ArrayList<String> staticLayout(Paint tp,int weidth,String str){
		// Greedy line wrap: each pass takes as many characters from next as fit in weidth, then
		// breaks before a newline if one is present, else after the last space, else at the fit
		// limit. With a width that fits four characters, "ab cd" yields "ab ", with the space
		// kept, and then "cd".
		ArrayList<String> al = new ArrayList<String>();
		int len;
		CharSequence toMeasure = str; //源字符串
		len = toMeasure.length();
		int next = 0; //截取源字符串的索引
		float[] measuredWidth = new float[1];
		while (next < len) {
			//从源字符串截取的字符子串，如果字串宽度大于限制的宽度时，截断的字符个数
		    int bPoint = tp.breakText(toMeasure, next, len, true, weidth, measuredWidth); 
		    // breakText returns 0 when even the first character is wider than weidth. The count
		    // that fits from a fixed 40-character sample of wide characters is then used instead,
		    // clamped to the characters left.
		    if(bPoint == 0){
		    	bPoint = tp.breakText("你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好你好", 0, 40, true, weidth, measuredWidth); 
		    	if(bPoint>(len-next)){
		    		bPoint = len - next;
		    	}
		    }
		    // A newline at index 0 gives enterPosition 0, which adds an empty line and skips the
		    // newline, so blank lines are kept.
		    int enterPosition = str.substring(next, next+bPoint).indexOf('\n');
		    // A space found only at index 0, or no space at all, gives a hard cut at bPoint;
		    // otherwise the line ends just after the last space, which stays at the end of the
		    // line.
		    int spacePosition = str.substring(next, next+bPoint).lastIndexOf(' ');
		    if(enterPosition<0){
		    	if(spacePosition<=0){
					al.add(str.substring(next, next+bPoint));
					next += bPoint; 
		    	}else{
					al.add(str.substring(next, next+spacePosition+1));
					next += spacePosition+1; 
		    	}
		    }else{
		    	// A newline takes priority over spaces: the line ends before it and next skips
		    	// past it, so no emitted line contains a newline.
		    	al.add(str.substring(next, next+enterPosition));
		    	next += enterPosition+1; 
		    }
		}
		return al;
	}
	/**
	 * 取得单行长文字字符
	 */
	public static int getBaseStringLineMaxCount(String str,Paint paint){
		// When str holds no newline, the result is its full character count.
		StringBuilder sb = new StringBuilder(str);
		int linemaxlenth = 0;
		int count = 0;
		int linelength = 0;
		for(int i=0;i<sb.length();i++){
			linelength++;
			if(sb.charAt(i)=='\n'){
				if(linelength >= linemaxlenth){
					linemaxlenth = linelength;
				}
				count++;
			}
		}
		if(count == 0){
			linemaxlenth = linelength;
		}
		return linemaxlenth;
	}
	/**
	 * 取得单行长文字字符的像素宽度
	 */
	public static int getBaseStringMaxLineWidth(String str,Paint paint){
		// String.split drops trailing empty strings, so trailing newlines add no lines. Every
		// remaining line is measured and the widest width is truncated to int; for "ab\ncdef" the
		// result is the width of "cdef".
		String[] tmp = str.split("\n");
		float MaxWidth = (float) 0.0;
		for(String stringtmp:tmp){
			if(paint.measureText(stringtmp)>MaxWidth){
				MaxWidth = paint.measureText(stringtmp);
			}
		}
		return (int)MaxWidth;
	}
	
	/**
	 * 判断URL对应的文件是否存在于缓存目录
	 */
	public static boolean isFileExist(Context context, String imageUrl){
		// Creates the cache directory if it is missing; the file checked is named by MD5.hexdigest
		// of the URL, the same name that both download overloads write.
		File cacheDir = new File(context.getCacheDir().getAbsolutePath());
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		File newFile = new File(cacheDir, MD5.hexdigest(imageUrl));
		return newFile.exists();
	}
	
	/**
	 * 下载URL保存到缓存目录 返回文件
	 */
	public static File downloadBitmapFromWeb(Context context,String imageUrl){
		// Downloads into a temporary file in the cache directory and renames it to the URL's cache
		// name only after the whole body has been read. A partial download therefore never appears
		// under that name.
		File cacheDir = new File(context.getCacheDir().getAbsolutePath());
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		File tempFile = null;
		File newFile = null;
		try {
			tempFile = File.createTempFile("bitmap", null, cacheDir);
			final URL url = new URL(imageUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Only a 200 response is read; any other status skips the body, newFile stays null,
			// and the method returns null.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 文件大小
				int fileSize = urlConnection.getContentLength();
				// 每次读取的字节
				byte[] buffer = new byte[4096];
				int readLen = 0;
				int readLength = 0;
				// 从服务器获取数据
				InputStream is = urlConnection.getInputStream();
				// 读取到的数据
				BufferedInputStream bis = new BufferedInputStream(is);
				// 写入到文件中
				FileOutputStream fos = new FileOutputStream(tempFile);
				// Copies the body in 4096-byte chunks until read returns -1 at the end of the
				// stream.
				while ((readLen = bis.read(buffer)) > 0) {
					readLength += readLen;
					fos.write(buffer, 0, readLen);
				}
				newFile = new File(cacheDir, MD5.hexdigest(imageUrl));
				// renameTo can fail on some platforms when the target already exists, so an older
				// copy under the same name is removed first.
				if (newFile.exists())
					newFile.delete();
				tempFile.renameTo(newFile);
				bis.close();
				fos.close();
			}
			return newFile;
		} catch (IOException e) {
			// On any I/O failure the partial temp file is deleted, the connection is closed in
			// finally, and null is returned.
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Uses the same cache naming as the other overload, but the transport depends on
	 * QyesApp.defaultEnvironment, which must be non-null because equals is called on it. The value
	 * "dev" uses a plain connection with a 200 check; any other value opens an HTTPS connection.
	 */
	public static File downloadBitmapFromWeb(String imageUrl,Context context) {
		File cacheDir = new File(context.getCacheDir().getAbsolutePath());
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
		HttpURLConnection conn = null;
		BufferedOutputStream out = null;
		File tempFile = null;
		File newFile = null;
		try {
			tempFile = File.createTempFile("bitmap", null, cacheDir);
			if (QyesApp.defaultEnvironment.equals("dev")){
				final URL url = new URL(imageUrl);
				conn = (HttpURLConnection) url.openConnection();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 文件大小
					int fileSize = conn.getContentLength();
					// 每次读取的字节
					byte[] buffer = new byte[4096];
					int readLen = 0;
					int readLength = 0;
					// 从服务器获取数据
					InputStream is = conn.getInputStream();
					// 读取到的数据
					BufferedInputStream bis = new BufferedInputStream(is);
					// 写入到文件中
					FileOutputStream fos = new FileOutputStream(tempFile);
					while ((readLen = bis.read(buffer)) > 0) {
						readLength += readLen;
						fos.write(buffer, 0, readLen);
					}
					newFile = new File(cacheDir, MD5.hexdigest(imageUrl));
					if (newFile.exists())
						newFile.delete();
					tempFile.renameTo(newFile);
					bis.close();
					fos.close();
					Log.e("downloadBitmapFromWeb", "OK");
					return newFile;
				}
			}else{
		        // Passing null key and trust managers to init selects the platform defaults; the
		        // resulting socket factory is set on this one connection only.
		        SSLContext sc = SSLContext.getInstance("TLS");  
		        sc.init(null, null, new SecureRandom());  
				final URL url = new URL(imageUrl);
				// Outside "dev" the URL must be https: an http URL makes this cast throw
				// ClassCastException, which none of the catch blocks handle.
				HttpsURLConnection conns = (HttpsURLConnection) url.openConnection();
				conns.setSSLSocketFactory(sc.getSocketFactory());
				conns.connect();
				conns.setConnectTimeout(6 * 1000);
				conns.setReadTimeout(30 * 1000);
				// This branch checks no status code; an error status surfaces as an IOException
				// from getInputStream, which the catch below turns into a deleted temp file and a
				// null result.
				int fileSize = conns.getContentLength();
				// 每次读取的字节
				byte[] buffer = new byte[4096];
				int readLen = 0;
				int readLength = 0;
				// 从服务器获取数据
				InputStream is = conns.getInputStream();
				// 读取到的数据
				BufferedInputStream bis = new BufferedInputStream(is);
				// 写入到文件中
				FileOutputStream fos = new FileOutputStream(tempFile);
				while ((readLen = bis.read(buffer)) > 0) {
					readLength += readLen;
					fos.write(buffer, 0, readLen);
				}
				newFile = new File(cacheDir, MD5.hexdigest(imageUrl));
				if (newFile.exists())
					newFile.delete();
				tempFile.renameTo(newFile);
				bis.close();
				fos.close();
				Log.e("downloadBitmapFromWeb", "OK");
				return newFile;
			}
			return newFile;
		} catch (KeyManagementException e) {  
            // A KeyManagementException from sc.init removes the temp file in the same way as an
            // I/O error.
            if (tempFile != null && tempFile.exists()) {  
                tempFile.delete();  
            }  
            e.printStackTrace();  
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();  
        } catch (IOException e) {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * 使用DownloadManager下载URL 返回下载ID
	 */
	@SuppressLint("NewApi")
	public static long downloadwithDLManager(Context context,String url){
		// Hands the download to the system DownloadManager and returns its id at once; the
		// transfer runs asynchronously, so callers track completion through that id.
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// The file name is the same MD5 cache name used by the other download methods.
		request.setDestinationInExternalPublicDir(context.getCacheDir().getAbsolutePath(), MD5.hexdigest(url));
        long downloadId = downloadManager.enqueue(request);
        return downloadId;
	}
	
	/**
	 * Returns the decoded cache file for url, or null when url is empty, nothing is cached under
	 * its MD5 name, or decoding fails. decodeFile returns null for unreadable data, and any
	 * exception is swallowed.
	 */
	public static Bitmap getBitmapFromSD(Context context, String url) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url) && isFileExist(context, url)
				) {
			try {
				File cacheDir = new File(context.getCacheDir()
						.getAbsolutePath());
				File newFile = new File(cacheDir, MD5.hexdigest(url));
				String localUrl = newFile.getAbsolutePath();
				bitmap = BitmapFactory.decodeFile(localUrl);

			} catch (Exception e) {
				
			}

		}
		return bitmap;
	}

	/**
	 * Two-pass decode: the inJustDecodeBounds pass only reads the image size without allocating
	 * pixels. The real decode then uses RGB_565, which takes two bytes per pixel instead of four
	 * and drops alpha.
	 */
	public static Bitmap loadBitmapLight(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId,
				opts);

		return bm;
	}

	/**
	 * Same as the lighter overload, with inSampleSize set to scale: a value of 4 divides each side
	 * by 4, so a 1000x800 source decodes to about 250x200 before resource density scaling. Values
	 * that are not powers of two are rounded down to one.
	 */
	public static Bitmap loadBitmapLight(Context context, int resId, int scale) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		opts.inSampleSize = scale;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId,
				opts);

		return bm;
	}

	public static void clearViewBackgroundResource(View view) {
		// The background must be a BitmapDrawable, or the cast throws, and it is read before the
		// view drops it. Detaching it from the view and clearing its callback first leaves nothing
		// that would draw the bitmap after it is recycled.
		BitmapDrawable bd = (BitmapDrawable) view.getBackground();
		view.setBackgroundResource(0);
		bd.setCallback(null);
		bd.getBitmap().recycle();
	}

	/**
	 * Decodes path at full ARGB_8888 quality, subsampled by scaleSize (2 halves each side);
	 * returns null if the file cannot be decoded.
	 */
	public static Bitmap reduceSize(String path, int scaleSize) {
		BitmapFactory.Options options = new Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Config.ARGB_8888;
		options.inSampleSize = scaleSize;
		return BitmapFactory.decodeFile(path, options);
	}
	
    /**
     * Holds a single MyTrustManager instance, in the array form that SSLContext.init accepts.
     */
    public static TrustManager[] xtmArray = new MyTrustManager[] {new MyTrustManager()};
    /**
     * Its verify method returns false for every host name and session.
     */
    static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()  
    {  
        @Override  
        public boolean verify(String hostname, SSLSession session)  
        {  
            return false;  
        }  
    };  
    
    /**
     * Replaces, for the whole process, the default socket factory of HttpsURLConnection with one
     * from a TLS context that uses the default key and trust managers. Connections created later
     * use it unless they are given their own factory, and any failure is only printed.
     */
    private static void trustAllHosts() {  
        try {  
            SSLContext sc = SSLContext.getInstance("TLS");  
            sc.init(null, null, new java.security.SecureRandom());  
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
        } catch (Exception e) {  
            e.printStackTrace();  
        }   
    }  
}
