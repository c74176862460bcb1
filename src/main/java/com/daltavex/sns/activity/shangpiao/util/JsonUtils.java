package com.daltavex.sns.activity.shangpiao.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * JSON 工具
 */
public class JsonUtils {

	/**
	 * 把 GET 请求返回的 JSON 对象文本转成 Map（键为字段名，值为 String、Boolean、数字或嵌套的 JSON）。
	 * 
	 * @param res 返回的文本
	 * @return 文本为空或不是 JSON 对象时返回 null
	 */
	public static Map<String, Object> getMapForGet(String res) {
		// Blank input and parse failures both give null, so callers need only a null check.
		if (res == null || "".equals(res.trim())) {
			return null;
		}
		try {
			return JSON.parseObject(res);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
