/*
 * Full-screen image viewer that also accepts a single "url" extra. When "pathes" is missing and
 * "url" is present, it builds a one-page list using that url for both the thumbnail and the full
 * image. It then hands off to OriginalPhotoActivity.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全屏看图。与OriginalPhotoActivity同样的extras：pathes(Map列表，small为缩略图、large为原图)和position，
 * 由它的翻页(OrignalPhotoFragment，点"查看原图"进ActivityOriginalPhoto)显示；
 * 只传一张图的url时，当作只有一页、缩略图和原图都是该url。
 */
public class StandardImageXML extends OriginalPhotoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String url = getIntent().getStringExtra("url");
		// An existing "pathes" extra takes priority; a "url" passed alongside it is ignored.
		if (getIntent().getSerializableExtra("pathes") == null && url != null) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> map = new HashMap<String, String>();
			map.put("small", url);
			map.put("large", url);
			list.add(map);
			getIntent().putExtra("pathes", (Serializable) list);
		}
		// Must run after the extra is added, because the parent screen reads "pathes" during its
		// own onCreate.
		super.onCreate(savedInstanceState);
	}
}
