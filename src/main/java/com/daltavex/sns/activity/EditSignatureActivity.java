/*
 * Edits the signature and photo album on the user's business card. The other card fields arrive as
 * intent extras and are sent back to the server unchanged. Pressing OK starts one AsyncTask per
 * image shown that is an existing local file, and each task uploads the file and appends the
 * result to newValueArray. startAsyncTask then posts the whole card with that array as "album".
 * Where execute() runs tasks serially, the card update runs after the uploads queued before it. On
 * success the signature and the shown image paths are returned as the result and the screen
 * finishes. onDestroy recycles bitmaps and deletes filesToDelete.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditSignatureActivity extends BaseActivity {

    private Button txtOk;
    private EditText editSignature;
    private String signature;
    /**
     * createImgItem adds a view only while the child count is at most this value. Counts 0 through
     * 6 can still add, so the layout holds at most 7 images.
     */
    public static final int MAXIMG = 6;
    private LinearLayout imgLayout;
    private ImageView add_img;
    private String fQyescode;

    private String name;
    private String gender;
    private String bindPhone;
    private String company;
    private String address;
    private String email;


    public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();

    /**
     * Handed to SyncNoteService.uploadFile on every upload. Its paths are deleted, and the list
     * cleared, in onDestroy.
     */
    private List<String> filesToDelete = new ArrayList<String>();

    public ArrayList<String> list = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_signature);
        if (QyesApp.isXianBei()) {
            findViewById(R.id.ll).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
            ((Button) findViewById(R.id.txtOk)).setBackgroundColor(getResources().getColor(R.color.xianbeiicon));
        }
        if (QyesApp.isXianBei()) {
            findViewById(R.id.ll).setBackgroundColor(getResources().getColor(R.color.shangpiaotitle));
            ((Button) findViewById(R.id.txtOk)).setBackgroundColor(getResources().getColor(R.color.shangpiaotitle));
        }
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        address = intent.getStringExtra("address");
        gender = intent.getStringExtra("gender");
        bindPhone = intent.getStringExtra("bindPhone");
        company = intent.getStringExtra("company");
        signature = intent.getStringExtra("signature");
        email = intent.getStringExtra("email");
        fQyescode = intent.getStringExtra("fQyescode");

        txtOk = (Button) findViewById(R.id.txtOk);
        editSignature = (EditText) findViewById(R.id.editSignature);
        imgLayout = (LinearLayout) findViewById(R.id.imgLayout);
        add_img = (ImageView) findViewById(R.id.add_img);
        // The caller must supply the "list" extra. A missing extra returns null, and the loop
        // below then throws.
        list = intent.getStringArrayListExtra("list");
        for (String path : list) {
            createImgItem(path);
        }
        if (signature != null && !signature.equals("")) {
            editSignature.setText(signature);
        }
        txtOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int c = imgLayout.getChildCount();
                if (c > 0) {
                    try {
                        // A fresh array for each press. Only the uploads from this press make up
                        // "album".
                        newValueArray = new JSONArray("[]");
                        for (int i = 0; i < imgLayout.getChildCount(); i++) {
                            // The tag is the path or URL set in createImgItem. Remote URLs are not
                            // files, so the exists() check skips them and they add nothing to
                            // newValueArray.
                            final String imgePath = imgLayout.getChildAt(i).getTag().toString();
                            final String filepath = imgePath;
                            final File f = new File(filepath);
                            if (f.exists()) {
                                @SuppressWarnings("unchecked")
                                AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                                    private ProgressDialog progressDialog;

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog = new ProgressDialog(EditSignatureActivity.this);
                                        progressDialog.setMessage(getResources().getString(R.string.is_save));
                                        progressDialog.show();
                                    }

                                    @Override
                                    protected String doInBackground(Void... params) {
                                        try {
                                            resultMap = SyncNoteService.uploadFile(filepath, -1, true, "1",
                                                    filesToDelete, fQyescode);
                                            JSONObject resultJson = new JSONObject();
                                            resultMap.toString();
                                            if (resultMap != null) {
                                                // map upload result keys to the album entry keys
                                                for (Map.Entry<String, String> entry : resultMap.entrySet()) {
                                                    if (entry.getKey().equals("cloudType")) {
                                                        resultJson.put("fileType", entry.getValue());
                                                    } else if (entry.getKey().equals("cloudPath")) {
                                                        resultJson.put("filePath", entry.getValue());
                                                    } else if (entry.getKey().equals("localPath")) {
                                                        resultJson.put("imagePath", entry.getValue());
                                                    } else if (entry.getKey().equals("fileNum")) {
                                                        resultJson.put("fileNum", entry.getValue());
                                                    } else {
                                                        resultJson.put(entry.getKey(), entry.getValue());
                                                    }
                                                }
                                                // Appended only for a non-null result. The array is
                                                // shared by all upload tasks and read later by
                                                // startAsyncTask.
                                                newValueArray.put(resultJson);
                                            }

                                        } catch (Exception e) {
                                        }
                                        // The failure text is returned when uploadFile gave null,
                                        // but onPostExecute only dismisses the dialog and ignores
                                        // it.
                                        return resultMap == null ? getResources().getString(R.string.failed) : null;
                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);
                                        progressDialog.dismiss();

                                    }
                                };

                                asyncTask.execute();
                            }
                        }
                    } catch (Exception e) {
                        // An error while queuing uploads is shown as a toast, and the card update
                        // below still starts.
                        Toast.makeText(EditSignatureActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    // Runs whatever happened to the uploads, so "album" holds only the entries
                    // appended before the card task reads the array.
                    startAsyncTask();

                } else {
                    startAsyncTask();
                }

            }
        });

        add_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One less than the child count is passed to the picker, with a limit of 9. For
                // example, 9 children give 8 and the picker opens, while 10 give 9 and only the
                // limit toast shows.
                final int c = imgLayout.getChildCount() - 1;
                if (c < 9) {
                    WidgetUtil.choosePicDialog(PICTURES_REQUEST_BY_INTENT_CODE, GALLERY_REQUEST_CODE, c,
                            EditSignatureActivity.this, "intent", picPath, 9);
                } else {
                    Toast.makeText(
                            EditSignatureActivity.this,
                            I18NUtil.getMessage(R.string.picture_limit_desc, new Object[] {9}),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    protected void startAsyncTask(){
        @SuppressWarnings("unchecked")
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(EditSignatureActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.is_save));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Failure until the server accepts the card; an exception before that keeps it.
                String msg = getResources().getString(R.string.failed);
                // gender must be non-null. This line is outside the try, so a null gender throws
                // in the background thread.
                String cfNo = gender.equals(getResources().getString(R.string.bizcard_female)) ? "1" : "0";
                Map<String, Object> datas = new HashMap<String, Object>();
                datas.put("name", name);
                datas.put("gender", gender);
                datas.put("bindPhone", bindPhone);
                datas.put("company", company);
                // Sends the edited text, and the local cache below stores the same text.
                datas.put("signature", editSignature.getText().toString());
                datas.put("address", address);
                datas.put("email", email);
                // Serialises the upload results gathered so far, which is an empty array "[]" when
                // no local image was uploaded.
                datas.put("album",newValueArray.toString());
                try {
                    HttpResponse resp = WebsiteServiceInvoker.updateUserCardInfo(datas);
                    if (HttpUtil.isAvaliable(resp)) {
                        String result = EntityUtils.toString(resp.getEntity());
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("result").equals("true")) {
                            msg = null;
                            Map<String, String> bizcardInfo = new HashMap<String, String>();
                            bizcardInfo.put("signature", editSignature.getText().toString());
                            bizcardInfo.put("album",newValueArray.toString());
                            FriendService fs = new FriendService(EditSignatureActivity.this);
                            fs.updateBizcardInfo(QyesApp.curAccount, bizcardInfo);
                            // The cached name changes only when both names are non-null and
                            // differ.
                            if (null != QyesApp.employeeName && null != name
                                    && !QyesApp.employeeName.equals(name)) {
                                QyesApp.employeeName = name;
                                CacheUtil.updateCacheOfName(QyesApp.curAccount, name, EditSignatureActivity.this);
                            }
                            // The name is kept in the "shangtan_cn" preferences. commit() writes
                            // synchronously, which is acceptable here because this runs off the UI
                            // thread.
                            SharedPreferences share = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = share.edit();
                            edit.putString("employeeName", QyesApp.employeeName).commit();

                        } else {
                            // The server's "msg" text becomes the toast shown in onPostExecute.
                            msg = jsonObject.getString("msg");
                        }
                    } else {
                        msg = getResources().getString(R.string.failed);
                    }
                } catch (Exception e) {
                    // An exception from the local copy after the server saved still counts as
                    // success (bizcard_info has no signature or album column).
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (result != null) {
                    // An exact string match against one server error body. Any change in spacing
                    // or field order falls through to showing the raw text.
                    if(result.equals("{\"code\":\"11\",\"message\":null,\"solution\":null,\"subErrors\":[]}")){
                        Toast.makeText(EditSignatureActivity.this, "签名输入不合法", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(EditSignatureActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A null result means the server accepted the card.
                    Intent intent = new Intent();
                    intent.putExtra("signature", editSignature.getText().toString());
                    // Returns the images currently shown.
                    ArrayList<String> imageList = new ArrayList<String>();
                    for (int i = 0; i < imgLayout.getChildCount(); i++) {
                        // These are the tags, meaning the local paths or original URLs, not the
                        // cloud paths returned by the uploads.
                        imageList.add(imgLayout.getChildAt(i).getTag().toString());
                    }
                    intent.putStringArrayListExtra("imageList", imageList);
                    Log.i("tag", "imageList>>>>>>>>>>" + imageList.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        };
        asyncTask.execute();
    }

    public static final int PICTURES_REQUEST_CODE = 200;
    public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;

    public static final int GALLERY_REQUEST_CODE = 400;
    /**
     * Path of the camera capture, read when PICTURES_REQUEST_BY_INTENT_CODE returns.
     */
    public String picPath;
    /**
     * Holds the result of the most recent upload. All upload tasks write this one field.
     */
    public Map<String, String> resultMap;
    public JSONArray newValueArray = new JSONArray();
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == GALLERY_REQUEST_CODE) {
                // Unchecked cast. The gallery picker must put a List of path strings under
                // "path_list".
                List<String> pathes = (List<String>) data.getSerializableExtra("path_list");
                if (pathes == null || pathes.size() == 0) {
                    return;
                }
                for (String path : pathes) {
                    createImgItem(path);
                }

            } else if (requestCode == PICTURES_REQUEST_BY_INTENT_CODE) {
                if (picPath == null) {
                    return;
                }
                File f = new File(picPath);
                if (f.exists()) {
                    // Compresses and rotates the file in place, since source and target are the
                    // same path. It then refreshes the gallery before showing the image.
                    Utils.compressPicAndRotate(picPath, picPath);
                    Utils.refreshGallery(this, picPath);
                    createImgItem(picPath);
                }
            }
        }
    }

    private void createImgItem(String path) {
        // Paths beyond the limit are dropped without any message.
        if (imgLayout.getChildCount() <= MAXIMG) {
            final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
            ImageView img_item = (ImageView) itemLayouyt.findViewById(R.id.img);
            String url = path;
            // URLs load through a new FinalBitmap instance for each item. Other paths are treated
            // as local files and decoded to a thumbnail.
            if(url.startsWith("http")){
                FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
                fb.display(img_item, url);
            }else{
                // 通过文件名得到bitmap
                Bitmap bm = Utils.createThumbnail(url, 150);
                img_item.setImageBitmap(bm);
            }

            itemLayouyt.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 移除视图
                    imgLayout.removeView(itemLayouyt);
                }
            });
            // The tag is how the OK handler and onPostExecute recover each image's path.
            itemLayouyt.setTag(url);
            imgLayout.addView(itemLayouyt);
        }
    }
    public void recycleBitmap() {
        for (Bitmap bm : recycleBitmapList) {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
        // Only a request: the VM may or may not collect at this point.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmap();

        // Runs when the screen is destroyed, after the saves that used these files.
        SyncNoteService.deleteFiles(filesToDelete);
        filesToDelete.clear();
    }

    /**
     * Returns the path unchanged when a local file exists there. Otherwise it returns the path
     * WebsiteFileServiceInvoker.getImagePath gives for it.
     */
    private String getFilePath(String attach) {
        File imgFile = new File(attach);
        if (!imgFile.exists()) {
            String picPath = WebsiteFileServiceInvoker.getImagePath(attach);
            return picPath;
        }

        return attach;
    }


}
