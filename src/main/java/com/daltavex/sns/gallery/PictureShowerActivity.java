/*
 * Lets the user pick images from the device's media store. onCreate starts a background scan of
 * MediaStore image paths while showing a progress dialog. The scan keeps only entries that
 * NewsDetailActivity.isPicture accepts and whose file exists. The scan thread then posts SCAN_OK
 * to mHandler, which on the main thread builds a PictureAdapter over the list and attaches it to
 * the grid. Tapping a cell opens PhotoActivity for that path, and onClick returns the adapter's
 * selected paths to the caller under PATH_LIST.
 */
package com.daltavex.sns.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 显示图片界面
 * 
 */
public class PictureShowerActivity extends Activity implements
		OnItemClickListener {

	/**
	 * Message code the scan thread sends to mHandler once allList is complete.
	 */
	private static final int SCAN_OK = 1;
	private ProgressDialog mProgressDialog;
	/**
	 * Written only by the scan thread and read by mHandler after SCAN_OK, so it is fully built
	 * before the adapter sees it.
	 */
	private ArrayList<String> allList = new ArrayList<String>();
	private GridView gridView;
	private Intent photoIntent;
	private String picPath ;

	/**
	 * Intent keys: PATH_LIST carries the result, while PATH_COUNT and MAX are read from the
	 * launching intent.
	 */
	public static final String PATH_LIST = "path_list";
	public static final String PATH_COUNT = "path_count";
	public static final String MAX = "max";

	private int pic_count;

	private int max;
	private PictureAdapter adapter;
	private List<String> currPath;
	private Button translateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture_selector_xml);
		gridView = (GridView) findViewById(R.id.child_grid);
		translateBtn = (Button) findViewById(R.id.translate_btn);
		// 显示图片
		getImages();
		gridView.setOnItemClickListener(this);
		// The adapter is built in handleMessage, which runs on the main thread only after onCreate
		// returns, so max and pic_count are set by then. A missing MAX defaults to 0 and closes
		// the screen.
		max = this.getIntent().getIntExtra(MAX, 0);
		if (max == 0) {
			this.finish();
		} else {
			// A missing PATH_COUNT defaults to 0; both values are passed to PictureAdapter.
			pic_count = this.getIntent().getIntExtra(PATH_COUNT, 0);
		}
	}
   
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	photoIntent = new Intent(PictureShowerActivity.this, PhotoActivity.class);
		System.out.println(" werett "+parent.getAdapter().getItem(position));
		// The adapter's item is a path string, which is forwarded to PhotoActivity as its "path"
		// extra.
		picPath = (String) parent.getAdapter().getItem(position);
		photoIntent.putExtra("path", picPath);
		startActivity(photoIntent);
	}
	
	/**
	 * 返回选中的图片路径，未选择时提示
	 */
	  public void onClick(View view)
	  {
	    Intent localIntent = new Intent();
	    // adapter is assigned only in mHandler, so it is still null until the scan has finished.
	    final ArrayList<String> pathes = adapter.getPathesItems();
	    if ((pathes==null)||(pathes.size() == 0)) {
	      Toast.makeText(this, R.string.pick_pictures, Toast.LENGTH_SHORT).show();
	      return;
	    }

		// The caller reads the chosen paths back under PATH_LIST, paired with RESULT_OK.
		localIntent.putStringArrayListExtra(PATH_LIST, pathes);
	    setResult(RESULT_OK, localIntent);
	    finish();
	  }

	/**
	 * 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中
	 */
	private void getImages() {
		// Without mounted external storage the method returns before showing the dialog or
		// starting the scan, so no adapter is ever set and the grid stays empty.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "没有SD卡", Toast.LENGTH_SHORT).show();
			return;
		}

		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = PictureShowerActivity.this
						.getContentResolver();

				// With null selection, arguments and sort order, every external image row is
				// returned; of the requested columns only DATA is read below.
				Cursor mCursor = mContentResolver.query(mImageUri, new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.PICASA_ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.TITLE,MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME


				},// 这里其实设置查询哪些列出，但是data必须有。
						null,
						null,  null);
				mCursor.getCount();
				while (mCursor.moveToNext()) {
					String path = mCursor.getString(mCursor
							.getColumnIndex(MediaStore.Images.Media.DATA)); // 这里是图片路径
							
							  // A row is kept only if its path passes isPicture and the file is
							  // still on disk, so stale media-store entries are dropped.
							  if
							  (NewsDetailActivity.isPicture(path)&&(new File(path).exists()))
					{
							  allList.add(path);
				   }
				}
				mCursor.close();
				// 翻转一下集合，图片顺序为从新到旧排列
				Collections.reverse(allList);
				// The message is handled on the main thread, where the dialog and grid may be
				// touched.
				mHandler.sendEmptyMessage(SCAN_OK);

			}
		}).start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_OK:
				// 关闭进度条
				mProgressDialog.dismiss();
				adapter = new PictureAdapter(PictureShowerActivity.this, allList, pic_count, gridView, max);
				gridView.setAdapter(adapter);
				
				break;
			}
		}
	};

}
