/*
 * Stand-in for the app's backend (the real server can't be had here): mobiledown.do - the update
 * check (CheckVersionTask: an empty body means no update, otherwise isMust, filename, upcontent,
 * version), the download of that release (action=downapp, version=its name) and the settings'
 * background pictures (action=downpicture, fileNum=mobilebg1..20), drawn here as small PNG images.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

class MobileDownHandler implements Handler {

	/** 背景图的数目（BackImageActivity 的 20 张） */
	private static final int BACKGROUNDS = 20;

	private final Store store;
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	MobileDownHandler(Store store) {
		this.store = store;
	}

	public Reply handle(String name, Request req) throws IOException {
		if ("checkUpdate4Android".equals(name)) {
			return checkUpdate(req);
		} else if ("downpicture".equals(name)) {
			return downpicture(req);
		} else if ("downapp".equals(name)) {
			boolean found = store.releaseFile != null && store.releaseVersionName.equals(req.param("version"));
			return found ? Reply.bytes(store.releaseFile, "application/vnd.android.package-archive") : Reply.notFound();
		}
		return Reply.unknown();
	}

	private Reply checkUpdate(Request req) {
		int current = 0;
		try {
			current = Integer.parseInt(req.param("version", "0"));
		} catch (NumberFormatException e) {
			// 版本号不是数字时当作 0
		}
		if (store.releaseVersionCode <= current) {
			return Reply.text("");
		}
		JSONObject obj = new JSONObject(true);
		obj.put("isMust", store.releaseIsMust);
		obj.put("filename", store.releaseFileName);
		obj.put("upcontent", store.releaseContent);
		obj.put("version", store.releaseVersionName);
		return Reply.json(obj);
	}

	private Reply downpicture(Request req) throws IOException {
		String fileNum = req.param("fileNum", "");
		int n;
		try {
			n = Integer.parseInt(fileNum.replace("mobilebg", ""));
		} catch (NumberFormatException e) {
			return Reply.notFound();
		}
		if (!fileNum.startsWith("mobilebg") || n < 1 || n > BACKGROUNDS) {
			return Reply.notFound();
		}
		byte[] png = pictures.get(fileNum);
		if (png == null) {
			png = draw(n);
			pictures.put(fileNum, png);
		}
		return Reply.bytes(png, "image/png");
	}

	/** 第 n 张背景：色相随 n 变化的竖向渐变 */
	private static byte[] draw(int n) throws IOException {
		BufferedImage image = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float hue = (n - 1) / (float) BACKGROUNDS;
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.35f, 0.95f), 0, 200,
				Color.getHSBColor(hue, 0.6f, 0.7f)));
		g.fillRect(0, 0, 120, 200);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
