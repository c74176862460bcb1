/*
 * Multipart request body that reports upload progress. writeTo wraps the target stream in a
 * counter, and each write passes the running byte total to the listener. Parts are written in
 * browser-compatible mode with UTF-8, so non-ASCII file names keep their characters.
 */
package com.daltavex.sns.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带上传进度的 multipart 请求体：写出时统计已写出的字节数，交给 ProgressListener。
 * 文件名等按 UTF-8 写出（浏览器兼容模式），中文文件名不会变成问号。
 */
public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made per writeTo, so writing the entity again counts from zero.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	/**
	 * 上传进度回调
	 */
	public static interface ProgressListener {
		/**
		 * @param num 已写出的字节数
		 */
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred = 0;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The total grows only after the underlying write returns, and the listener is called
			// once for every chunk, on the thread doing the write.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
