/*
 * Builds one list row per item map, each describing a posted message with its attached files.
 * getView turns the map into a JSONObject, takes its msgFiles array and hands both to
 * createItemOfShangquan. That method inflates a fresh row and fills an image flipper, the author's
 * name, avatar and date, and the title. It also wires a praise toggle, a delete action and a click
 * that opens a detail, replies or web screen. Praise and delete run in AsyncTasks that call the
 * server, show a progress dialog and update the row when they finish. All rows share the two slide
 * animations and the dateStr field.
 */
package com.daltavex.sns.autolistview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.db.ShangquanhistoryService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         List Adapter控制类
 * 
 */
public class ListViewAdapter extends BaseAdapter
{
	/**
	 * Holds the most recent MM/dd string formatted for a row; createItemOfShangquan overwrites it
	 * whenever a row's date differs from it.
	 */
	private String dateStr = "";
	/**
	 * Log tag used by every Log.e call in the praise and delete tasks.
	 */
	String TAG = "TestActivity";

	protected static final int REQUEST_CODE_FINISH = 1;
	/**
	 * Request code passed to startActivityForResult when a row click opens NewsDetailActivity.
	 */
	private static final int TO_CMT_ACTIVITY_REQUEST_CODE = 3;
	/**
	 * Request code passed to startActivityForResult when a row click opens
	 * ShangquanRepliesActivity.
	 */
	private static final int TO_REPLIES_ACTIVITY_REQUEST_CODE = 2;

	private LinearLayout doulaikan_scroll;
	private RadioGroup topLanmuRadioGroup;
	/**
	 * Typed as TestActivity2 because the code calls getWindowManager, getLayoutInflater and
	 * startActivityForResult on it, not just Context methods.
	 */
	private TestActivity2 context;
	/**
	 * Backing data: each map is one row, read by position in getView; getCount reports its size.
	 */
	private List<Map<String, String>> list;
	private ViewHolder holder;

	/**
	 * Loaded once in the constructor, so every even row shares one left animation and every odd
	 * row shares one right animation.
	 */
	private Animation push_left_in;
	private Animation push_right_in;
	/**
	 * Milliseconds applied to the shared animations on each getView call.
	 */
	private int duration = 1000;

	private static class ViewHolder
	{
	}

	/**
	 * Stores the list by reference and loads the two slide-in animations that getView alternates
	 * between.
	 */
	public ListViewAdapter(TestActivity2 context, List<Map<String, String>> list)
	{
		this.list = list;
		this.context = context;
		push_left_in = AnimationUtils.loadAnimation(context,
				R.anim.push_left_in);
		push_right_in = AnimationUtils.loadAnimation(context,
				R.anim.push_right_in);
	}

	@Override
	public int getCount()
	{
		// One row per map; an empty list shows no rows.
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is built on every call and convertView is replaced, so no view is reused
		// between positions.
		Map<String, String> itemMap = list.get(position);
		// The map is serialized with fastjson and parsed again as an org.json JSONObject, because
		// createItemOfShangquan uses org.json accessors.
		String itemString = JSON.toJSONString(itemMap);
		JSONObject itemJson;
		try
		{
			itemJson = new JSONObject(itemString);

			// Starts empty, so an item with no msgFiles key, or a null one, still renders;
			// createItemOfShangquan then finds no images and uses the second layout.
			JSONArray msgFiles = new JSONArray();
			if (itemJson.has("msgFiles") && !itemJson.isNull("msgFiles"))
			{
				// msgFiles is held as a JSON string inside the map, so it is read as text and
				// parsed into a JSONArray.
				String string = itemJson.getString("msgFiles");
				msgFiles = new JSONArray(string);
			}

			// 生成商圈内容
			convertView = createItemOfShangquan(itemJson, msgFiles,
				null);
			// Alternates the slide direction by position: positions 0 and 2 slide in from the
			// left, position 1 from the right.
			if (position % 2 ==0) {
				push_left_in.setDuration(duration);
				convertView.setAnimation(push_left_in);
			} else {
				push_right_in.setDuration(duration);
				convertView.setAnimation(push_right_in);
			}

		} catch (JSONException e)
		{
			e.printStackTrace();
			// When a required key is missing or msgFiles is not valid JSON, the position gets an
			// empty View instead of a row, so the list can still draw.
			convertView = new View(context);
		}
		return convertView;
	}

	/**
	 * 解析商圈返回的数据，生成商圈内容
	 * 
	 * @throws JSONException
	 */
	public View createItemOfShangquan(JSONObject json, JSONArray filesJson,
			RelativeLayout oldLayout) throws JSONException
	{
		// Screen width in pixels sizes each flipper image as (w - 5) / 3 by (w - 20) * 2 / 9; for
		// w = 1080 that is 358 by 235 with integer division.
		DisplayMetrics outMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		final int w = outMetrics.widthPixels;
		// 解析
		List<String> imgs = new ArrayList<String>();
		String article_temp = null;
		List<Map<String, String>> attachment = new ArrayList<Map<String, String>>();
		Map<String, String> voice_m = new HashMap<String, String>();

		// Sorts each file by fileType: images become middle-size URLs in imgs, voice files go into
		// voice_m, and any other type is added to attachment.
		for (int j = 0; j < filesJson.length(); j++)
		{
			JSONObject file = filesJson.getJSONObject(j);
			String fileType = file.getString("fileType");
			if (fileType.equals("image"))
			{
				// 获取middle大小的图片地址
				String filePath = file.getString("filePath");

				// Inserts _middle before the last dot, so a/b.jpg becomes a/b_middle.jpg; a path
				// with no dot adds no image at all.
				int i = filePath.lastIndexOf('.');
				if (i != -1)
				{
					String pictureUrl_middle = filePath.substring(0, i)
							+ "_middle" + filePath.substring(i);
					String companycode = file.getString("companyCode");
					pictureUrl_middle = ApplicationFileServiceInvoker
							.getImagePath(companycode, pictureUrl_middle);
					imgs.add(pictureUrl_middle);
				}
			}
			else if (fileType.equals("voice"))
			{
				String fileNum = file.getString("fileNum");
				String displayName = file.getString("displayName");
				// The same two keys are written for each voice file, so with several voice files
				// only the last one stays in voice_m.
				voice_m.put("fileNum", fileNum);
				voice_m.put("displayName", displayName);
			}
			else
			{
				Map<String, String> map = new HashMap<String, String>();
				String fileNum = file.getString("fileNum");
				String displayName = file.getString("displayName");
				map.put("fileNum", fileNum);
				map.put("displayName", displayName);
				attachment.add(map);
			}
		}

		// attachArticle is taken only when article is missing, null, the text "null" or blank, and
		// attachArticle itself is present and not blank. A non-null result later stops the row
		// click listener from being set.
		if ((!json.has("article") || json.isNull("article")
				|| "null".equals(json.getString("article"))
				|| "".equals(json.getString("article").trim()))
				&& json.has("attachArticle") && !json.isNull("attachArticle")
				&& !"null".equals(json.getString("attachArticle"))
				&& !"".equals(json.getString("attachArticle").trim()))
		{
			article_temp = json.getString("attachArticle");
		}
		final View layout;
		// The first layout is used only when the first image URL contains both width_ and height_;
		// otherwise, and when there are no images, the second layout is used.
		if (imgs.size() > 0)
		{
			String url = imgs.get(0);
			if (url.contains("width_") && url.contains("height_"))
			{
				layout = context.getLayoutInflater().inflate(
						R.layout.item_shangquan_listview1, null);

			}
			else
			{
				layout = context.getLayoutInflater().inflate(
						R.layout.item_shangquan_listview2, null);

			}
		}
		else
		{
			layout = context.getLayoutInflater().inflate(
					R.layout.item_shangquan_listview2, null);
		}

		// Both layouts provide this flipper; it starts switching every 2000 ms at once and is
		// stopped or hidden below, depending on the image count.
		final ViewFlipper flipper = (ViewFlipper) layout
				.findViewById(R.id.flipper);
		// 可以设置ViewFilpper进入和退出动画 这里平移为例
		flipper.setInAnimation(context, R.anim.left_in);
		flipper.setOutAnimation(context, R.anim.left_out);
		flipper.setFlipInterval(2000);// 设置动画间隔时间
		flipper.startFlipping(); // 开始动画

		// 处理图片
		if (imgs.size() > 0)
		{

			// The counter reads as current/total, for example 2/5: number_right is fixed at /5 and
			// number_left is updated by the animation listener.
			TextView number_right = (TextView) layout
					.findViewById(R.id.number_right);
			number_right.setText("/" + imgs.size());
			final TextView number_left = (TextView) layout
					.findViewById(R.id.number_left);

			for (int i = 0; i < imgs.size(); i++)
			{
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);

				// A FinalBitmap instance is created for each image with the app cache dir, and
				// default_image is shown while loading and on failure.
				final FinalBitmap fb = FinalBitmap.create(context,
						QyesApp.getCacheDir(),
						2097152,
						20971520, 2);

				String head_url = imgs.get(i);
				fb.configLoadfailImage(R.drawable.default_image);
				fb.configLoadingImage(R.drawable.default_image);
				fb.display(iv, head_url, (w - 5) / 3, (w - 20) * 2 / 9);
				flipper.addView(iv);// 添加图片源 可以是ImageView View等组件
				// Each pass sets a listener on the flipper's single in-animation, so the one set
				// last is in effect. When a child starts sliding in, it shows getDisplayedChild()
				// + 1, so child 0 shows 1.
				flipper.getInAnimation().setAnimationListener(
						new Animation.AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation animation)
							{
								int a = flipper.getDisplayedChild();
								a += 1;
								number_left.setText(a + "");
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{

							}

							@Override
							public void onAnimationEnd(Animation animation)
							{

							}
						});
			}
			// With one image, flipping stops so the view does not keep animating the same picture.
			if (imgs.size() == 1)
			{
				flipper.stopFlipping();
			}
		}
		else
		{
			((View) flipper.getParent()).setVisibility(View.GONE);
		}

		final String article = article_temp;

		// The row's tag carries the item JSON text and the file array text, joined by a comma.
		layout.setTag(json.toString() + "," + filesJson.toString());
		// 处理用户头像
		String createUser = json.getString("createUser");
		String cpcode = json.getString("createCompanyCode");
		String name = json.getString("createUserName");
		// Only when both version fields are present is the display name taken from
		// CacheUtil.getNameCache; otherwise the server's createUserName is used unchanged.
		if (json.has("name_ver") && !json.isNull("name_ver")
				&& json.has("avatar_ver") && !json.isNull("avatar_ver"))
		{
			String name_ver = json.getString("name_ver");
			String avatar_ver = json.getString("avatar_ver");
			String ret = CacheUtil.getNameCache(createUser, name_ver, name,
					avatar_ver, cpcode, context);
			name = ret;
		}

		// org.json getString returns the text "null" for JSON null, so that text and a null are
		// both shown as an empty name.
		if (name == null || "null".equals(name))
		{
			name = "";
		}

		String cpname = json.getString("companyName");

		if (cpname == null || "null".equals(cpname))
		{
			cpname = "";
		}

		// 处理时间
		String time = json.getString("createTime");

		if (time == null || "null".equals(time))
		{
			time = "";
		}

		// createTime is parsed as epoch milliseconds and shown as a two-digit month and day joined
		// by a slash; an empty time leaves the date label blank.
		String tempDate = "";
		if (!"".equals(time))
		{
			tempDate = TimeUtils.long2DateStr(Long.parseLong(time), context,
					"MM/dd");
			if (!tempDate.equals(dateStr))
			{
				dateStr = tempDate;
			}
		}

		// 处理content
		String content = json.getString("content");

		if (content == null || "null".equals(content))
		{
			content = "";
		}
		// 如果内容是空的，就取标题 summary
		String con = "";
		if ("".equals(content.trim()))
		{
			con = json.getString("summary");
		}
		// The title always shows summary, whether or not content is empty.
		String summary = json.getString("summary");
		TextView view = (TextView) layout.findViewById(R.id.title);
		view.setText(summary);

		ImageView iv = (ImageView) layout.findViewById(R.id.create_icon);

		// The avatar URL is built from the creator's company code and account, loaded at 50 by 50,
		// with myhead as the loading and failure image.
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(
				cpcode, createUser);

		FinalBitmap fb = FinalBitmap.create(context, QyesApp.getCacheDir(),
				2097152,
				20971520, 2);

		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);

		fb.display(iv, head_url, 50, 50);

		TextView create_name = (TextView) layout.findViewById(R.id.create_name);
		create_name.setText(name);

		final String companyCode = json.getString("companyCode");

		TextView time_text = (TextView) layout.findViewById(R.id.time);
		time_text.setText(tempDate);
		if ("shangtan".equals("dlk_xb"))
		{
			time_text.setVisibility(View.INVISIBLE);
		}

		final ImageView goodBtn = (ImageView) layout
				.findViewById(R.id.praiseImage);
		// praised defaults to false when the key is absent, so such items start with the unpraised
		// icon.
		boolean praise_temp = false;
		if (json.has("praised"))
		{
			praise_temp = json.getBoolean("praised");
		}
		final boolean praise = praise_temp;

		// Shown as the good string, a space and the count; after a praise or unpraise the count is
		// read back by splitting this text on spaces.
		final String praiseCount = json.getString("praiseCount");
		final TextView praiseCountTextView = (TextView) layout
				.findViewById(R.id.praise); // 点赞数量
		praiseCountTextView.setText(context.getResources().getString(
				R.string.good)
				+ " " + praiseCount);
		final String msgId = json.getString("msgId");
		goodBtn.setTag(msgId);
		praiseCountTextView.setTag(msgId + "_tv");

		// The button's tag ends up as praised or unpraised. The click handler reads it to choose
		// the request, and onPostExecute flips it on success.
		if (praise)
		{
			goodBtn.setTag("praised");
			goodBtn.setImageResource(R.drawable.good2);
		}
		else
		{
			goodBtn.setTag("unpraised");
			goodBtn.setImageResource(R.drawable.good);
		}

		final String cpSummary = summary;
		final String cpName = cpname;
		final String createUser_c = createUser;

		layout.findViewById(R.id.praiseLayout).setOnClickListener(
				new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Without a network, only a toast is shown and no task starts.
						if (!Utils.networkAvailable(context))
						{
							Toast.makeText(context, R.string.check_network,
									Toast.LENGTH_SHORT).show();
							return;
						}

						// The state is read at click time, so the request and the later UI flip
						// both follow the state the user saw.
						final String status_praised = goodBtn.getTag()
								.toString();

						new AsyncTask<Void, Integer, String>()
						{

							private ProgressDialog dialog;

							// A non-cancelable progress dialog blocks further taps until
							// onPostExecute dismisses it.
							protected void onPreExecute()
							{
								dialog = new ProgressDialog(context);
								dialog.setMessage(context.getResources()
										.getString(R.string.waiting));
								dialog.setCancelable(false);
								dialog.show();
							};

							@Override
							protected String doInBackground(Void... params)
							{
								try
								{
									HttpResponse httpResponse = null;
									// Unpraised sends a praise request; any other tag sends an
									// unpraise request for the same msgId.
									if ("unpraised".equals(status_praised))
									{
										httpResponse = WebsiteServiceInvoker
												.praiseMessage(msgId);
									}
									else
									{
										httpResponse = WebsiteServiceInvoker
												.unpraiseMessage(msgId);
									}
									if (HttpUtil.isAvaliable(httpResponse))
									{
										String result = EntityUtils
												.toString(httpResponse
														.getEntity());

										JSONObject jobj = new JSONObject(result);

										if (jobj.has("result"))
										{
											String success = jobj
													.getString("result");

											// On success, the captured row JSON gets the new
											// praised value and the whole item is written back
											// through ShangquanService.updateShangquan under
											// msgId. Returning null signals success to
											// onPostExecute.
											if ("true".equals(success))
											{
												if ("unpraised"
														.equals(status_praised))
												{
													json.put("praised", true);
												}
												else
												{
													json.put("praised", false);

												}
												ShangquanService service = new ShangquanService(
														context);
												Map map = JSON.parseObject(
														json.toString(),
														new TypeReference<Map>()
														{
														});

												service.updateShangquan(map,
														msgId);

												return null;
											}
											else
											{
												// Known server msg codes are mapped to the string
												// resources below; any other code falls through to
												// the generic failed string.
												String msg = jobj
														.getString("msg");
												if (msg.equals("81.105"))
												{
													return context
															.getResources()
															.getString(
																	R.string.tip_has_praised);
												}
												else if (msg
														.equals("81.101"))
												{
													return context
															.getResources()
															.getString(
																	R.string.shangquan_not_exist);
												}
												else if (msg
														.equals("81.106"))
												{
													return context
															.getResources()
															.getString(
																	R.string.not_praised);
												}
											}
										}
									}
								}
								catch (ClientProtocolException e)
								{
									Log.e(TAG, e.getMessage());
									// An exception's message is returned as the result, so
									// onPostExecute shows it as a toast.
									return e.getMessage();
								}
								catch (ParseException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (IOException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (JSONException e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								catch (Exception e)
								{
									Log.e(TAG, e.getMessage());
									return e.getMessage();
								}
								// Reached when the response is not available, has no result key,
								// or carries an unknown msg code.
								return context.getResources().getString(
										R.string.failed);
								// 点赞失败
							};

							@Override
							protected void onPostExecute(String result)
							{
								dialog.dismiss();
								// A non-null result is error text for a toast; null means the
								// server accepted, so the icon, tag and count are flipped locally
								// without reloading.
								if (result != null)
								{
									Toast.makeText(context, result,
											Toast.LENGTH_SHORT).show();
								}
								else
								{
									if ("unpraised".equals(status_praised))
									{
										goodBtn.setTag("praised");
										goodBtn.setImageResource(R.drawable.good2);
										// The count comes from the label text: Good 4 splits into
										// Good and 4 and becomes Good 5. If parsing fails, the
										// exception is swallowed and the label keeps its old text.
										String[] ss = praiseCountTextView
												.getText().toString().split(" ");
										String count = "0"; // 商圈总的点赞数量
										if (ss.length > 1)
										{
											count = ss[1];
										}
										try
										{
											praiseCountTextView.setText(context
													.getResources()
													.getString(R.string.good)
													+ " "
													+ (Integer
															.parseInt(count) + 1));
										}
										catch (Exception e)
										{
										}
									}
									else
									{

										// Mirror of the praise branch: Good 5 becomes Good 4, and
										// the icon and tag return to unpraised.
										goodBtn.setTag("unpraised");
										goodBtn.setImageResource(R.drawable.good);

										String[] ss = praiseCountTextView
												.getText().toString().split(" ");
										String count = "0";
										if (ss.length > 1)
										{
											count = ss[1];
										}
										try
										{
											praiseCountTextView.setText(context
													.getResources()
													.getString(R.string.good)
													+ " "
													+ (Integer
															.parseInt(count) - 1));
										}
										catch (Exception e)
										{
										}
									}
								}
							};
						}.execute();
					}
				});
		// Delete is offered to the item's creator, matched by curAccount, or to a manager or super
		// manager of the item's company according to OrgManager.
		boolean b = false;
		if (QyesApp.curAccount != null && createUser != null)
		{
			b = QyesApp.curAccount.equals(createUser);
		}

		OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(
				json.getString("companyCode"));
		if ((bean != null)
				&& (bean.getIsManager() == 1 || bean.getIsSuperManager() == 1))
		{
			b = true;
		}

		if (b)
		{
			final TextView delTextView = (TextView) layout.findViewById(R.id.del);
			delTextView.setVisibility(View.VISIBLE);
			delTextView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// A confirmation dialog: OK checks the network and runs hideMessage in the
					// background, and Cancel only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.create();
					builder.setTitle(context.getResources().getString(
							R.string.remove_shangquan));
					builder.setPositiveButton(
							context.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									if (!Utils.networkAvailable(context))
									{
										Toast.makeText(context,
												R.string.check_network,
												Toast.LENGTH_SHORT).show();
									}
									else
									{
										new AsyncTask<Void, Void, String>()
										{
											private ProgressDialog dialog;

											@Override
											protected void onPreExecute()
											{
												this.dialog = new ProgressDialog(
														context);
												this.dialog.setMessage(context
														.getResources()
														.getString(
																R.string.waiting));
												this.dialog
														.setCancelable(false);
												this.dialog.show();
											}

											protected String doInBackground(
													Void... params)
											{
												// Keeps the raw response body so that, in debug
												// mode, it can be saved to a file together with a
												// parse or other exception.
												String exInfo = "";
												try
												{
													HttpResponse reponse = WebsiteServiceInvoker
															.hideMessage(msgId);
													if (HttpUtil
															.isAvaliable(reponse))
													{
														String result = EntityUtils
																.toString(reponse
																		.getEntity());
														exInfo = result;
														JSONObject jobj = new JSONObject(
																result);
														if (jobj
																.has("result"))
														{
															String success = jobj
																	.getString("result");
															// Only result true counts as a successful delete;
															// every other outcome returns a message or the
															// failed string.
															if ("true"
																	.equals(success))
															{
																// 删除成功
																return null;
															}
														}
													}
												}
												catch (ClientProtocolException e)
												{
													Log.e(TAG, e.getMessage());
													return e.getMessage();
												}
												catch (ParseException e)
												{
													Log.e(TAG, e.getMessage());
													return e.getMessage();
												}
												catch (IOException e)
												{
													Log.e(TAG, e.getMessage());
													return e.getMessage();
												}
												catch (JSONException e)
												{
													Log.e(TAG, e.getMessage());
													if (QyesApp.debug)
													{
														ExceptionHandler
																.saveExceptionInfo2File(
																		e.getMessage(),
																		"Server",
																		exInfo,
																		"deleteShangquanMessage");
													}
													return e.getMessage();
												}
												catch (Exception e)
												{
													Log.e(TAG, e.getMessage());
													if (QyesApp.debug)
													{
														ExceptionHandler
																.saveExceptionInfo2File(
																		e.getMessage(),
																		"Server",
																		exInfo,
																		"deleteShangquanMessage");
													}
													return e.getMessage();
												}
												return context
														.getResources()
														.getString(
																R.string.failed);
												// 失败
											}

											@Override
											protected void onPostExecute(
													String result)
											{
												this.dialog.dismiss();
												// Debug builds toast the raw error text; other
												// builds show only the generic failed string.
												if (result != null)
												{
													if (QyesApp.debug)
													{
														Toast
																.makeText(
																		context,
																		result,
																		Toast.LENGTH_SHORT)
																.show();
													}
													else
													{
														Toast
																.makeText(
																		context,
																		R.string.failed,
																		Toast.LENGTH_SHORT)
																.show();
													}
												}
												else
												{
													// On success only this row view is hidden; the
													// backing list still holds the item.
													layout.setVisibility(View.GONE);
												}
											}
										}.execute();
									}
								}
							});
					builder.setNegativeButton(
							context.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									dialog.dismiss();
								}

							});
					builder.show();
				}
			});
		}

		final String tmpShopUrl;

		// 处理连接url
		String toShopUrl = null;
		// bindData is itself a JSON string; its linkUrl becomes tmpShopUrl, and the text "null" is
		// treated as no link.
		if (json.has("bindData"))
		{

			String str = json.getString("bindData");

			JSONObject bindData = new JSONObject(str);

			if ((bindData != null) && (bindData.has("linkUrl")))
			{
				toShopUrl = bindData.getString("linkUrl");
				if ("null".equals(toShopUrl))
				{
					toShopUrl = null;
				}
			}
		}

		tmpShopUrl = toShopUrl;

		// 如果不是图文类型，就设置点击监听器
		if (article == null)
		{
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShangquanhistoryService sqhistory = new ShangquanhistoryService(
							context);
					Map map = JSON.parseObject(json.toString(),
							new TypeReference<Map>()
							{
							});

					sqhistory.saveShangquanhistory(map);

					// The replies screen opens only when createUser equals the current account
					// followed by six dashes; otherwise the web or detail path is taken.
					if (createUser.equals(QyesApp.curAccount + "------"))
					{
						// 进行回复处理，跳转到回复界面

						Intent toRepliesIntent = new Intent(context,
								ShangquanRepliesActivity.class);
						toRepliesIntent
								.putExtra("rootMsgIdentity", msgId);
						toRepliesIntent.putExtra("createUser", createUser);
						toRepliesIntent.putExtra("serverCode", companyCode);
						toRepliesIntent.putExtra("summary", summary);
						context.startActivityForResult(toRepliesIntent,
								TO_REPLIES_ACTIVITY_REQUEST_CODE);
					}
					else
					{
						// 跳转到评论界面
						if (QyesApp.isWeiSha()
								&& tmpShopUrl != null)
						{

							Intent intent = new Intent(context,
									TuwenWebViewActivity.class);
							intent.putExtra("from",
									OrganizationActivity.class.toString());

							intent.putExtra(
									"url",
									tmpShopUrl + "&mtn="
											+ QyesApp.token + "&loginId="
											+ QyesApp.curAccount);

							context.startActivity(intent);

						}
						else
						{
							// Otherwise the detail screen opens with the message id, company code,
							// summary, company name, creator and link, and reports back under
							// request code 3.
							Intent detailIntent = new Intent(context,
									NewsDetailActivity.class);
							detailIntent.putExtra("come_from_shangquan", true);
							detailIntent.putExtra("msgId", msgId);
							detailIntent.putExtra("serverCode", companyCode); // 获取公司code
							detailIntent.putExtra("cpSummary", cpSummary);
							detailIntent.putExtra("cpName", cpName);
							detailIntent.putExtra("createUser", createUser_c);
							detailIntent.putExtra("tmpShopUrl", tmpShopUrl);
							context.startActivityForResult(detailIntent,
									TO_CMT_ACTIVITY_REQUEST_CODE);
						}
					}
				}
			});
		}
		return layout;
	}
}
