/*
 * Shows a transparent dialog of quick-create shortcuts over the host activity, sends each tap to a
 * note, contact, chat or card screen, and then dismisses itself. onCreateView wires the fixed
 * buttons. getMenuList then makes sure the menu configuration is loaded, possibly on a background
 * thread. initForm turns the shared QyesApp.formList into rows inside form_container. When that
 * list stays empty, initForm falls back to role-specific doctor, patient and assistant buttons,
 * which hide the default ones. quickClickHandler connects most shortcuts to CreateNoteActivity
 * with an optional source code and company code.
 */
package com.daltavex.sns.weisha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardAddActivity;
import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangquanActivity;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 添加窗口--微沙
 * 
 */

public class AddFragment extends DialogFragment{

    /**
     * Host activity, used as the Context for every intent, preference read and inflation, and the
     * target of the publish callbacks; reassigned in onAttach.
     */
    private Activity ac;
    /**
     * Passed unchanged to BizcardAddActivity as the "flag" extra.
     */
    private String flag;
    /**
     * Holds the rows built from QyesApp.formList; it is cleared before each rebuild.
     */
    private LinearLayout form_container;

	/**
	 * Used by the system when it recreates the fragment; ac comes back in onAttach and flag from
	 * the arguments.
	 */
	public AddFragment(){
	}

	/**
	 * flag also goes into the arguments bundle because onAttach reads it back from there, and that
	 * bundle survives the system recreating the fragment.
	 */
	public AddFragment(Activity ac,String flag){
		this.ac=ac;
		this.flag=flag;
		Bundle args = new Bundle();
		args.putString("flag", flag);
		setArguments(args);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ac = activity;
		// Needs an arguments bundle, which only the two-argument constructor sets; both fields are
		// reassigned on every attach.
		flag = getArguments().getString("flag");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root.
        final View view = inflater.inflate(R.layout.weisha_float_add, null);		
		// ColorDrawable(0) is fully transparent, so only the layout's own background shows instead
		// of the default dialog frame.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); 
        form_container=(LinearLayout)view.findViewById(R.id.form_container);

		view.findViewById(R.id.img_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddFragment.this.dismiss();
			}
		});

		view.findViewById(R.id.st_need_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac, CreateNoteActivity.class);
				// Gives CreateNoteActivity the fully qualified name of the activity the note
				// belongs to.
				intent.putExtra("activity", ShangquanActivity.class.getName());
				startActivity(intent);			
				AddFragment.this.dismiss();
			}
		});

		view.findViewById(R.id.st_public_id).setOnClickListener(new View.OnClickListener() {

            // Only ShangquanActivity and NewsActivity hosts handle publishing; under any other
            // host the tap does nothing and the dialog stays open.
            @Override
            public void onClick(View v) {
                // 发布所有类型商情
                if (ac instanceof ShangquanActivity) {
                    ((ShangquanActivity) ac).add(v);
                    AddFragment.this.dismiss();
                } else if (ac instanceof NewsActivity) {
                    ((NewsActivity) ac).addShangquan(v);
                    AddFragment.this.dismiss();
                }
            }
        });
        
        // In WeiSha mode the label gets the work text and is then removed from the layout with
        // GONE.
        if (QyesApp.isWeiSha()) {
            TextView textView = (TextView) view.findViewById(R.id.new_thing_txt_id);
            textView.setText(R.string.ws_new_thing_work);
        
            view.findViewById(R.id.new_thing_txt_id).setVisibility(View.GONE);
        }
		
		view.findViewById(R.id.st_chat_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac,CreateNoteActivity.class);
				startActivity(intent);
				AddFragment.this.dismiss();
			}
		});

		view.findViewById(R.id.st_friend_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ac, BizcardAddActivity.class);
                intent.putExtra("flag", flag);
                startActivity(intent);
                AddFragment.this.dismiss();
            }
        });

		view.findViewById(R.id.st_org_id).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent intent = new Intent(ac, SearchOrgActivity.class);
		        startActivity(intent);
		        AddFragment.this.dismiss();
		    }
		});
		
		view.findViewById(R.id.st_talk_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // WeiSha opens note creation preset to source code "st_form001"; otherwise the
			    // card list opens flagged as started for a chat.
			    if(QyesApp.isWeiSha()){
			        Intent intent = new Intent(ac,CreateNoteActivity.class);
	                intent.putExtra("source_code", "st_form001");
	                startActivity(intent);
			    }else{
		            Intent intent = new Intent(ac, BusinessCardActivity.class);
		            intent.putExtra(BusinessCardActivity.fromToChat, true);
		            startActivity(intent);
			    }
				AddFragment.this.dismiss();
			}
		});
		// The owner company is fetched only while QyesApp.ownerCompany is still null, the app is
		// in DlkHeart mode and a main company exists; building the menu waits until that request
		// ends.
		if(QyesApp.ownerCompany==null && QyesApp.isDlkHeart()&&QyesApp.mainCompany!=null ){//大楼客
			 new AsyncTask<Void, Void, String>() {
		            @Override
		            protected String doInBackground(Void... params) {
		                try {
		                    HttpResponse response = WebsiteServiceInvoker
		                            .getOwnerCompany();
		                    // The body must be JSON whose "result" is the string "true" before
		                    // "content" is stored; bad JSON, a missing field or a network error is
		                    // printed and swallowed, and ownerCompany stays null.
		                    if (HttpUtil.isAvaliable(response)) {
		                        String resulttt = EntityUtils.toString(response
		                                .getEntity());
		                        JSONObject obj = new JSONObject(resulttt);
		                        if(obj.getString("result").equals("true")){
		                            QyesApp.ownerCompany = obj.getString("content");
		                        }
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		                return null;
		            }
		            @Override
		            protected void onPostExecute(String result) {
		                super.onPostExecute(result);
		                // Runs on the main thread whether or not the fetch succeeded, so the menu
		                // is always built.
		                getMenuList(view);
		            };
		        }.execute();
		}else{
			getMenuList(view);
		}
        return view;
    }
	
	
	/**
	 * 加载菜单配置
	 */
	protected void getMenuList(final View view) {
		// Cached menu configuration; an empty value means it has not been loaded yet.
		String tabMenuList = ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("tabMenuList", "");
		if(tabMenuList==null||tabMenuList.equals("")){
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
				}

				@Override
				protected String doInBackground(Void... params) {
					// On a worker thread: calls getAppConfig, rereads the preference and applies
					// it with setAppConfig before initForm runs.
					QyesApp.getAppConfig(ac);
					String tabMenuList = ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("tabMenuList", "");
					QyesApp.setAppConfig(tabMenuList,ac);
					return null;
				}

				@Override
				protected void onPostExecute(String error) {
					super.onPostExecute(error);
					// doInBackground always returns null, so initForm always runs when the task
					// finishes.
					if (error == null) {
						initForm(view);
					}
				}
			};
			task.execute();
		}else{
			// Cached case: applies the configuration and builds the form right away on the calling
			// thread.
			QyesApp.setAppConfig(tabMenuList,ac);
			initForm(view);
		}	
	}
	private void initForm(View view){
		
		// Second try for an empty shared list: reapply the cached preference if it has any
		// content.
		if(QyesApp.formList.size()==0){
			//工作表单
			String tabMenuList = ac.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString("tabMenuList", "");
			if(tabMenuList!=null&&!tabMenuList.equals("")){
				QyesApp.setAppConfig(tabMenuList,ac);
			}
		}
		if(QyesApp.formList.size()>0){
			// Sorts the shared list in place, so the new order persists for later openings.
			Collections.sort(QyesApp.formList, new Comparator<Map<String,String>>(){
				@Override
				public int compare(Map<String, String> lhs,
						Map<String, String> rhs) {
					// rhs minus lhs gives descending order: compare with lhs index 1 and rhs index
					// 3 returns 3 − 1 = 2, which puts 1 after 3. Each entry needs a numeric
					// "index", or Integer.valueOf throws.
					int num = Integer.valueOf(rhs.get("index")).intValue() -Integer.valueOf(lhs.get("index")).intValue();
					return num;
				}
			});
			// Prevents duplicate rows when initForm runs again on the same view.
			form_container.removeAllViews();
			LinearLayout subView;
			for(int i=0;i<QyesApp.formList.size();i++){
				subView = (LinearLayout)ac.getLayoutInflater().inflate(R.layout.form_item, null);
				final Map<String,String> map = QyesApp.formList.get(i);
				// "loc" supplies both the title and the subtitle of the row.
				String content = map.get("loc");
				final String type = map.get("type");
				final String qyescode = map.get("qyescode");
				final String sourceCode = map.get("sourceCode");
				String image = map.get("image");
				ImageView menu_item_img = (ImageView)subView.findViewById(R.id.img);// menu的图标
				// The icon path is the website server URL, then "/app_imgs/", then the entry's
				// "image" name.
				String imgUrl=WebsiteServiceInvoker.getWebsiteServerURL() + "/app_imgs/"+image;
				// Cached in memory and on disk, decoded with integer subsampling and RGB_565,
				// which uses two bytes per pixel instead of the four of ARGB_8888.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.build();
				ImageLoader.getInstance().displayImage(imgUrl, menu_item_img, options);
				((TextView)subView.findViewById(R.id.text1)).setText(content);
				((TextView)subView.findViewById(R.id.text2)).setText(content);
				
				// The row type picks the action: "chats" opens a chat, "contacts" the card list,
				// "custom_publish" a buy or offer note, and anything else, null included, a plain
				// note screen.
				if(type!=null&&type.equals("chats")){
					final String loginId = map.get("loginId");
					final Map<String,String> chatmMap=new HashMap<String,String>();
					chatmMap.put("loginId", loginId);
					chatmMap.put("qyescode", map.get("qyescode"));
					chatmMap.put("name", map.get("name"));
					subView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
	                        // Dismisses first; the chat task is given the activity, not this
	                        // fragment, so it still runs after the dialog is gone.
	                        fragmentDismiss();
							ToChatAsyncTask chat=new ToChatAsyncTask(ac,chatmMap);
							chat.execute();
						}
					});
					form_container.addView(subView);
				}else if(type!=null&&type.equals("contacts")){
					subView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						    fragmentDismiss();
							Intent intent = new Intent(ac,BusinessCardActivity.class);
							// Started through the host activity rather than the fragment.
							ac.startActivity(intent);
						}
					});
					form_container.addView(subView);
				}else if(type!=null&&type.equals("custom_publish")){
					final TextView tv=(TextView)subView.findViewById(R.id.text2);//menu的副标题
					subView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ac,CreateNoteActivity.class);
							// The subtitle holds the "loc" text, so the extra is "QIUGOU" only
							// when loc reads exactly "求购"; any other text yields "WOYOUHUO".
							if(tv.getText().equals("求购")){
								intent.putExtra("QIUGOU", "QIUGOU");
							}else{
								intent.putExtra("QIUGOU", "WOYOUHUO");
							}
							intent.putExtra("custom_qyescode", qyescode);
							intent.putExtra("source_code", sourceCode);
							intent.putExtra("come_from_shangquan", true);
							startActivity(intent);
							AddFragment.this.dismiss();
						}
					});
					form_container.addView(subView);
				}else{
					// "more" rows open note creation without a source code. Key 0 is never looked
					// up because formList is non-empty here, so quickClickHandler binds the row
					// itself.
					if (type != null && type.equals("more")) {
						quickClickHandler(subView, 0, null,null, qyescode);
					}else
					quickClickHandler(subView, 0, sourceCode, type, qyescode);
					form_container.addView(subView);
				}

			}
		}else{
			// 医生
			initDoctorQuick(view);
			// 患者
			initPatientQuick(view);
			// 助理
			initAssistantQuick(view);
		}
	
	}
	
	/**
	 * 隐藏默认快捷按钮
	 * 
	 * @param view
	 */
	private void hideDefaultQuick(View view) {
		view.findViewById(R.id.st_need_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_public_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_chat_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_org_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_friend_id).setVisibility(View.GONE);
		view.findViewById(R.id.st_talk_id).setVisibility(View.GONE);
	}
	private void initAssistantQuick(View view) {
		// Role checks run independently; each matching role hides the default buttons and reveals
		// its own.
		if (QyesApp.isAssistant()) {
			hideDefaultQuick(view);
			// formList is empty on this path, so quickClickHandler looks each button up by id and
			// makes it visible.
			quickClickHandler(view, R.id.patient_more, null,null, null);
			quickClickHandler(view, R.id.pai_bing_li_patient, "st_form055",null, null);
			quickClickHandler(view, R.id.tian_jia_patient, "st_form060",null, null);
		}
	}

	private void initPatientQuick(View view) {
		if (QyesApp.isPatient()) {
			hideDefaultQuick(view);
			
			quickClickHandler(view, R.id.patient_more, null, null,null);
			quickClickHandler(view, R.id.yu_yue_gua_hao_id, "st_form056",null, null);
			
			// 咨询医生
			View tempView = view.findViewById(R.id.zi_xun_yi_sheng_id);
			// Opens the card list, a target quickClickHandler cannot produce, so it gets its own
			// listener.
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac,BusinessCardActivity.class);
					startActivity(intent);			
					fragmentDismiss();
				}
			});
			quickClickHandler(view, R.id.shang_chuan_bing_li_patient, "st_form055",null, null);
			// 健康日志
			tempView = view.findViewById(R.id.jian_kang_ri_zhi_id);
			// Needs its own listener to add the "activity" extra, which quickClickHandler never
			// sets.
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac, CreateNoteActivity.class);
					intent.putExtra("activity", ShangquanActivity.class.getName());
					startActivity(intent);			
					fragmentDismiss();
				}
			});
		}
	}
	private void initDoctorQuick(View view) {
		if (QyesApp.isDoctor()) {
			hideDefaultQuick(view);
			quickClickHandler(view, R.id.more, null, null,null);
			quickClickHandler(view, R.id.sui_zhen_jl, "st_form057", null,null);
			quickClickHandler(view, R.id.fu_zhen_jia_hao, "st_form056", null,null);
			quickClickHandler(view, R.id.shang_chuan_bing_li, "st_form055", null,null);
			// 发布知识
			View tempView = view.findViewById(R.id.fa_bu_zhi_shi);
			// Wired here for the same reason: the "activity" extra is not available through
			// quickClickHandler.
			tempView.setVisibility(View.VISIBLE);
			tempView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ac, CreateNoteActivity.class);
					intent.putExtra("activity", ShangquanActivity.class.getName());
					startActivity(intent);			
					fragmentDismiss();
				}
			});
		}
	}
	/**
	 * key names a child of view and is used only when formList is empty; otherwise view itself
	 * becomes the clickable row. A non-null par becomes the "source_code" extra, and qyescode is
	 * always put as "custom_qyescode", even when null.
	 */
	private void quickClickHandler(View view, int key, final String par,final String type, final String qyescode) {
		View tempView ;
		if(QyesApp.formList!=null&&QyesApp.formList.size()>0){
			tempView = view;
		}else{
			tempView = view.findViewById(key);
			tempView.setVisibility(View.VISIBLE);
		}
		tempView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ac, CreateNoteActivity.class);
				if(par!=null){
					intent.putExtra("source_code", par);
				}
				intent.putExtra("custom_qyescode", qyescode);
				startActivity(intent);			
				fragmentDismiss();
			}
		});
	}
	
	private void fragmentDismiss(){
		dismiss();
	}
}
