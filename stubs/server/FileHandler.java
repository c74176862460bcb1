/*
 * Stand-in for the app's backend (the real server can't be had here): the file servers (the
 * application file server <route>/fileManager and the website's <website>/fileManager). Uploads
 * (file/fileUpload.do, multipart part uploaded_file) answer in plain text "<fileNum>,<path>,<type>"
 * or "1" for a bad token; head pictures (file/uploadpicture.do) answer "true"; stored files are
 * served back by GET (e.g. uploadImage/<path>, uploadImage/<qyescode>/header/<loginId>[_min]; a
 * picture's <name>_middle.<type> is the picture itself).
 */
package server;

import java.net.URLConnection;

class FileHandler implements Handler {

	private final Store store;

	FileHandler(Store store) {
		this.store = store;
	}

	/** name 是 fileManager/ 之后的路径 */
	public Reply handle(String name, Request req) {
		if ("file/fileUpload.do".equals(name)) {
			return upload(req);
		} else if ("file/uploadpicture.do".equals(name)) {
			return uploadPicture(req);
		}
		return download(name);
	}

	/**
	 * token 为 getFileServerToken 发出的令牌；文件存为 uploadImage/<companyName>/<编号>.<type>，
	 * 应答 "<编号>,<companyName>/<编号>.<type>,<type>"（客户端用 uploadImage/ 加路径取回）。
	 */
	private Reply upload(Request req) {
		if (store.fileTokens.get(req.param("token", "")) == null) {
			return Reply.text("1");
		}
		Request.Upload file = req.file("uploaded_file");
		if (file == null) {
			return Reply.text("0");
		}
		String type = req.param("type", "");
		if (type.length() == 0 && file.fileName.contains(".")) {
			type = file.fileName.substring(file.fileName.lastIndexOf('.') + 1);
		}
		int fileNum = ++store.lastFileNum;
		String path = req.param("companyName", "files") + "/" + fileNum + (type.length() > 0 ? "." + type : "");
		store.saveFile("uploadImage/" + path, file.fileName, file.contentType, file.data);
		return Reply.text(fileNum + "," + path + "," + type);
	}

	/**
	 * action=personPicture（pictureName = loginId，companyCode）或 companyPicture（companyCode）：
	 * 存为 uploadImage/<companyCode>/header/<名字>，小图 <名字>_min 用同一张图。
	 */
	private Reply uploadPicture(Request req) {
		Request.Upload file = req.file(req.param("fileName"));
		if (file == null) {
			file = req.file(null);
		}
		String companyCode = req.param("companyCode", "");
		String pictureName = "companyPicture".equals(req.param("action")) ? companyCode : req.param("pictureName", "");
		if (file == null || companyCode.length() == 0 || pictureName.length() == 0) {
			return Reply.text("false");
		}
		String path = "uploadImage/" + companyCode + "/header/" + pictureName;
		store.saveFile(path, file.fileName, file.contentType, file.data);
		store.saveFile(path + "_min", file.fileName, file.contentType, file.data);
		return Reply.text("true");
	}

	/** 按相对路径取文件；路径不以 uploadImage/ 开头时也在 uploadImage/ 下找 */
	private Reply download(String path) {
		Store.StoredFile file = store.files.get(path);
		if (file == null) {
			file = store.files.get("uploadImage/" + path);
		}
		if (file == null && path.contains("_middle.")) {
			return download(path.replace("_middle.", ".")); // 中图：原图
		}
		if (file == null) {
			return Reply.notFound();
		}
		String type = file.contentType;
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(file.name);
		}
		return Reply.bytes(file.data, type != null ? type : "application/octet-stream");
	}
}
