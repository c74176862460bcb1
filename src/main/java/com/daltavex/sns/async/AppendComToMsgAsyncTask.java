/*
 * Pins a comment to a message on the server and, on success, adds a pinned-reply row to the
 * message screen. doInBackground returns null when the server's "result" is "true". Otherwise it
 * returns the server's "msg", or the check_network text when the request or parsing fails.
 * onPostExecute branches on that value. On success it reads the comment back from CmtService,
 * inflates the zhi_ding layout, fills it with the author name and either the HTML summary or the
 * first attachment (picture, voice, video or other file), and appends it to appendCmt_container.
 * The row's delete button starts CancelAppendComToMsgAsyncTask, which reverses the pin.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppendComToMsgAsyncTask extends AsyncTask<Void, Integer, String> {
    /**
     * Log tag used when the voice length cannot be parsed and when an attachment's fileNum cannot
     * be read on click.
     */
    final String TAG = "buildCmt";
    /**
     * Server code, message identity and comment identity are sent unchanged to
     * appendCommentToMessage.
     */
    private String fQyescode;
    private String msgIdentity;
    private String cmtIdentity;
    private Activity activity;
    private ProgressDialog dialog;
    private LinearLayout mlinearLayout;
    private Map<String, String> newsMap;
    /**
     * Used to build image URLs only when the host activity is NewsDetailActivity.
     */
    private String companycode;
    /**
     * Local key passed to CmtService.getCmtById to read the pinned comment back after the server
     * call succeeds.
     */
    private String cmtId;
    /**
     * Only the element at index 0 is ever read; null means the row shows no attachment.
     */
    private JSONArray attachment = null;
    /**
     * Compared with "text" to choose between showing the HTML summary and rendering the
     * attachment.
     */
    private String type;
    private String path;

    /**
     * Only stores its arguments; nothing runs until execute() is called, and the fields are read
     * later on the background and UI threads.
     */
    public AppendComToMsgAsyncTask(String fQyescode, String msgIdentity,
                                   String cmtIdentity, Activity activity, String cmtId, String companycode,
                                   JSONArray attachment, Map<String, String> newsMap, String path, String type) {
        super();
        this.fQyescode = fQyescode;
        this.msgIdentity = msgIdentity;
        this.cmtIdentity = cmtIdentity;
        this.activity = activity;
        this.cmtId = cmtId;
        this.companycode = companycode;
        this.attachment = attachment;
        this.newsMap = newsMap;
        this.path = path;
        this.type = type;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // Runs on the UI thread before the request. The dialog cannot be cancelled, so the screen
        // stays blocked until onPostExecute dismisses it.
        dialog = new ProgressDialog(activity);
        dialog.setMessage("正在置顶");
        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    protected String doInBackground(Void... arg0) {

        try {
            // Runs on the background thread. Any exception from the call, reading the body or
            // parsing the JSON falls through to the network-error text below.
            HttpResponse httpResponse = ApplicationServiceInvoker
                    .appendCommentToMessage(fQyescode, msgIdentity,
                            cmtIdentity);
            // An unavailable response skips parsing and ends in the check_network text.
            if (HttpUtil.isAvaliable(httpResponse)) {
                String resultStr = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = new JSONObject(resultStr);
                // Return contract: null means success, and any other string is the server's "msg".
                // A body without "result" or "msg" throws JSONException and ends in the
                // network-error text.
                return jsonObject.getString("result").equals("true") ? null
                        : jsonObject.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the response is unavailable or when any step above threw.
        return activity.getResources().getString(R.string.check_network);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Any exception from dismissing is swallowed so the result is still handled.
            dialog.dismiss();
        } catch (Exception e) {
        }

        // A null result means the server accepted the pin.
        if (result == null) {
            CmtService cmtService = new CmtService(activity);
            // The local copy of the comment supplies the author, summary, display name and message
            // id for the new row.
            Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
            String createUser = cmtMap.get("createUser");
            String summary = cmtMap.get("summary");
            final String username = cmtMap.get("username");
            // String.valueOf turns a missing "mid" into the text "null" instead of null, so the
            // row's tag is never null.
            String mid = String.valueOf(cmtMap.get("mid"));
            // The success path casts the activity to NewsDetailActivity, so this branch requires
            // that host. The row is appended to appendCmt_container inside first_mst_layout.
            final LinearLayout first_mst_layout = (LinearLayout) ((NewsDetailActivity) activity).findViewById(R.id.first_mst_layout);
            LinearLayout appendCmt_container = (LinearLayout) first_mst_layout.findViewById(R.id.appendCmt_container);
            // Inflated without a parent. It is attached at the addView call below, after its
            // listeners are set.
            final LinearLayout zhiDingLayout = (LinearLayout) ((NewsDetailActivity) activity).getLayoutInflater().inflate(
                    R.layout.zhi_ding, null);
            // The delete button starts hidden unless the comment was created by the signed-in
            // account (QyesApp.curAccount).
            if (cmtMap != null && !cmtMap.get("createUser").equals(QyesApp.curAccount)) {
                zhiDingLayout.findViewById(R.id.delete_append).setVisibility(View.GONE);
            }
            // A long press shows the delete button for any viewer; a plain tap hides it again.
            zhiDingLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    zhiDingLayout.findViewById(R.id.delete_append).setVisibility(View.VISIBLE);
                    return true;
                }
            });
            zhiDingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    zhiDingLayout.findViewById(R.id.delete_append).setVisibility(View.GONE);

                }
            });
            // The comment is reloaded so that rootMId and cmtIdentity come from the local store,
            // with the activity's serverCode. The row is hidden at once, without waiting for the
            // cancel request's result.
            zhiDingLayout.findViewById(R.id.delete_append).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CmtService cmtService = new CmtService(activity);
                    Map<String, String> cmtMap = cmtService.getCmtById(cmtId + "");
                    String fQyescode = ((NewsDetailActivity) activity).serverCode;
                    String msgIdentity = cmtMap.get("rootMId");
                    String cmtIdentity = cmtMap.get("cmtIdentity");
                    CancelAppendComToMsgAsyncTask appendComToMsg = new CancelAppendComToMsgAsyncTask(fQyescode, msgIdentity, cmtIdentity, activity);
                    appendComToMsg.execute();
                    zhiDingLayout.setVisibility(View.GONE);

                }
            });
            // Tagged with the comment's mid so that other code can find the row by that value.
            zhiDingLayout.setTag(mid);
            appendCmt_container.addView(zhiDingLayout);
            TextView tvName = (TextView) zhiDingLayout.findViewById(R.id.zhiding_name);
            // The reply_from resource is a format string, and the author's display name fills its
            // placeholder.
            String tv_name = String.format(activity.getResources().getString(R.string.reply_from), username);
            tvName.setText(tv_name);

            // Uses the constructor's type, not the attachment's own "type" field. Only "text"
            // shows the summary, and any other value goes to the attachment branch.
            if (this.type.equals("text")) {
                TextView tvSummary = (TextView) zhiDingLayout.findViewById(R.id.zhiding_summary);
                tvSummary.setVisibility(View.VISIBLE);
                tvSummary
                        .setText(Html
                                .fromHtml(summary));
            } else {

                LinearLayout attchLayout = (LinearLayout) zhiDingLayout.findViewById(R.id.zhiding_attachLayout);
                // With no attachment array, a non-text row shows only the author line.
                if (attachment != null) {
                    try {
                        // Only the first attachment is shown. An empty array throws JSONException
                        // here, which the catch at the end of this block absorbs.
                        final JSONObject fileJsonObj = attachment.getJSONObject(0);
                        final String fileName = fileJsonObj.getString("path");
                        final String displayName = fileJsonObj.getString("name");
                        // This local type shadows the field and comes from the attachment itself.
                        // "1" selects the picture layout.
                        String type = fileJsonObj.getString("type");

                        // 判断文件类型
                        if ("1".equals(type)) {// 图片
                            ImageView pictureImg = (ImageView) zhiDingLayout.findViewById(R.id.attachimg);
                            pictureImg.setVisibility(View.VISIBLE);
                            // A new FinalBitmap loader is created for this row, with failure and
                            // loading placeholder images.
                            FinalBitmap fb_pic = FinalBitmap.create(activity, QyesApp.getCacheDir(),
                                    1024 * 1024 * 2, 1024 * 1024 * 20, 2);
                            fb_pic.configLoadfailImage(R.drawable.faild);
                            fb_pic.configLoadingImage(R.drawable.loading1);
                            // Builds the mid-size image name by inserting "_middle" before the
                            // last dot, so "a/pic.jpg" becomes "a/pic_middle.jpg".
                            int i = fileName.lastIndexOf('.');
                            String name = fileName.substring(0, i) + "_middle"
                                    + fileName.substring(i);
                            String pictureUrl_middle;
                            final String pictureUrl;
                            // The URL source depends on the exact host class. NewsDetailActivity
                            // uses the application file service with companycode; any other host
                            // uses the website file service.
                            if (activity.getClass().toString()
                                    .equals(NewsDetailActivity.class.toString())) {
                                pictureUrl_middle = ApplicationFileServiceInvoker.getImagePath(companycode, name);
                                pictureUrl = ApplicationFileServiceInvoker
                                        .getImagePath(companycode, fileName);
                            } else {
                                pictureUrl_middle = WebsiteFileServiceInvoker
                                        .getImagePath(name);
                                pictureUrl = WebsiteFileServiceInvoker
                                        .getImagePath(fileName);
                            }
                            // The view loads the mid-size image. The full-size URL is kept in the
                            // view's tag for the host activity's click handler to read.
                            fb_pic.display(pictureImg, pictureUrl_middle, 1000, 1000);
                            pictureImg.setClickable(true);
                            pictureImg.setTag(pictureUrl);
                            if (activity.getClass().toString()
                                    .equals(NewsDetailActivity.class.toString())) {
                                // The host activity is the click listener, so it must implement
                                // View.OnClickListener. Hosts other than NewsDetailActivity are
                                // cast to ShangquanCmtActivity.
                                pictureImg
                                        .setOnClickListener((NewsDetailActivity) activity);
                            } else {
                                pictureImg
                                        .setOnClickListener((ShangquanCmtActivity) activity);
                            }

                        } else if (displayName.endsWith(".amr")) {// 语音
                            int timeLong;
                            try {
                                // The length is parsed as a double and truncated, so "12.7"
                                // becomes 12 seconds. A missing or unparsable value, and also -1,
                                // is shown as 1 second.
                                Double temp = Double
                                        .parseDouble(fileJsonObj.getString("timeLong"));
                                timeLong = temp.intValue();
                            } catch (Exception e) {
                                timeLong = 1;
                                Log.e(TAG, e.getMessage());
                            }
                            if (timeLong == -1) {
                                timeLong = 1;
                            }
                            ImageButton audioBtn = (ImageButton) zhiDingLayout.findViewById(R.id.audioBtn);
                            LinearLayout audioLayout = (LinearLayout) audioBtn
                                    .getParent();
                            // The seconds label lives in the audio button's parent layout, which
                            // is shown together with the button.
                            audioBtn.setVisibility(View.VISIBLE);
                            audioLayout.setVisibility(View.VISIBLE);
                            // 设置为秒的格式
                            ((TextView) audioLayout.findViewById(R.id.cmt_seconds))
                                    .setText(timeLong + "\"");
                            // 自定义语音的宽度，表示
                            if (timeLong >= 50) {
                                if (createUser.equals(QyesApp.curAccount)) {
                                    audioLayout.setPadding(150, 0, 0, 0);
                                } else {
                                    audioLayout.setPadding(0, 0, 150, 0);
                                }
                            } else if (timeLong >= 40) {
                                if (createUser.equals(QyesApp.curAccount)) {
                                    audioLayout.setPadding(120, 0, 0, 0);
                                } else {
                                    audioLayout.setPadding(0, 0, 120, 0);
                                }
                            } else if (timeLong >= 30) {
                                if (createUser.equals(QyesApp.curAccount)) {
                                    audioLayout.setPadding(90, 0, 0, 0);
                                } else {
                                    audioLayout.setPadding(0, 0, 90, 0);
                                }
                            } else if (timeLong >= 20) {
                                if (createUser.equals(QyesApp.curAccount)) {
                                    audioLayout.setPadding(60, 0, 0, 0);
                                } else {
                                    audioLayout.setPadding(0, 0, 60, 0);
                                }
                            } else if (timeLong >= 10) {
                                if (createUser.equals(QyesApp.curAccount)) {
                                    audioLayout.setPadding(30, 0, 0, 0);
                                } else {
                                    audioLayout.setPadding(0, 0, 30, 0);
                                }
                            }

                            // Keeps only the part after the last File.separator, so
                            // "dir/voice.amr" becomes "voice.amr".
                            String filename = displayName;
                            if (displayName.contains(File.separator)) {
                                filename = displayName.substring(displayName
                                        .lastIndexOf(File.separator) + 1);
                            }

                            // 语音目录,如果不存在就表示没有下载，就下载,则启动下载线程开始下载语音，若存在则播放语音
                            String audioPath = QyesApp.getAppDir() + File.separator
                                    + "audio" + File.separator + QyesApp.curAccount
                                    + File.separator + filename;
                            File f = new File(audioPath);
                            if (f.exists()) {
                                Utils.bindAudioPlayer(audioBtn, f.getAbsolutePath(), activity);
                            } else {
                                File f1 = new File(audioPath);
                                if (f1.exists()) {
                                    Utils.bindAudioPlayer(audioBtn, f1.getAbsolutePath(), activity);
                                } else {
                                    // Without a fileNum nothing can be downloaded and the button
                                    // stays unbound. Debug builds show a toast with the names
                                    // involved.
                                    if (!fileJsonObj.has("fileNum")) {
                                        if (QyesApp.debug) {
                                            Toast.makeText(
                                                    activity,
                                                    "回复  附件  fileName=" + filename
                                                            + ",path" + fileName + ",没有fileNum",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        String fileNum = fileJsonObj.getString("fileNum");
                                        // Hands the button and the news item's serverCode to
                                        // Utils.downloadAmr, which fetches the file by its
                                        // fileNum.
                                        Utils.downloadAmr(fileNum, filename, audioBtn, activity,
                                                newsMap.get("serverCode"));
                                    }
                                }
                            }

                        } else if (displayName.endsWith(".mp4")) {// 视频
                            // The video row shows a thumbnail. The video is fetched or played only
                            // when the thumbnail is tapped.
                            LinearLayout videoLayout = (LinearLayout) zhiDingLayout.findViewById(R.id.cmt_video);
                            videoLayout.setVisibility(View.VISIBLE);
                            ImageView thumbnail = (ImageView) videoLayout.findViewById(R.id.videoThumb);
                            // 定义加载插件
                            FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(),
                                    1024 * 1024 * 2, 1024 * 1024 * 20, 2);
                            fb.configLoadfailImage(R.drawable.faild);
                            fb.configLoadingImage(R.drawable.loading1);

                            // The thumbnail path swaps every ".mp4" for ".jpg", so "v/clip.mp4"
                            // becomes "v/clip.jpg". The URL uses the news item's serverCode
                            // whatever the host activity is.
                            String thumbnailPath = fileName.replace(".mp4", ".jpg");
                            String picUrl = ApplicationFileServiceInvoker
                                    .getVideoThumbnailPath(newsMap.get("serverCode"), thumbnailPath);
                            fb.display(thumbnail, picUrl, 150, 150);

                            // On tap, a cached file at appDir/video/<account>/<filename> is
                            // played. Otherwise the video is downloaded by its fileNum, and a
                            // debug toast is shown when there is no fileNum.
                            thumbnail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    String filename = displayName;
                                    if (displayName.contains(File.separator)) {
                                        filename = displayName.substring(displayName
                                                .lastIndexOf(File.separator) + 1);
                                    }
                                    String videoPath = QyesApp.getAppDir() + File.separator + "video"
                                            + File.separator + QyesApp.curAccount + File.separator + filename;
                                    File f = new File(videoPath);
                                    // 如果没有下载，就下载
                                    if (f.exists()) {
                                        Utils.playVideo(videoPath, activity);

                                    } else {
                                        if (!fileJsonObj.has("fileNum")) {
                                            if (QyesApp.debug) {
                                                Toast.makeText(
                                                        activity,
                                                        "回复  附件  fileName=" + filename
                                                                + ",path" + fileName + ",没有fileNum",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            try {
                                                String fileNum = fileJsonObj.getString("fileNum");
                                                Utils.downloadMp4(fileNum, filename, null, null,
                                                        activity,
                                                        newsMap.get("serverCode"));
                                            } catch (JSONException e) {
                                                Log.e("VIDEO", "get fileNum error", e);
                                            }

                                        }

                                    }

                                }
                            });
                        } else {// 其他文件,非图片、语音、视频
                            // Any attachment that is not a picture, .amr or .mp4 is shown as a
                            // file with an icon chosen from its display name, its name, size,
                            // status and a progress bar.
                            attchLayout.setVisibility(View.VISIBLE);
                            // 设置文件类型图标
                            ((ImageView) attchLayout.findViewById(R.id.file_type_img))
                                    .setImageResource(Utils.getFileTypeImg(displayName));
                            ((ImageView) attchLayout.findViewById(R.id.file_type_img))
                                    .setVisibility(View.VISIBLE);

                            // 设置文件名
                            TextView filenameTextView = (TextView) attchLayout
                                    .findViewById(R.id.filename);
                            filenameTextView.setText(displayName);
                            filenameTextView.setVisibility(View.VISIBLE);

                            // 设置文件大小
                            if (fileJsonObj.has("attachSize")) {
                                // A size ending in "KB" or "MB" is shown as it is. A bare number
                                // is treated as bytes and divided by 1000, so "2048" shows
                                // "2.048KB". A non-numeric value is shown unchanged.
                                String size = fileJsonObj.getString("attachSize");
                                // 如果已经有单位
                                if (size.endsWith("KB")
                                        || size.endsWith("MB")) {
                                    // nothing to do!
                                } else {// 没有单位，则添加上KB
                                    try {
                                        size = String.valueOf(Long.parseLong(size) / 1000.0) + "KB";
                                    } catch (NumberFormatException e) {

                                    }

                                }

                                ((TextView) attchLayout.findViewById(R.id.size))
                                        .setText(size);
                                ((TextView) attchLayout.findViewById(R.id.size))
                                        .setVisibility(View.VISIBLE);
                            } else {
                                ((TextView) attchLayout.findViewById(R.id.size))
                                        .setText(R.string.unknown);
                                ((TextView) attchLayout.findViewById(R.id.size))
                                        .setVisibility(View.VISIBLE);
                            }

                            // 设置状态和进度条
                            final ProgressBar progressBar = (ProgressBar) attchLayout
                                    .findViewById(R.id.progress);

                            // A file counts as downloaded if
                            // appDir/downloads/<account>/<fileNum>_<displayName> exists. getString
                            // throws when "fileNum" is absent, which jumps to the outer catch and
                            // skips the status line and the click listener.
                            if (new File(QyesApp.getAppDir() + File.separator
                                    + "downloads" + File.separator
                                    + QyesApp.curAccount + File.separator
                                    + fileJsonObj.getString("fileNum") + "_" + displayName)
                                    .exists()) {// 本地已下载
                                ((TextView) attchLayout.findViewById(R.id.status))
                                        .setText(R.string.downloaded);
                                ((TextView) attchLayout.findViewById(R.id.status))
                                        .setVisibility(View.VISIBLE);
                                // When the file is already local the bar is hidden. Otherwise it
                                // stays in place for downloadAttachment to report progress.
                                progressBar.setVisibility(View.INVISIBLE);
                            } else {// 本地没有，设置进度
                                ((TextView) attchLayout.findViewById(R.id.status))
                                        .setText(R.string.not_download);
                                ((TextView) attchLayout.findViewById(R.id.status))
                                        .setVisibility(View.VISIBLE);
                            }

                            // On tap, the local copy is opened if it exists. Otherwise the file is
                            // downloaded with progress shown on this row's bar.
                            attchLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    try {
                                        String path = QyesApp.getAppDir() + File.separator
                                                + "downloads"
                                                + File.separator
                                                + QyesApp.curAccount
                                                + File.separator
                                                + fileJsonObj.getString("fileNum")
                                                + "_" + displayName;
                                        if (new File(path).exists()) {
                                            Utils.openFile(path, activity);
                                        } else {
                                            if (!fileJsonObj.has("fileNum")) {
                                                if (QyesApp.debug) {
                                                    Toast.makeText(
                                                            activity,
                                                            "回复  附件  fileName="
                                                                    + displayName
                                                                    + ",path"
                                                                    + fileName
                                                                    + ",没有fileNum",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            } else {
                                                try {
                                                    String fileNum = fileJsonObj
                                                            .getString("fileNum");
                                                    Utils.downloadAttachment(fileNum, displayName,
                                                            activity,
                                                            progressBar, newsMap.get("serverCode"));
                                                } catch (JSONException e) {
                                                    Log.e(TAG, e.getMessage());
                                                    if (QyesApp.debug) {
                                                        Toast.makeText(activity, e.getMessage(),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }

                                        }
                                    } catch (JSONException e) {

                                    }

                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Shown for every successful pin, after the row has been built or attachment parsing
            // has failed.
            Toast.makeText(activity, "置顶成功", Toast.LENGTH_LONG).show();
        } else if (result.equals("51.608")) {
            Toast.makeText(activity, "消息已置顶！", Toast.LENGTH_LONG).show();

        }

    }
}
