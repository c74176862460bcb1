/*
 * Stand-in for the app's backend (the real server can't be had here): one HTTP reply of the
 * stand-in server - the JSON envelope the app's parsers read, plain text or bytes.
 */
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

class Reply {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	final int status;
	final String contentType;
	final byte[] body;

	Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	static Reply json(JSONObject obj) {
		return new Reply(200, "application/json;charset=UTF-8", obj.toJSONString().getBytes(UTF8));
	}

	/** 纯文字应答（文件上传的 "编号,路径,类型"、"true"、空串=无新版本、"INVALID|..."） */
	static Reply text(String text) {
		return new Reply(200, "text/plain;charset=UTF-8", text.getBytes(UTF8));
	}

	static Reply bytes(byte[] data, String contentType) {
		return new Reply(200, contentType, data);
	}

	static Reply notFound() {
		return new Reply(404, "text/plain;charset=UTF-8", "not found".getBytes(UTF8));
	}

	/** {"result":true} */
	static JSONObject ok() {
		JSONObject obj = new JSONObject(true);
		obj.put("result", true);
		return obj;
	}

	/** {"result":true,"content":content} */
	static Reply ok(Object content) {
		JSONObject obj = ok();
		obj.put("content", content);
		return json(obj);
	}

	/** {"result":false,"msg":code}：msg 是 util/ErrorCode 或调用方认得的错误码 */
	static Reply fail(String msg) {
		JSONObject obj = new JSONObject(true);
		obj.put("result", false);
		obj.put("msg", msg);
		return json(obj);
	}

	/** mobileuser.do 的应答用 "message" 带回结果码 */
	static Reply message(boolean result, String message) {
		JSONObject obj = new JSONObject(true);
		obj.put("result", result);
		obj.put("message", message);
		return json(obj);
	}

	/** 未实现的 _m / action */
	static Reply unknown() {
		JSONObject obj = new JSONObject(true);
		obj.put("result", "false");
		obj.put("msg", "unknown");
		return json(obj);
	}

	void send(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
