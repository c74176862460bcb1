/*
 * Shows an article in a WebView and, for article links, offers sharing to WeChat, Weibo, email,
 * text message and an in-app topic list through a popup menu. onCreate reads the launching Intent
 * and picks one of several display modes. Only the default URL mode registers the WeChat and Weibo
 * SDKs, and when the code and qyescode extras are both usable it builds the article address and
 * fills the popup. The popup's handlers read the activity fields url, title, coverUrl, summary,
 * width, height and api, which onCreate sets before share or operate can show the popup. The
 * static helpers getThumbbmp, shareWithWeixin and saveMessage4Shangquan take all their input as
 * parameters, and a Weibo result comes back through onNewIntent into onResponse.
 */
package com.daltavex.sns.activity.tuwen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.CreateShangquanActivity;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.wx.WXConstants;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示图文信息Activity
 */
@SuppressLint("DefaultLocale")
public class TuwenWebViewActivity extends DaltavexActivity implements IWeiboHandler.Response{
    /**
     * Log tag used by the static helpers and the background task as well as the activity.
     */
    private static final String TAG = "TuwenWebViewActivity";
    
    /**
     * Intent extra keys for the WeChat thumbnail size in pixels; onCreate falls back to 80dp
     * converted by Utils.dip2px for each.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    
    /** 查看图文用显示类型字段*/
    public static final String SHOW_TYPE = "show_type";
	/**
	 * Intent extra holding the HTML that the TEXT show type loads straight into the WebView; when
	 * it is absent nothing is loaded.
	 */
	public static final String HTML_TEXT = "html_text";
    /** 没有图片时，显示的文字，即html，用来显示如通知、公告的时候。 */
    public static final int TEXT = 0;
    /** 图文的地址，是个网址，分享时要放上网址。 */
    public static final int URL = 1;
    
    /**
     * Boolean Intent extra; when true the page loads the url extra, shows the TITLE extra as
     * heading and hides the operate button.
     */
    public static final String TUWEN_FOR_THING = "tuwen_for_thing";
    
    /**
     * Intent extra keys read by the default URL mode of onCreate; CODE and QYESCODE together form
     * the article address, and the others fill the header views and the share content.
     */
    public static final String QYESCODE = "qyescode";
    public static final String TITLE = "title";
	public static final String AUTHOR = "userName";
	public static final String CREATE_TIME = "createTime";
	public static final String CODE = "code";
	public static final String ARTICLE = "article";
	public static final String COVER_URL = "coverUrl";
	public static final String SUMMARY = "summary";
	
    /** 是否出现分享的图标*/
    public static final String SHOW_SHARE_POPUPWINDOW = "show_share_popupwindow";
	
	public static final String FROM = "fromActivity";
    
    /** 上一页面的class.toString的String值。*/
    private String from;
    private WebView webView;
    private Button operateBtn;
    
    /** 微信分享使用的参数*/
    private String url;
    public String title;
    public String coverUrl;
    private String summary;
    public String column;
    public String company;
    public String spId;
    private int width;
    private int height;
    public String article;
    
    /**
     * Stays null unless onCreate's URL mode found both code and qyescode usable; share and operate
     * then do nothing.
     */
    private PopupWindow popupWindow = null;
    
    public String scope = "friend";
    
    /**
     * Created by regToWX, passed to shareWithWeixin by the popup handlers, and released in
     * onDestroy.
     */
    private IWXAPI api = null;
    
    private boolean isThingTuwen = false;
    
    /**
     * Read from SHOW_SHARE_POPUPWINDOW with a default of true; false only hides the operate
     * button, and the popup is still built.
     */
    private boolean showSharePopupwindow = true;
    
    
    /**
	 * 注册到微信
	 */
	private void regToWX(Context ctx){
		// 按签名版本选择微信AppID
    	if ("shangtan" != null && "sjyj".equals("shangtan")) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_ALT",false);
        	api.registerApp("YOUR_WX_APP_ID_ALT");
		} else {
			// The created api is registered under the app id and kept in the field for the share
			// handlers until onDestroy unregisters it.
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        	api.registerApp("YOUR_WX_APP_ID");
		}
    }
	
	@Override
	protected void onDestroy() {
		// The api exists only when regToWX ran, which happens just in the default URL mode;
		// clearing the field afterwards keeps a second call from unregistering again.
		if (api != null) {
			api.unregisterApp();
			api = null;
		}
		super.onDestroy();
	}
	
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// When opened from the QR scanner the page is finished as soon as it leaves the
    	// foreground, so it is not kept in the back stack.
    	if(from!=null && from.equals(MipcaActivityCapture.class.toString())){
    		finish();
    	}
    }
    
    /**
     * HTML passed with the TEXT show type; stays empty in every other mode.
     */
    public String text = "";
    
    @SuppressLint({ "DefaultLocale", "UseValueOf", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        Intent intent = getIntent();
        // The help variant uses a different layout, chosen before any findViewById call so every
        // lookup below resolves against it.
        boolean fromHelpActivity = intent.getBooleanExtra("fromHelpActivity", false);
        if(fromHelpActivity){//只是帮助的图文，不需要分享
        	setContentView(R.layout.tuwen_webview2);
        }else{
            setContentView(R.layout.tuwen_webview);
        }
        webView = (WebView) findViewById(R.id.webview);
        
        // The modes are tested in a fixed order: scanner, help, thing article, organisation page,
        // then the default; the first match wins, so a help launch that also sets TUWEN_FOR_THING
        // still takes the help branch.
        from = getIntent().getStringExtra("from");
        isThingTuwen = getIntent().getBooleanExtra(TUWEN_FOR_THING, false);
        
	    // The scanned link loads into a WebView built here with JavaScript and a WebChromeClient,
	    // in place of the layout's own; R.id.layout must be the LinearLayout that holds it.
	    if(from!=null && from.equals(MipcaActivityCapture.class.toString())){//只是扫描二维码的图文，不需要分享
        	//用新建的webview替换老的webview
        	LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        	layout.removeView(webView);
        	webView = new WebView(this);
        	webView.getSettings().setJavaScriptEnabled(true);//支持javascript
    		webView.setWebChromeClient(new WebChromeClient());
        	layout.addView(webView);
        	
        	findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
        	
        	String url = getIntent().getStringExtra("url");
            webView.loadUrl(url);
        }else if(fromHelpActivity){//只是帮助的图文，不需要分享
        	findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
        	
        	String url = getIntent().getStringExtra("url");
        	((TextView)(findViewById(R.id.title))).setText(R.string.help_specification);
            webView.loadUrl(url);
        }else if(isThingTuwen){//不需要分享
        	findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
        	
        	String url = getIntent().getStringExtra("url");
        	((TextView)(findViewById(R.id.title))).setText(getIntent().getStringExtra(TITLE));
            webView.loadUrl(url);
        }else if(from!=null && from.equals(OrganizationActivity.class.toString())){//从组织页面进入，不需要分享
        	findViewById(R.id.operateBtn).setVisibility(View.INVISIBLE);
        	
        	String url = getIntent().getStringExtra("url");
            webView.loadUrl(url);
        }else{
        	operateBtn = (Button)findViewById(R.id.operateBtn);
        	// A missing SHOW_TYPE counts as URL, so callers must pass TEXT explicitly to show raw
        	// HTML.
        	int showType = getIntent().getIntExtra(SHOW_TYPE, URL);
        	if(showType == TEXT){
    			text = getIntent().getStringExtra(HTML_TEXT);
    			if (text != null) {
    				// The charset is given inside the MIME type because the encoding argument of
    				// loadData is passed as null.
    				webView.loadData(text, "text/html; charset=UTF-8", null);
    			}
    			operateBtn.setVisibility(View.INVISIBLE);
    		}else{
    			showSharePopupwindow = getIntent().getBooleanExtra(SHOW_SHARE_POPUPWINDOW, true);
    			if(!showSharePopupwindow){
    				operateBtn.setVisibility(View.INVISIBLE);
    			}
    			
    	    	// Registration happens even when the popup is hidden or never built, so api is set
    	    	// for the whole life of this mode.
    	    	regToWX(this);

    	    	title = getIntent().getStringExtra(TITLE);
    	    	coverUrl = getIntent().getStringExtra(COVER_URL);
    	    	summary = getIntent().getStringExtra(SUMMARY);
    	    	width = getIntent().getIntExtra(WIDTH, Utils.dip2px(this, 80));
    	    	height = getIntent().getIntExtra(HEIGHT, Utils.dip2px(this, 80));
    	    	final String qyescode = getIntent().getStringExtra(QYESCODE);
    	    	String author = getIntent().getStringExtra(AUTHOR);
    	    	String createTime = getIntent().getStringExtra(CREATE_TIME);
    	    	String code = getIntent().getStringExtra(CODE);
    	    	article = getIntent().getStringExtra(ARTICLE);

    			// Header fields are hidden when missing, blank or the literal string null; the
    			// same three-way test guards code and qyescode below.
    			if (title == null || "".equals(title.trim())
    					|| "null".equals(title)) {
    				findViewById(R.id.titleTextView).setVisibility(View.GONE);
    			} else {
    				((TextView)findViewById(R.id.titleTextView)).setText(title);
    			}
    			if (author == null || "".equals(author.trim())
    					|| "null".equals(author)) {
    				findViewById(R.id.usernameTextView).setVisibility(View.GONE);
    			} else {
    				((TextView)findViewById(R.id.usernameTextView)).setText(author);
    			}
    			if (createTime == null || "".equals(createTime.trim())
    					|| "null".equals(createTime)) {
    				findViewById(R.id.timeTextView).setVisibility(View.GONE);
    			} else {
    				((TextView)findViewById(R.id.timeTextView)).setText(createTime);
    			}
    			

    			// Without a usable code and qyescode nothing is loaded into the WebView and the
    			// popup is never built.
    			if(code!=null && !"".equals(code.trim()) && !"null".equals(code)){
    				if(qyescode!=null && !"".equals(qyescode.trim()) && !"null".equals(qyescode)){
    					// Worked cases: code MSG-SQ-AB12 gives c = ab12 and a /cas/ path; code
    					// NEWS-AB-12 keeps everything after the first dash, c = ab-12, and uses an
    					// /article/ path.
    					if (code.startsWith("MSG-SQ")) {// 图文消息：取最后一段作为code
    						String c = code.substring(code.lastIndexOf("-") + 1).toLowerCase();// 获取code
    						// The account and token travel in the query string; every action that
    						// sends the link strips the query first, through stripQuery or inside
    						// shareWithWeixin, so shared links carry only the path.
    						url = WebsiteServiceInvoker.getWebsiteServerURL()
    								+ "/cas/" + qyescode + "/" + c + "?_u="
    								+ QyesApp.curAccount + "&_mt="
    								+ QyesApp.token;
    					} else {// 其他消息：去掉第一段前缀作为code
    						String c = code.substring(code.indexOf("-") + 1)
    								.toLowerCase();// 获取code
    						url = WebsiteServiceInvoker.getWebsiteServerURL()
    								+ "/article/" + qyescode + "/" + c + "?_u="
    								+ QyesApp.curAccount + "&_mt="
    								+ QyesApp.token;
    					}
    					webView.loadUrl(url);
    					
    	                popupWindow = new PopupWindow(this);
    	                
    					// This local shadows the width field, which is why the share handlers
    					// below reach the thumbnail width through TuwenWebViewActivity.this.width.
    					int width  = new Float(getResources().getDimension(R.dimen.flipper_height)).intValue();
    					popupWindow.setWidth(width);// 设置宽度
    					popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
    					popupWindow.setFocusable(true);// 设置焦点  
    					popupWindow.setOutsideTouchable(true);
    	                // 设置允许在外点击消失  
    	                popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
    	                
    	                // One shared popup layout is repurposed here: its views are relabelled and
    	                // shown or hidden per entry, and each handler dismisses the popup before
    	                // acting.
    	                LinearLayout popupWindowLayout = (LinearLayout) this.getLayoutInflater().inflate(
    	                        R.layout.bizcard_showmore_popup, null);
    	                TextView toWeixinTextView = (TextView) popupWindowLayout.findViewById(R.id.favorite_textview);
    	                toWeixinTextView.setText(R.string.share_with_weixin);
    	                toWeixinTextView.setOnClickListener(new View.OnClickListener() {

    	                    @Override
    	                    public void onClick(View v) {
    	                    	popupWindow.dismiss();
    	                        // Sends to a WeChat chat; the timeline handler below differs only
    	                        // in the scene constant.
    	                        shareWithWeixin(TuwenWebViewActivity.this, url, title, coverUrl, summary, TuwenWebViewActivity.this.width, height, api, SendMessageToWX.Req.WXSceneSession);
    	                    }
    	                });
    	        		popupWindowLayout.findViewById(R.id.timeline_seprate_line).setVisibility(View.VISIBLE);
    	        		popupWindowLayout.findViewById(R.id.shareWithTimeLine).setVisibility(View.VISIBLE);
    	        		popupWindowLayout.findViewById(R.id.shareWithTimeLine).setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	popupWindow.dismiss();
    	                    	shareWithWeixin(TuwenWebViewActivity.this, url, title, coverUrl, summary, TuwenWebViewActivity.this.width, height, api, SendMessageToWX.Req.WXSceneTimeline);
    	                    }
    	                });
    	                TextView toHuatiTextView = (TextView) popupWindowLayout.findViewById(R.id.editTextView);
    	                toHuatiTextView.setText(R.string.share_with_huati);
    	                // After a network check, opens NewsList4TuwenActivity with the qyescode
    	                // and article extras.
    	                toHuatiTextView.setOnClickListener(new View.OnClickListener() {

    	                    @Override
    	                    public void onClick(View v) {
    	                        popupWindow.dismiss();
    	    	            	if(!Utils.networkAvailable(TuwenWebViewActivity.this)){
    	    	                	Toast.makeText(TuwenWebViewActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
    	    	                }else{
    	    	                	Intent intent = new Intent(TuwenWebViewActivity.this, NewsList4TuwenActivity.class);
    	    	                	intent.putExtra("qyescode", qyescode);
    	    	                	intent.putExtra("article", article);
    	    	                	startActivity(intent);
    	    	                }
    	                    }
    	                });
    	                
    	                TextView toGuangchangTextView = (TextView) popupWindowLayout.findViewById(R.id.talk_records_textview);
    	                // This entry is hidden together with its separator, yet keeps a handler
    	                // that opens the scope chooser after a network check.
    	                toGuangchangTextView.setVisibility(View.GONE);
    	                popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
    	                toGuangchangTextView.setOnClickListener(new View.OnClickListener() {

    	                    @Override
    	                    public void onClick(View v) {
    	                        popupWindow.dismiss();
    	    	            	if(!Utils.networkAvailable(TuwenWebViewActivity.this)){
    	    	                	Toast.makeText(TuwenWebViewActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
    	    	                }else{
    	    	                	CreateShangquanActivity.popupChooseScopeDialog(TuwenWebViewActivity.this);
    	    	                }
    	                    }
    	                });
    	                
    	                TextView sendEmailTextView = (TextView) popupWindowLayout.findViewById(R.id.setMemoTextView);
    	                sendEmailTextView.setText(R.string.send_email);
    	        		popupWindowLayout.findViewById(R.id.memo_seprate_line).setVisibility(View.VISIBLE);
    	        		sendEmailTextView.setVisibility(View.VISIBLE);
    	        		sendEmailTextView.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	popupWindow.dismiss();
    	                    	// The mail body is a label followed by the link without its query
    	                    	// part, and the article title is passed as well.
    	                    	NewsCmtUtil.sendEmail("图文链接："+ stripQuery(url), TuwenWebViewActivity.this, title);
    	                    }
    	                });
    	        		
    	        		
    	                TextView sendMsgTextView = (TextView) popupWindowLayout.findViewById(R.id.sendMsgTextView);
    	        		popupWindowLayout.findViewById(R.id.msg_seprate_line).setVisibility(View.VISIBLE);
    	        		sendMsgTextView.setVisibility(View.VISIBLE);
    	        		sendMsgTextView.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	popupWindow.dismiss();
    	                    	NewsCmtUtil.sendMessage("图文链接："+ stripQuery(url), TuwenWebViewActivity.this);
    	                    }
    	                });
    	        		
    	                /** 分享到微博 */
    	               TextView shareWithWeiboTextView = (TextView) popupWindowLayout.findViewById(R.id.shareWithWeiboTextView);
    	        		popupWindowLayout.findViewById(R.id.weibo_seprate_line).setVisibility(View.VISIBLE);
    	        		shareWithWeiboTextView.setVisibility(View.VISIBLE);
    	        		shareWithWeiboTextView.setOnClickListener(new View.OnClickListener() {
    	                    @Override
    	                    public void onClick(View v) {
    	                    	popupWindow.dismiss();
    	                    	// The Weibo path depends on isInstalledWeibo and the SDK object
    	                    	// set further down in onCreate, which finishes before any click
    	                    	// can arrive.
    	                    	shareWithWeibo(coverUrl, title, summary, stripQuery(url));
    	                    }
    	                });
    	        		
    	        		
    	                popupWindow.setContentView(popupWindowLayout);
    				}
    			}
		
    			/**分享到微博 初始化  */
    			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
    			// Installation is read once here; shareWithWeibo relies on this flag but asks the
    			// SDK again for the supported API level.
    			isInstalledWeibo = mWeiboShareAPI.isWeiboAppInstalled();// 判断是否已经安装微博
    			supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
    			mWeiboShareAPI.registerApp();// 将应用注册到微博客户端
    			
    			// When the activity is re-created, the launching Intent is handed to the SDK so a
    			// pending Weibo result reaches onResponse.
    			if (savedInstanceState != null) {
    				mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    			}
    	    	
    		}
        }
    }
    
    /**
     * Gets a width by height thumbnail of the cover image and hands it to the listener, or null
     * when coverUrl is missing, blank or the string null, when the file name would resolve outside
     * the app directory, or when the download fails. A cached bitmap is scaled and delivered
     * during the call; otherwise the image is downloaded into the app directory, decoded, scaled
     * and the temporary file deleted. Exceptions thrown here are only logged, and the listener is
     * not called in that case.
     */
    public static void getThumbbmp(String coverUrl, final Context ctx, final int width, final int height, final OnObtainedThumbmpListener listener){
        try {
			if(coverUrl!=null && !"".equals(coverUrl.trim()) && !"null".equals(coverUrl)){
			    // The two size arguments come to 2 MiB and 20 MiB; the cache lookup is keyed by
			    // the cover URL.
			    FinalBitmap fb = FinalBitmap.create(ctx, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
				Bitmap bmp = fb.getBitmapFromCache(coverUrl);// 先从缓存中取图片
				if(bmp != null){
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
					listener.onObtainedThumbmp(thumbBmp);
				}else{
					FinalHttp fh = new FinalHttp();
					// The file name is the last path segment, so a cover URL ending in /img/p1.jpg
					// is saved as p1.jpg in the app directory.
					String filename = coverUrl.substring(coverUrl.lastIndexOf("/")+1);
					final String tempFilePath = QyesApp.getAppDir() + File.separator + filename;
					File appDir = new File(String.valueOf(QyesApp.getAppDir())).getCanonicalFile();
					// Canonical paths are compared so that a name such as .. cannot place the file
					// outside the app directory; such a name yields null without any download.
					if (!appDir.equals(new File(tempFilePath).getCanonicalFile().getParentFile())) {
						listener.onObtainedThumbmp(null);
						return;
					}
					
					fh.download(coverUrl, tempFilePath, new AjaxCallBack(){
						ProgressDialog pDialog = new ProgressDialog(ctx);

						@Override
						public void onStart() {
							super.onStart();
							pDialog.setMessage(ctx.getResources().getString(R.string.loging) + "...");
							pDialog.setCancelable(false);
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							pDialog.dismiss();
							
							Bitmap bm = Utils.loadImageOptimize(tempFilePath);
						    final Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, width, height, true);
						    listener.onObtainedThumbmp(thumbBmp);
							bm.recycle();
							
							// The downloaded file is only temporary; after this the thumbnail
							// exists only in memory.
							new File(tempFilePath).delete();
						}
						
						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							pDialog.dismiss();
							// On failure the listener still receives null, so a share waiting on
							// the thumbnail goes ahead without one.
							listener.onObtainedThumbmp(null);
							new File(tempFilePath).delete();
							Toast.makeText(ctx, strMsg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}else{
				listener.onObtainedThumbmp(null);
			}
        } catch (Exception e) {
			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
			}
		}
    }
    
    /**
     * 分享图文链接到微信，链接中的参数部分会被去掉。
     */
    public static void shareWithWeixin(final Context ctx, String uriWithInfo, final String title, final String coverUrl,final String summary,
			final int width, final int height, final IWXAPI api,final int scene) {
		// Checks run in order, client installed and supported, then network; each failure shows a
		// toast and sends nothing.
		if(!WXConstants.isWXAppInstalledAndSupported(api)){
        	Toast.makeText(ctx, ctx.getResources().getString(R.string.weixin_uninstall), Toast.LENGTH_SHORT).show();
		}else if(!Utils.networkAvailable(ctx)){
            Toast.makeText(ctx, ctx.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
        }else{
	    	final WXWebpageObject webpage = new WXWebpageObject();
			// uriWithInfo must not be null; for example .../article/q1/ab?_u=acc&_mt=tok becomes
			// .../article/q1/ab, so the account and token never reach WeChat.
			if(uriWithInfo.contains("?")){
				uriWithInfo = uriWithInfo.substring(0, uriWithInfo.indexOf("?"));
			}
			webpage.webpageUrl = uriWithInfo;
			final WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = summary;
			
			// Unlike getThumbbmp this test does not trim, so a blank coverUrl still takes this
			// branch; getThumbbmp then reports null and the message goes out without a thumbnail.
			if(coverUrl!=null && !"".equals(coverUrl) && !"null".equals(coverUrl) ){
				getThumbbmp(coverUrl, ctx, width, height, new OnObtainedThumbmpListener() {
					@Override
					public void onObtainedThumbmp(Bitmap thumbBmp) {
						if(thumbBmp != null){
							msg.setThumbImage(thumbBmp);
						}
						
						final SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = String.valueOf(System.currentTimeMillis());
						req.message = msg;
						req.scene = scene;
						
						// Sent from the listener, which for a download runs when the download
						// callback fires, after shareWithWeixin has already returned.
						api.sendReq(req);
					}
				});
				// 请求在取得缩略图的回调中发送
				return;
			}else if(summary!=null && !"".equals(summary) && !"null".equals(summary) ){
				//有摘要时使用默认的链接图片作为缩略图
				Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.link_large);
				// With no cover but a summary, the bundled link image is scaled to width by height
				// and the decoded original is recycled.
				final Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
				bmp.recycle();
				msg.setThumbImage(thumbBmp);
			}
			
			// Reached without a thumbnail when neither coverUrl nor summary is usable, and with
			// the default image when only summary is.
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			api.sendReq(req);
        }
	}
    
    /**
     * 分享到商圈
     * @param ctx
     * @param scope 要分享的商圈的qyescode
     * @param spId 要分享的商圈下的topicId
     */
    public static void saveMessage4Shangquan(final Context ctx, final String scope, final String spId, final String article, final String summary, final String companyName, final String spName) {
        // ctx must be able to host a ProgressDialog, since onPreExecute shows one on it.
        if(!Utils.networkAvailable(ctx)){
            Toast.makeText(ctx, ctx.getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
        }else{
        	new AsyncTask<Void, Integer, String>() {
            	
            	private ProgressDialog dialog;
            	
            	@Override
            	protected void onPreExecute() {
            		dialog = new ProgressDialog(ctx);
            		dialog.setMessage(ctx.getResources().getString(R.string.waiting));
            		dialog.setCancelable(false);
            		dialog.show();
            	}
            	
            	@Override
                protected String doInBackground(Void... params) {
            		try {
    					// Posts a new message of type 5 with scope as both target and sender, spId
    					// as both columnsCode and spId, and the summary as title.
    					Map<String, Object> datas = new HashMap<String, Object>();
    					datas.put("messageContent", "");
    					datas.put("sendType", "new");
    					datas.put("tQyescode", scope);
    					datas.put("location", "");
    					datas.put("alarm", new JSONArray().toString());
    					datas.put("fromQyescode", scope);
    					datas.put("messageType", "5");
    					datas.put("user", QyesApp.employeeName);
    					datas.put("columnsCode", spId);
    					datas.put("spId",spId);
    					datas.put("receiverInfo", new JSONArray().toString());
    					datas.put("fromType", "1");
    					datas.put("title", summary);
    					datas.put("modifyTimestamp", "0");
    					datas.put("formModifyTime", "0");
    					datas.put("article", article);
    					datas.put("attachmentInfo", "");
    					// The third argument is the fromQyescode value, which equals scope.
    					HttpResponse httpResponse = ApplicationServiceInvoker.requestSnsWithRetry("saveMessage", datas, datas.get("fromQyescode").toString());
    					if(HttpUtil.isAvaliable(httpResponse)){
    						String result = EntityUtils.toString(httpResponse.getEntity());
    						JSONObject jobj = new JSONObject(result);
    						// Success requires result to be the string true; content.mobileContent
    						// is itself a JSON string and is parsed a second time to read
    						// topicdataid and formModifyTime.
    						if ("true".equals(jobj.getString("result"))) {
    							JSONObject contentJson = jobj.getJSONObject("content");
    							JSONObject mobileContentJobj = new JSONObject(contentJson.getString("mobileContent"));
    							String formId = mobileContentJobj.getString("topicdataid");
    							
    							// Builds the local copy of the new message for MsgService, mixing
    							// server values (modifyTimestamp, formModifyTime, formId) with the
    							// caller's arguments and the current time.
    							Map<String, String> msgMap = new HashMap<String, String>();
    							msgMap.put("receiverInfo", new JSONArray().toString());
    							msgMap.put("cpcode", scope);
    							msgMap.put("fromType", "1");
    							msgMap.put("fid", "");
    							msgMap.put("title", summary);
    							msgMap.put("location", "");
    							msgMap.put("modifyTimestamp", contentJson.getString("modifyTimestamp"));
    							msgMap.put("formModifyTime", mobileContentJobj.getString("formModifyTime"));
    							msgMap.put("formId", formId);
    							msgMap.put("alarm", new JSONArray().toString());
    							msgMap.put("status","normal");
    							msgMap.put("lock", "false");
    							msgMap.put("companyName",companyName);
    							msgMap.put("mobileSummary", spName);
    							msgMap.put("createTime",String.valueOf(System.currentTimeMillis()));
    							msgMap.put("username",QyesApp.employeeName);
    							msgMap.put("summary",summary);
    							msgMap.put("content", new JSONArray().toString());
    							msgMap.put("createUser", QyesApp.curAccount);
    							msgMap.put("favorite", "false");
    							
    							JSONArray fileArray = contentJson.getJSONArray("messageFiles");
    							JSONArray array = new JSONArray();
    							StringBuilder sb = new StringBuilder();
    							// Each attachment loses its fileManagerUrl before being stored;
    							// ids are joined, so ids 7 and 9 build ,7,9 and become 7,9 once
    							// the leading comma is cut, while no files leave fileids empty.
    							for(int n=0; n<fileArray.length(); n++){
    								JSONObject job = fileArray.getJSONObject(n);
    								sb.append("," + job.getString("id"));
    								job.remove("fileManagerUrl");
    								array.put(job);
    							}
    							msgMap.put("attachment", array.toString());
    	    					String str = "";
    							if(sb.length() > 1){
    	    						str = sb.substring(1);
    	    					}
    	    					msgMap.put("fileids", str);
    	    					
    	    					MsgService msgService = new MsgService(ctx);
    	    					msgService.saveMsg(msgMap);
    	    					// null tells onPostExecute that the save succeeded.
    	    					return null;
    						}else if("10.105".equals(jobj.get("msg"))){
	    						return ctx.getResources().getString(R.string.not_authority);
    						}
    					}
    				} catch (ClientProtocolException e) {
    					Log.e(TAG, e.getMessage());
    				} catch (ParseException e) {
    					Log.e(TAG, e.getMessage());
    				} catch (IOException e) {
    					Log.e(TAG, e.getMessage());
    				} catch (JSONException e) {
    					Log.e(TAG, e.getMessage());
    				} catch (Exception e) {
    					if(e != null && e.getMessage() != null){
    						Log.e(TAG, e.getMessage());
    					}
            		}
    				// Every path except the two returns above ends here, including a response that
    				// HttpUtil.isAvaliable rejects.
    				return ctx.getResources().getString(R.string.failed);
            	}

    			@Override
    			protected void onPostExecute(String result) {
    				// Runs on the UI thread: a non-null result is shown as the error text, null as
    				// the success message.
    				dialog.dismiss();
    				if(result != null){
    					Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
    				}else{
    					Toast.makeText(ctx, R.string.publish_successfully, Toast.LENGTH_SHORT).show();
    				}
    			}
            }.execute();
        }
	}
    
    /**
     * Callback used by getThumbbmp; the argument may be null, and for a download it arrives from
     * the download callback instead of during the call.
     */
    public static interface OnObtainedThumbmpListener{
    	public void onObtainedThumbmp(Bitmap thumbBmp);
    }

	/**
	 * share and operate show the same popup under operateBtn; both operateBtn and popupWindow are
	 * assigned only in the default mode, and the null check covers every other mode.
	 */
	public void share(View target){
        if (popupWindow != null) {
            popupWindow.showAsDropDown(operateBtn, 0, 0);
        }
    }
    
    public void seeOriginalArticle(View target){
    }

	public void operate(View target){
        if (popupWindow != null) {
            popupWindow.showAsDropDown(operateBtn, 0, 0);
        }
    }

	/** 微博分享相关start*/
	
	/** 分享图文：将应用注册到微博客户端  */
	private IWeiboShareAPI  mWeiboShareAPI;
	
	/** 获得当前微博APP的版本支持  */
	private int supportApiLevel;
	
	/**
	 * Set once in onCreate; when false, shareWithWeibo shows a toast and sends nothing.
	 */
	private boolean isInstalledWeibo;
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only codes 0, 1 and 2 produce a toast; any other code is ignored.
		switch (baseResp.errCode) {
        case 0:// 成功
            Toast.makeText(this, R.string.share_successfully, Toast.LENGTH_LONG).show();
            break;
        case 1:// 取消
            Toast.makeText(this, R.string.cancel_share, Toast.LENGTH_LONG).show();
            break;
        case 2:// 失败
            Toast.makeText(this, 
                    getString(R.string.share_unsuccessfully) + "Error Message: " + baseResp.errMsg, 
                    Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
	}
	
	
	/**
	 * Cuts at the first question mark, so a/b?x=1?y=2 gives a/b; null and strings without a query
	 * return unchanged.
	 */
	private static String stripQuery(String u){
		if(u != null && u.contains("?")){
			return u.substring(0, u.indexOf("?"));
		}
		return u;
	}
	
	public void shareWithWeibo(String coverUrl,String title,String summary,String url){
		if(isInstalledWeibo){
			if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
				// Clients reporting API level 10351 or higher get the multi-message request with
				// title text plus webpage (type 1); lower levels get the single webpage message
				// (type 2).
				if(mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351){
					sendRequestToWeibo(coverUrl, title, summary, 1, url);
				}else{
					sendRequestToWeibo(coverUrl, title, summary, 2, url);
				}
			} else {
			    Toast.makeText(this, R.string.weibosdk_demo_not_support_api_hint, Toast.LENGTH_SHORT).show();
		    }
		}else{
			Toast.makeText(this, R.string.no_weibo_client, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sendRequestToWeibo(String coverUrl,final String title,final String description_supplied,final int type, final String url ){
		// The thumbnail is square, sized in pixels from the textviewweidth_american dimension.
		int size = new Float(getResources().getDimension(R.dimen.textviewweidth_american)).intValue();
		getThumbbmp(coverUrl, this, size, size, new OnObtainedThumbmpListener() {
			@Override
			public void onObtainedThumbmp(Bitmap bm) {
				TextObject textObject = null;
				WebpageObject webPageObject = new WebpageObject();
				webPageObject.identify = Utility.generateGUID();
				webPageObject.title = title;
				// The description falls back to the title when the supplied one is null, blank or
				// the string null.
				String description = (description_supplied == null || "".equals(description_supplied.trim())
						|| "null".equals(description_supplied)) ? title : description_supplied;
				webPageObject.description = description;
				if(bm!=null){
					webPageObject.setThumbImage(bm);
				}else{
					// A null thumbnail, from a missing cover or a failed download, is replaced by
					// the bundled link image.
					bm = BitmapFactory.decodeResource(getResources(), R.drawable.link_large);
					webPageObject.setThumbImage(bm);
				}
				webPageObject.actionUrl = url;
				
		        if(type == 1){
			        // 1. 初始化微博的分享消息
			        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			        // 设置微博文字
			        textObject = new TextObject();
			        textObject.text = title;
			        
			        weiboMessage.textObject = textObject;
		            weiboMessage.mediaObject = webPageObject;
		        	
					// 2. 初始化从第三方到微博的消息请求
				    SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
					// 用transaction唯一标识一个请求
				    request.transaction = String.valueOf(System.currentTimeMillis());
				    request.multiMessage = weiboMessage;
					// 3. 发送请求消息到微博，唤起微博分享界面
				    mWeiboShareAPI.sendRequest(TuwenWebViewActivity.this, request);
		        }else{
		        	// 1. 初始化微博的分享消息
			        WeiboMessage weiboMessage_two = new WeiboMessage();
			        weiboMessage_two.mediaObject = webPageObject;
			        // 2. 初始化从第三方到微博的消息请求
			        SendMessageToWeiboRequest request_two = new SendMessageToWeiboRequest();
			        // 用transaction唯一标识一个请求
			        request_two.transaction = String.valueOf(System.currentTimeMillis());
			        request_two.message = weiboMessage_two;
			        // 3. 发送请求消息到微博，唤起微博分享界面
			        mWeiboShareAPI.sendRequest(TuwenWebViewActivity.this, request_two);
		        }
		        // The bitmap, downloaded or the bundled fallback, is recycled only after the
		        // request has been handed to the SDK.
		        if(bm!=null&&!bm.isRecycled()){
		        	bm.recycle();
		        }
		        
			}
		});
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes a Weibo result that arrives as a new Intent to onResponse; mWeiboShareAPI is
        // created only in the default mode of onCreate.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
	/** 微博分享相关end   */
}
