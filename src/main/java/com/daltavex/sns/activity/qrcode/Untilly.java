/*
 * Static helpers for image and file handling: scaling a bitmap to a square of side 2*h, reading a
 * whole file into memory, and writing a byte array under a directory. Failures are reported by
 * return value, null for readFile and false for writeToSdcard, rather than by throwing.
 */
package com.daltavex.sns.activity.qrcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Untilly {
	/** 
     * 图片缩放到宽高均为 2*h
     * @param icon 原图
     * @param h 目标边长的一半
     * @return 新的bitmap对象 
     */  
    public static Bitmap zoomBitmap(Bitmap icon,  int  h) {   
        Matrix m = new Matrix();   
        // Each axis is scaled on its own, so aspect ratio is not kept; for example h=50 on a
        // 200x100 image gives factors 0.5 and 1.0, producing 100x100.
        float x = h*2.0f / icon.getWidth();   
        float y = h*2.0f / icon.getHeight();   
        m.setScale(x, y);//设置缩放比例   
       
        Bitmap bitmap = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), m, false);  
        return bitmap;   
    }  

	
/**
 * Reads in 8 KB chunks until read returns -1; any failure returns null, and both streams are
 * closed in finally.
 */
public static byte[] readFile(final String fileName) {
		
		FileInputStream input = null;
		
		ByteArrayOutputStream output = null;
		
		byte[] byteFile = null;
		
		try {
			
			input = new FileInputStream(fileName);
			
			final byte[] buffer = new byte[8192];
			
			int readSize;
			
			output = new ByteArrayOutputStream();
			
			while ((readSize = input.read(buffer)) != -1) {
				
				output.write(buffer, 0, readSize);
				
			}
			
			byteFile = output.toByteArray();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
		}
		return byteFile;
	}
	
	
	public static boolean writeToSdcard(byte[] b, String beneathPath, String picPath) {
		boolean wtireResult = true;
		FileOutputStream fos = null;
		try {
			/**
			 * 目标目录
			 */
			File fileMetaDataDir = new File(beneathPath);
			if (!fileMetaDataDir.exists()) {
				fileMetaDataDir.mkdirs();
			}
			// The two paths are joined with no separator, so beneathPath must end with one;
			// "/a/b/" and "x.png" give "/a/b/x.png", while "/a/b" would give "/a/bx.png".
			File file = new File(beneathPath + picPath);
			// An existing file is deleted first so the new bytes fully replace it.
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
			fos.write(b);
			fos.flush();
		} catch (Exception e) {
			// Any failure while creating, opening or writing makes the result false; a failure
			// while closing is only printed and leaves the result as it was.
			wtireResult = false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return wtireResult;
	}

}
