/*
 * Lets the user browse external storage and pick a non-image file, then returns that file's name
 * and path to the caller. Every listing goes through getFileDir, which rebuilds the parallel name,
 * path and size lists behind the adapter. It is reached from the first load, from tapping a
 * directory row, from typing a directory path and pressing the query button, and from Back.
 * Picking a file, by row or by typed path, ends in showUploadDialog. That method either rejects
 * the file by size with a toast, or sets RESULT_OK with the file's name and path and finishes.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.adapter.FileListAdapter;
import com.daltavex.sns.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileActivity extends ListActivity {
	/**
	 * Built together by getFileDir: index i of items, paths and sizes describes one row, and
	 * onListItemClick relies on that alignment to turn a row position into a path.
	 */
	private List<String> items = null;
	private List<String> paths = null;
	private List<String> sizes = null;
	private EditText myEditText;
	private String rootPath = "/";
	private TextView new_textView;
	private Cursor myCursor;
	private View myView;
	private TextView path_edit;
	private RadioGroup radioGroup;
	private CheckBox cb_zoom;
	private CheckBox cb_open;
	private RadioButton rb_file;
	private RadioButton rb_dir;
	private ImageButton rb_qry;

	private Intent intent;

	protected static final int MENU_ADD = Menu.FIRST;
	protected static final int MENU_SET = Menu.FIRST + 1;
	protected static final int MENU_ABOUT = Menu.FIRST + 2;
	private int id = 0;
	private int isZoom = 0;
	private int isOpen = 0;
	private List<String> filepathList;
	/**
	 * A typed path is handled like a tapped row when it exists; a path that does not exist only
	 * shows the location-failed toast and leaves the list as it was.
	 */
	View.OnClickListener listener_qry = new View.OnClickListener() {
		public void onClick(View arg0) {
			File mFile = new File(path_edit.getText().toString());

			if (mFile.exists()) {
				if (mFile.isFile()) {
					showUploadDialog(path_edit.getText().toString());
				} else {
					getFileDir(path_edit.getText().toString());
				}
			} else {
				Toast.makeText(FileActivity.this,
						getResources().getString(R.string.location_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.file);
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		path_edit = (EditText) findViewById(R.id.path_edit);

		rb_qry = (ImageButton) findViewById(R.id.qry_button);
		rb_qry.setOnClickListener(listener_qry);

		// If the storage root neither exists nor can be created, the activity closes at once
		// without listing anything.
		if (!new File(rootPath).exists() && !new File(rootPath).mkdirs()) {
			finish();
		} else {
			getFileDir(rootPath);
			if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(paths.get(position));
		fileOrDirHandle(file, paths.get(position));
	}

	// 判断当前点击的是文件还是文件夹
	private void fileOrDirHandle(File file, String filePath) {
		if (file.isDirectory()) {
			getFileDir(file.getPath());// 显示该目录下的内容
		} else {
			showUploadDialog(filePath);
		}
	}

	private void getFileDir(String filePath) {
		path_edit.setText(filePath);
		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		sizes = new ArrayList<String>();
		File f = new File(filePath);

		// 需要过滤的文件扩展名
		final String[] MyFilterExtensions = { ".png", ".jpg", ".bmp", ".jpeg",
				".gif" };

		// Any name ending in .png, .jpg, .bmp, .jpeg or .gif is hidden, compared in lower case.
		// The filter also applies to directories, so a folder named photos.JPG is not shown
		// either.
		File[] files = f.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (!name.toLowerCase().endsWith(MyFilterExtensions[0]))
						&& (!name.toLowerCase().endsWith(MyFilterExtensions[1]))
						&& (!name.toLowerCase().endsWith(MyFilterExtensions[2]))
						&& (!name.toLowerCase().endsWith(MyFilterExtensions[3]))
						&& (!name.toLowerCase().endsWith(MyFilterExtensions[4]));
			}
		});
		// listFiles gives null when the path is not a readable directory; the lists then stay
		// empty and an empty list is shown.
		if (files != null) {
			// Two passes put all directories before all files, each group in the order listFiles
			// returned them; directory rows get an empty size text.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					items.add(files[i].getName());
					paths.add(files[i].getPath());
					sizes.add("");
				}
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					items.add(files[i].getName());
					paths.add(files[i].getPath());
					sizes.add(FileUtil.fileSizeMsg(files[i]));
				}
			}
		}
		setListAdapter(new FileListAdapter(FileActivity.this, items, paths, sizes, isZoom));

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			path_edit = (EditText) findViewById(R.id.path_edit);
			File f = new File(path_edit.getText().toString());
			// Back climbs one level until the shown path equals rootPath or has no parent, then falls
			// through to default handling.
			if (rootPath.equals(path_edit.getText().toString()) || f.getParent() == null) {
				return super.onKeyDown(keyCode, event);
			} else {
				// Example: with rootPath /storage/emulated/0 and /storage/emulated/0/DCIM shown,
				// Back lists /storage/emulated/0 and consumes the key.
				getFileDir(f.getParent());
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * Reached when onKeyDown lets Back through, at rootPath or at a path with no parent, and
     * closes the picker without setting a result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

	/**
	 * A file of 0 bytes is rejected, and File.length also reports 0 for a path that no longer
	 * exists. A file above 6 * 1024 * 1024 = 6,291,456 bytes is rejected too, while one of exactly
	 * 6,291,456 bytes is accepted.
	 */
	public void showUploadDialog(String mFileUrl) {
		String mFilePath = mFileUrl;
		File f = new File(mFileUrl);
		if (f.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.filesize_zero), Toast.LENGTH_SHORT).show();
		} else if (f.length() > 6 * 1024 * 1024) {
			Toast.makeText(this, getResources().getString(R.string.file_size_exceed), Toast.LENGTH_SHORT).show();
		} else {
			intent = new Intent();
			// fileName is the text after the last slash, so /sdcard/docs/a.txt gives a.txt; with
			// no slash, lastIndexOf is -1 and the whole path is used.
			intent.putExtra("fileName", mFilePath.substring(
					mFilePath.lastIndexOf("/") + 1, mFilePath.length()));
			intent.putExtra("filePath", mFilePath);
			setResult(Activity.RESULT_OK, intent);

			this.finish();
		}

	}
}
