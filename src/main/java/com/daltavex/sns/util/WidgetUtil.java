/*
 * Builds the app's dynamic form and message views from JSON field templates, reads the entered
 * values back, and adds a few input checks plus camera and gallery launchers. createComponent and
 * createComponent4Edit inflate one LinearLayout row per field into an input container. Each row is
 * tagged with a map of its field metadata, and each value view is tagged with its current data.
 * getValueFromInputLayout and getValueFromInputLayout4CreateNote later walk those rows, turn tags
 * and texts into strings, validate them, and return a title, an emptiness flag and error text. The
 * buildTextViewOfMsg methods render saved field arrays read-only, and createAttachment4Edit
 * rebuilds attachment previews. Pickers started from rows first store their target view in the
 * host activity's valueview or picPath field, so those fields are state shared with the calling
 * activity.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.AMapActivity;
import com.daltavex.sns.activity.CameraActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.FileActivity;
import com.daltavex.sns.activity.MyDate;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ProcessHistoryActivity;
import com.daltavex.sns.activity.ShangquanCmtActivity;
import com.daltavex.sns.activity.StandardImageXML;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.gallery.PictureShowerActivity;
import com.daltavex.sns.listener.RecordListener;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUtil {

	/**
	 * Holds the same literal that the Images click handlers compare a field label with; a label
	 * equal to it limits that field to one picture instead of PICTURES_LIMI.
	 */
	protected static final String COVER_PICTURE = "封面图片";

	/**
	 * The takePicType value that makes choosePicDialog open CameraActivity; the comparison is
	 * case-sensitive.
	 */
	public static final String TAKE_PICTURE_TYPE_CUSTOME = "custome";

	/**
	 * The takePicType value the form builders pass; choosePicDialog sends this value, and any
	 * other value except TAKE_PICTURE_TYPE_CUSTOME (null included), to the system camera intent.
	 */
	public static final String TAKE_PICTURE_TYPE_INTENT = "intent";

	/**
	 * Default upper bound on pictures per Images field; the pick dialog is offered only while the
	 * value container has fewer children than this, or fewer than 1 for the cover label.
	 */
	public static final int PICTURES_LIMI = 9;

	/**
	 * Template key that makes a row read-only only when its value is exactly the string false;
	 * read-only means input is disabled or click listeners are removed.
	 */
	private static final String EDITABLE = "editable";

	/**
	 * Template key whose exact value true fills Date, DateTime and Employee rows with the current
	 * date or user, and adds current-location Location rows to the returned list.
	 */
	private static final String IS_CURRENT_VALUE = "isCurrentValue";

	private static int locationLayoutId = 123456;

	/**
	 * Request code used when Location rows start PoiAroundSearchActivity, so the result reaches
	 * the host activity's onActivityResult under this code.
	 */
	public static final int TO_POIAROUND_SEARCH_ACTIVITY_REQUEST_CODE = 50000;

	/**
	 * 判断EditText 是否为空
	 * 
	 * @param et
	 * @return
	 */
	public static boolean isEditTextNull(EditText et) {
		// A null Editable and text that trims to empty both count as empty, so input made only of
		// whitespace is treated like no input.
		if (et.getText() == null || "".equals(et.getText().toString().trim())) {
			return true;
		}
		return false;
	}

	/**
	 * ScrollView 滚动到底部
	 * 
	 * @param scroll
	 * @param inner
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread. Posting defers the scroll until queued layout work
		// has run and heights are measured.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				// Scrolls so the bottom of the content meets the bottom of the viewport. An inner
				// measured height of 1200 and a scroll height of 800 give offset 400; content
				// shorter than the viewport gives a negative offset, which is clamped to 0.
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}

	/**
	 * 滚动到指定子View（下标）
	 * 
	 * @param scroll
	 * @param inner
	 * @param child
	 */
	public static void scrollToChild(final View scroll, final ViewGroup inner,
			final int child) {
		// Posted for the same reason as in scrollToBottom: the measured heights are read on a
		// later pass of the message loop.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				int h = 0;
				// Sums the measured heights of the children before index child; child must not
				// exceed the child count, because getChildAt returns null past the end.
				for (int i = 0; i < child; i++) {
					h = h + inner.getChildAt(i).getMeasuredHeight();
				}
				// Aligns the bottom of the child just before index child with the viewport bottom.
				// Three 300-pixel children, child 3 and a 500-pixel view give 900 minus 500,
				// offset 400; child 0 gives offset 0.
				int offset = h - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}

	/**
	 * 验证邮箱格式
	 * 
	 * @param email
	 * @return
	 */
	public static boolean checkEmail(String email) {
		// Accepts a local part of letters, digits, underscore, hyphen and dot. After the @ comes
		// either a bracketed numeric prefix or dotted domain labels, then two to four letters or
		// one to three digits and an optional closing bracket. The pattern is compiled on every
		// call.
		Pattern pattern = Pattern
				.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * 电话号码验证
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static boolean useMatches(String phoneNum) {
		// Accepts three digits, an optional hyphen and eight digits, or four digits, an optional
		// hyphen and seven digits; null returns false without any matching.
		String REG_EXP = "^([0-9]{3}-?[0-9]{8})|([0-9]{4}-?[0-9]{7})$";
		return phoneNum != null ? phoneNum.matches(REG_EXP) : false;
	}

	/**
	 * 手机号码验证
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly eleven digits: a 1, a second digit from 3 to 8, any third digit, then
		// eight more digits.
		Pattern p = Pattern
				.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(16[0-9])|(17[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * Fills a ViewFlipper with one image per path plus a matching row of indicator dots, then lets
	 * the user swipe between images and tap one to open it full size. The flipper's tag holds the
	 * Integer index of the shown image and is the only state the gesture code shares; it starts at
	 * 0 to match the first dot, which is marked selected. flipperLayout must contain the views
	 * flipper_attach and dot_flipper.
	 */
	public static void setViewFlipper(FrameLayout flipperLayout,
			List<String> pathes, final Context context) {

		// Captured by the fling handler as the upper bound for forward swipes.
		final int count = pathes.size();
		final ViewFlipper viewFlipper = (ViewFlipper) flipperLayout
				.findViewById(R.id.flipper_attach);
		viewFlipper.setTag(0);
		final LinearLayout dotLayout = (LinearLayout) flipperLayout
				.findViewById(R.id.dot_flipper);
		// Exact class match only, so a subclass of NewsDetailActivity keeps its recyclable image
		// list.
		if (context.getClass().equals(NewsDetailActivity.class)) {
			((NewsDetailActivity) context).recyclableImageList.clear();
		}
		for (int i = 0; i < pathes.size(); i++) {
			ImageView dotImg = new ImageView(context);
			dotLayout.addView(dotImg);
			((LinearLayout.LayoutParams) dotImg.getLayoutParams()).leftMargin = 10;
			if (i == 0)
				dotImg.setImageResource(R.drawable.dot_selected_flipper);
			else
				dotImg.setImageResource(R.drawable.dot_normal_flipper);

			String path = pathes.get(i);
			final ImageView img = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			img.setLayoutParams(params);
			img.setScaleType(ScaleType.CENTER_CROP);

			// The width is 0 before the first layout pass, so the maximum width is then set from a
			// pre-draw callback instead. hasMeasured limits that to the first draw, and returning
			// true lets every draw go ahead.
			if (viewFlipper.getWidth() == 0) {
				ViewTreeObserver vto = viewFlipper.getViewTreeObserver();
				vto.addOnPreDrawListener(new OnPreDrawListener() {
					boolean hasMeasured = false;

					public boolean onPreDraw() {
						if (!hasMeasured) {
							viewFlipper.getMeasuredHeight();
							int width = viewFlipper.getMeasuredWidth();
							img.setMaxWidth(width);
							hasMeasured = true;
						}
						return true;
					}
				});
			} else {
				img.setMaxWidth(viewFlipper.getWidth());
			}

			img.setPadding(5, 5, 5, 5);

			// Paths starting with http are loaded from the network; anything else is treated as a
			// local attachment path resolved through AttachUUIDUtil.
			if (path.startsWith("http")) {
				String url = pathes.get(i);
				// The tag keeps the URL as given, so a tap opens the original image even though
				// the flipper shows the _middle variant.
				img.setTag(url);
				FinalBitmap fb = FinalBitmap.create(context, QyesApp.getCacheDir(), 2097152, 20971520, 1);
				fb.configLoadfailImage(R.drawable.faild);
				fb.configLoadingImage(R.drawable.loading1);
				// Inserts _middle before the last dot, so a URL ending in photo.jpg is displayed
				// as photo_middle.jpg; this substring arithmetic needs a dot in the URL.
				int j = url.lastIndexOf('.');
				url = url.substring(0, j) + "_middle" + url.substring(j);
				fb.display(img, url);
				// Adding the image to the flipper, a FrameLayout, converts the LinearLayout params
				// set above into FrameLayout params; the gravity cast after this if-else relies on
				// that.
				viewFlipper.addView(img);
			} else {
				// Local files are shown as a thumbnail from Utils.createThumbnail, and the raw
				// path becomes the tag that a tap passes on.
				Bitmap bm = Utils.createThumbnail(AttachUUIDUtil.getFilePath(path), 100);
				img.setImageBitmap(bm);
				img.setTag(path);
				viewFlipper.addView(img);
			}

			// 手势处理
			((FrameLayout.LayoutParams) img.getLayoutParams()).gravity = Gravity.CENTER;
			// Each image gets its own detector, built with the single-argument constructor, which
			// turns the raw touches forwarded by the touch listener into taps and flings.
			final GestureDetector detector = new GestureDetector(
					new OnGestureListener() {

						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							// 点击时打开图片详细查看
							Drawable drawable = img.getDrawable();
							// Reads the drawable's current bounds as the width and height extras,
							// so the image must have a drawable at the time it is tapped.
							int w = drawable.getBounds().width();
							int h = drawable.getBounds().height();
							String url = img.getTag().toString();
							Intent intent = new Intent(context, StandardImageXML.class);
							intent.putExtra("url", url);
							intent.putExtra("cacheName", QyesApp.getCacheDir());
							intent.putExtra("width", w);
							intent.putExtra("height", h);
							context.startActivity(intent);
							return false;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							return false;
						}

						@Override
						public void onShowPress(MotionEvent e) {
						}

						@Override
						public boolean onDown(MotionEvent e) {
							// Returning true from onDown keeps the detector receiving the rest of
							// the gesture; with false, the touch listener would report the down
							// event as unconsumed and the later moves and fling would not arrive.
							return true;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
								float velocityX, float velocityY) {
							// A fling counts as rightward when it ends more than 20 pixels to the
							// right of where it started, and it steps back one image.
							if (e2.getX() - e1.getX() > 20) {
								// 向右滑动，显示上一张
								int index = (Integer) viewFlipper.getTag();
								// Index 0 is the first image, so nothing wraps around at either
								// end; the tag is updated right after showPrevious so it always
								// equals the shown child.
								if (index > 0) {
									viewFlipper.setInAnimation(AnimationUtils
											.loadAnimation(context,
													R.anim.push_right_in));
									viewFlipper.setOutAnimation(AnimationUtils
											.loadAnimation(context,
													R.anim.push_right_out));
									viewFlipper.showPrevious();
									viewFlipper.setTag(--index);
									// Repaints every dot so that exactly the one at the new index
									// is selected. With three images and the index going from 1 to
									// 0, dot 0 becomes selected and dots 1 and 2 become normal.
									int count = dotLayout.getChildCount();
									for (int n = 0; n < count; n++) {
										ImageView dotImg = (ImageView) dotLayout
												.getChildAt(n);
										if (n == index)
											dotImg.setImageResource(R.drawable.dot_selected_flipper);
										else
											dotImg.setImageResource(R.drawable.dot_normal_flipper);
									}
								}
							} else if (e1.getX() - e2.getX() > 20) {
								// 向左滑动，显示下一张
								int index = (Integer) viewFlipper.getTag();
								// Forward swipes stop at count minus 1, the last image; with 3
								// images, index 2 blocks further left flings.
								if (index < count - 1) {
									viewFlipper.setInAnimation(AnimationUtils
											.loadAnimation(context,
													R.anim.push_left_in));
									viewFlipper.setOutAnimation(AnimationUtils
											.loadAnimation(context,
													R.anim.push_left_out));
									viewFlipper.showNext();
									viewFlipper.setTag(++index);

									int count = dotLayout.getChildCount();
									for (int n = 0; n < count; n++) {
										ImageView dotImg = (ImageView) dotLayout
												.getChildAt(n);
										if (n == index)
											dotImg.setImageResource(R.drawable.dot_selected_flipper);
										else
											dotImg.setImageResource(R.drawable.dot_normal_flipper);
									}
								}
							}
							return false;
						}

						@Override
						public void onLongPress(MotionEvent e) {
						}
					});
			// Forwards every touch to this image's detector and returns its result; because onDown
			// returns true, the image owns the gesture.
			img.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
		}
	}

	/**
	 * 从移动端内容字段获取content内容
	 * 
	 * @param contentJobj
	 * @return
	 * @throws JSONException
	 */
	public static String getContentFromMobileContent(JSONObject contentJobj)
			throws JSONException {
		// Each entry must have label, value, id and component, or getString throws JSONException
		// and nothing is returned.
		JSONArray jarry = contentJobj.getJSONArray("content");
		JSONArray contentArray = new JSONArray();
		for (int i = 0; i < jarry.length(); i++) {
			JSONObject jobj = jarry.getJSONObject(i);
			JSONObject contentJ = new JSONObject();
			contentJ.put("label", jobj.getString("label"));
			contentJ.put("value", jobj.getString("value"));
			contentJ.put("id", jobj.getString("id"));
			// A missing notnull becomes no, so consumers always find the key.
			if (jobj.has("notnull")) {
				contentJ.put("notnull", jobj.getString("notnull"));
			} else {
				contentJ.put("notnull", "no");
			}
			contentJ.put("component", jobj.getString("component"));
			if (jobj.has("type") && jobj.getString("type") != null) {
				contentJ.put("type", jobj.getString("type"));
			}
			// Only Spinner and Employee entries carry options; a missing or JSON null options
			// value becomes an empty array rather than being dropped.
			if ("Spinner".equals(jobj.getString("component"))
					|| "Employee".equals(jobj.getString("component"))) {
				if (jobj.has("options") && !jobj.isNull("options")) {
					contentJ.put("options", jobj.getJSONArray("options"));
				} else {
					contentJ.put("options", new JSONArray("[]"));
				}
			}
			contentArray.put(contentJ);
		}
		// Returns the serialized array of rebuilt entries; an empty content array yields [].
		String content = contentArray.toString();
		return content;
	}

	/**
	 * 创建组件
	 * 
	 * @param components
	 * @param inputLayout
	 * @param activity
	 * @throws JSONException
	 */
	@SuppressWarnings({ "deprecation", "unchecked", "unused" })
	public static List<TextView> createComponent(JSONArray components,
			LinearLayout inputLayout, final Activity activity, final String fQyescode)
			throws JSONException {

		// 定位字段TextView 列表
		List<TextView> locationTextViewListOfWorkflow = new ArrayList<TextView>();
		// editText 获取焦点
		boolean flag = true;

		// valueview is read only from the two known host classes; any other activity class leaves
		// it null here.
		View valueview = null;

		// formName is taken only from CreateNoteActivity, and later decides whether LongText rows
		// get a taller box.
		String formName = null;
		if (activity.getClass().equals(CreateNoteActivity.class)) {
			formName = ((CreateNoteActivity) activity).formName;
			valueview = ((CreateNoteActivity) activity).valueview;
		} else if (activity.getClass().equals(NewsDetailActivity.class)) {
			valueview = ((NewsDetailActivity) activity).valueview;

		}

		// Each template entry becomes at most one row; entries without component, or with an
		// unknown component, add nothing.
		for (int i = 0; i < components.length(); i++) {
			JSONObject com = components.getJSONObject(i);

			boolean isNotNullFlag = false;// 是否必填
			// Only the exact string yes marks the field required, and setFieldLabel then gives the
			// label a leading asterisk.
			if (com.has("notnull") && "yes".equals(com.getString("notnull"))) {
				isNotNullFlag = true;
			}
			String defaultValue = null;// 默认值
			// The default is kept raw here; later on, null, empty, blank or the text null all mean
			// there is no default.
			if (com.has("default")) {
				defaultValue = com.getString("default");
			}

			if (com.has("component")) {
				boolean editable = true;
				boolean isCurrentValue = false;
				if (com.has(EDITABLE) && !com.isNull(EDITABLE)) {
					String editableValue = com.getString(EDITABLE);
					if (editableValue.equals("false")) {
						editable = false;
					}
				}
				if (com.has(IS_CURRENT_VALUE)) {
					String isCurrentValueStr = com.getString(IS_CURRENT_VALUE);
					if (isCurrentValueStr.equals("true")
							) {
						isCurrentValue = true;
					}
				}
				String component = com.getString("component");
				// display is required on every entry that has a component; a missing one throws
				// JSONException and aborts the whole build.
				String label = com.getString("display");

				String type = "";
				JSONArray options = null;

				final LinearLayout layout;
				if (com.has("type"))
					type = com.getString("type");
				// 文本输入框
				if (component.equals("EditText")) {
					// Int and Money fields use the digit layout; any other type, or no type, uses
					// the plain text box.
					if ("Int".equals(type) || "Money".equals(type)) {
						layout = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.digitaledittext, null);
					} else {
						layout = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.edittext, null);
					}
					if (!editable) {
						((EditText) layout.findViewById(R.id.value))
								.setEnabled(false);
					}
					// Class identity is compared through toString here. When the host is
					// CreateNoteActivity with formName equal to QyesApp.TUWEN, rows whose label
					// equals particular QyesApp constants get fixed view ids that findViewById can
					// locate.
					if (activity.getClass().toString()
							.equals(CreateNoteActivity.class.toString())) {
						if (((CreateNoteActivity) activity).formName != null
								&& QyesApp.TUWEN
										.equals(((CreateNoteActivity) activity).formName)) {
							if (QyesApp.TITLE.equals(label)) {
								layout.setId(R.id.tuwen_title_component_id);
							}
						}
					}
				}
				// 多行文本框
				else if (component.equals("LongText")) {

					// A form with a single field gets the vertical long-text layout; forms with
					// more fields get the compact one.
					if (components.length() == 1) {
						layout = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext_vertical, null);
					} else {
						layout = (LinearLayout) activity.getLayoutInflater()
								.inflate(R.layout.longtext, null);
					}

					if (!editable) {
						((EditText) layout.findViewById(R.id.value))
								.setEnabled(false);
					}
					if (activity.getClass().toString()
							.equals(CreateNoteActivity.class.toString())) {
						if (((CreateNoteActivity) activity).formName != null
								&& QyesApp.TUWEN
										.equals(((CreateNoteActivity) activity).formName)) {
							if (QyesApp.SUMMARY.equals(label)) {
								layout.setId(R.id.tuwen_summary_component_id);
							}
						}
					}

				}
				// 百分比
				else if (component.equals("Percent")) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.percent, null);
					if (!editable) {
						((EditText) layout.findViewById(R.id.value))
								.setEnabled(false);
					}
				} else if (component.equals("Url")) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.url, null);
					if (!editable) {
						((EditText) layout.findViewById(R.id.value))
								.setEnabled(false);
					}

					if (activity.getClass().toString()
							.equals(CreateNoteActivity.class.toString())) {
						if (QyesApp.ARTICLE_LINK.equals(label)
								&& ((CreateNoteActivity) activity).formName != null
								&& QyesApp.TUWEN
										.equals(((CreateNoteActivity) activity).formName)) {
							layout.setId(R.id.tuwen_article_link_component_id);
						}
					}
				}
				// 日期
				else if (component.equals("Date")) {
					// MyDate is built with true for Date and false for DateTime below; removing
					// the click listener is how a picker row is made read-only.
					layout = new MyDate(activity, true);
					if (!editable) {
						layout.setOnClickListener(null);
					}
					// With isCurrentValue, the row shows today's date as yyyy-MM-dd and the user
					// cannot change it.
					if (isCurrentValue) {
						layout.setOnClickListener(null);
						final Date date = new Date();
						String dateText = new SimpleDateFormat("yyyy-MM-dd")
								.format(date);
						((TextView) layout.findViewById(R.id.value))
								.setText(dateText);
					}

				}
				// 内置不可编辑
				else if (component.equals("Location")) {
					// Location rows reuse the date row layout; their click handler is attached
					// after the row is added to the container.
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);
					if (!editable) {
						layout.setOnClickListener(null);
					}
					
					// Current-location rows lose their click listener, and their value views are
					// handed back to the caller through the result list.
					if (isCurrentValue) {
						layout.setOnClickListener(null);
						locationTextViewListOfWorkflow.add((TextView) layout.findViewById(R.id.value)) ;
					}
				}
				// 电话
				else if (component.equals("Telephone")) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.digitaledittext, null);
					if (!editable) {
						((EditText) layout.findViewById(R.id.value))
								.setEnabled(false);
					}
				}
				// 日期时间
				else if (component.equals("DateTime")) {
					layout = new MyDate(activity, false);
					if (!editable) {
						layout.setOnClickListener(null);
					}
					// Same as Date, but the stamp includes the time to the second.
					if (isCurrentValue) {
						layout.setOnClickListener(null);
						final Date date = new Date();
						// "HH" is the 24-hour clock, so 13:05 is shown as "13:05".
						String dateText = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss").format(date);
						((TextView) layout.findViewById(R.id.value))
								.setText(dateText);
					}
				}
				// 附件
				else if (component.equals("Attachment")) {
					// Attachment, Record and Images rows are made read-only by clearing the
					// listener on their icon; the real listeners are attached further down, after
					// the row is added, and cleared again there when not editable.
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.attachment, null);
					if (!editable) {
						layout.findViewById(R.id.icon).setOnClickListener(null);
					}
				}
				// 语音
				else if (component.equals("Record")) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.record, null);
					if (!editable) {
						layout.findViewById(R.id.icon).setOnClickListener(null);
					}
				}
				// 图片
				else if (component.equals("Images")) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.images, null);
					if (!editable) {
						layout.findViewById(R.id.icon).setOnClickListener(null);
					}
					if (activity.getClass().toString()
							.equals(CreateNoteActivity.class.toString())) {
						if (((CreateNoteActivity) activity).formName != null
								&& QyesApp.TUWEN
										.equals(((CreateNoteActivity) activity).formName)) {
							if (QyesApp.COVER.equals(label))
								layout.setId(R.id.tuwen_cover_component_id);
							else if (QyesApp.PICTURE_LIST.equals(label)) {
								layout.setId(R.id.tuwen_piclist_component_id);
							}
						}
					}

				}
				// 下拉选
				else if (component.equals("Spinner")) {
					// Spinner options are required here, since getJSONArray throws when they are
					// missing; each option string becomes one choice.
					options = com.getJSONArray("options");
					List<String> list = new ArrayList<String>();
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < options.length(); j++) {
						list.add(options.getString(j));
						sb.append("-" + options.getString(j));
					}
					layout = new FormSpinner(activity,
							list, false);
					if (!editable) {
						layout.setOnClickListener(null);
					}

				}
				// 下拉选(人员)
				else if (component.equals("Employee")) {
					// Employee rows start with no options; an options array is built only from a
					// code,name default below, and that array is what gets stored in the row's
					// tag.
					options = new JSONArray("[]");
					List<String> list = new ArrayList<String>();
					layout = new FormSpinner(activity,
							list, true);
					if (!editable) {
						layout.setOnClickListener(null);
					}
					// A current-value employee row shows QyesApp.employeeName with a fixed tag,
					// and the tag is what the value readers return for Employee.
					if (isCurrentValue) {
						layout.setOnClickListener(null);
						((TextView) layout.findViewById(R.id.value)).setTag("123");
						((TextView) layout.findViewById(R.id.value)).setText(QyesApp.employeeName);
					}
				}
				// 关联产品
				else if (component.equals("Product")) {
					// Product rows reuse the date layout with a different icon; the chosen product
					// is kept in the value view's tag.
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.date, null);
					((ImageView) layout.findViewById(R.id.icon))
							.setImageResource(R.drawable.u18);

					final View valueView = layout.findViewById(R.id.value);
					if (activity.getClass().toString()
							.equals(CreateNoteActivity.class.toString())) {
						if (QyesApp.RELATED_PRODUCT.equals(label)
								&& ((CreateNoteActivity) activity).formName != null
								&& QyesApp.TUWEN
										.equals(((CreateNoteActivity) activity).formName)) {
							layout.setId(R.id.tuwen_product_component_id);
						}
					}
					// Stores this row's value view in the host's valueview, then opens the product
					// list with request code 2500; any host that is not CreateNoteActivity is cast
					// to NewsDetailActivity.
					layout.findViewById(R.id.icon).setOnClickListener(
							new OnClickListener() {
								public void onClick(View view) {
									Intent intent = new Intent(activity,
											NewsList4TuwenActivity.class);
									intent.putExtra("isProductList", true);
									intent.putExtra("qyescode", fQyescode);
									if (activity.getClass().equals(
											CreateNoteActivity.class)) {
										((CreateNoteActivity) activity).valueview = valueView;
									} else {
										((NewsDetailActivity) activity).valueview = valueView;
									}
									if (activity.getClass().equals(
											CreateNoteActivity.class)) {
										((CreateNoteActivity) activity)
												.startActivityForResult(intent,
														2500);
									} else {
										((NewsDetailActivity) activity)
												.startActivityForResult(intent,
														2500);
									}
								}
							});
					if (!editable) {
						layout.findViewById(R.id.icon).setOnClickListener(null);
					}
					// 开 关
				} else if (component.equals("Switch")) {
					// Switch rows keep their state in the value view's tag: 1 for the yes button,
					// 0 otherwise, and no tag until a default or a choice sets one.
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.switch_component, null);
					final View valueView = layout.findViewById(R.id.value);

					if ((defaultValue == null)
							|| (defaultValue.trim().equals(""))
							|| (defaultValue.trim().equals("null"))) {
					} else {
						// Any default other than 1, such as 0 or 2, checks the no button and
						// stores 0.
						if (defaultValue.equals("1")) {
							((RadioButton) layout.findViewById(R.id.yes))
									.setChecked(true);
							valueView.setTag("1");
						} else {
							((RadioButton) layout.findViewById(R.id.no))
									.setChecked(true);
							valueView.setTag("0");
						}
					}
					((RadioGroup) layout.findViewById(R.id.radioGroup))
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										RadioGroup radioGroup, int id) {
									if (id == R.id.yes) {
										valueView.setTag("1");
									} else {
										valueView.setTag("0");
									}
								}
							});
					// Read-only switches drop the change listener, so the tag keeps whatever the
					// default set.
					if (!editable) {
						((RadioGroup) layout.findViewById(R.id.radioGroup))
								.setOnCheckedChangeListener(null);
					}
				} else {
					// Unknown component names are skipped without adding a row.
					continue;
				}

				// 设置文本框获取焦点
				if ((component.equals("EditText") && "String".equals(type))
						|| component.equals("LongText")) {
					// flag lets only the first String EditText or LongText row take focus.
					if (flag) {
						layout.findViewById(R.id.value).requestFocus();
						flag = false;
					}
				}
				setFieldLabel(layout, label, isNotNullFlag);

				// 设置默认值
				if ((defaultValue == null)
						|| (defaultValue.trim().equals(""))
						|| (defaultValue.trim().equals("null"))) {
				} else {
					// An Employee default in code,name form, such as 7,Name, shows Name, tags the
					// view with 7 and stores the single option 7-Name. A default without a comma
					// stores an empty options array and shows nothing.
					if (component.equals("Employee")) {
						if (defaultValue.contains(",")) {
							((TextView) layout.findViewById(R.id.value))
									.setText(com.getString("default").split(",")[1]);
							((TextView) layout.findViewById(R.id.value))
									.setTag(com.getString("default").split(",")[0]);
							options = new JSONArray(
									"[\""
											+ com.getString("default").split(
													",")[0]
											+ "-"
											+ com.getString("default").split(
													",")[1] + "\"]");
						} else {
							options = new JSONArray("[]");
						}
					} else {
						// Other components put the default directly into the value view's text
						// when that view is a TextView; tag-based rows such as Switch were handled
						// earlier.
						final View valueView = layout.findViewById(R.id.value);
						if (valueView instanceof TextView) {
							((TextView) valueView).setText(com
									.getString("default"));
						}
					}
				}

				// This map becomes the row's metadata tag, which the value readers cast back. It
				// carries display, id, component and notnull, plus type when set and options only
				// for Spinner and Employee.
				final Map<String, String> mm = new HashMap<String, String>();

				mm.put("display", com.getString("display"));
				mm.put("id", com.getString("id"));
				mm.put("component", component);
				if (!Utils.isEmpty(type))
					mm.put("type", type);
				// A component without "notnull" is stored as "no".
				mm.put("notnull", com.has("notnull") ? com.getString("notnull") : "no");
				if (options != null)
					mm.put("options", options.toString());

				// The tag must stay a map of strings because the readers cast it without checking;
				// the only other tag they recognise is the string skip, which marks rows to
				// ignore.
				layout.setTag(mm);
				inputLayout.addView(layout);
				LinearLayout.LayoutParams param = null;
				// Inflated with a null root, the row has no layout params until addView supplies
				// them, so params can only be read after adding. Here they are fetched for rows
				// after the first, and the branches below fetch them when they are still null.
				if (i > 0) {
					param = (LinearLayout.LayoutParams) layout.getLayoutParams();
				}
				if (component.equals("EditText")) {

				} else if (component.equals("LongText")) {
					// Only the form whose name equals this literal gets a LongText box at least
					// 200 high.
					if (formName != null && formName.equals("工作事情")) {
						((EditText) layout.findViewById(R.id.value))
								.setMinHeight(200);
					}
				} else if (component.equals("Percent")) {

				} else if (component.equals("Url")) {

				}
				// 时间
				else if (component.equals("Date")) {

				}
				// 当前定位
				else if (component.equals("Location")) {
					((ImageView) layout.findViewById(R.id.icon))
							.setImageResource(R.drawable.u42);
					if (param == null) {
						param = (LinearLayout.LayoutParams) layout
								.getLayoutParams();
					}
					
					// Location, Record and Images rows are fixed to the item_form_height
					// dimension, truncated to whole pixels.
					param.height = new Float(
							activity.getResources().getDimension(
									R.dimen.item_form_height)).intValue();
					// Before starting the place search, the tapped row's value view is handed to
					// the application object through setParameter4transferActivity.
					layout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									PoiAroundSearchActivity.class);

							intent.putExtra("fromCreateNoteActivity", true);
							((QYESApplication) activity.getApplication())
									.setParameter4transferActivity(v
											.findViewById(R.id.value));
							activity.startActivityForResult(intent,
									TO_POIAROUND_SEARCH_ACTIVITY_REQUEST_CODE);
						}
					});
					if (!editable) {
						layout.setOnClickListener(null);
					}
					if (isCurrentValue) {
						layout.setOnClickListener(null);
						locationTextViewListOfWorkflow.add((TextView) layout.findViewById(R.id.value));
					}
				}
				// 电话号码
				else if (component.equals("Telephone")) {

				}
				// 日期时间
				else if (component.equals("DateTime")) {
				}
				// 附件
				else if (component.equals("Attachment")) {
					// The value view's tag starts as an empty list, and getValueFromInputLayout
					// turns whatever list sits there into a JSON array of file fields.
					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					layout.findViewById(R.id.value).setTag(list);
					if (activity.getClass().equals(CreateNoteActivity.class)) {
						((ImageView) layout.findViewById(R.id.icon))
								.setTag(((CreateNoteActivity) activity).valueview);
					} else {
						((ImageView) layout.findViewById(R.id.icon))
								.setTag(((NewsDetailActivity) activity).valueview);
					}
					// Tapping the icon stores this row's value view in the host's valueview, then
					// starts FileActivity with request code 500; only CreateNoteActivity and
					// NewsDetailActivity hosts are handled.
					final LinearLayout fLayout = layout;
					((ImageView) layout.findViewById(R.id.icon))
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									if (activity.getClass().equals(
											CreateNoteActivity.class)) {
										((CreateNoteActivity) activity).valueview = fLayout
												.findViewById(R.id.value);
									} else {
										((NewsDetailActivity) activity).valueview = fLayout
												.findViewById(R.id.value);
									}

									Intent intent = new Intent(activity,
											FileActivity.class);
									if (activity.getClass().equals(
											CreateNoteActivity.class)) {
										((CreateNoteActivity) activity)
												.startActivityForResult(intent,
														500);
									} else {
										((NewsDetailActivity) activity)
												.startActivityForResult(intent,
														500);
									}
								}
							});

					if (!editable) {
						layout.findViewById(R.id.icon).setOnClickListener(null);
					}

				}
				// 语音
				else if (component.equals("Record")) {
					if (param == null) {
						param = (LinearLayout.LayoutParams) layout
								.getLayoutParams();
					}
					param.height = new Float(
							activity.getResources().getDimension(
									R.dimen.item_form_height)).intValue();
					final ImageButton audioBtn = (ImageButton) layout
							.findViewById(R.id.value);
					final LinearLayout fLayout = layout;
					((ImageView) layout.findViewById(R.id.icon))
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Each icon tap builds a fresh recording panel in a centred,
									// half-opaque dialog; the RecordListener on its button drives
									// the button text, the timer and the finish callback.
									final RelativeLayout panel_layout = (RelativeLayout) activity
											.getLayoutInflater().inflate(
													R.layout.record_panel, null);
									final Button btn = (Button) panel_layout
											.findViewById(R.id.btn);
									final TextView timeTextView = (TextView) panel_layout
											.findViewById(R.id.seconds);
									final AlertDialog dialog = new AlertDialog.Builder(
											activity).setView(panel_layout)
											.create();

									Window window = dialog.getWindow();
									window.setGravity(Gravity.CENTER);
									window.setWindowAnimations(R.style.mystyle);
									WindowManager.LayoutParams lp = window.getAttributes();
									lp.alpha = 0.5f;
									window.setAttributes(lp);
									window.setBackgroundDrawable(null);

									// Only a NewsDetailActivity host has its valueview pointed at
									// this row before recording.
									if (activity.getClass().equals(
											NewsDetailActivity.class)) {
										((NewsDetailActivity) activity).valueview = fLayout
												.findViewById(R.id.value);
									}
									dialog.show();
									btn.setOnTouchListener(new RecordListener(
											activity,
											new RecordListener.Callback() {
												public void onRecordFinished(
														String path, int timeLong) {
													// On finish the dialog closes, the audio button and
													// delete icon appear, and the file path becomes the
													// button's tag.
													dialog.dismiss();
													audioBtn.setVisibility(View.VISIBLE);
													audioBtn.setTag(path);
													fLayout.findViewById(R.id.del)
															.setVisibility(
																	View.VISIBLE);
													// 新建时只记录本地路径
													if (activity.getClass()
															.equals(CreateNoteActivity.class)) {
														// In CreateNoteActivity the recording stays local
														// and is bound to the button for playback; other
														// hosts upload it at once through Uploader.upload
														// with the recording length and fQyescode.
														fLayout.setVisibility(View.VISIBLE);
														Utils.bindAudioPlayer(audioBtn, path,activity);
														// 点击完成录音后，给录音文件设置焦点
														audioBtn.setFocusable(true);
														audioBtn.requestFocus();
													}
													// 其他界面直接上传
													else {
														Uploader.upload(path,
																3,
																activity, timeLong,fQyescode);
													}
												}

												public void setBtnText(
														String text) {
													btn.setText(text);
												}

												@Override
												public void updateTime(
														String text) {
													timeTextView
															.setText(text);
												}
											}));
								}
							});
					((ImageView) layout.findViewById(R.id.del))
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Delete clears the tag, hides the player and stops the shared
									// QyesApp.player if it is playing.
									audioBtn.setTag(null);
									audioBtn.setVisibility(View.INVISIBLE);
									v.setVisibility(View.INVISIBLE);

									if (QyesApp.player != null
											&& QyesApp.player.isPlaying()) {
										QyesApp.player.stop();
									}
								}
							});
					if (!editable) {
						((ImageView) layout.findViewById(R.id.icon))
								.setOnClickListener(null);
						((ImageView) layout.findViewById(R.id.del))
								.setOnClickListener(null);
					}
				}
				// 图片
				else if (component.equals("Images")) {
					// Images rows keep picked pictures as children of the value container, and
					// that child count is what the pick limit is checked against.
					final ImageView btn = (ImageView) layout
							.findViewById(R.id.icon);

					final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					layout.findViewById(R.id.value).setTag(list);

					if (param == null) {
						param = (LinearLayout.LayoutParams) layout
								.getLayoutParams();
					}
					param.height = new Float(
							activity.getResources().getDimension(
									R.dimen.item_form_height)).intValue();
					final LinearLayout fLayout = layout;
					btn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (activity.getClass().equals(
									CreateNoteActivity.class)) {
								// 点击选择图片时，记住当前的Linearlayout
								((CreateNoteActivity) activity).valueview = fLayout
										.findViewById(R.id.value);
								// The limit is PICTURES_LIMI, 9, unless the label equals the cover
								// literal, which allows 1; a cover row that already has 1 picture
								// shows the limit toast instead of the dialog.
								int max = PICTURES_LIMI;
								if (label != null && label.equals("封面图片")) {
									max = 1;
								}
								if (((LinearLayout) ((CreateNoteActivity) activity).valueview)
										.getChildCount() < max) {
									// Passes the current count and max so the gallery can cap the
									// selection, and uses the FIELD request codes of the host
									// class.
									WidgetUtil.choosePicDialog(
											CreateNoteActivity.FIELD_PICTURES_REQUEST_BY_INTENT_CODE,
											CreateNoteActivity.FIELD_GALLERY_REQUEST_CODE,
											((LinearLayout) ((CreateNoteActivity) activity).valueview)
													.getChildCount(), activity,
											TAKE_PICTURE_TYPE_INTENT,
											((CreateNoteActivity) activity).picPath, max);
								} else {
									Toast.makeText(
											activity,
											I18NUtil.getMessage(
													R.string.picture_limit_desc,
													new Object[] { max }),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								((NewsDetailActivity) activity).valueview = fLayout
										.findViewById(R.id.value);

								int max = PICTURES_LIMI;
								if (label != null && label.equals("封面图片")) {
									max = 1;
								}
								if (((LinearLayout) ((NewsDetailActivity) activity).valueview)
										.getChildCount() < max) {
									WidgetUtil.choosePicDialog(
											NewsDetailActivity.FIELD_PICTURES_REQUEST_BY_INTENT_CODE,
											NewsDetailActivity.FIELD_GALLERY_REQUEST_CODE,
											((LinearLayout) ((NewsDetailActivity) activity).valueview)
													.getChildCount(), activity,
											TAKE_PICTURE_TYPE_INTENT,
											((NewsDetailActivity) activity).picPath, max);
								} else {
									Toast.makeText(activity,
											R.string.picture_limit_desc,
											Toast.LENGTH_SHORT).show();
								}

							}
						}
					});
					if (!editable) {
						btn.setOnClickListener(null);
					}
				}
			}
		}
		// Returns the Location value views of current-value rows; the list is empty when the
		// template has none.
		return locationTextViewListOfWorkflow;
	}

	/**
	 * 设置字段名字
	 * 
	 * @param layout
	 * @param label
	 * @param isRequired
	 * @throws JSONException
	 */
	private static void setFieldLabel(LinearLayout layout, String label,
			boolean isRequired) throws JSONException {
		// Wraps the label with Utils.plusTextViewWrap and prefixes an asterisk when the field is
		// required, so a required Title field shows *Title.
		TextView labelText = (TextView) layout.findViewById(R.id.display);
		String display = Utils.plusTextViewWrap(label);
		if (isRequired) {
			labelText.setText("*" + display);
		} else {
			labelText.setText(display);
		}
	}

	/**
	 * 弹出对话框选择图片
	 * 
	 * @param camera_request_code
	 * @param gallery_request_code
	 * @param count
	 * @param activity
	 * @param max
	 */
	public static void choosePicDialog(final int camera_request_code,
			final int gallery_request_code, final int count,
			final Activity activity, final String takePicType,
			final String picPath, final int max) {
		// The positive button opens the in-app gallery, PictureShowerActivity, with path_count and
		// max extras under gallery_request_code; the negative button takes a photo under
		// camera_request_code.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.choice))
				.setPositiveButton(
						activity.getResources().getString(R.string.gallery),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
								final Intent intent = new Intent(activity,
										PictureShowerActivity.class);
								intent.putExtra("path_count", count);
								intent.putExtra("max", max);
								activity.startActivityForResult(intent,
										gallery_request_code);
							}
						})
				.setNegativeButton(
						activity.getResources().getString(R.string.takePic),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								dialog.cancel();
								// Only TAKE_PICTURE_TYPE_CUSTOME selects CameraActivity, which
								// also receives count; every other value uses the system camera.
								if (takePicType != null
										&& takePicType
												.equals(WidgetUtil.TAKE_PICTURE_TYPE_CUSTOME)) {
									WidgetUtil.takePictureByCustomCamera(
											camera_request_code, count,
											activity);
								} else
									WidgetUtil.takePictureByIntent(
											camera_request_code, activity);
							}
						}).create().show();
	}

	/**
	 * 调用自定义相机
	 * 
	 * @param request_code
	 * @param count
	 * @param activity
	 */
	public static void takePictureByCustomCamera(int request_code, int count,
			Activity activity) {
		// count is passed through as the count extra, and the result comes back under
		// request_code.
		Intent intent = new Intent(activity, CameraActivity.class);
		intent.putExtra("count", count);
		activity.startActivityForResult(intent, request_code);
	}

	/**
	 * 调用系统相机
	 * 
	 * @param request_code
	 * @param activity
	 */
	public static void takePictureByIntent(int request_code, Activity activity) {
		// Clears focus from the focused view, if there is one, before the camera opens.
		if (activity.getCurrentFocus() != null) {
			activity.getCurrentFocus().clearFocus();
		}
		// The action string is the standard image-capture intent.
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		DateFormat df = new DateFormat();

		// The file name is the current date and time in the pattern yyyyMMdd_hhmmss, where hh is
		// the 12-hour clock, plus .jpg, and the file sits in QyesApp.getImagesDir().
		String picName = df.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".jpg";
		File file = new File(QyesApp.getImagesDir(), picName);

		// The target path is stored in the picPath field of the four known host classes, so it is
		// available when the result comes back; any other host class keeps no record of it.
		if (activity.getClass().equals(CreateNoteActivity.class)) {
			((CreateNoteActivity) activity).picPath = file.getAbsolutePath();
		} else if (activity.getClass().equals(NewsDetailActivity.class)) {
			((NewsDetailActivity) activity).picPath = file.getAbsolutePath();
		}
		// 发帖、评论 拍照
		else if (activity.getClass().equals(CreateShangquanActivity.class)) {
			((CreateShangquanActivity) activity).picPath = file
					.getAbsolutePath();
		} else if (activity.getClass().equals(ShangquanCmtActivity.class)) {
			((ShangquanCmtActivity) activity).picPath = file.getAbsolutePath();
		}
		Uri uri = Uri.fromFile(file);
		// output is the extra key the capture intent reads for the file Uri to write the full-size
		// photo to.
		intent.putExtra("output", uri);
		activity.startActivityForResult(intent, request_code);
	}

	/**
	 * 从输入框对应的LinearLayout获取值及title
	 * 
	 * @return
	 * @throws JSONException
	 */
	public static Map<String, Object> getValueFromInputLayout(int count,
			Map<String, String> contentMap,
			List<Map<String, String>> intentlist, String title,
			LinearLayout inputLayout) throws JSONException {
		// empty stays true until a field that passes validation has a non-empty value, so a form
		// whose only filled fields fail validation still reports empty.
		Boolean empty = true;
		List<String> errors = new ArrayList<String>();

		// 遍历所有的动态控件

		for (int j = 0; j < count; j++) {
			// Only the first count children are visited, and Button children are skipped before
			// the cast to LinearLayout.
			if (!inputLayout.getChildAt(j).getClass().equals(Button.class)) {
				LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);
				// A row tagged with the string skip is left out; every other row must carry the
				// metadata map set by the builders.
				if(layout.getTag() != null && "skip".equals(layout.getTag().toString())){
					continue;
				}
				View valueView = layout.findViewById(R.id.value);
				String value = "";
				Map<String, String> intentMap = (Map<String, String>) layout
						.getTag();
				// The component name picks how the value view is read: text for input, date,
				// spinner and location rows, the tag for Employee and Product, and JSON for files,
				// images and recordings.
				String component = intentMap.get("component");
				if (component.equals("EditText")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Spinner")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Employee")) {
					// Employee values are the code held in the tag, not the shown name; no tag
					// gives an empty value.
					if (valueView.getTag() != null)
						value = valueView.getTag().toString();
				} else if (component.equals("Date")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("DateTime")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("LongText")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Location")) {
					value = ((TextView) valueView).getText().toString();
				} else if (component.equals("Telephone")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Attachment")) {

					// Attachment and Images read the list the builder stored in the tag and
					// serialise each entry's fileNum, cloudPath, cloudType and localPath; an empty
					// list gives [].
					if (valueView.getTag() != null) {
						List<Map<String, String>> list = (List<Map<String, String>>) valueView
								.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String, String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				}
				// 服务器图片
				else if (component.equals("Images")) {

					if (valueView.getTag() != null) {
						List<Map<String, String>> list = (List<Map<String, String>>) valueView
								.getTag();
						JSONArray paramArray = new JSONArray();
						for (Map<String, String> m : list) {
							JSONObject json = new JSONObject();
							json.put("fileNum", m.get("fileNum"));
							json.put("cloudPath", m.get("cloudPath"));
							json.put("cloudType", m.get("cloudType"));
							json.put("localPath", m.get("localPath"));
							paramArray.put(json);
						}
						value = paramArray.toString();
					}
				}
				// 录音
				else if (component.equals("Record")) {

					// A tagged recording is read as a map of file fields; no tag yields {}, which
					// isFieldEmpty treats as empty.
					JSONObject json = new JSONObject();
					// 有录音文件
					if (valueView.getTag() != null) {
						Map<String, String> m = (Map<String, String>) valueView
								.getTag();
						json.put("fileNum", m.get("fileNum"));
						json.put("cloudPath", m.get("cloudPath"));
						json.put("cloudType", m.get("cloudType"));
						json.put("localPath", m.get("localPath"));
					}
					value = json.toString();

				} else if (component.equals("Url")) {
					value = ((EditText) valueView).getText().toString();
				} else if (component.equals("Percent")) {
					value = ((EditText) valueView).getText().toString();
				}
				// 关联产品
				else if (component.equals("Product")) {
					// A product tag counts only when it is neither empty nor just one, two or
					// three separators in a row; otherwise the value stays empty.
					if (valueView.getTag() != null && 
							!valueView.getTag().equals("")
							&& !"<=@=>".equals(valueView.getTag().toString())
							&& !"<=@=><=@=>".equals(valueView.getTag().toString())
							&& !"<=@=><=@=><=@=>".equals(valueView.getTag().toString())
							) {
						value = valueView.getTag().toString();
					}

				}

				// The empty check comes first, then validation. A field that fails validation adds
				// its message to errors and is left out of intentlist and contentMap.
				boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
				if (validateField(errors, intentMap, value, currentFieldEmpty)) {
					if (!currentFieldEmpty)// 存在非空字段
						empty = false;
					// The metadata map itself gains the value and is added to intentlist, so the
					// row's tag now holds the value as well.
					intentMap.put("value", value);
					intentlist.add(intentMap);
					
					contentMap.put(intentMap.get("id"), value);
					// The title comes only from the child at index 0, and only if that field
					// passed validation; otherwise the title argument is returned unchanged.
					if (j == 0) {
						// Employee titles use the shown name rather than the stored code;
						// file-type fields give placeholder titles only when their value is not
						// empty.
						if (component.equals("Employee")) {
							title = ((TextView) valueView).getText().toString();
						} else if (component.equals("Attachment")) {
							if (!"".equals(value))
								title = "[file]";
						} else if (component.equals("Images")) {
							if (!"".equals(value))
								title = "[picture]";
						} else if (component.equals("Record")) {
							if (!"[]".equals(value))
								title = "[voice]";
						} else
							title = value;
					}
				}
			}
		}

		// The result map always has title and empty; errors, one message per line, is present only
		// when some field failed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", title);
		map.put("empty", empty);
		if (errors.size() > 0) {
			StringBuilder errs = new StringBuilder();
			for (String err : errors) {
				errs.append(err + "\n");
			}
			map.put("errors", errs.toString());
		}
		return map;
	}
	/**
	 * 从输入框对应的LinearLayout获取值及title
	 * 
	 * @return
	 * @throws JSONException
	 */
	public static Map<String, Object> getValueFromInputLayout4CreateNote(LinearLayout inputLayout) throws JSONException{
		// Works like getValueFromInputLayout but over every child, reading values with
		// getValueFromLayoutComponent and titles with getTitleFromField; it also returns the
		// accepted fields as a contentValue JSON array.
		List<Map<String, String>> intentlist = new ArrayList<Map<String, String>>();
			Boolean empty = true;
			// The title starts empty here instead of coming from the caller.
			String title = "";
		
			List<String> errors = new ArrayList<String>();
		
			// 遍历所有的动态控件
		
			for (int j = 0; j < inputLayout.getChildCount(); j++) {
				if (!inputLayout.getChildAt(j).getClass().equals(Button.class)) {
					LinearLayout layout = (LinearLayout) inputLayout.getChildAt(j);
					if(layout.getTag() != null && "skip".equals(layout.getTag().toString())){
						continue;
					}
					View valueView = layout.findViewById(R.id.value);
					Map<String, String> intentMap = (Map<String, String>) layout
							.getTag();
					String component = intentMap.get("component");
					String value = getValueFromLayoutComponent(valueView, component);
		
					boolean currentFieldEmpty = isFieldEmpty(intentMap, value);
					if (validateField(errors, intentMap, value, currentFieldEmpty)) {
						if (!currentFieldEmpty)// 存在非空字段
							empty = false;
						intentMap.put("value", value);
						intentlist.add(intentMap);
						if (j == 0) {
							title = getTitleFromField(component, valueView, value);
						}
					}
				}
			}
		
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", title);
			map.put("empty", empty);
			if (errors.size() > 0) {
				StringBuilder errs = new StringBuilder();
				for (String err : errors) {
					errs.append(err + "\n");
				}
				map.put("errors", errs.toString());
			}
			// contentValue is null if building any JSON object failed; see
			// transFormIntentListToJsonArray.
			JSONArray jsonArr = transFormIntentListToJsonArray(intentlist);
			map.put("contentValue", jsonArr);
			return map;
	}
		
		
	/**
	 * 判断字段是否为空
	 * @param intentMap
	 * @param value
	 * @return
	 */
	private static boolean isFieldEmpty(Map<String, String> intentMap,
			String value) {
		boolean isFieldEmpty = false;
		String component = intentMap.get("component");
		// Attachment and Images count as empty when the value is strictly empty or the JSON text
		// [], Record when it is strictly empty or {}; other components rely on
		// Utils.isStrictlyEmpty alone. For example, Images with [] is empty, and Images with one
		// entry is not.
		if("Attachment".equals(component)){
			if(!Utils.isStrictlyEmpty(value)) {//value不为空，可能有值
				if("[]".equals(value)) {
					isFieldEmpty = true;
				}
			}else { //value为空
				isFieldEmpty = true;
			}
		}
		else if("Images".equals(component)){
			if(!Utils.isStrictlyEmpty(value)) {
				if("[]".equals(value)) {
					isFieldEmpty = true;
				}
			}else {
				isFieldEmpty = true;
			}
		}
		else if("Record".equals(component)){
			if(!Utils.isStrictlyEmpty(value)) {
				if("{}".equals(value)) {
					isFieldEmpty = true;
				}
			}else {
				isFieldEmpty = true;
			}
		}
		else 
			isFieldEmpty = Utils.isStrictlyEmpty(value);
		return isFieldEmpty;
	}

	/**
	 * Converts each accepted field map into a JSON object with display, value, id, notnull and
	 * component, plus type when present and options for Spinner and Employee. Options remain the
	 * serialized string from the map, so they appear as a JSON string, not an array.
	 */
	private static JSONArray transFormIntentListToJsonArray(
			List<Map<String, String>> intentlist) {
		// 符合要求就生成json放到intent中
		JSONArray jArray = new JSONArray();
		for (Map<String, String> m : intentlist) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("display", m.get("display"));
				jsonObj.put("value", m.get("value"));
				jsonObj.put("id", m.get("id"));
				jsonObj.put("notnull", m.get("notnull"));
				jsonObj.put("component", m.get("component"));
                if(m.get("type") != null){
                	jsonObj.put("type", m.get("type"));
                }
				if ("Spinner".equals(m.get("component"))
						|| "Employee".equals(m.get("component"))) {
					jsonObj.put("options", m.get("options"));
				}
				jArray.put(jsonObj);
			} catch (JSONException e) {
				// A JSONException is logged, everything built so far is discarded, and null is
				// returned instead of a partial array.
				Log.e("CreateNoteActivity", e.getMessage());
				jArray = null;
				break;
			}
		}
		return jArray;
	}

	/**
	 * Chooses the note title from the first field: the shown employee name, a placeholder for
	 * files, pictures and recordings, or the raw value for anything else.
	 */
	private static String getTitleFromField(String component, View valueView,
			String value) {
		String title = "";
		if (component.equals("Employee")) {
			title = ((TextView) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			if (!"".equals(value))
				title = "[file]";
		} else if (component.equals("Images")) {
			if (!"".equals(value))
				title = "[picture]";
		} else if (component.equals("Record")) {
			if (!"[]".equals(value))
				title = "[voice]";
		} else
			title = value;
		return title;
	}

	/**
	 * 根据不同的控件类型获取不同的控件的值
	 * @param valueView
	 * @param component
	 * @return
	 * @throws JSONException
	 */
	private static String getValueFromLayoutComponent(View valueView,
			String component) throws JSONException {
		// Unrecognised components return an empty string.
		String value = "";
		if (component.equals("EditText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Spinner")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("Employee")) {
			if (valueView.getTag() != null)
				value = valueView.getTag().toString();
		} else if (component.equals("Date")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("DateTime")) {
			value = ((TextView) valueView).getText().toString();
		} else if (component.equals("LongText")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Location")) {
			// Location returns the tag, the full stored location string, rather than the shown
			// address; no tag gives an empty value.
			if(valueView.getTag() != null){
				value = ((TextView) valueView).getTag().toString();
			}else{
				value = "";
			}
		} else if (component.equals("Telephone")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Attachment")) {
			// Attachment and Images read each child row's tag. A String is a local path not yet
			// uploaded and becomes un_upload true with path and type. A Map is an uploaded file
			// and becomes its fileNum, cloudPath, cloudType, localPath and _local_uuid. Untagged
			// children are skipped, so one local and one uploaded row give a two-element array,
			// and none gives [].
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for(int i = 0 ; i< n ; i++){
				Object obj = parent.getChildAt(i).getTag();
				if(obj ==null)
					continue;
				if(obj instanceof String){
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("path", obj.toString());
					json.put("type", "file");
					paramArray.put(json);
				}
				else if(obj instanceof Map<?,?>){
					Map<String, String> m =(Map<String, String>)obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		}
		// 服务器图片
		else if (component.equals("Images")) {
			LinearLayout parent = (LinearLayout) valueView;
			int n = parent.getChildCount();
			JSONArray paramArray = new JSONArray();
			for(int i = 0 ; i< n ; i++){
				Object obj = parent.getChildAt(i).getTag();
				if(obj == null)
					continue;
				if(obj instanceof String){
					JSONObject json = new JSONObject();
					json.put("un_upload", true);
					json.put("type", "image");
					json.put("path", obj.toString());
					paramArray.put(json);
				}
				else if(obj instanceof Map<?,?>){
					Map<String, String> m =(Map<String, String>)obj;
					JSONObject json = new JSONObject();
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
					paramArray.put(json);
				}
			}
			value = paramArray.toString();
		}
		// 录音
		else if (component.equals("Record")) {
			// A String tag is a local recording path, marked un_upload with type audio; a Map tag
			// is an uploaded recording; no tag leaves {}.
			JSONObject json = new JSONObject();
			// 有录音文件
			Object obj = valueView.getTag();
			if(obj != null){
				if(obj instanceof String){
					json.put("un_upload", true);
					json.put("type", "audio");
					json.put("path", obj.toString());
				}
				else if(obj instanceof Map<?,?>){
					Map<String, String> m =(Map<String, String>) obj;
					json.put("fileNum", m.get("fileNum"));
					json.put("cloudPath", m.get("cloudPath"));
					json.put("cloudType", m.get("cloudType"));
					json.put("localPath", m.get("localPath"));
					json.put("_local_uuid", m.get("_local_uuid"));
				}
			}
			value = json.toString();

		} else if (component.equals("Url")) {
			value = ((EditText) valueView).getText().toString();
		} else if (component.equals("Percent")) {
			value = ((EditText) valueView).getText().toString();
		}
		// 关联产品
		else if (component.equals("Product")) {
			if (valueView.getTag() != null) {
				// A product value is stored as the visible text plus "<=@=>" plus the tag, so the
				// edit and detail views can split it back on the same separator. A tag that
				// already holds the combined value is used as it is.
				value = ((TextView) valueView).getText()+"<=@=>"
						+ valueView.getTag().toString();
				// For example, text Prod with tag 42 gives Prod<=@=>42, while a tag of Prod<=@=>42
				// is returned as it is.
				if (valueView.getTag().toString().contains("<=@=>")) {
					value = valueView.getTag().toString();
				}
			}
		} else if (component.equals("Switch")) {
			// Switch returns its 1 or 0 tag, or an empty string if nothing was chosen.
			if (valueView.getTag() != null) {
				value = valueView.getTag().toString();
			}
		}
		return value;
	}

	/**
	 * 检验字段值是否符合规范
	 * @param errors
	 * @param intentMap
	 * @param value
	 * @param isFieldEmpty
	 * @return
	 */
	private static boolean validateField(List<String> errors,
			Map<String, String> intentMap, String value,
			boolean isFieldEmpty) {
		//必填字段的验证
		boolean isRequired = "yes".equals(intentMap.get("notnull"));
		// Required means notnull is exactly yes. A required empty field records
		// value_no_allow_blank with its display name and skips the remaining checks.
		if(isRequired && isFieldEmpty) {
			errors.add(I18NUtil.getMessage(R.string.value_no_allow_blank, new Object[]{intentMap.get("display")}));
			return false;
		}
		// 检查内容

		if ("EditText".equals(intentMap.get("component"))) {
			if (intentMap.containsKey("type")) {
				String type = intentMap.get("type");
				// For Int and Money text fields, a lone dot is rejected as a malformed number.
				if ((type.equals("Int") || type.equals("Money"))
						&& value.equals(".")) {
					errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
					return false;
				}
			}
			// 最大长度不得超过255
			if (value.length() > 255) {
				// Any EditText value longer than 255 characters fails; exactly 255 passes.
				errors.add(I18NUtil.getMessage(R.string.value_no_exceed_count, new Object[]{intentMap.get("display"), Integer.valueOf(255)}));
				return false;
			}
		}
		// 百分比
		if (intentMap.get("component").equals("Percent") && value.equals(".")) {
			// A Percent value consisting of just a dot fails as malformed.
			errors.add(I18NUtil.getMessage(R.string.field_format_wrong, new Object[]{intentMap.get("display")}));
			return false;
		}
		// url 验证
		else if ("Url".equals(intentMap.get("component"))) {
			// Non-blank Url values must pass Checker.isURL; blank ones are accepted, leaving
			// emptiness to the required check above.
			if (!value.trim().equals("")) {
				if (!Checker.isURL(value)) {
					errors.add(intentMap.get("display")
							+ ",请输入正确的网址");
					return false;
				}
			}
			
		}
		
		// true means the field may be stored; errors is only ever appended to, never cleared.
		return true;

	}
	
	/**
	 * Renders a saved form message read-only into detailLayout for a NewsDetailActivity host, or
	 * for any other host cast to ProcessHistoryActivity, and shows or hides the host's location
	 * line. Messages of the text type become one HTML row. Other types parse content as a JSON
	 * array and add one row and a one-pixel divider per entry that has a label or display and a
	 * value.
	 */
	@SuppressWarnings("unused")
	public static void buildTextViewOfMsg4ProcessForm(final String content, final String location,
			String bizType, String createUser, final Activity activity, LinearLayout detailLayout, final String qyescode)
			throws JSONException {
		
		TextView locationTextView = null;
		LinearLayout first_mst_layout = null;
		
		final String[] fid = new String[1];

		String TAG = NewsDetailActivity.class.getSimpleName();
		if(activity.getClass().equals(NewsDetailActivity.class)){
			 first_mst_layout = ((NewsDetailActivity) activity).first_mst_layout;
			 TAG = NewsDetailActivity.class.getSimpleName();
			 locationTextView = ((NewsDetailActivity) activity).locationTextView;
			 fid[0] = ((NewsDetailActivity) activity).fid;
		}else{
			TAG = ProcessHistoryActivity.class.getSimpleName();
			locationTextView = ((ProcessHistoryActivity)activity).locationTextView;
		}
		
		// Clears earlier rows, so repeated calls replace the content rather than append to it.
		detailLayout.removeAllViews();
		
		//按钮设置是否可见
		if (!createUser.equals(QyesApp.curAccount)
				|| bizType.equals("文本消息")) {
			// first_mst_layout is set only for NewsDetailActivity hosts, so the modify button is
			// hidden only there, for messages by other accounts or of the text type.
			if (first_mst_layout != null) {
				first_mst_layout.findViewById(R.id.modify).setVisibility(
						View.INVISIBLE);
			}
		}

		// 文本消息是直接把文字内容显示在消息上。
		if (bizType.equals("文本消息")) {
			activity.getLayoutInflater();
			// The text type shows content directly: emotion characters go through
			// Utils.replaceEmotionalChars, newlines become <br>, Html.fromHtml renders the result
			// with the app's image getter, and the label is hidden.
			LinearLayout tvlayout = (LinearLayout) LayoutInflater
					.from(activity).inflate(R.layout.textview, null);

			// 去掉表情后的内容
			String s = Utils.replaceEmotionalChars(content);
			// 将换行符替换成html的换行
			if (s != null)
				s = s.replace("\n", "<br>");

			((TextView) tvlayout.findViewById(R.id.value))
					.setText(Html.fromHtml(s,
							Utils.createImageGetter(activity), null));
			((TextView) tvlayout.findViewById(R.id.display)).setVisibility(View.GONE);
			detailLayout.addView(tvlayout);
		}
		// 一般消息的内容，都是“类型是‘文本消息’以外的消息”
		else {

			// 取出数据中的组装模板
			JSONArray json = new JSONArray(content);

			// An entry needs label or display, plus value, to get a row; display wins when both
			// exist.
			for (int j = 0; j < json.length(); j++) {

				JSONObject jobj = json.getJSONObject(j);
				// 表单信息
				if ((jobj.has("label") || jobj.has("display"))
						&& jobj.has("value")) {
					// 有些字段没有id
					String st;
					if (jobj.has("display")) {
						st = jobj.getString("display");
					} else {
						st = jobj.getString("label");
					}

					String display = Utils.plusTextViewWrap(st);
					String id = null;
					if (jobj.has("id")) {
						id = jobj.getString("id");
					}

					String value = jobj.getString("value");
					String component = jobj.getString("component");
					LinearLayout tvlayout = null; // tvlayout
																// 的作用是由用户产生的数据的显示类型根据动态模版自动产生的。
					if (component.equals("Record")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.record, null);
						// Record rows use the recording layout at item_form_height2 with the icon
						// and delete hidden, leaving only the play button.
						int h = new Float(
								activity.getResources().getDimension(
										R.dimen.item_form_height2)).intValue();
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								-1, h));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						tvlayout.findViewById(R.id.del)
								.setVisibility(View.GONE);

						final ImageButton audioBtn = (ImageButton) tvlayout
								.findViewById(R.id.value);

						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));

							// The value must parse as a JSON object, and only objects with
							// localPath are handled: the file plays directly if it exists and is
							// otherwise downloaded by fileNum.
							if (value != null && !"".equals(value)
									&& !"null".equals(value)) {
								JSONObject json2 = new JSONObject(value);
								// 如果有本地文件路径则播放本地文件路径
								if (json2.has("localPath")) {
									audioBtn.setVisibility(View.VISIBLE);
									((RelativeLayout)audioBtn.getParent()).setVisibility(View.VISIBLE);
									if(new File(json2.getString("localPath")).exists()){
										Utils.bindAudioPlayer(audioBtn, new File(
												json2.getString("localPath")).getAbsolutePath(),activity);
									}
									else {
										// 本地文件不存在则根据fileNum为参数去获取
										String cloudPath = json2.getString("cloudPath");
										// The display name keeps the leading separator because
										// substring starts at its index, so a cloudPath ending in
										// /a/b.amr gives /b.amr.
										final String displayName = cloudPath.substring(cloudPath.lastIndexOf(File.separator));
										if(!json2.has("fileNum") && QyesApp.debug){
											Toast.makeText(
													activity,
												"表单字段 录音" +
													"   fileName="+displayName+",path"+cloudPath+",没有fileNum"
												,
													Toast.LENGTH_SHORT).show();
											// In debug builds an entry without fileNum shows a
											// toast, and continue skips adding this row and its
											// divider; outside debug the missing key throws into
											// the catch below, which keeps the row.
											continue;
										}
										Utils.downloadAmr(json2.getString("fileNum") , displayName, audioBtn, activity, qyescode);
									} // else end 
									
								} // ifhas
							} // if end
						} catch (JSONException e) {
							// Malformed data is reported with the exception text in debug and the
							// generic data_wrong message otherwise; the row is still added.
							Log.e(TAG,e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					}// if component.equals("Record")
					else if (component.equals("Attachment")) {

						// 什么都不做,直接显示列表就好
						activity.getLayoutInflater();
						// Attachment rows list one item per array entry with delete hidden; an
						// entry without localPath still adds an empty item.
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.attachment,
										null);
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								JSONArray paramArray = new JSONArray(value);
								for (int i = 0; i < paramArray.length(); i++) {

									activity.getLayoutInflater();
									final LinearLayout itemLayou = (LinearLayout) LayoutInflater
											.from(activity)
											.inflate(R.layout.item_attachment,
													null);
									((LinearLayout) tvlayout
											.findViewById(R.id.value))
											.addView(itemLayou);
									itemLayou.findViewById(R.id.del)
											.setVisibility(View.GONE);

									JSONObject json2 = paramArray
											.getJSONObject(i);
									TextView tv = (TextView) itemLayou
											.findViewById(R.id.name);
									// 如果存在本地路径则直接显示本地路径
									if(json2.has("localPath")){
										final String localPath = json2
												.getString("localPath");
										if (new File(localPath).exists()) {
											// The shown name drops everything up to the first
											// underscore, so a_b_c.txt becomes b_c.txt; names
											// without an underscore are kept as they are.
											String name = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											String fileName = name;
											if(name.contains("_")){
												fileName = name.substring(name.indexOf("_")+1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.openFile(localPath, activity);
												}
											}) ;
										}else{
											// When the local file is missing, the name comes from
											// the cloud path after its last slash, and a tap
											// downloads the file by fileNum through
											// Utils.downloadAttachment with qyescode.
											final String cloudPath = json2
													.getString("cloudPath");
											final String displayName = cloudPath
													.substring(cloudPath
															.lastIndexOf("/") + 1);
											tv.setText(displayName);
											// In debug, entries without fileNum get a toast and no
											// click handler; outside debug, getString throws into
											// the catch below.
											if(!json2.has("fileNum") && QyesApp.debug){
												Toast.makeText(
														activity,
													"表单字段  附件" +
														"  fileName="+displayName+",path"+cloudPath+",没有fileNum"
													,
														Toast.LENGTH_SHORT).show();
											} else {
												final String fileNum = json2
														.getString("fileNum");
												tv.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Utils.downloadAttachment(fileNum, displayName, activity, qyescode);
													}
												}) ;
											}
										}
									} // ifhas

								} // if value !=null end

							}

						} catch (JSONException e) {
							Log.e(TAG,e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} // if component.equals("Attachment")
					else if (component.equals("Images")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(
										R.layout.imgview_wrapgridview, null);
						// Images rows show a grid only when at least one entry has a localPath;
						// existing local files are shown directly, and missing ones use the server
						// URL from ApplicationFileServiceInvoker.getImagePath.
						WrapContentGridView gridView = (WrapContentGridView) tvlayout.findViewById(R.id.flipper_attach);

						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								
								List<String> pathes = new ArrayList<String>();
								
								JSONArray jsonarray = new JSONArray(value);
								 
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject json2 = jsonarray
											.getJSONObject(i);
									if (json2.has("localPath")) {
										if (new File(json2.getString("localPath"))
												.exists()) {
											pathes.add(json2.getString("localPath"));
										} else {
											pathes.add(ApplicationFileServiceInvoker
													.getImagePath(qyescode, json2.getString("cloudPath")));
										}
									}
								}
								if(pathes.size() >0){
									gridView.setVisibility(View.VISIBLE);
									
									PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
											activity, pathes);
									gridView.setAdapter(picturesGriview);
									gridView.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
												long arg3) {
											// Items whose view has a tag open StandardImageXML
											// with that tag as the url.
											if(arg1.getTag()!=null){
												String url = arg1.getTag().toString();
												Intent intent = new Intent(activity, StandardImageXML.class);
												intent.putExtra("url", url);
												activity.startActivity(intent);
											}
										}
									});
									
								}
							}
						} catch (JSONException e) {
							Log.e(TAG,e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						
						}

					}// if component.equals("Images")
					else if (component.equals("Telephone")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);

						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);
						// Numbers are shown formatted, in blue and underlined; tapping asks for
						// confirmation and then starts ACTION_CALL with tel: plus the raw value,
						// which needs the CALL_PHONE permission.
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							tv.setText(Utils.formatPhoneNumber(value));
							tv.setTextColor(Color.BLUE);
							tv.getPaint().setFlags(
									Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									new AlertDialog.Builder(
											activity)
											.setTitle(
													activity.getResources()
															.getString(
																	R.string.call)
															+ ":"
															+ value)
											.setPositiveButton(
													activity.getResources()
															.getString(
																	R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														Intent phoneIntent = new Intent(
																			Intent.ACTION_CALL,
																			Uri.parse("tel:"
																					+ value));
															activity.startActivity(phoneIntent);
														}
													})
											.setNegativeButton(
													activity.getResources()
															.getString(
																	R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).create().show();
												}
									});
						}

					} // if component.equals("Telephone")
					else if (component.equals("Location")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						// With QyesApp.american set, the label gets a fixed width from
						// textviewweidth_american.
						if (QyesApp.american) {
							tvlayout.findViewById(R.id.display)
							.setLayoutParams(
									new LinearLayout.LayoutParams(
											new Float(
											activity.getResources()
											.getDimension(
													R.dimen.textviewweidth_american))
													.intValue(), ViewGroup.LayoutParams.WRAP_CONTENT));
						}
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// Only the address part before the first colon is shown; the full
							// value is what goes to the map screen.
							String[] address = parseLocationValue(value);
							tv.setText(address[0]);
							tv.setTextColor(Color.BLUE);
							tv.getPaint().setFlags(
									Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// QyesApp.american selects LocateAddressActivity; otherwise
									// AMapActivity opens with isShowMe set to Y.
									if (QyesApp.american) {
										Intent intent = new Intent(activity,
												LocateAddressActivity.class);
										intent.putExtra("address", value);
										activity.startActivity(intent);
									} else {
										Intent intent = new Intent(activity,
												AMapActivity.class);
										intent.putExtra("isShowMe", "Y");
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}
								}
							});
						} // if value != null

					} // if component.equals("Location")
					else if (component.equals("Employee")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// ProcessHistoryActivity first shows the raw code; a matching option
							// then replaces it with the name part.
							if(activity.getClass().equals(ProcessHistoryActivity.class)){
							((TextView)tvlayout.findViewById(R.id.value)).setText(value);
							}
							if (jobj.has("options")) {
								JSONArray options = new JSONArray(
										jobj.getString("options"));
								for (int i = 0; i < options.length(); i++) {
									String option = options.getString(i);
									// Options are code-name strings, so value 7 with options
									// 12-Name and 7-Other shows Other, the text after the first
									// hyphen.
									if (option.startsWith(value + "-")) {
										((TextView) tvlayout
												.findViewById(R.id.value))
												.setText(option.substring(option.indexOf("-") + 1));
										break;
									}
								}
							}
						}
					} // if component.equals("Employee")
					else if (component.equals("Percent")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						// Percent values are shown with a % sign appended, so 45 becomes 45%.
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value + "%");
						}

					} // if component.equals("Percent")
					else if (component.equals("Switch")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// Only 1 reads as yes; any other non-empty value reads as no.
							if (value.equals("1")) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.yes);
							} else {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.no);
							}
						}
					} // if component.equals("Switch")
					else if (component.equals("Url")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.getPaint()
									.setFlags(Paint.UNDERLINE_TEXT_FLAG);
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value);
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#ff9500"));
							((TextView) tvlayout.findViewById(R.id.value))
									.setClickable(true);

						}
					} // if component.equals("Url")
					else {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);

						// Other components render the value as HTML after emotion replacement,
						// with newlines turned into <br>.
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// 去掉表情后的内容
							String s = Utils.replaceEmotionalChars(value);
							if (s != null)
								s = s.replace("\n", "<br>");
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(Html
											.fromHtml(s, Utils
													.createImageGetter(activity),
													null));
						}

					}

					// The row tag is the field id, or null when the entry has no id.
					tvlayout.setTag(id);
					detailLayout.addView(tvlayout);
					
					// A one-pixel grey divider follows every row, inset 10 pixels on the right.
					View underline = new View(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					underline.setBackgroundColor(Color.parseColor("#CCCCCC"));
					params.rightMargin = 10;
					underline.setLayoutParams(params);
					detailLayout.addView(underline);
				} else {
					// 表单信息非法
					if (jobj.has("fid")) {
						// Entries that fail the check above add no row; for those that have fid,
						// topictypeid must be present or getString throws.
						jobj.getString("topictypeid");
					}
				} // value

			} // for

		} // else if

		// A location that is non-empty and not the text null shows its address part, opening a map
		// on tap; otherwise the line and its parent are hidden.
		if (location != null && !"".equals(location.trim())
				&& !"null".equals(location)) {
			locationTextView.setVisibility(View.VISIBLE);
			((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
			String[] address = parseLocationValue(location);
			String s = address[0];
			locationTextView.setText(s);
			locationTextView.setTextColor(Color.parseColor("#0173d4"));
			locationTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (QyesApp.american) {
						Intent intent = new Intent(activity,
								LocateAddressActivity.class);
						intent.putExtra("address", location);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, AMapActivity.class);
						intent.putExtra("address", location);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
			if(((View)locationTextView.getParent()) != null){
				((View)locationTextView.getParent()).setVisibility(View.GONE);
			}
		}

		// For the bizType literal tested here, the location line is always hidden, even if it was
		// shown just above.
		if (bizType != null && "流程表单".equals(bizType)) {
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
			if(((View)locationTextView.getParent()) != null){
				((View)locationTextView.getParent()).setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Rebuilds an editable form from saved field maps, using the same row layouts as
	 * createComponent but filled from each map's value. Uploaded and pending files are rebuilt as
	 * tagged child items that getValueFromLayoutComponent reads back. Each map becomes the row's
	 * tag unchanged, so it must hold component, display or label, value, and options for Spinner
	 * and Employee.
	 */
	@SuppressWarnings("unchecked")
	public static void createComponent4Edit(List<Map<String, String>> list,
			LinearLayout inputLayout, final Activity activity, final String qyescode)
			throws JSONException {
		// Bitmaps decoded for pending images go into CreateNoteActivity's recycleBitmapList; for
		// any other host this list is null.
		final List<Bitmap> recycleBitmapList = activity.getClass().equals(CreateNoteActivity.class)?((CreateNoteActivity) activity).recycleBitmapList:null;
		Drawable requiredDrawable = activity.getResources().getDrawable(
				R.drawable.error);
		requiredDrawable.setBounds(0, 0, requiredDrawable.getMinimumWidth(),
				requiredDrawable.getMinimumHeight());
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> map = list.get(i);
			if (!map.containsKey("component") && map.get("component") != null)
				continue;
			boolean editable = true;
			// Only the exact value false makes a row read-only.
			if (map.containsKey(EDITABLE)) {
				if (map.get(EDITABLE).equals("false")) {
					editable = false;
				}
			}

			String component = map.get("component");
			
			
			String type = map.get("type");

			// display takes precedence over label as the row caption.
			String label = null;
			if (map.containsKey("display")) {
				label = map.get("display");
			} else {
				label = map.get("label");
			}

			LinearLayout layout;
			List<String> optionList = null;
			// 文本输入框
			if (component.equals("EditText")) {
				if ("Int".equals(type) || "Money".equals(type)) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.digitaledittext, null);
				} else {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.edittext, null);
				}

				if (!editable) {
					EditText et = (EditText) layout.findViewById(R.id.value);
					et.setEnabled(false);
				}
				if (activity.getClass().toString()
						.equals(CreateNoteActivity.class.toString())) {
					if (((CreateNoteActivity) activity).formName != null
							&& QyesApp.TUWEN
									.equals(((CreateNoteActivity) activity).formName)) {
						if (QyesApp.TITLE.equals(label)) {
							layout.setId(R.id.tuwen_title_component_id);
						}
					}
				}

			}
			// 多行文本框
			else if (component.equals("LongText")) {
				// Same rule as in createComponent: a single-field list gets the vertical long-text
				// layout.
				if (list.size() == 1) {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.longtext_vertical, null);
				} else {
					layout = (LinearLayout) activity.getLayoutInflater()
							.inflate(R.layout.longtext, null);
				}

				if (!editable) {
					((EditText) layout.findViewById(R.id.value))
							.setEnabled(false);
				}
				if (activity.getClass().toString()
						.equals(CreateNoteActivity.class.toString())) {
					if (((CreateNoteActivity) activity).formName != null
							&& QyesApp.TUWEN
									.equals(((CreateNoteActivity) activity).formName)) {
						if (QyesApp.SUMMARY.equals(label)) {
							layout.setId(R.id.tuwen_summary_component_id);
						}

					}
				}
			}
			// 百分比
			else if (component.equals("Percent")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.percent, null);

				if (!editable) {
					((EditText) layout.findViewById(R.id.value))
							.setEnabled(false);
				}
			} else if (component.equals("Url")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.url, null);

				if (!editable) {
					((EditText) layout.findViewById(R.id.value))
							.setEnabled(false);
				}

				if (activity.getClass().toString()
						.equals(CreateNoteActivity.class.toString())) {
					if (QyesApp.ARTICLE_LINK.equals(label)
							&& ((CreateNoteActivity) activity).formName != null
							&& QyesApp.TUWEN
									.equals(((CreateNoteActivity) activity).formName)) {
						layout.setId(R.id.tuwen_article_link_component_id);
					}

				}

			} else if (component.equals("Date")) {
				layout = new MyDate(activity, true);

				if (!editable) {
					layout.setOnClickListener(null);
				}

			}
			// 内置不可编辑
			else if (component.equals("Location")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.date, null);
				if (!editable) {
					layout.setOnClickListener(null);
				}

			} else if (component.equals("Telephone")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.digitaledittext, null);

				if (!editable) {
					((EditText) layout.findViewById(R.id.value))
							.setEnabled(false);
				}
			} else if (component.equals("DateTime")) {
				layout = new MyDate(activity, false);

				if (!editable) {
					layout.setOnClickListener(null);
				}

			} else if (component.equals("Attachment")) {

				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.attachment, null);
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(null);
				}

			} else if (component.equals("Record")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.record, null);
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(null);
				}
			} else if (component.equals("Images")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.images, null);
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(null);
				}
				if (activity.getClass().toString()
						.equals(CreateNoteActivity.class.toString())) {
					if (((CreateNoteActivity) activity).formName != null
							&& QyesApp.TUWEN
									.equals(((CreateNoteActivity) activity).formName)) {
						if (QyesApp.COVER.equals(label))
							layout.setId(R.id.tuwen_cover_component_id);
						else if (QyesApp.PICTURE_LIST.equals(label)) {
							layout.setId(R.id.tuwen_piclist_component_id);
						}
					}
				}
			} else if (component.equals("Spinner")) {

				// Spinner and Employee maps must carry options as a JSON array string; each
				// element becomes a choice, and Employee choices are matched against the saved
				// code below.
				JSONArray options = new JSONArray(map.get("options"));
				optionList = new ArrayList<String>();
				for (int j = 0; j < options.length(); j++) {
					optionList.add(options.getString(j));
				}
				layout = new FormSpinner(activity,
						optionList, false);
				if (!editable) {
					layout.setOnClickListener(null);
				}
			}
			// 下拉选(人员)
			else if (component.equals("Employee")) {
				JSONArray options = new JSONArray(map.get("options"));
				optionList = new ArrayList<String>();
				for (int j = 0; j < options.length(); j++) {
					optionList.add(options.getString(j));
				}
				layout = new FormSpinner(activity,
						optionList, true);
				if (!editable) {
					layout.setOnClickListener(null);
				}

			} else if (component.equals("Product")) {
				layout = (LinearLayout) activity
						.getLayoutInflater().inflate(R.layout.date, null);
				((ImageView) layout.findViewById(R.id.icon))
						.setImageResource(R.drawable.u18);

				final View valueView = layout.findViewById(R.id.value);
				// A product value becomes the tag only when it is not empty, not the text null and
				// not one to three bare separators; the tag is what getValueFromLayoutComponent
				// returns.
				if (map.get("value") != null
						&& !map.get("value")
								.equals("")
							&& !"null".equals(map.get("value")) &&
							!"<=@=>".equals(map.get("value"))
						&& !"<=@=><=@=>".equals(map.get("value"))
						&& !"<=@=><=@=><=@=>".equals(map.get("value"))
						) {
					valueView.setTag(map.get("value"));
				}
				if (activity.getClass().toString()
						.equals(CreateNoteActivity.class.toString())) {
					if (QyesApp.RELATED_PRODUCT.equals(label)
							&& ((CreateNoteActivity) activity).formName != null
							&& QyesApp.TUWEN
									.equals(((CreateNoteActivity) activity).formName)) {
						layout.setId(R.id.tuwen_product_component_id);
					}

				}
				// Same product picker as in createComponent, with request code 2500 and the host's
				// valueview pointed at this row.
				layout.findViewById(R.id.icon).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(
										activity,
										NewsList4TuwenActivity.class);
								intent.putExtra("isProductList", true);
								intent.putExtra("qyescode", qyescode);
								if (activity.getClass().equals(
										CreateNoteActivity.class)) {
									((CreateNoteActivity) activity).valueview = valueView;
								} else {
									((NewsDetailActivity) activity).valueview = valueView;
								}
								if (activity.getClass().equals(
										CreateNoteActivity.class)) {
									((CreateNoteActivity) activity)
											.startActivityForResult(intent,
													2500);
								} else {
									((NewsDetailActivity) activity)
											.startActivityForResult(intent,
													2500);
								}
							}
						});
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(null);
				}
				// 开关
			} else if (component.equals("Switch")) {
				layout = (LinearLayout) activity.getLayoutInflater().inflate(
						R.layout.switch_component, null);
				final View valueView = layout.findViewById(R.id.value);

				// A saved value of 1 checks yes and tags 1; any other value except null checks no
				// and tags 0; a missing or null value leaves no tag.
				if ((map.get("value") == null)
						|| (map.get("value").equals("null"))) {
				} else {
					String value = map.get("value");
					if (value.equals("1")) {
						((RadioButton) layout.findViewById(R.id.yes))
								.setChecked(true);
						valueView.setTag("1");
					} else {
						((RadioButton) layout.findViewById(R.id.no))
								.setChecked(true);
						valueView.setTag("0");
					}
				}
				((RadioGroup) layout.findViewById(R.id.radioGroup))
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup radioGroup,
									int id) {
								if (id == R.id.yes) {
									valueView.setTag("1");
								} else {
									valueView.setTag("0");
								}
							}
						});
				if (!editable) {
					((RadioGroup) layout.findViewById(R.id.radioGroup))
							.setOnCheckedChangeListener(null);
				}
			} else {
				continue;
			}
			
			// The required marker depends only on notnull being exactly yes.
			setFieldLabel(layout, label, "yes".equals(map.get("notnull")));
			
			// A missing value or the text null leaves the row as built. Location rows show only
			// the address part from parseLocationValue but keep the whole saved string as the tag,
			// which is what the save reads.
			if (map.get("value") != null
					&& !"null".equals(map.get("value"))) {
				if (component.equals("Employee")
						&& !"".equals(map.get("value").trim())) {
					// The saved Employee value is the code; the option starting with that code and
					// a hyphen supplies the shown name, so 7 with 7-Other shows Other and keeps 7
					// as the tag. With no match the row stays blank.
					String value = map.get("value"); // 格式:
														// code-姓名
					for (String s : optionList) {
						if (s.startsWith(value + "-")) {
							((TextView) layout.findViewById(R.id.value))
									.setText(s.substring(s
											.indexOf("-") + 1));
							layout.findViewById(R.id.value).setTag(
									map.get("value"));
							break;
						}
					}
				} else if (component.equals("Location")) {
				
					((TextView) layout.findViewById(R.id.value)).setText(parseLocationValue(map.get("value"))[0]);
					
					((TextView) layout.findViewById(R.id.value)).setTag(map.get("value"));
				}
					// 关联产品
				else if (component.equals("Product")) {
					String value = map.get("value");
					if (value != null 
							&& !value.equals("")
							&& !value.equals("<=@=>")
							&& !value.contains("<=@=><=@=>")
							&& !value.contains("<=@=><=@=><=@=>")
							) {
						// split drops trailing empty parts, so Prod<=@=>42 gives Prod and 42 and
						// shows Prod, while Prod<=@=> gives a single part and leaves the row
						// blank.
						String[] ss = value.split("<=@=>");
						if(ss.length > 1){
							((TextView) layout.findViewById(R.id.value)).setText(ss[0]);
							((TextView) layout.findViewById(R.id.value)).setTag(value);
						}
					}
				} else {
					// Remaining components copy the saved value into the text of a TextView value
					// view.
					View valueView = layout.findViewById(R.id.value);
					if (valueView instanceof TextView) {
						((TextView) valueView).setText(map.get("value"));
					}
				}
			}


			// The caller's map is the tag itself, so a later save writes value back into the
			// caller's map objects.
			layout.setTag(map);
			inputLayout.addView(layout);
			LinearLayout.LayoutParams param = null;
			// Rows after the first get a 20-pixel top margin; the params exist only after addView,
			// because the row was inflated with a null root.
			if (i > 0) {
				param = (LinearLayout.LayoutParams) layout.getLayoutParams();
				param.topMargin = 20;
			}
			if (component.equals("EditText")) {

			} else if (component.equals("LongText")) {

			} else if (component.equals("Percent")) {

			} else if (component.equals("Url")) {

			} else if (component.equals("Date")) {

			}
			// 当前定位
			else if (component.equals("Location")) {
				((ImageView) layout.findViewById(R.id.icon))
						.setImageResource(R.drawable.u42);

				if (param == null) {
					param = (LinearLayout.LayoutParams) layout
							.getLayoutParams();
				}
				param.height = new Float(
						activity.getResources().getDimension(
								R.dimen.item_form_height)).intValue();
				layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								PoiAroundSearchActivity.class);
						intent.putExtra("fromCreateNoteActivity", true);
						((QYESApplication) activity.getApplication())
								.setParameter4transferActivity(v
										.findViewById(R.id.value));
						activity.startActivityForResult(intent,
								TO_POIAROUND_SEARCH_ACTIVITY_REQUEST_CODE);
					}
				});
				if (!editable) {
					layout.setOnClickListener(null);
				}
			} else if (component.equals("Telephone")) {

			} else if (component.equals("DateTime")) {
			}
			// 附件

			else if (component.equals("Attachment")) {
				final LinearLayout valueLayout = ((LinearLayout) layout
						.findViewById(R.id.value));
				// Attachment values are JSON arrays; each element becomes an item_attachment child
				// whose tag is what getValueFromLayoutComponent serialises on save.
				if (map.get("value") != null
						&& !"".equals(map.get("value").trim())
						&& !"null".equals(map.get("value"))) {

					JSONArray jsonarray = new JSONArray(
							map.get("value"));
					for (int k = 0; k < jsonarray.length(); k++) {
						final JSONObject json = jsonarray
								.getJSONObject(k);
						final LinearLayout itemLayout = (LinearLayout) activity
								.getLayoutInflater().inflate(
										R.layout.item_attachment, null);
						valueLayout.addView(itemLayout);
						// Pending files keep their path String as the tag; a tap resolves the path
						// to open with getFilePathToOpen, which casts the host to
						// CreateNoteActivity.
						if (json.has("un_upload")) {
							final String path = json.getString("path");
							itemLayout.setTag(path);
							TextView tv = (TextView) itemLayout
									.findViewById(R.id.name);
							tv.setText(path.substring(path
									.lastIndexOf(File.separator) + 1));
							tv.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											String filepath = getFilePathToOpen((CreateNoteActivity)activity,((CreateNoteActivity)activity).msgId,path);
											if (Utils
													.canOpenFileType(filepath)) {
												Utils.openFile(filepath,
														activity);
											} else {
												Toast.makeText(
														activity,
														activity.getResources()
																.getString(
																		R.string.cannot_open_file)
																+ path,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						} else {
							// Uploaded entries need all five keys, fileNum, cloudPath, cloudType,
							// localPath and _local_uuid, or getString throws and the build stops.
							final String fileNum = json.getString("fileNum");
							final String cloudPath = json.getString("cloudPath");
							final String cloudType = json
									.getString("cloudType");
							final String localPath = json
									.getString("localPath");
							final String uuid = json.getString("_local_uuid");
							TextView tv = (TextView) itemLayout
									.findViewById(R.id.name);

							// 将fileNum、cloudPath、cloudType、localPath、uuid保存于layout中
							Map<String, String> valueMap = new HashMap<String, String>();
							valueMap.put("fileNum", fileNum);
							valueMap.put("cloudPath", cloudPath);
							valueMap.put("cloudType", cloudType);
							valueMap.put("localPath", localPath);
							valueMap.put("_local_uuid", uuid);
							itemLayout.setTag(valueMap);
							// 如果本地存在该文件，超链接点击时直接打开本地路径 ，否则，点击时获取需要下载的信息，并向服务器发送请求
							if (new File(localPath).exists()) {
								tv.setText(localPath.substring(localPath
										.lastIndexOf(File.separator) + 1));
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (Utils
												.canOpenFileType(localPath)) {
											Utils.openFile(localPath, activity);
										} else {
											Toast.makeText(
													activity,
													activity.getResources()
															.getString(
																	R.string.cannot_open_file)
															+ localPath,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
							} else {
								// This substring starts at the last slash, so the shown name keeps
								// the slash: a cloudPath ending in /x/r.pdf shows /r.pdf.
								final String displayName = cloudPath
										.substring(cloudPath.lastIndexOf("/"));
								tv.setText(displayName);
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (Utils.canOpenFileType(cloudPath)) {
											Utils.downloadAttachment(fileNum,
													displayName, activity, qyescode);
										} else {
											Toast.makeText(
													activity,
													activity.getResources()
															.getString(
																	R.string.cannot_open_file)
															+ displayName,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
							}
						}
						// Read-only rows hide the delete icon; its listener is still set below,
						// but a hidden view receives no taps.
						if (!editable) {
							itemLayout.findViewById(R.id.del).setVisibility(
									View.GONE);
						}

						itemLayout.findViewById(R.id.del)
								.setOnClickListener(
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												// Removing the item also removes it from what gets
												// saved, because the save reads the current
												// children.
												valueLayout
														.removeView(itemLayout);
											}
										});
					}
				}

				layout.setMinimumHeight(new Float(activity.getResources()
						.getDimension(R.dimen.item_form_height))
						.intValue());

				((ImageView) layout.findViewById(R.id.icon))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Adds more files through FileActivity with
								// EDIT_FIELD_ATTACH_REQUEST_CODE after storing the item container
								// in CreateNoteActivity's valueview, so the host must be that
								// class.
								Intent intent = new Intent(activity,
										FileActivity.class);
								((CreateNoteActivity) activity).valueview = valueLayout;
								activity.startActivityForResult(
										intent, CreateNoteActivity.EDIT_FIELD_ATTACH_REQUEST_CODE);
							}
						});

				if (!editable) {
					layout.findViewById(R.id.icon)
							.setOnClickListener(null);

				}
			} else if (component.equals("Record")) {
				// Record values other than empty, null or {} are parsed as an object, and the
				// row's second child is made visible to show the player.
				if (map.get("value") != null
						&& !"".equals(map.get("value").trim())
						&& !"null".equals(map.get("value"))
						&& !"{}".equals(map.get("value"))) {

					JSONObject json = new JSONObject(
							map.get("value"));

					layout.setVisibility(View.VISIBLE);
					layout.getChildAt(1).setVisibility(View.VISIBLE);

					final ImageButton audioBtn = (ImageButton) layout
							.findViewById(R.id.value);
					// A pending recording is tagged with its path String and played from
					// AttachUUIDUtil.getFilePath(path). An uploaded one is tagged with a map of
					// its five file fields and is played locally or downloaded by fileNum.
					if (json.has("un_upload")) {
						layout.findViewById(R.id.value).setTag(
								json.getString("path"));
						Utils.bindAudioPlayer(audioBtn,
								AttachUUIDUtil.getFilePath(json.getString("path")), activity);
					} else if(json.has("fileNum")) {
						// 将fileNum、cloudPath、cloudType、localPath、uuid保存在Map中，添加到 R.id.value
						Map<String, String> mm = new HashMap<String, String>();
						mm.put("fileNum", json.getString("fileNum"));
						mm.put("cloudPath", json.getString("cloudPath"));
						mm.put("cloudType", json.getString("cloudType"));
						mm.put("localPath", json.getString("localPath"));
						mm.put("_local_uuid", json.getString("_local_uuid"));
						layout.findViewById(R.id.value).setTag(mm);
						if (new File(json.getString("localPath")).exists()) {
							Utils.bindAudioPlayer(audioBtn, json.getString("localPath"), activity);

						} else {
							// 本地文件不存在则根据fileNum为参数去获取
							String cloudPath = json.getString("cloudPath");
							// As in the read-only view, the name keeps the leading separator.
							cloudPath = cloudPath.substring(cloudPath
									.lastIndexOf(File.separator));
							String displayName = cloudPath;
							Utils.downloadAmr(json.getString("fileNum"),
									displayName, audioBtn, activity, qyescode);
						}
					}// if json.has fileNum end
					layout.findViewById(R.id.del)
							.setVisibility(View.VISIBLE);
				}
				if (param == null) {
					param = (LinearLayout.LayoutParams) layout
							.getLayoutParams();
				}
				param.height = new Float(activity.getResources()
						.getDimension(R.dimen.item_form_height))
						.intValue();

				final ImageButton audioBtn = (ImageButton) layout
						.findViewById(R.id.value);
				final LinearLayout fLayout = layout;
				((ImageView) layout.findViewById(R.id.icon))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final RelativeLayout panel_layout = (RelativeLayout) activity
										.getLayoutInflater().inflate(
												R.layout.record_panel,
												null);
								final Button btn = (Button) panel_layout
										.findViewById(R.id.btn);
								final TextView timeTextView = (TextView) panel_layout
										.findViewById(R.id.seconds);
								// Unlike in createComponent, the recording dialog here sits at the
								// bottom of the screen, and the finished recording always stays
								// local and is bound to the button.
								final AlertDialog dialog = new AlertDialog.Builder(
										activity).setView(panel_layout)
										.create();

								Window window = dialog.getWindow();
								window.setGravity(Gravity.BOTTOM);
								window.setWindowAnimations(R.style.mystyle);
								WindowManager.LayoutParams lp = window
										.getAttributes();
								lp.alpha = 0.5f;
								window.setAttributes(lp);
								window.setBackgroundDrawable(null);

								dialog.show();

								//语音按钮点击时监听
								btn.setOnTouchListener(new RecordListener(
										activity,
										new RecordListener.Callback() {
											public void onRecordFinished(
													String path, int timeLong) {
												dialog.dismiss();
												audioBtn.setVisibility(View.VISIBLE);
												fLayout.findViewById(R.id.del).setVisibility(View.VISIBLE);
												audioBtn.setTag(path);

												Utils.bindAudioPlayer(audioBtn, path, activity);
												// 点击完成录音后，给录音文件设置焦点
												audioBtn.setFocusable(true);
												audioBtn.requestFocus();
											}

											public void setBtnText(String text) {
												btn.setText(text);
											}

											@Override
											public void updateTime(
													String text) {
												timeTextView.setText(text);
											}
										}));
							}
						});
				((ImageView) layout.findViewById(R.id.del))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Clearing the tag makes the saved Record value {}, which counts
								// as empty; a playing QyesApp.player is stopped.
								audioBtn.setTag(null);
								audioBtn.setVisibility(View.INVISIBLE);
								v.setVisibility(View.INVISIBLE);

								if (QyesApp.player != null
										&& QyesApp.player.isPlaying()) {
									QyesApp.player.stop();
								}
							}
						});
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(
							null);
					layout.findViewById(R.id.del).setOnClickListener(
							null);
				}
			} else if (component.equals("Images")) {
				if (param == null) {
					param = (LinearLayout.LayoutParams) layout
							.getLayoutParams();

				}
				param.height = new Float(activity.getResources()
						.getDimension(R.dimen.item_form_height))
						.intValue();
				final LinearLayout valueLayout = ((LinearLayout) layout
						.findViewById(R.id.value));
				// Images values are JSON arrays of pictures; each becomes an item_img child of the
				// value container, tagged for saving in the same way as attachments.
				if (map.get("value") != null
						&& !"".equals(map.get("value").trim())
						&& !"null".equals(map.get("value"))) {
					JSONArray jsonarray2 = new JSONArray(map.get(
							"value").toString());

					for (int k = 0; k < jsonarray2.length(); k++) {
						final JSONObject json = jsonarray2
								.getJSONObject(k);
						
						final FrameLayout itemLayouyt = (FrameLayout) activity
								.getLayoutInflater().inflate(
										R.layout.item_img, null);
						valueLayout.addView(itemLayouyt);
						if (json.has("un_upload")) {
							String path = json.getString("path");
							itemLayouyt.setTag(path);
							ImageView imgView = (ImageView) itemLayouyt
									.findViewById(R.id.img);
								// Pending pictures are fully decoded with Utils.loadImage, and the
								// bitmap is added to recycleBitmapList.
								Bitmap bm = Utils.loadImage(
										AttachUUIDUtil.getFilePath(path));
								recycleBitmapList.add(bm);
							imgView.setImageBitmap(bm);
						}
						else {

							Map<String, String> map2 = new HashMap<String, String>();
							map2.put("fileNum", json.getString("fileNum"));
							map2.put("cloudPath", json.getString("cloudPath"));
							map2.put("cloudType", json.getString("cloudType"));
							map2.put("localPath", json.getString("localPath"));
							map2.put("_local_uuid", json.getString("_local_uuid"));
								ImageView imgView = (ImageView) itemLayouyt.findViewById(R.id.img);
								// 本地图片存在时
								if (new File(json.getString("localPath"))
										.exists()) {
									// Existing local files load through Universal Image Loader
									// with the file scheme, no memory or disk cache, sample-size
									// downscaling and RGB_565.
									DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.friends_sends_pictures_no)
									.showImageOnFail(R.drawable.friends_sends_pictures_no)
									.cacheInMemory(false)
									.cacheOnDisk(false)
									.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
									.bitmapConfig(Bitmap.Config.RGB_565).build();
									String imageUrl = ImageDownloader.Scheme.FILE.wrap(json.getString("localPath"));
									ImageLoader.getInstance().displayImage(imageUrl, imgView, displayOptions);
									
								}else {
								// 从云端获取图片
								String url = ApplicationFileServiceInvoker
											.getImagePath(qyescode,json.getString("cloudPath"));
								
								FinalBitmap fb = FinalBitmap.create(activity,
										QyesApp.getCacheDir(), 2097152, 20971520,2);
								fb.configLoadfailImage(R.drawable.faild);
								fb.configLoadingImage(R.drawable.loading1);
								// For a missing local file, the server image loads with _min
								// inserted before the last dot, so photo.jpg becomes
								// photo_min.jpg, displayed at 50 by 50.
								int j = url.lastIndexOf('.');
								String min_url = url.substring(0, j) + "_min"
										+ url.substring(j);
								fb.display(imgView, min_url,50,50);
							}

							// The five-field map becomes the item's tag for saving.
							itemLayouyt.setTag(map2);
						}
						if (!editable) {
							itemLayouyt.findViewById(R.id.del).setVisibility(
									View.GONE);
						}

						itemLayouyt.findViewById(R.id.del)
								.setClickable(true);

						itemLayouyt.findViewById(R.id.del)
								.setOnClickListener(
										new OnClickListener() {
											@Override
											public void onClick(
													View v) {
												// Deleting a picture removes its child, which lowers
												// the count that the pick limit checks.
												valueLayout
														.removeView(itemLayouyt);
											}
										});
					}
				}
				// The label is copied into a final local so the click handler can compare it with
				// the cover literal.
				final String s = label;
				((ImageView) layout.findViewById(R.id.icon))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (activity.getClass().equals(
										CreateNoteActivity.class)) {
									// 点击选择图片时，记住当前的Linearlayout
									((CreateNoteActivity) activity).valueview = valueLayout;
									// Same limit rules as in createComponent, PICTURES_LIMI or 1
									// for the cover label; only a CreateNoteActivity host reacts
									// to the tap.
									int max = PICTURES_LIMI;
									if (s != null && s.equals("封面图片")) {
										max = 1;
									}
									if (((LinearLayout) ((CreateNoteActivity) activity).valueview)
											.getChildCount() < max) {
										WidgetUtil.choosePicDialog(
												CreateNoteActivity.EDIT_FIELD_PICTURES_REQUEST_BY_INTENT_CODE,
												CreateNoteActivity.EDIT_FIELD_GALLERY_REQUEST_CODE,
												((LinearLayout) ((CreateNoteActivity) activity).valueview)
														.getChildCount(),
												activity, TAKE_PICTURE_TYPE_INTENT, 
												((CreateNoteActivity) activity).picPath, max);
									} else {
										Toast.makeText(
												activity,
												I18NUtil.getMessage(
														R.string.picture_limit_desc,
														new Object[] { max }),
												Toast.LENGTH_SHORT).show();
									}

								}
							}
						});
				if (!editable) {
					layout.findViewById(R.id.icon).setOnClickListener(
							null);
				}
			}

		} // for
		
	} // createComponent4Edit

	/**
	 * Rebuilds a note's attachment area from a JSON array for a CreateNoteActivity host, which
	 * supplies the image scroller, the bitmap list and the single audio row. Each entry is sorted
	 * by file extension into images, a recording or a file list. Pending entries are kept as path
	 * Strings, and uploaded ones as maps of their stored fields.
	 */
	@SuppressWarnings("unchecked")
	public static void createAttachment4Edit(final String attachStr, final Activity activity,
			final LinearLayout attachImgLayout, final LinearLayout attachmentLayout, final String qyescode)
			throws JSONException {
		final JSONArray attachment = new JSONArray(attachStr);
		final HorizontalScrollView imgScroll = ((CreateNoteActivity) activity).imgScroll;

		final List<Bitmap> recycleBitmapList = ((CreateNoteActivity) activity).recycleBitmapList;
		final RelativeLayout audioLayout = ((CreateNoteActivity) activity).audioLayout;
		final ImageButton audioBtn = ((CreateNoteActivity) activity).audioBtn;

		if (attachment.length() > 0) {
			for (int i = 0; i < attachment.length(); i++) {
				JSONObject attachJobj = attachment.getJSONObject(i);
				// Pending entries take their name from the path after the last separator; uploaded
				// entries must have name.
				String name = null;
				if (attachJobj.has("un_upload")) {
					String path = attachJobj.getString("path");
					name = path.substring(path.lastIndexOf(File.separator) + 1);
				} else {
					name = attachJobj.getString("name");
				}
				// 图片
				if (name.toLowerCase().endsWith(".jpg")
					|| name.toLowerCase().endsWith(".png")
					|| name.toLowerCase().endsWith(".gif")
					|| name.toLowerCase().endsWith(".jpeg")
					) {
					// Names ending in .jpg, .png, .gif or .jpeg, in any letter case, go to the
					// image strip, which is made visible.
					final FrameLayout itemLayouyt = (FrameLayout) activity
							.getLayoutInflater().inflate(R.layout.item_img,
									null);
					imgScroll.setVisibility(View.VISIBLE);
					attachImgLayout.setVisibility(View.VISIBLE);
					attachImgLayout.addView(itemLayouyt);

					if (attachJobj.has("un_upload")) {
						// Pending images show a thumbnail from the resolved local path and keep
						// the raw path as the tag.
						final Bitmap bm = Utils.createThumbnail(AttachUUIDUtil.getFilePath(attachJobj.getString("path")),100);
						recycleBitmapList.add(bm);
						((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
						itemLayouyt.setTag(attachJobj.getString("path"));
					} else {
						// 查看附件的时候返回表单，重新生成时，保存在Map中,id,path,type,localPath,name,fileNum
						String id = attachJobj.getString("id");
						// Uploaded images need id, path, type, name, fileNum, attachSize, timeLong
						// and _local_uuid, while localPath is optional. The map tag adds fileid as
						// $ followed by the id, so id 15 gives $15.
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj.getString("attachSize");
						String timeLong = attachJobj.getString("timeLong");
						
						// 附件的uuid
						String uuid = attachJobj.getString("_local_uuid");
						
						String localPathValue = null;
						if(attachJobj.has("localPath")){
							localPathValue = attachJobj.getString("localPath");
						}
						final String localPath = localPathValue;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("_local_uuid",uuid);
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						
						// A localPath, when present, is used for the thumbnail without checking
						// that the file exists; otherwise the server image's _min variant is shown
						// at 50 by 50.
						if (localPath != null) {
							Bitmap bm = Utils.createThumbnail(localPath,100);
							recycleBitmapList.add(bm);
							((ImageView) itemLayouyt.findViewById(R.id.img))
									.setImageBitmap(bm);
						} else {
							// 根据path去获取缩略图
							ImageView imgView = (ImageView) itemLayouyt.findViewById(R.id.img);
							FinalBitmap fb = FinalBitmap.create(activity, QyesApp.getCacheDir(), 2097152, 20971520,2);
							fb.configLoadfailImage(R.drawable.faild);
							fb.configLoadingImage(R.drawable.loading1);
							String picUrl = ApplicationFileServiceInvoker.getImagePath(qyescode,path);
							int j = picUrl.lastIndexOf('.');
							String min_url = picUrl.substring(0, j) + "_min" + picUrl.substring(j);
							fb.display(imgView, min_url,50,50);
						}
					}
					itemLayouyt.findViewById(R.id.del).setClickable(true);

					itemLayouyt.findViewById(R.id.del)
							.setOnClickListener(
									new OnClickListener() {
										public void onClick(View v) {
											attachImgLayout
													.removeView(itemLayouyt);

										}
									});
				}
				// 音频
				else if (name.toLowerCase().endsWith(".amr")) {

					// All .amr entries share the activity's single audio row and button, so with
					// several recordings the last one's tag and player are the ones left.
					audioLayout.setVisibility(View.VISIBLE);
					// 查看附件的时候返回表单，重新生成
					if (attachJobj.has("un_upload")) {
						String path = AttachUUIDUtil.getFilePath(attachJobj.getString("path"));
						// Pending recordings tag the button with the resolved path, plus a comma
						// and timeLong when present, so path p.amr with timeLong 12 gives
						// p.amr,12.
						String timeLongSuffix = "";
						if(attachJobj.has("timeLong")){
							timeLongSuffix = "," + attachJobj.getString("timeLong");
						}
						audioBtn.setTag(path + timeLongSuffix); // 普通文本path
						Utils.bindAudioPlayer(audioBtn, AttachUUIDUtil.getFilePath(path), activity);
					} else {
						// id,path,type,localPath,name,fileNum
						String id = attachJobj.getString("id");
						String path = attachJobj.getString("path");
						String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						String fileNum = attachJobj.getString("fileNum");
						String attachSize = attachJobj.getString("attachSize");
						String timeLong = attachJobj.getString("timeLong");
						
						// 附件的uuid
						String uuid = attachJobj.getString("_local_uuid");
						
						String localPathValue = null;
						if(attachJobj.has("localPath")){
							localPathValue = attachJobj.getString("localPath");
						}
						final String localPath = localPathValue;

						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						
						// Uploaded recordings tag the button with the field map and play the local
						// copy when localPath is given; otherwise they download by fileNum and
						// name.
						audioBtn.setTag(map);
						if (localPath != null) {
							Utils.bindAudioPlayer(audioBtn, localPath,activity);
						} else {
							Utils.downloadAmr(fileNum, name, audioBtn, activity, qyescode);
						}
					}
					// Delete clears the button tag and hides the whole audio row.
					audioLayout.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								public void onClick(View v) {
									audioBtn.setTag(null);
									audioLayout.setVisibility(View.GONE);
								}
							});
				}
				// 普通文件
				else {
					
					// Other extensions become item_attachment rows inserted at the top of
					// attachmentLayout, so they end up in reverse array order.
					LinearLayout itemLayouyt = (LinearLayout) activity
							.getLayoutInflater().inflate(
									R.layout.item_attachment, null);
					// id,path,type,localPath,name,fileNum
					if (attachJobj.has("un_upload")) {
						String path = attachJobj.getString("path");
						final TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						tv.setTag(path);
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								String path = tv.getTag().toString();
								// Pending files resolve through getFilePathToOpen, which looks up
								// the uuid-based path in the message database first.
								String filepath = getFilePathToOpen((CreateNoteActivity)activity,((CreateNoteActivity)activity).msgId,path);
								if (Utils.canOpenFileType(filepath)) {
									Utils.openFile(filepath, activity);
								} else {
									Toast.makeText(
											activity,
											activity.getResources().getString(
													R.string.cannot_open_file)
													+ filepath,
											Toast.LENGTH_SHORT).show();
								}
							}

						});

						itemLayouyt.setTag(path);
					} else {
						//	id,path,type,localPath,name,fileNum
						final String id = attachJobj.getString("id");
						final String path = attachJobj.getString("path");
						final String type = attachJobj.getString("type");
						name = attachJobj.getString("name");
						final String fileNum = attachJobj.getString("fileNum");
						final String attachSize = attachJobj.getString("attachSize");
						final String timeLong = attachJobj.getString("timeLong");
						
						// 附件的uuid
						final String uuid = attachJobj.getString("_local_uuid");
						
						final String localPath = attachJobj.has("localPath") ? attachJobj.getString("localPath"):null;
						Map<String, String> map = new HashMap<String, String>();
						map.put("path", path);
						map.put("name", name);
						map.put("fileNum", fileNum);
						if (localPath != null) {
							map.put("localPath", localPath);
						}
						map.put("attachSize", attachSize);
						map.put("timeLong", timeLong);
						map.put("type", type);
						map.put("_local_uuid", uuid);
						map.put("fileid", "$" + id);
						map.put("id", id);
						itemLayouyt.setTag(map);
						final TextView tv = (TextView) itemLayouyt
								.findViewById(R.id.name);
						tv.setText(name);
						// The name view's tag is localPath, which may be null: a tag means the
						// local file is opened, and no tag means the downloads folder is checked.
						tv.setTag(localPath);
						// companyCode, when present, is used by the download in place of the
						// qyescode argument, and is null otherwise.
						final String companyCode = attachJobj.has("companyCode")?attachJobj.getString("companyCode"):null;
						tv.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (v.getTag() != null) {
									if (Utils.canOpenFileType(v.getTag()
											.toString())) {
										Utils.openFile(v.getTag().toString(),
												activity);
									} else {
										Toast.makeText(
												activity,
												activity.getResources()
														.getString(
																R.string.cannot_open_file)
														+ v.getTag().toString(),
												Toast.LENGTH_SHORT).show();
									}
								} else {
			        				// Downloaded copies live under the app dir in downloads, then
			        				// the account, then fileNum_name, so fileNum 9 and name r.pdf
			        				// give 9_r.pdf there; an existing copy opens, otherwise the
			        				// file is downloaded.
			        				String path = QyesApp.getAppDir()
											+ File.separator + "downloads"
											+ File.separator
											+ QyesApp.curAccount + File.separator
											+ fileNum + "_"
											+ ((TextView) v).getText().toString();
									File f = new File(path);

									if(!f.exists()){
									Utils.downloadAttachment(fileNum,((TextView) v).getText().toString(),activity, companyCode);
									}else{
										Utils.openFile(path, activity);
									}
								}
							}
						});
					}

					ImageView delBtn = (ImageView) itemLayouyt
							.findViewById(R.id.del);
					// The delete icon is always shown here, whatever the editable state of the
					// form.
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView(itemLayouyt);
						}
					});

					attachmentLayout.addView(itemLayouyt, 0);
				}
			}
		}
	} // createAttachment4Edit
	
	/**
	 * 取得可以打开的文件路径
	 * @param pathwithuuid
	 * @return
	 */
	protected static String getFilePathToOpen(CreateNoteActivity activity,String msgId,String pathwithuuid) {
		String filePath;
			// A path without a uuid resolves directly through AttachUUIDUtil.getFilePath; with a
			// uuid, the message database is asked for the stored path under msgId, falling back to
			// direct resolution when nothing is found.
			String uuid = AttachUUIDUtil.getUUIDFromPath(pathwithuuid);
			if(StringUtil.isNull(uuid)){
				//没有uuid
				filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
			}else{
				MsgService  msgService = new MsgService(activity);
				filePath = msgService.getFilePathFromDatabase(msgId,uuid);
				if(StringUtil.isNull(filePath)){
					filePath = AttachUUIDUtil.getFilePath(pathwithuuid);
				}
			}
		return filePath;
	}

   /**
    * Splits a stored location of the form address:first,second into three strings, leaving missing
    * parts empty. Park:30.5,120.1 gives Park, 30.5 and 120.1, and Park alone gives Park and two
    * empty strings. A second part without exactly one comma leaves both coordinates empty, and
    * only the text before the first colon is the address.
    */
   public static String[] parseLocationValue(String location){
	   String[] info = {"","",""};
	   if(!Utils.isEmpty(location)){
		   String[] locationInfo = location.split(":");
		   info[0] = locationInfo[0];
		   if(locationInfo.length > 1){
			   String[] latAndLon  = locationInfo[1].split(",");
			   if(latAndLon.length == 2){
				   info[1] = latAndLon[0];
				   info[2] = latAndLon[1];
			   }
		   }
	   }
	   return info;
   }

	/**
	 * 同上，用于列表中的消息（商圈、病历、随访）：isShangquan、extra、rootid、editable 不影响显示
	 */
	public static void buildTextViewOfMsg(Activity activity,
			LinearLayout detailLayout, String content, String location,
			String bizType, String createUser, String qyescode, boolean isShangquan,
			Object extra, String rootid, boolean editable) throws JSONException {
		buildTextViewOfMsg(activity, detailLayout, content, location, bizType, createUser, qyescode);
	}

	/**
	 * Renders a message read-only in the same way as buildTextViewOfMsg4ProcessForm, adding
	 * NewsCmtUtil long-press handlers on text values and, for NewsDetailActivity hosts, share
	 * popups on files and pictures. Every field entry must have an id, and a non-text message with
	 * empty content returns early.
	 */
	public static void buildTextViewOfMsg(final Activity activity,
			LinearLayout detailLayout, String content, String location,
			String bizType, String createUser, final String qyescode)
			throws JSONException {

		detailLayout.removeAllViews();
		// 按钮设置是否可见
		if (!createUser.equals(QyesApp.curAccount)
				|| bizType.equals("文本消息") || bizType.equals("聊天")) {
			// The modify button is looked up from the root view and hidden for other accounts'
			// messages and for the text and chat types; the root must contain that button.
			detailLayout.getRootView().findViewById(R.id.modify).setVisibility(View.INVISIBLE);
		}

		// 文本消息是直接把文字内容显示在消息上。
		if (bizType.equals("文本消息")) {
			activity.getLayoutInflater();
			LinearLayout tvlayout = (LinearLayout) LayoutInflater
					.from(activity).inflate(R.layout.textview, null);

			// 去掉表情后的内容
			String s = Utils.replaceEmotionalChars(content);

			((TextView) tvlayout.findViewById(R.id.value)).setText(Html
					.fromHtml(s, Utils.createImageGetter(activity), null));
			// The text type renders the emotion-replaced content as HTML without converting
			// newlines, and adds NewsCmtUtil's long-press behaviour.
			NewsCmtUtil.textViewOnLongClick((TextView)tvlayout.findViewById(R.id.value), activity);
			((TextView) tvlayout.findViewById(R.id.display))
					.setVisibility(View.GONE);
			detailLayout.addView(tvlayout);
		}
		// 一般消息的内容，都是“类型是‘文本消息’以外的消息”
		else {
			// Empty content hides the NewsDetailActivity first message layout and returns before
			// any parsing.
			if (content == null || "".equals(content.trim())) {
				if (activity.getClass().equals(NewsDetailActivity.class)) {
					((NewsDetailActivity) activity).first_mst_layout.setVisibility(View.GONE);
				}
				return;
			}
			// 取出数据中的组装模板
			JSONArray json = new JSONArray(content);

			for (int j = 0; j < json.length(); j++) {

				JSONObject jobj = json.getJSONObject(j);
				// 表单信息
				if ((jobj.has("label") || jobj.has("display"))
						&& jobj.has("value")) {
					String st;
					if (jobj.has("display")) {
						st = jobj.getString("display");
					} else {
						st = jobj.getString("label");
					}

					String display = Utils.plusTextViewWrap(st);
					// Unlike in the process-form renderer, id is mandatory here; a missing id
					// throws and stops the whole render.
					String id = jobj.getString("id");
					final String value = jobj.getString("value");
					String component = jobj.getString("component");
					LinearLayout tvlayout = null; // tvlayout
													// 的作用是由用户产生的数据的显示类型根据动态模版自动产生的。
					// 录音
					if (component.equals("Record")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.record, null);
						int h = new Float(
								activity.getResources().getDimension(
										R.dimen.item_form_height2)).intValue();
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								-1, h));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						tvlayout.findViewById(R.id.del)
								.setVisibility(View.GONE);

						final ImageButton audioBtn = (ImageButton) tvlayout
								.findViewById(R.id.value);

						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value)
									&& !"null".equals(value)) {
								// Playback source order: a pending un_upload path first, then an
								// existing localPath, then a download by fileNum named after the
								// cloud path's last segment.
								JSONObject json2 = new JSONObject(value);

								// 未上传的录音播放本地路径
								if (json2.has("un_upload")) {
									Utils.bindAudioPlayer(audioBtn, new File(json2.getString("path"))
											.getAbsolutePath(), activity);
								} else if (json2.has("localPath")
										&& new File(json2.getString("localPath"))
												.exists()) {
									
									audioBtn.setVisibility(View.VISIBLE);
									tvlayout.setVisibility(View.VISIBLE);
									tvlayout.getChildAt(1).setVisibility(View.VISIBLE);
									Utils.bindAudioPlayer(audioBtn, new File(
											json2.getString("localPath"))
											.getAbsolutePath(), activity);
								} else if (json2.has("cloudPath")) {
									String cloudPath = json2
											.getString("cloudPath");
									cloudPath = cloudPath.substring(cloudPath
											.lastIndexOf(File.separator));
									final String displayName = cloudPath;
									if(!json2.has("fileNum") && QyesApp.debug){
										Toast.makeText(
												activity,
											"表单字段 录音" +
												"   fileName="+displayName+",path"+cloudPath+",没有fileNum"
											,
												Toast.LENGTH_SHORT).show();
										// In debug builds, continue skips this row and its
										// divider, as in the process-form renderer.
										continue;
									}
									
									audioBtn.setVisibility(View.VISIBLE);
									tvlayout.setVisibility(View.VISIBLE);
									tvlayout.getChildAt(1).setVisibility(View.VISIBLE);
									Utils.downloadAmr(json2.getString("fileNum"), displayName, audioBtn,
											activity, qyescode);
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(), e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					}// if component.equals("Record")
					else if (component.equals("Attachment")) {
						// 什么都不做,直接显示列表就好
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.attachment,
										null);
						tvlayout.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						tvlayout.setBackgroundDrawable(null);
						tvlayout.findViewById(R.id.icon).setVisibility(
								View.GONE);
						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								// Each attachment entry becomes an item row with delete hidden;
								// pending and existing local files open on tap, and missing ones
								// download by fileNum.
								JSONArray paramArray = new JSONArray(value);
								for (int i = 0; i < paramArray.length(); i++) {

									activity.getLayoutInflater();
									final LinearLayout itemLayou = (LinearLayout) LayoutInflater
											.from(activity)
											.inflate(R.layout.item_attachment,
													null);
									((LinearLayout) tvlayout
											.findViewById(R.id.value))
											.addView(itemLayou);
									itemLayou.findViewById(R.id.del)
											.setVisibility(View.GONE);

									JSONObject json2 = paramArray
											.getJSONObject(i);
									TextView tv = (TextView) itemLayou
											.findViewById(R.id.name);
									// 如果存在本地路径则直接显示本地路径
									if(json2.has("un_upload")){
										final String localPath = json2
												.getString("path");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											// Here the shown name keeps only the text after the
											// last underscore, so a_b_c.txt becomes c.txt.
											if(fileName.contains("_")){
												fileName = fileName.substring(fileName.lastIndexOf("_")+1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(
														View v) {
													Utils.openFile(localPath,
															activity);

												}
											});
											// A long press offers the share popup for the local
											// file, but only when the host is NewsDetailActivity
											// and the file still exists.
											tv.setOnLongClickListener(new OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()) {
														if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
														NewsCmtUtil
																.popupShareWindow(
																		localPath,
																		"file", 
																		"","",
																		activity,false);
														}
													}
													return true;
												}
											});
										}
									}else if (json2.has("localPath")) {
										final String localPath = json2
												.getString("localPath");
										if (new File(localPath).exists()) {
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											if(fileName.contains("_")){
												fileName = fileName.substring(fileName.lastIndexOf("_")+1);
											}
											tv.setText(fileName);
											tv.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(
														View v) {
													Utils.openFile(localPath,
															activity);

												}
											});
											tv.setOnLongClickListener(new OnLongClickListener() {
												@Override
												public boolean onLongClick(View arg0) {
													if (new File(localPath)
															.exists()) {
														if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
														NewsCmtUtil
																.popupShareWindow(
																		localPath,
																		"file", 
																		"","",
																		activity,false);
														}
													}
													return true;
												}
											});
										} else {
											// 本地文件不存在则根据fileNum为参数去获取
											final String cloudPath = json2
													.getString("cloudPath");
											final String displayName = cloudPath
													.substring(cloudPath
															.lastIndexOf("/") + 1);
											// When the local copy is missing, the shown name still
											// comes from the localPath string, while the download
											// uses the cloud path's last segment.
											String fileName = localPath
													.substring(localPath
															.lastIndexOf(File.separator) + 1);
											
											tv.setText(fileName);
											if(!json2.has("fileNum") && QyesApp.debug){
												Toast.makeText(
														activity,
													"表单字段  附件" +
														"  fileName="+displayName+",path"+cloudPath+",没有fileNum"
													,
														Toast.LENGTH_SHORT).show();
											} else {
												final String fileNum = json2
														.getString("fileNum");
												tv.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(
															View v) {
															Utils.downloadAttachment(fileNum, displayName, activity,qyescode);
													}
												});
												tv.setOnLongClickListener(new OnLongClickListener() {
													@Override
													public boolean onLongClick(View arg0) {
														if (activity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
															// Sharing a file that was never fetched targets
															// downloads, then the account, then share, then
															// fileNum under the app dir, creating the folder
															// when missing and appending the file name after a
															// separator; the server code comes from
															// NewsDetailActivity's newsMap.
															String dir = QyesApp
																	.getAppDir()
																	+ File.separator
																	+ "downloads"
																	+ File.separator
																	+ QyesApp.curAccount
																	+ File.separator
																	+ "share"
																	+File.separator
																	+fileNum
																	;
															if(!new File(dir).exists()){
																
															if(new File(dir).mkdirs()){
															NewsCmtUtil
																	.popupShareWindow(
																			dir+File.separator+fileName,
																			"file", 
																			fileNum,
																			((NewsDetailActivity) activity).newsMap
																			.get("serverCode"),activity,false);												}
															}
															NewsCmtUtil
																	.popupShareWindow(
																			dir+File.separator+fileName,
																			"file", 
																			fileNum,
																			((NewsDetailActivity) activity).newsMap
																			.get("serverCode"),activity,false);
														}
														return true;
													}
												});
											}
										}
									}
								}
							}

						} catch (JSONException e) {
							Log.e(activity.getClass().toString(), e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					} // if component.equals("Attachment")
					else if (component.equals("Images")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.pictures_gridview, null);
						WrapContentGridView gridview = (WrapContentGridView) tvlayout.findViewById(R.id.gridview);

						try {
							((TextView) tvlayout.findViewById(R.id.display))
									.setText(jobj.has("display") ? jobj
											.getString("display") : jobj
											.getString("label"));
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								
								// imgs holds what the grid shows; shareMap maps each shown path to
								// fileNum,name for server images, or to a placeholder for local
								// ones, for use on long press.
								final List<String> imgs = new ArrayList<String>();
								final Map<String,String> shareMap = new HashMap<String, String>();
								JSONArray jsonarray = new JSONArray(value);
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject json2 = jsonarray
											.getJSONObject(i);
									if (json2.has("un_upload")) {
										imgs.add(AttachUUIDUtil.getFilePath(json2.getString("path")));
										shareMap.put(AttachUUIDUtil.getFilePath(json2.getString("path")), " , ");
									} else if (json2.has("localPath")) {
										if (new File(json2.getString("localPath"))
												.exists()) {
											imgs.add(json2.getString("localPath"));
											shareMap.put(json2.getString("localPath"), " , ");
										} else {
											imgs.add(ApplicationFileServiceInvoker
													.getImagePath(qyescode,json2.getString("cloudPath")));
											String name = json2.getString("cloudPath").substring(
													json2.getString("cloudPath").lastIndexOf("/") + 1);
											shareMap.put(ApplicationFileServiceInvoker
													.getImagePath(qyescode,json2.getString("cloudPath")), 
													json2.getString("fileNum") + "," + name);
										}
									}
								}
								if(imgs.size() >0){
									gridview.setVisibility(View.VISIBLE);
									PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(
											activity, imgs);
									gridview.setAdapter(picturesGriview);
									gridview.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
												long arg3) {
											// A tap opens StandardImageXML with every picture of
											// the field as large and small entries, together with
											// the tapped position.
											if(arg1.getTag() != null){
												Intent intent = new Intent(activity, StandardImageXML.class);
												List<Map<String,String>> pathes = new ArrayList<Map<String,String>>();
												for(String path : imgs){
													Map<String, String> map = new HashMap<String, String>();
													map.put("large", path);
													map.put("small", path);
													pathes.add(map);
												}
												intent.putExtra("pathes", (Serializable)pathes);
												intent.putExtra("position", arg2);
												activity.startActivity(intent);
												
											}
										}
									});
									gridview.setOnItemLongClickListener(new OnItemLongClickListener() {

										@Override
										public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
												long arg3) {
											if(activity.getClass().toString().equals(NewsDetailActivity.class.toString())){
												if(arg1.getTag() != null) {
													String path = arg1.getTag().toString();
													// Server images are shared through the share folder
													// named by fileNum, using the fileNum and name
													// stored in shareMap; local files that exist are
													// shared directly; other hosts do not consume the
													// long press.
													if(path.startsWith("http")){
														String fileNum = shareMap.get(path).split(",")[0];
														String displayName = shareMap.get(path).split(",")[1];

														
														String dir = QyesApp.getAppDir() + File.separator +"downloads"
																				+ File.separator
																				+ QyesApp.curAccount
																				+ File.separator
																				+ "share"
																				+File.separator
																				+fileNum
																				;
														if(!new File(dir).exists()){
															if(new File(dir).mkdirs()){
																NewsCmtUtil.popupShareWindow(
																		dir + displayName, 
																		"file", fileNum, 
																		((NewsDetailActivity) activity).newsMap
																		.get("serverCode"),
																		activity,false);
															}
														}else{
														NewsCmtUtil.popupShareWindow(
																	dir + displayName, 
																	"file", fileNum, 
																	((NewsDetailActivity) activity).newsMap
																	.get("serverCode"),
																	activity,false);
														}
														
													}else if(new File(path).exists()){
														NewsCmtUtil.popupShareWindow(
																path, 
																"file", "", "",
																activity,false);
													}
												}
												return true;
											}
											return false;
										}
									});
								}else{
									// With no usable picture, the grid is hidden.
									gridview.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							Log.e(activity.getClass().toString(), e.getMessage());
							if(QyesApp.debug){
								Toast.makeText(
										activity,e.getMessage(),
										Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(
										activity,R.string.data_wrong,
										Toast.LENGTH_LONG).show();
							}
						}
					}// if component.equals("Images")
					else if (component.equals("Telephone")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);

						NewsCmtUtil.textViewOnLongClick(tv, activity);
						
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							tv.setText(Utils.formatPhoneNumber(value));
							// Here phone numbers are shown in orange rather than blue, and tapping
							// still asks for confirmation before ACTION_CALL.
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(
									Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									new AlertDialog.Builder(
											activity)
											.setTitle(
													activity.getResources()
															.getString(
																	R.string.call)
															+ ":"
															+ value)
											.setPositiveButton(
													activity.getResources()
															.getString(
																	R.string.ok),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ value));
															activity.startActivity(phoneIntent);
														}
													})
											.setNegativeButton(
													activity.getResources()
															.getString(
																	R.string.cancel),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).create().show();
									}
								});
						}

					} // if component.equals("Telephone")
					else if (component.equals("Location")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						if (QyesApp.american) {
							tvlayout.findViewById(R.id.display)
							.setLayoutParams(
									new LinearLayout.LayoutParams(
											new Float(
													activity.getResources()
															.getDimension(
																	R.dimen.textviewweidth_american))
													.intValue(), ViewGroup.LayoutParams.WRAP_CONTENT));
						}
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						final TextView tv = (TextView) tvlayout
								.findViewById(R.id.value);
						
						NewsCmtUtil.textViewOnLongClick(tv, activity);
						
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							String[] address = parseLocationValue(value);
							String locationValue = address[0];
							tv.setText(locationValue);
							tv.setTextColor(Color.parseColor("#ff9500"));
							tv.getPaint().setFlags(
									Paint.UNDERLINE_TEXT_FLAG);
							tv.setClickable(true);
							tv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (QyesApp.american) {
										Intent intent = new Intent(activity,
												LocateAddressActivity.class);
										intent.putExtra("address", value);
										activity.startActivity(intent);
									} else {
										Intent intent = new Intent(activity,
												AMapActivity.class);
										intent.putExtra("isShowMe", "Y");
										intent.putExtra("address", value);
										activity.startActivity(intent);
									}
								}
							});
						} // if value != null

					} // if component.equals("Location")
					else if (component.equals("Employee")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// options is required for Employee rows that have a value; matching
							// follows the code-hyphen-name rule used by the other renderers.
							JSONArray options = new JSONArray(
									jobj.getString("options"));
							for (int i = 0; i < options.length(); i++) {
								String option = options.getString(i);
								if (option.startsWith(value + "-")) {
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setText(option.substring(option.indexOf("-") + 1));
									((TextView) tvlayout
											.findViewById(R.id.value))
											.setTextColor(Color.parseColor("#222222"));
										NewsCmtUtil.textViewOnLongClick((TextView)tvlayout.findViewById(R.id.value), activity);
									break;
								}
							}
						}
					} // if component.equals("Employee")
					else if (component.equals("Percent")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value + "%");
							((TextView) tvlayout
									.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#222222"));
							NewsCmtUtil.textViewOnLongClick((TextView)tvlayout.findViewById(R.id.value), activity);
						}

					} // if component.equals("Percent")
					else if (component.equals("Switch")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							if (value.equals("1")) {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.yes);
							} else {
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(R.string.no);
							}
						}
					} // if component.equals("Switch")
					else if (component.equals("Product")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);

						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							// Product values need the separator and two parts; the first part is
							// shown and the full value is kept as the tag.
							if (value.contains("<=@=>")) {
								String[] ss = value.split("<=@=>");
								if(ss.length > 1){
									((TextView) tvlayout.findViewById(R.id.value)).setText(ss[0]);
									((TextView) tvlayout.findViewById(R.id.value)).setTag(value);
								((TextView) tvlayout.findViewById(R.id.value)).
											setTextColor(Color.parseColor("#222222"));
								}
							}
						}
					} // if component.equals("Product")
					else if (component.equals("Url")) {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						if (value != null && !"".equals(value.trim())
								&& !"null".equals(value)) {
							((TextView) tvlayout.findViewById(R.id.value))
									.getPaint()
									.setFlags(Paint.UNDERLINE_TEXT_FLAG);
							((TextView) tvlayout.findViewById(R.id.value))
									.setText(value);
							((TextView) tvlayout.findViewById(R.id.value))
									.setTextColor(Color.parseColor("#ff9500"));
							((TextView) tvlayout.findViewById(R.id.value))
									.setClickable(true);
									NewsCmtUtil.textViewOnLongClick((TextView)tvlayout.findViewById(R.id.value), activity);
						}
					} // if component.equals("Url")
					else {
						activity.getLayoutInflater();
						tvlayout = (LinearLayout) LayoutInflater
								.from(activity).inflate(R.layout.textview,
										null);
						((TextView) tvlayout.findViewById(R.id.display))
								.setText(display);
						
						// 查看更多正文
						if(st != null && "正文".equals(st)){
							
							// For a field whose caption equals the literal tested above, the text
							// becomes a see_all_article link that opens TuwenWebViewActivity with
							// the value as html_text and show_type 0.
							if(value != null && !"null".equals(value) && !"".equals(value)){
								((TextView) tvlayout.findViewById(R.id.value))
								.setText(R.string.see_all_article);
								((TextView) tvlayout.findViewById(R.id.value))
								.setTextColor(Color.parseColor("#0173d4"));
								tvlayout.setPadding(0, 7, 0, 7);
								tvlayout.setClickable(true);
								tvlayout.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent intent = new Intent(activity, TuwenWebViewActivity.class);
									intent.putExtra("show_type", 0);
									intent.putExtra("html_text", value);
									activity.startActivity(intent);
								}
							});
							}
						}else{
							// Other captions render the value as HTML, with newlines turned into
							// <br>.
							if (value != null && !"".equals(value.trim())
									&& !"null".equals(value)) {
								// 去掉表情后的内容
								String s = Utils.replaceEmotionalChars(value);
								if (s != null)
									s = s.replace("\n", "<br>");
								((TextView) tvlayout.findViewById(R.id.value))
										.setText(Html.fromHtml(s,
												Utils.createImageGetter(activity), null));
								NewsCmtUtil.textViewOnLongClick((TextView)tvlayout.findViewById(R.id.value), activity);
							}	
						}
						

					}

					tvlayout.setTag(id);
					
					((TextView) tvlayout.findViewById(R.id.display))
					.setTextColor(Color.parseColor("#222222"));
					
					detailLayout.addView(tvlayout);
					
					// Images rows get a 4-pixel right margin, which can only be set now because
					// the params exist only after addView.
					if(component.equals("Images")){
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvlayout.getLayoutParams();
						params.rightMargin = 4;
					}
					
					View underline = new View(activity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					// The divider colour has eight hex digits, read as alpha followed by red,
					// green and blue, so it is a slightly transparent light grey.
					underline.setBackgroundColor(Color.parseColor("#e4e4e4e4"));
					params.rightMargin = 10;
					underline.setLayoutParams(params);
					detailLayout.addView(underline);

				} else {
					// 表单信息非法

				} // value
			} // for

		} // else if
		
		
		
	}


}
