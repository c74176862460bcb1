/*
 * Shows a grid of twenty built-in background images and downloads a chosen image's file in the
 * background. onCreate builds one BackImageInfo per drawable, marks the selected and downloaded
 * entries from the "shangtan_cn" shared preferences, and hands the list to BackImageAdapter, which
 * receives grid taps through changeState. downloadImage runs the request on a new thread and
 * writes the body to external storage. It then posts the position to the handler, which calls
 * changeStateAfterDownload on the activity's thread.
 */
package com.daltavex.sns.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.daltavex.sns.R;
import com.daltavex.sns.adapter.BackImageAdapter;
import com.daltavex.sns.entity.BackImageInfo;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class BackImageActivity extends BaseActivity {

	/**
	 * Target folder for downloaded images; this private File hides the inherited String fileDir,
	 * which names the same path. downloadImage creates the folder if it is missing.
	 */
	private File fileDir = new File(Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/");
	private GridView gridView = null;
	private BackImageAdapter backImageAdapter = null;
	private List<BackImageInfo> imageInfos = null;	
	/**
	 * Built on the thread that creates the activity, so handleMessage runs there; downloadImage
	 * feeds it a bundle holding the grid position.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = msg.getData().getInt("position");
			backImageAdapter.changeStateAfterDownload(position);
		}
		
	};
	private Bitmap bgBitmap;
	
	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixels only if one was set and it is not already recycled, then
		// requests a collection.
		if (bgBitmap != null) {
			if (!bgBitmap.isRecycled()) {
				bgBitmap.recycle();
				System.gc();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
						
		setContentView(R.layout.backimage);
		
		// Order matters: list index i holds drawable bg(i+1), and both the stored preference
		// indices and the downloaded file names rely on that mapping.
		imageInfos = new ArrayList<BackImageInfo>();		
		
		imageInfos.add(new BackImageInfo(R.drawable.bg01, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg02, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg03, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg04, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg05, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg06, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg07, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg08, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg09, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg10, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg11, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg12, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg13, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg14, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg15, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg16, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg17, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg18, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg19, false, false));
		imageInfos.add(new BackImageInfo(R.drawable.bg20, false, false));
		
		SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// Both values are stored as strings: the selected index, and a comma-separated list of
		// downloaded indices; with the defaults, item 0 counts as both selected and downloaded.
		String currentBackImage = datas.getString("currentBackImage", "0");
		String temp = datas.getString("hasDownloadImages", "0");
		String [] temps = temp.split(",");
		int currentBackImageIndex = Integer.parseInt(currentBackImage);
		imageInfos.get(currentBackImageIndex).setSelected(true);
		// E.g. "0,3,7" marks items 0, 3 and 7 as downloaded; a non-numeric entry throws
		// NumberFormatException and an index above 19 throws IndexOutOfBoundsException, aborting
		// onCreate.
		for (String str : temps) {
			int index = Integer.parseInt(str);
			imageInfos.get(index).setDownloaded(true);
		}
		
		gridView = (GridView) findViewById(R.id.backImageGridView);
		backImageAdapter = new BackImageAdapter(this, imageInfos);
		gridView.setAdapter(backImageAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				backImageAdapter.changeState(position);
			}
			
		});
	}

	/**
	 * Downloads the image for a grid position off the UI thread; position is zero-based while
	 * server and file names are one-based, so position 4 requests "mobilebg5" and saves bg5.png.
	 */
	public void downloadImage(final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> datas = new HashMap<String, Object>();
					datas.put("fileNum", "mobilebg" + (position + 1));
					HttpResponse response = WebsiteServiceInvoker.downloadBackgroundImage(datas);
					// A null response writes nothing but still reaches the notification below.
					if (response != null) {
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						}
						
						File file = new File(fileDir + "/bg" + (position + 1) + ".png");
						FileOutputStream outputStream = new FileOutputStream(file);
						InputStream inputStream = response.getEntity().getContent();
						byte [] buffer = new byte[1024];
						// Copies the body in 1 KB chunks until read returns -1 at end of stream;
						// any I/O exception is only logged by the catch below.
						for (int j; (j = inputStream.read(buffer)) != -1; ) {
							outputStream.write(buffer, 0, j);
						}
						outputStream.flush();
						outputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after the try block so the adapter hears about the position on success, on
				// a null response and on an exception alike.
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}).start();
	}
		
}
