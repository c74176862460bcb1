/*
 * Independent static helpers for files and images, with no shared state. They guess a MIME type or
 * category from a file extension, copy a file while creating missing parent directories, and
 * decode an image with a sample size chosen from its byte length. They also format a byte count as
 * B, KB, MB or GB, reject names containing a backslash, read a bitmap's width and height, and map
 * an emoticon tag such as "[/微笑]" to a number from 1 to 80.
 */
package com.daltavex.sns.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	
	//根据扩展名获取文件的 mimetype
	public static String getMIMEType(File f, boolean fullMatch) 
	{ 
	    String type=""; 
	    String fName=f.getName(); 
	    /* 依扩展名的类型决定MimeType */ 
	    String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase(); 
	    if(fullMatch){
		    if(end.equals("m4a") || end.equals("mp3") || end.equals("mid") || 
		            end.equals("xmf") || end.equals("ogg") || end.equals("wav")){ 
		        type = "audio"; 
		    } 
		    else if(end.equals("3gp") || end.equals("mp4")){ 
		        type = "video"; 
		    } 
		    else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || 
		            end.equals("jpeg") || end.equals("bmp")){ 
		        type = "image"; 
		    } 
		    else{ 
		        type = "*"; 
		    } 
	    	type += "/*"; 
	    }else{
		    if(end.equals("m4a") || end.equals("mp3") || end.equals("mid") || 
		            end.equals("xmf") || end.equals("ogg") || end.equals("wav")){ 
		        type = "audio"; 
		    } 
		    else if(end.equals("3gp") || end.equals("mp4")){ 
		        type = "video"; 
		    } 
		    else if(end.equals("jpg") || end.equals("gif") || end.equals("png") || 
		            end.equals("jpeg") || end.equals("bmp")){ 
		        type = "image"; 
		    }else if(end.equals("apk")){ 
		        type = "apk"; 
		    }
	    }
	    return type; 
 }


	/**
	 * 复制文件
	 * @param oldPath 源文件路径
	 * @param newPath 目标文件路径
	 * @return 成功:true 失败:false
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		// Returns false if the source is missing or any exception occurs during the copy, and also
		// if closing either stream fails, even when every byte was written.
		boolean result = false;
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			File oldfile = new File(oldPath);
			if (!oldfile.exists()) { // 文件不存在时
				result = false;
				return result;
			}
			inStream = new FileInputStream(oldPath); // 读入原文件
			File newfile = new File(newPath);
			// A missing parent directory is created, so the target can go into a new folder.
			if (!newfile.getParentFile().exists()) {
				newfile.getParentFile().mkdirs(); // 如果不存在，那么就创建父目录
			}
			fs = new FileOutputStream(newfile);
			// Data is copied through a 10 KB buffer, so large files are never loaded into memory
			// whole.
			byte[] buffer = new byte[10 * 1024];
			int length;
			while ((length = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, length);
			}
			fs.flush();
			result = true;
		} catch (Exception e) {
			Log.e("copyFile", e.getMessage());
			result = false;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					result = false;
				}
			}
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 根据文件大小加载图片
	 * @param f 图片文件
	 * @return Bitmap
	 */
	public static Bitmap fitSizePic(File f) {
		// The sample size depends only on the byte length on disk, not on pixel dimensions. For
		// example, a 100 KB file falls in the 50-300 KB band and gets inSampleSize 4, so each
		// dimension is decoded at roughly a quarter. decodeFile returns null when the file cannot
		// be decoded.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (f.length() < 20 * 1024) { // 0-20k
			opts.inSampleSize = 1;
		} else if (f.length() < 50 * 1024) {// 20-50k
			opts.inSampleSize = 2;
		} else if (f.length() < 300 * 1024) {// 50-300k
			opts.inSampleSize = 4;
		} else if (f.length() < 800 * 1024) { // 300-800k
			opts.inSampleSize = 6;
		} else if (f.length() < 1024 * 1024) { // 800k-1m
			opts.inSampleSize = 8;
		} else {
			opts.inSampleSize = 10;
		}

		return BitmapFactory.decodeFile(f.getPath(), opts);
	}

	/**
	 * 转换文件大小
	 * @param file 文件
	 * @return B/KB/MB/GB
	 */
	public static String fileSizeMsg(File file) {
		// Anything that is not a regular file, such as a directory or a missing path, yields "".
		String show = "";
		if (file.isFile()) {
			long filesize = file.length();
			if (filesize >= 1024 * 1024 * 1024) {
				// Appending "000" guarantees at least two digits after the point, and substring(0,
				// subIndex + 3) keeps exactly two, truncating rather than rounding. For example,
				// 1536 bytes gives 1.5, then "1.5000", then "1.50KB". The divisors 1073741824 and
				// 1048576 are 1024 cubed and squared.
				int subIndex = (String.valueOf((float) filesize / 1073741824))
						.indexOf(".");
				show = ((float) filesize / 1073741824 + "000")
						.substring(0, subIndex + 3) + "GB";
			} else if (filesize >= 1024 * 1024) {
				int subIndex = (String.valueOf((float) filesize / 1048576))
						.indexOf(".");
				show = ((float) filesize / 1048576 + "000")
						.substring(0, subIndex + 3) + "MB";
			} else if (filesize >= 1024) {
				int subIndex = (String.valueOf((float) filesize / 1024))
						.indexOf(".");
				show = ((float) filesize / 1024 + "000").substring(
						0, subIndex + 3) + "KB";
			} else if (filesize < 1024) {
				show = String.valueOf(filesize) + "B";
			}
		}

		return show;
	}

	/**
	 * 检查路径名
	 * @param newName 路径
	 * @return true:合法目录路径
	 */
	public static boolean checkDirPath(String newName) {
		boolean ret = false;
		// Any name without a backslash counts as valid, including an empty string; a null name
		// throws.
		if (newName.indexOf("\\") == -1) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 检查文件名
	 * @param newName 文件名
	 * @return true:合法文件名
	 */
	public static boolean checkFilePath(String newName) {
		// The same rule as checkDirPath: valid exactly when no backslash is present.
		boolean ret = false;
		if (newName.indexOf("\\") == -1)
			ret = true;
		return ret;
	}

	/**
	 * 获取指定Bitmap的宽和高
	 * @param bm Bitmap对象
	 * @return 尺寸数组 0：宽 1：高
	 */
	public static int[] getBitmapSize(Bitmap bm) {
		// The bitmap is compressed to PNG in memory and decoded with inJustDecodeBounds, which
		// fills outWidth and outHeight without allocating pixels. The returned array holds the
		// width at index 0 and the height at index 1.
		int[] size = new int[2];
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] buf = baos.toByteArray();
		BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
		options.inJustDecodeBounds = false;
		// Set the config
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		int picHeight = options.outHeight;
		int picWidth = options.outWidth;
		size[0] = picWidth;
		size[1] = picHeight;
		return size;
	}

	// 根据表情文字返回对应的表情编号，不存在时返回 -1
	public static int getDrawableId(String faceTag) {
		// Two passes are made: the first decides whether the tag is known, and the second assigns
		// its number. A tag added to one chain must also be added to the other, otherwise it
		// returns -1 or falls back to 1.
		boolean isExistFaceTag = false;
		// 下面语句用于判断是否存在对应的表情
		if (faceTag.equals("[/微笑]") || faceTag.equals("[/发愣]")
				|| faceTag.equals("[/憨笑]") || faceTag.equals("[/伤心]")
				|| faceTag.equals("[/调色]") || faceTag.equals("[/撇嘴]")
				|| faceTag.equals("[/惊讶]") || faceTag.equals("[/羡慕]")
				|| faceTag.equals("[/发怒]") || faceTag.equals("[/喜欢]")
				|| faceTag.equals("[/酷]") || faceTag.equals("[/吐舌]")
				|| faceTag.equals("[/呲牙]") || faceTag.equals("[/高兴]")
				|| faceTag.equals("[/中枪]") || faceTag.equals("[/大哭]")
				|| faceTag.equals("[/好奇]") || faceTag.equals("[/晕]")
				|| faceTag.equals("[/希望]") || faceTag.equals("[/受伤]")
				|| faceTag.equals("[/无语]") || faceTag.equals("[/同意]")
				|| faceTag.equals("[/不同意]") || faceTag.equals("[/Yes]")
				|| faceTag.equals("[/No]") || faceTag.equals("[/害羞]")
				|| faceTag.equals("[/挖鼻孔]") || faceTag.equals("[/意淫]")
				|| faceTag.equals("[/鄙视]") || faceTag.equals("[/眉]")
				|| faceTag.equals("[/坏笑]") || faceTag.equals("[/委屈]")
				|| faceTag.equals("[/可怜]") || faceTag.equals("[/泪]")
				|| faceTag.equals("[/狂汗]") || faceTag.equals("[/问]")
				|| faceTag.equals("[/嘘]") || faceTag.equals("[/闭嘴]")
				|| faceTag.equals("[/流鼻涕]") || faceTag.equals("[/羞涩]")
				|| faceTag.equals("[/偷笑]") || faceTag.equals("[/鼓掌]")
				|| faceTag.equals("[/钱]") 
				|| faceTag.equals("[/尴尬]")
				|| faceTag.equals("[/怒]")
				|| faceTag.equals("[/骂]") 
				|| faceTag.equals("[/烦]")
				|| faceTag.equals("[/衰]")
				|| faceTag.equals("[/困]") 
				|| faceTag.equals("[/再见]") 
				|| faceTag.equals("[/要抱抱]") 
				|| faceTag.equals("[/拥抱]") 
				|| faceTag.equals("[/亲亲]") 
				|| faceTag.equals("[/吻]") 
				|| faceTag.equals("[/心动]")
				|| faceTag.equals("[/心碎]") 
				|| faceTag.equals("[/玫瑰]") 
				|| faceTag.equals("[/凋谢]") 
				|| faceTag.equals("[/太阳]") 
				|| faceTag.equals("[/彩虹]") 
				|| faceTag.equals("[/蛋糕]") 
				|| faceTag.equals("[/吃饭]") 
				|| faceTag.equals("[/棒棒糖]") 
				|| faceTag.equals("[/勾引]") 
				|| faceTag.equals("[/ok]")
				|| faceTag.equals("[/耶]") 
				|| faceTag.equals("[/球]") 
				|| faceTag.equals("[/骷髅]") 
				|| faceTag.equals("[/猪头]") 
				|| faceTag.equals("[/便便]") 
				|| faceTag.equals("[/夜晚]")
				|| faceTag.equals("[/雷]") 
				|| faceTag.equals("[/咖啡]") 
				|| faceTag.equals("[/酒]")
				|| faceTag.equals("[/西瓜]") 
				|| faceTag.equals("[/握手]") 
				|| faceTag.equals("[/强]") 
				|| faceTag.equals("[/弱]") 
				|| faceTag.equals("[/刀]") 
				|| faceTag.equals("[/电话]")) {
			isExistFaceTag = true;
		}

		// Unknown tags, including differently cased ones such as "[/OK]", return -1 because equals
		// is case-sensitive.
		if (isExistFaceTag == false) {
			return -1;// 对应的faceTag不存在
		}

		// Numbers follow the order of the chain below, from 1 to 80. For example, "[/酷]" is the
		// eleventh entry and yields 11.
		int faceId = 1;

		if (faceTag.equals("[/微笑]"))
			faceId = 1;
		else if (faceTag.equals("[/发愣]"))
			faceId = 2;
		else if (faceTag.equals("[/憨笑]"))
			faceId = 3;
		else if (faceTag.equals("[/伤心]"))
			faceId = 4;
		else if (faceTag.equals("[/调色]"))
			faceId = 5;
		else if (faceTag.equals("[/撇嘴]"))
			faceId = 6;
		else if (faceTag.equals("[/惊讶]"))
			faceId = 7;
		else if (faceTag.equals("[/羡慕]"))
			faceId = 8;
		else if (faceTag.equals("[/发怒]"))
			faceId = 9;
		else if (faceTag.equals("[/喜欢]"))
			faceId = 10;
		else if (faceTag.equals("[/酷]"))
			faceId = 11;
		else if (faceTag.equals("[/吐舌]"))
			faceId = 12;
		else if (faceTag.equals("[/呲牙]"))
			faceId = 13;
		else if (faceTag.equals("[/高兴]"))
			faceId = 14;
		else if (faceTag.equals("[/中枪]"))
			faceId = 15;
		else if (faceTag.equals("[/大哭]"))
			faceId = 16;
		else if (faceTag.equals("[/好奇]"))
			faceId = 17;
		else if (faceTag.equals("[/晕]"))
			faceId = 18;
		else if (faceTag.equals("[/希望]"))
			faceId = 19;
		else if (faceTag.equals("[/受伤]"))
			faceId = 20;
		else if (faceTag.equals("[/无语]"))
			faceId = 21;
		else if (faceTag.equals("[/同意]"))
			faceId = 22;
		else if (faceTag.equals("[/不同意]"))
			faceId = 23;
		else if (faceTag.equals("[/Yes]"))
			faceId = 24;
		else if (faceTag.equals("[/No]"))
			faceId = 25;
		else if (faceTag.equals("[/害羞]"))
			faceId = 26;
		else if (faceTag.equals("[/挖鼻孔]"))
			faceId = 27;
		else if (faceTag.equals("[/意淫]"))
			faceId = 28;
		else if (faceTag.equals("[/鄙视]"))
			faceId = 29;
		else if (faceTag.equals("[/眉]"))
			faceId = 30;
		else if (faceTag.equals("[/坏笑]"))
			faceId = 31;
		else if (faceTag.equals("[/委屈]"))
			faceId = 32;
		else if (faceTag.equals("[/可怜]"))
			faceId = 33;
		else if (faceTag.equals("[/泪]"))
			faceId = 34;
		else if (faceTag.equals("[/狂汗]"))
			faceId = 35;
		else if (faceTag.equals("[/问]"))
			faceId = 36;
		else if (faceTag.equals("[/嘘]"))
			faceId = 37;
		else if (faceTag.equals("[/闭嘴]"))
			faceId = 38;
		else if (faceTag.equals("[/流鼻涕]"))
			faceId = 39;
		else if (faceTag.equals("[/羞涩]"))
			faceId = 40;
		else if (faceTag.equals("[/偷笑]"))
			faceId = 41;
		else if (faceTag.equals("[/鼓掌]"))
			faceId = 42;
		else if (faceTag.equals("[/钱]"))
			faceId = 43;
		else if (faceTag.equals("[/尴尬]"))
			faceId = 44;
		else if (faceTag.equals("[/怒]"))
			faceId = 45;
		else if (faceTag.equals("[/骂]"))
			faceId = 46;
		else if (faceTag.equals("[/烦]"))
			faceId = 47;
		else if (faceTag.equals("[/衰]"))
			faceId = 48;
		else if (faceTag.equals("[/困]"))
			faceId = 49;
		else if (faceTag.equals("[/再见]"))
			faceId = 50;
		else if (faceTag.equals("[/要抱抱]"))
			faceId = 51;
		else if (faceTag.equals("[/拥抱]"))
			faceId = 52;
		else if (faceTag.equals("[/亲亲]"))
			faceId = 53;
		else if (faceTag.equals("[/吻]"))
			faceId = 54;
		else if (faceTag.equals("[/心动]"))
			faceId = 55;
		else if (faceTag.equals("[/心碎]"))
			faceId = 56;
		else if (faceTag.equals("[/玫瑰]"))
			faceId = 57;
		else if (faceTag.equals("[/凋谢]"))
			faceId = 58;
		else if (faceTag.equals("[/太阳]"))
			faceId = 59;
		else if (faceTag.equals("[/彩虹]"))
			faceId = 60;
		else if (faceTag.equals("[/蛋糕]"))
			faceId = 61;
		else if (faceTag.equals("[/吃饭]"))
			faceId = 62;
		else if (faceTag.equals("[/棒棒糖]"))
			faceId = 63;
		else if (faceTag.equals("[/勾引]"))
			faceId = 64;
		else if (faceTag.equals("[/ok]"))
			faceId = 65;
		else if (faceTag.equals("[/耶]"))
			faceId = 66;
		else if (faceTag.equals("[/球]"))
			faceId = 67;
		else if (faceTag.equals("[/骷髅]"))
			faceId = 68;
		else if (faceTag.equals("[/猪头]"))
			faceId = 69;
		else if (faceTag.equals("[/便便]"))
			faceId = 70;
		else if (faceTag.equals("[/夜晚]"))
			faceId = 71;
		else if (faceTag.equals("[/雷]"))
			faceId = 72;
		else if (faceTag.equals("[/咖啡]"))
			faceId = 73;
		else if (faceTag.equals("[/酒]"))
			faceId = 74;
		else if (faceTag.equals("[/西瓜]"))
			faceId = 75;
		else if (faceTag.equals("[/握手]"))
			faceId = 76;
		else if (faceTag.equals("[/强]"))
			faceId = 77;
		else if (faceTag.equals("[/弱]"))
			faceId = 78;
		else if (faceTag.equals("[/刀]"))
			faceId = 79;
		else if (faceTag.equals("[/电话]"))
			faceId = 80;
		// A known tag always matches one branch, so the initial value 1 is kept only for "[/微笑]".
		return faceId;
	}
}
