/*
 * List adapter for rows whose view tag has the form "fid@qyescode,name". A long press opens a
 * modify/delete dialog. Modify opens BusinessFormUpdateActivity for a result, except for forms of
 * type "1". Delete asks for confirmation, calls the server in an AsyncTask, removes the local
 * record on success and reloads the list for that organisation. Rows from another organisation
 * react only for a manager or super manager there. Rows named as the default form type or
 * QyesApp.TUWEN ignore long press. The row whose first value equals flag shows its selected mark.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PopselectOptionsAdapter extends BaseOptionsAdapter {
	
    /**
     * Uses R.layout.popselect_option_item as the row layout.
     */
    public PopselectOptionsAdapter(Context context, List<String> list,
			OnOptionsSelectedLinstener optionsSelectedLinstener) {
		super(context, list, optionsSelectedLinstener, R.layout.popselect_option_item);
	}

	public PopselectOptionsAdapter(Context context, List<String> list,
			OnOptionsSelectedLinstener optionsSelectedLinstener, int optionView) {
		super(context, list, optionsSelectedLinstener, optionView);
	}       
    
    @Override
	public void afterViewHandle(final String[] values, final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
                // The parent ListView is captured so the delete task can later reach this adapter
                // and refresh it.
                final ListView lv = (ListView)v.getParent();
                // Example: tag "12@abc,Leave" gives "12@abc" before the comma, then "abc" after
                // the "@"; a tag with no "@" throws here.
                final String tQyescode = view.getTag().toString().split(",")[0].split("@")[1];
                // Forms of the current organisation (QyesApp.qyescode) skip the role check.
                if(!tQyescode.equals(QyesApp.qyescode)){//非本组织表单
                    OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(tQyescode);
                    if (orgInfo.getIsSuperManager() != 1 && orgInfo.getIsManager() != 1) {//既不是管理员，也不是超级管理员
                        // Returning true consumes the long press, so no dialog opens and nothing
                        // else handles it.
                        return true;
                    }
                }
				//默认表单类型和图文长按不反应
				if (v.findViewById(R.id.option) != null
						&& v.findViewById(R.id.option) instanceof TextView) {
					String name = ((TextView) v.findViewById(R.id.option)).getText().toString();
					if(FormService.DEFAULT_FORM_TYPE_NAME.equals(name)
						|| QyesApp.TUWEN.equals(name)){
						return true;
					}
				}
				final Dialog dialog = new Dialog(context, R.style.confirm_dialog);
				// The context must be an Activity, because the inflater and startActivityForResult
				// are taken from it.
				LinearLayout contentView = (LinearLayout)((Activity)context).getLayoutInflater().inflate(R.layout.dialog_from_del_or_update, null);
				dialog.setContentView(contentView);
				dialog.show();
				//修改
				((View)contentView.findViewById(R.id.modify_form_type)).setOnClickListener(new View.OnClickListener(){  
					@Override  
					public void onClick(View v) {  
						dialog.dismiss();

						// Without a network this only shows a toast; the handler still goes on to
						// open the update screen.
						if (!Utils.networkAvailable(context)) {
							Toast.makeText(
									context,
									R.string.check_network,
									Toast.LENGTH_SHORT).show();
						}
						String tag = view.getTag().toString();
						// The form id is the part before "@", e.g. "12" for "12@abc,Leave".
						String fid = tag.split(",")[0].split("@")[0];
                        String tQyescode = tag.split(",")[0].split("@")[1];
						Intent intent = new Intent((Activity)context, BusinessFormUpdateActivity.class);
						intent.putExtra("operate_type", "operate_type_update");
						intent.putExtra("tQyescode", tQyescode);
						intent.putExtra("form_id", fid);
                        // Permission is checked again at click time before the update screen can
                        // open.
                        if(!tQyescode.equals(QyesApp.qyescode)){
                            OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(tQyescode);
                            if(orgInfo.getIsSuperManager() != 1 && orgInfo.getIsManager() != 1){//既不是管理员，也不是超级管理员
                                Toast.makeText(context, "没有权限修改该表单", Toast.LENGTH_SHORT).show();
                                return ;
                            }
                        }
						FormService formService = new FormService(context);
						Map<String, String> formMap = formService.getFormByIdAndQyescode(fid, tQyescode);
						String type = formMap.get("type");
						// Type "1" marks a flow form, which the toast says cannot be modified; any
						// other type opens the update screen with the request code
						// CreateNoteActivity expects back.
						if ("1".equals(type)) {
							Toast.makeText(context, "流程表单不能修改", Toast.LENGTH_SHORT).show();
						} else {
							((Activity)context).startActivityForResult(intent, CreateNoteActivity.TO_FORM_UPDATE_REQUEST_CODE);
						}
					}  
				}); 
				//删除
				((View)contentView.findViewById(R.id.delete_form_type)).setOnClickListener(new View.OnClickListener(){  
					@Override  
					public void onClick(View v) { 
						dialog.dismiss();
						String tag = view.getTag().toString();
						// Declared final so the confirm listener and the AsyncTask can read them.
						final String fid = tag.split(",")[0].split("@")[0];
                        final String tQyescode = tag.split(",")[0].split("@")[1];
                        if(!tQyescode.equals(QyesApp.qyescode)){
                            OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(tQyescode);
                            if(orgInfo.getIsSuperManager() != 1 && orgInfo.getIsManager() != 1){//既不是管理员，也不是超级管理员
                                Toast.makeText(context, "没有权限删除该表单", Toast.LENGTH_SHORT).show();
                                return ;
                            }
                        }
						// This confirm dialog shadows the action dialog, which was already
						// dismissed above.
						final Dialog dialog = new Dialog(context, R.style.confirm_dialog);
						dialog.setContentView(R.layout.confirm_dialog);
						TextView textView = (TextView)dialog.findViewById(R.id.msg);
						textView.setText(R.string.make_sure_del_form);
						dialog.show();
						dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								dialog.cancel();
				            	// The network check happens after the user confirms; with no
				            	// network the request is never sent.
				            	if (!Utils.networkAvailable(context)) {
									Toast.makeText(
											context,
											R.string.check_network,
											Toast.LENGTH_SHORT).show();
								} else {
					            	new AsyncTask<Void, Void, String>() {
					            		private ProgressDialog progressDialog;
					                    
					                    @Override
					                    protected void onPreExecute() {
					                    	super.onPreExecute();
					                    	progressDialog = new ProgressDialog(context);
					                    	progressDialog.setMessage(context.getResources().getString(R.string.waiting));
					                    	progressDialog.show();
					                    }
					                    
					                    @Override
					                    protected String doInBackground(Void... params) {
					                        try {
					                        	HttpResponse httpResponse = ApplicationServiceInvoker.deleteFormType(tQyescode, fid);
					                        	if (HttpUtil.isAvaliable(httpResponse)) {
					                        		String responseJsonStr = EntityUtils.toString(httpResponse.getEntity());
					                        		JSONObject responseJSON = new JSONObject(responseJsonStr);
					                        		String result = responseJSON.getString("result");
					                        		// The local record is deleted only after the server
					                        		// reports result "true"; any other answer, a bad
					                        		// response or an exception gives the failure string.
					                        		if ("true".equals(result)) {
					                        			FormService formService = new FormService(context);
					                        			formService.deleteFormTypeByIdAndQyescode(fid, tQyescode);
					                        			return null;
					                        		}
					                        	}
					                        } catch(Exception e){
                                                // String.valueOf turns a null exception message into
                                                // "null" so Log.e still gets a string.
                                                Log.e(context.getClass().toString(), String.valueOf(e.getMessage()));
					                        }
					                        
					                        return context.getResources().getString(R.string.failed);
					                    }
					                    
					                    @Override
					                    protected void onPostExecute(String error) {
					                    	progressDialog.dismiss();
					                        super.onPostExecute(error);
					                        // Here the context must be a CreateNoteActivity, since
					                        // initTypes is called on it after a successful delete.
					                        if(error == null){
					                        	((CreateNoteActivity)context).initTypes(null);
                                                PopselectOptionsAdapter adapter = (PopselectOptionsAdapter) lv.getAdapter();
                                                FormService formService = new FormService(context);
                                                List<Map<String, String>> orgFormTypeList = formService.getFormsByQyescode(tQyescode);
                                                List<String> formTypeStrList = new ArrayList<String>();
                                                for (Map<String, String> map : orgFormTypeList) {
                                                    // Rebuilds the tags in the same "fid@qyescode,name"
                                                    // format that the long-press handler parses; the
                                                    // list now holds only forms of tQyescode.
                                                    formTypeStrList.add(map.get("fid") + "@" + map.get("qyescode") + "," + map.get("name"));
                                                }
                                                adapter.setList(formTypeStrList);
                                                adapter.notifyDataSetChanged();
                                            }else
					                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
					                    }
					                }.execute();
								}  
							}							
						});
						dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								dialog.cancel();
								
							}							
						});
					}  
				}); 
				return true;
			}
        });
        // flag is compared with values[0]; INVISIBLE hides the mark but keeps its space, so rows
        // stay aligned.
        if(flag!=null && flag.equals(values[0])){
        	view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
        }else
        	view.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
    }
}
