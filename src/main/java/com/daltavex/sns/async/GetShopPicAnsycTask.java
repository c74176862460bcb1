/*
 * Fetches an organization's image paths in the background and loads up to three of them into the
 * image slots of release_latest, making each filled slot visible. The qyescode passed to execute
 * is stored in a field because onPostExecute needs it to build each image path.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ApiUtil;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取组织主页(店铺)的图片，显示在"最新发布"一栏(R.id.release_latest)的前三个图片位置。
 * execute(qyescode)；返回的content为图片相对路径的数组。
 */
public class GetShopPicAnsycTask extends AsyncTask<String, Integer, String> {
	private Activity activity;
	private String qyescode;
	private ApiMsg msg;

	public GetShopPicAnsycTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the qyescode, so execute must be called with it.
		qyescode = params[0];
		ApiMsg msg = AppApiService.getPicsByQyescode(qyescode);
		if (ApiUtil.checkErr(msg)) {
			return msg.getErrMsg();
		}
		this.msg = msg;
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// 取不到图片时该栏保持原样，不提示
		if (result != null || msg == null || msg.getOrContent() == null || activity.isFinishing()) {
			return;
		}
		View layout = activity.findViewById(R.id.release_latest);
		JSONArray pics = ApiUtil.initJsonArray(msg.getOrContent());
		// Stops if the current activity has no such layout or the content gives no array.
		if (layout == null || pics == null) {
			return;
		}
		int[] imgIds = { R.id.image_01, R.id.image_02, R.id.image_03 };
		FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
		// The default image shows both while loading and when loading fails.
		fb.configLoadfailImage(R.drawable.default_image);
		fb.configLoadingImage(R.drawable.default_image);
		// Stops when either the three slots or the returned paths run out. For example, two paths
		// fill image_01 and image_02 and leave image_03 as it was.
		for (int i = 0; i < imgIds.length && i < pics.length(); i++) {
			ImageView img = (ImageView) layout.findViewById(imgIds[i]);
			if (img == null) {
				continue;
			}
			try {
				img.setVisibility(View.VISIBLE);
				fb.display(img, ApplicationFileServiceInvoker.getImagePath(qyescode, pics.getString(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
