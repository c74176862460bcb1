/*
 * Sends one comment to the server in the background, then brings the local comment store, the
 * on-screen comment layout and the news lists in line with the server's reply. doInBackground
 * posts the comment and keeps the raw reply in resultStr. It returns null on success and a message
 * to show otherwise, and onPostExecute branches on that null. On success the reply's cmt array is
 * walked: the entry whose mid equals msgId is the comment just sent and is marked sent, other
 * entries are stored and drawn, and the last entry updates the news summary. timeTextView is
 * looked up in onPreExecute and reused afterwards, so that step must run first.
 */
package com.daltavex.sns.async;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAsyncTask extends AsyncTask<Void, Integer, String> {
	
	private static final String TAG = "CommentAsyncTask";

	private NewsDetailActivity mActivity;

	private String messageContent;

	private String parentMsgIdentity;

	/**
	 * Id of the news item being commented on; it keys the last-comment lookup, the stored rows
	 * created here and both news-list updates.
	 */
	private String rootMsgIdetity;

	private String attach;

	private String location;

	private LinearLayout cmtLayout;

	/**
	 * Local id of the pending comment row, used to read it back on failure and to update it once
	 * the server confirms it.
	 */
	private String cmtId;

	/**
	 * Raw reply body, written in doInBackground and parsed in onPostExecute; it is set only when
	 * the response is available, which is also the only case where the background result is null.
	 */
	private String resultStr;

	private TextView timeTextView;

	/**
	 * Caller's news map; when the news is not stored locally yet, the latest reply fields are put
	 * into this same map and it is saved, so the caller sees those changes.
	 */
	private Map<String, String> newsmap;

	public CommentAsyncTask(NewsDetailActivity activity,
			String messageContent, String parentMsgIdentity,
			String rootMsgIdetity, LinearLayout cmtLayout, Map<String, String> map,
			String attach, String location, String cmtId) {

		mActivity = activity;
		this.messageContent = messageContent;
		this.parentMsgIdentity = parentMsgIdentity;
		this.rootMsgIdetity = rootMsgIdetity;
		this.cmtLayout = cmtLayout;
		this.newsmap = map;
		this.attach = attach;
		this.location = location;
		this.cmtId = cmtId;

	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The appended separator stops a sibling such as /d/user2 from passing as inside
	 * /d/user, and it makes the directory itself count as outside. An IOException while resolving
	 * either path yields false, so the caller skips the rename.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Hides the timestamp while the comment is pending; only a confirmed send in onPostExecute
		// shows it again.
		timeTextView = (TextView) cmtLayout.findViewById(R.id.time);
		timeTextView.setVisibility(View.GONE);
	}

	@Override
	protected String doInBackground(Void... arg0) {

		String result = "";

		// With no network, no request is made and the check-network text is returned, which
		// onPostExecute treats as a failure.
		if (!Utils.networkAvailable(mActivity)) {
			result = mActivity.getResources().getString(R.string.check_network);
		} else {

			// 当前用户所在公司
			String companycode = QyesApp.qyescode;

			CmtService cmtService = new CmtService(mActivity);
			// 最后一次评论ID
			long lastCmtId = cmtService.getLastCmtId(rootMsgIdetity);

			Map<String, Object> datas = new HashMap<String, Object>();
			// Only the comment text is URL-encoded; every other value goes into the map as given.
			datas.put("messageContent", URLEncoder.encode(messageContent)); // 评论内容
			datas.put("parentMsgIdentity", parentMsgIdentity); // 父类ID
			datas.put("rootMsgIdetity", rootMsgIdetity);// 根节点的ID
			datas.put("fromType", "1");
			datas.put("user", QyesApp.employeeName); // 用户名
			datas.put("fromQyescode", companycode); // 来源QYESCODE
			datas.put("attachment", attach);
			datas.put("sendUsers", "");
			datas.put("location", location);
			datas.put("cmtId", lastCmtId); // 最后一次获取本地评论ID

			try {
				HttpResponse httpResponse = ApplicationServiceInvoker
						.saveComment(datas, mActivity.newsMap.get("serverCode"));
				if (HttpUtil.isAvaliable(httpResponse)) {
					resultStr = EntityUtils.toString(httpResponse.getEntity());
					// Null is the success signal; the body stays in resultStr for onPostExecute to
					// parse.
					result = null;
				} else {
					result = mActivity.getResources().getString(
							R.string.failed);
				}
			} catch (IOException e) {
				// ClientProtocolException is an IOException and an HTTP ParseException falls to the
				// Exception handler below, so neither leaves result null.
				if (e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
					result = e.getMessage();
				} else
					result = mActivity.getResources().getString(
							R.string.failed);
			} catch (Exception e) {
				if (e != null && e.getMessage() != null) {
					Log.e(TAG, e.getMessage());
					result = e.getMessage();
				} else
					result = mActivity.getResources().getString(
							R.string.failed);
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		CmtService cmtService = new CmtService(mActivity);

		ImageView statusImg = (ImageView) cmtLayout
				.findViewById(R.id.send_status);
		// The sending animation is stopped whatever the outcome; the background is cleared before
		// the drawable is stopped.
		if (statusImg != null) {
			if (statusImg.getBackground() instanceof AnimationDrawable) {
				AnimationDrawable draw = (AnimationDrawable) statusImg
						.getBackground();
				statusImg.setBackgroundDrawable(null);
				if (draw != null) {
					draw.stop();
				}
			}
		}

		// Any non-null result (no network, a bad status or an exception message) marks the stored
		// comment as failed in the layout and toasts the text.
		if (result != null) {

			Map<String, String> cmt = cmtService.getCmtById(cmtId);

			mActivity.setCmtError(cmtLayout, cmt.get("localFilePath"),
					cmt.get("timeLong"), cmtId, cmt.get("summary"),
					cmt.get("location"), cmt.get("cmtType"));

			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();

		} else {

			NewsService service = new NewsService(mActivity);
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(resultStr);
				// result is read as a string and compared with "true"; any other value takes the
				// failure branch below, which marks the comment as failed without a toast.
				boolean res = jsonObj.getString("result").equals("true");

				if (res) {

					String msgid = jsonObj.getString("msgId");
					JSONArray cmtArray = jsonObj.getJSONArray("cmt");

					// Turns false once the sent comment is found, so entries before it are built
					// with 1 and entries after it with 2.
					boolean isLast = true;

					for (int i = 0; i < cmtArray.length(); i++) {
						JSONObject cobj = cmtArray.getJSONObject(i);

						// An entry without mid is neither matched nor stored, but if it is the
						// last entry it still updates the news summary below.
						if (cobj.has("mid")) {
							String nmid = String.valueOf(cobj.getInt("mid"));
							// mid is compared as its decimal string, so msgId "57" matches mid 57.
							if (msgid.equals(nmid)) {

								Map<String, String> tmpcmt = cmtService
										.getCmtById(cmtId);
								// Passes the tag built from the locally stored create time
								// together with one built from the server's createTime; user and
								// summary are the same in both.
								mActivity.updateCmtTag(mActivity.getCmtTag(
										cmtId, tmpcmt.get("createUser"),
										tmpcmt.get("createTime"),
										tmpcmt.get("summary")),
										mActivity.getCmtTag(cmtId,
												tmpcmt.get("createUser"),
												cobj.getString("createTime"),
												tmpcmt.get("summary")));

								Map<String, String> newCmt = new HashMap<String, String>();
								newCmt.put("mid",
										String.valueOf(cobj.getInt("mid")));
								newCmt.put("createTime",
										cobj.getString("createTime"));

								// 对本地已下载到本地款目的附件重命名
								JSONArray attarr = cobj
										.getJSONArray("attachment");
								for (int l = 0; l < attarr.length(); l++) {
									JSONObject jobj = attarr.getJSONObject(l);
									String fnn = jobj.getString("path");
									// The local file name starts with the number between the last
									// "/" and the last "." of the path. For "a/b/123.jpg" that
									// number is "123". With no "." after the last "/", the number
									// runs to the end of the path.
									int nameStart = fnn.lastIndexOf("/") + 1;
									int nameEnd = fnn.lastIndexOf(".") >= nameStart ? fnn
											.lastIndexOf(".") : fnn.length();
									final String oldFileNum = fnn
											.substring(nameStart, nameEnd);

									String downloadpath = QyesApp
											.getAppDir()
											+ File.separator
											+ "downloads"
											+ File.separator
											+ QyesApp.curAccount;

									if (new File(downloadpath).exists()) {
										File downloaddir = new File(
												downloadpath);								

										// Matching is by file-name prefix; when several files
										// match, only the first one listFiles returns is renamed.
										File[] files = downloaddir
												.listFiles(new FilenameFilter() {

													@Override
													public boolean accept(
															File dir,
															String filename) {
														if (filename
																.startsWith(oldFileNum)) {
															return true;
														} else {
															return false;
														}
													}
												});

										if (files.length > 0) {
											File file = files[0];
											String fileName = jobj.getString("name");
											String fn = jobj.getString("fileNum");
											// For fileNum 88 and name report.pdf, the new path is
											// the download directory plus "88_report.pdf".
											String newfn = downloadpath
													+ File.separator + fn + "_"
													+ fileName;
											File destFile = new File(newfn);
											// Both parts of the new name come from the reply, so
											// the rename only happens when the canonical
											// destination stays inside the download directory.
											if (isInsideDir(downloaddir, destFile)) {
												file.renameTo(destFile);
											}
										}
									}
								}

								// The stored attachment value is the array's JSON text as returned
								// by getString.
								newCmt.put("attachment",
										cobj.getString("attachment"));

								newCmt.put("status", "sent");

								// Writing the server mid, the server createTime and status "sent"
								// turns the local pending row into the confirmed one.
								cmtService.updateCmt(cmtId, newCmt);

								isLast = false;

							} else {

								// Any other entry is a comment not yet held locally: it is saved
								// first, and the new local row id is then passed to buildCmt so
								// the drawn view refers to it.
								Map<String, String> map = new HashMap<String, String>();
								map.put("rootMId", rootMsgIdetity);
								map.put("cpcode", cobj.getString("companycode"));
								map.put("createUser",
										cobj.getString("createUser"));
								map.put("mid",
										String.valueOf(cobj.getInt("mid")));
								map.put("summary", cobj.getString("summary"));
								map.put("location", cobj.getString("location"));
								map.put("username", cobj.getString("username"));
								map.put("createTime",
										cobj.getString("createTime"));
								map.put("fromType", cobj.getString("fromType"));

								// Both version fields default to "0" unless the entry carries both
								// of them.
								if (cobj.has("name_ver")
										&& cobj.has("avatar_ver")) {
									map.put("name_ver",
											cobj.getString("name_ver"));
									map.put("avatar_ver",
											cobj.getString("avatar_ver"));
								} else {
									map.put("name_ver", "0");
									map.put("avatar_ver", "0");
								}

								// article is stored only when present and non-null; otherwise
								// map.get gives null to buildCmt.
								if (cobj.has("article")
										&& !cobj.isNull("article")) {
									map.put("article",
											cobj.getString("article"));
								}

								map.put("attachment", cobj
										.getJSONArray("attachment").toString());

								String localCmtId = String.valueOf(cmtService
										.saveCmt(map));

								NewsCmtUtil.buildCmt(cobj.getString("createUser"),
										cobj.getString("companycode"),
										cobj.getString("username"),
										cobj.getString("summary"), cobj
												.getJSONArray("attachment")
												.toString(), cobj
												.getString("createTime"), cobj
												.getLong("mid"), null,
										isLast ? 1 : 2,
										cobj.getString("location"), null,
										"sent", localCmtId, "success",
										mActivity, map.get("name_ver"),
										map.get("avatar_ver"),
										map.get("article"));

							}
						}

						// Only the final array entry updates the news lists, using its author,
						// summary and create time as the latest reply; the public list and the
						// personal list are each updated or inserted on their own.
						if (i == cmtArray.length() - 1) {
							Map<String, String> tmpMap = new HashMap<String, String>();
							tmpMap.put("updateTime",
									cobj.getString("createTime"));
							tmpMap.put("username", cobj.getString("username"));

							// 根据评论的新闻ID查找
							boolean isInPublic = service
									.newsExists(rootMsgIdetity);

							if (isInPublic) {
								String reply = cobj.getString("username") + ":"
										+ cobj.getString("summary");
								tmpMap.put("reply", reply);
								tmpMap.put("updateTime",
										cobj.getString("createTime"));
								tmpMap.put("username",
										cobj.getString("username"));
								tmpMap.put("unread", "0");
								service.updateNews(rootMsgIdetity, tmpMap);
							} else {
								newsmap.put("updateTime",
										cobj.getString("createTime"));
								newsmap.put("username",
										cobj.getString("username"));
								newsmap.put("unread", "0");
								newsmap.put("reply", cobj.getString("username")
										+ ":" + cobj.getString("summary")); // 最后一次回复

								// The same newsmap, with these fields added, may be saved again
								// for the personal list below.
								service.saveNews(newsmap);
							}

							// 根据评论的新闻ID查找
							boolean isExist = service
									.myNewsExists(rootMsgIdetity);

							if (isExist) {
								String reply = cobj.getString("username") + ":"
										+ cobj.getString("summary");
								tmpMap.put("reply", reply);
								tmpMap.put("updateTime",
										cobj.getString("createTime"));
								tmpMap.put("username",
										cobj.getString("username"));
								tmpMap.put("unread", "0");
								service.updateMyNews(rootMsgIdetity, tmpMap);

							} else {
								newsmap.put("updateTime",
										cobj.getString("createTime"));
								newsmap.put("username",
										cobj.getString("username"));
								newsmap.put("unread", "0");
								newsmap.put("reply", cobj.getString("username")
										+ ":" + cobj.getString("summary")); // 最后一次回复

								service.saveMyNews(newsmap);
							}

						}

					}

					// Reached only when the reply's result is "true": the status icon is hidden,
					// the time is shown again, the view scrolls to the first message layout's
					// height and a success toast appears.
					statusImg.setVisibility(View.GONE);
					timeTextView.setVisibility(View.VISIBLE);

					mActivity.mScrollView.scrollTo(0,
							mActivity.first_mst_layout.getHeight());

					Toast.makeText(mActivity,
							mActivity.getResources().getString(R.string.send_success),
							Toast.LENGTH_SHORT).show();

				} else {
					Map<String, String> cmt = cmtService.getCmtById(cmtId);

					mActivity.setCmtError(cmtLayout, cmt.get("localFilePath"),
							cmt.get("timeLong"), cmtId, cmt.get("summary"),
							cmt.get("location"), cmt.get("cmtType"));

				}

			} catch (JSONException e) {

				// A reply that does not match the expected JSON shows the error icon in place of
				// the sending state; the stored comment row is left unchanged.
				timeTextView.setVisibility(View.GONE);

				statusImg.setImageResource(R.drawable.error);
				statusImg.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.GONE);

				// 保存服务端原始返回数据
				if (QyesApp.debug) {
					// In debug builds the raw reply body is written out through ExceptionHandler
					// along with the parse error.
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
							"Server", resultStr, "");
				}

				Toast.makeText(mActivity, "服务端返回数据异常：" + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

}
