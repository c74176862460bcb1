/*
 * Stand-in for the app's backend (the real server can't be had here): one request to the stand-in
 * server. GET query and POST bodies (url-encoded or multipart) are read alike as parameters; for a
 * name sent twice (the app's URLs often carry loginId twice) the first value counts.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Request {

	/** multipart 中的一个文件 */
	static class Upload {
		String fileName;
		String contentType;
		byte[] data;
	}

	final String method;
	/** 路径，重复的斜杠已合并为一个 */
	final String path;
	/** 客户端访问本服务器所用的地址，如 http://127.0.0.1:8080 */
	final String base;
	private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	private final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

	Request(HttpExchange exchange, int port) throws IOException {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
		String host = exchange.getRequestHeaders().getFirst("Host");
		base = "http://" + (host != null ? host : "127.0.0.1:" + port);
		addEncoded(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0 && type != null) {
			String lower = type.toLowerCase();
			if (lower.startsWith("application/x-www-form-urlencoded")) {
				addEncoded(new String(body, "UTF-8"));
			} else if (lower.startsWith("multipart/form-data")) {
				readMultipart(body, type);
			}
		}
	}

	/** 参数的第一个值，没有时为 null */
	String param(String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}

	/** 参数的第一个值，没有或为空时为 def */
	String param(String name, String def) {
		String value = param(name);
		return value == null || value.length() == 0 ? def : value;
	}

	/** 指定名字的上传文件，name 为 null 时取第一个 */
	Upload file(String name) {
		if (name != null && files.containsKey(name)) {
			return files.get(name);
		}
		return name == null && !files.isEmpty() ? files.values().iterator().next() : null;
	}

	private void add(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	private void addEncoded(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(decode(name), decode(value));
		}
	}

	/** 客户端有些值未编码就拼进了 URL，解码失败时保留原文 */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** multipart/form-data：带 filename 的部分是文件，其余是文字参数 */
	private void readMultipart(byte[] body, String contentType) throws IOException {
		String boundary = null;
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.startsWith("boundary=")) {
				boundary = piece.substring("boundary=".length()).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break; // 结束分隔符
			}
			partStart += 2; // CRLF
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), partStart);
			if (headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, partStart, headerEnd - partStart, "UTF-8");
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // 分隔符前的 CRLF
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			readPart(headers, data);
			start = next;
		}
	}

	private void readPart(String headers, byte[] data) throws UnsupportedEncodingException {
		String name = null;
		String fileName = null;
		String partType = null;
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				name = attribute(line, "name");
				fileName = attribute(line, "filename");
			} else if (lower.startsWith("content-type:")) {
				partType = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		if (fileName != null) {
			Upload upload = new Upload();
			upload.fileName = fileName;
			upload.contentType = partType;
			upload.data = data;
			files.put(name, upload);
		} else {
			String charset = "UTF-8";
			if (partType != null && partType.toLowerCase().contains("charset=")) {
				charset = partType.substring(partType.toLowerCase().indexOf("charset=") + 8).trim();
			}
			add(name, new String(data, charset));
		}
	}

	/** Content-Disposition 中 name="..." 这样的属性 */
	private static String attribute(String line, String key) {
		for (String piece : line.split(";")) {
			piece = piece.trim();
			if (piece.startsWith(key + "=")) {
				return piece.substring(key.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
