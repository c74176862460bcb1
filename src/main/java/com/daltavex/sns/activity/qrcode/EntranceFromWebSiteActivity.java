/*
 * Routes an external link or a scanned QR code to a business-card screen or an organization
 * screen, then closes itself. onCreate reads type, loginId and qyescode either from intent extras
 * (scanner path) or from the query of a URI whose scheme matches SCHEME, and passes them to
 * openActivity. When no account is loaded and the stored logout flag is set, it first runs the
 * login screen for a result and resumes in onActivityResult with the same saved fields. For an
 * organization not held locally, a background task checks membership and fetches its details
 * before opening the organization screen.
 */
package com.daltavex.sns.activity.qrcode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntranceFromWebSiteActivity extends Activity{
    /**
     * Request code for the login screen; onActivityResult only resumes routing when this code
     * comes back with RESULT_OK.
     */
    public static final int TO_LOGIN_ACTIVITY_REQUEST_CODE = 100;

    private static final String SCHEME = "thingtalk";

    /**
     * The three link parameters are kept in fields rather than locals so the routing can be
     * repeated after the login screen returns.
     */
    private String loginId;

    private String qyescode;

    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scanner path skips the scheme and login checks and routes immediately with the
        // extras it supplied.
        boolean fromMipcaActivityCapture = getIntent().getBooleanExtra("fromMipcaActivityCapture",false);

        if(fromMipcaActivityCapture){
            type = getIntent().getStringExtra("type");
            loginId = getIntent().getStringExtra("loginId");
            qyescode = getIntent().getStringExtra("qyescode");
            openActivity(type,qyescode,loginId);
        }else{
            Intent intent = getIntent();

            String scheme = intent.getScheme();

            // Any intent that is neither from the scanner nor carries the expected scheme closes
            // the activity without opening anything.
            if (scheme != null && scheme.equals(SCHEME)) {
                Uri uri = intent.getData();
                type = uri.getQueryParameter("type");
                loginId = uri.getQueryParameter("loginId");
                qyescode = uri.getQueryParameter("qyescode");

                if(QyesApp.curAccount == null){
                    // The logout flag defaults to true, so with no stored value and no current
                    // account the user is sent to log in first.
                    boolean logout = getSharedPreferences(
                            "shangtan_cn", Context.MODE_PRIVATE)
                            .getBoolean("logout_flag", true);
                    if (logout) {
                        Intent in = new Intent(this,LoginActivity.class);
                        in.putExtra("fromEntranceFromWebSiteActivity", true);
                        startActivityForResult(in, TO_LOGIN_ACTIVITY_REQUEST_CODE);
                    }else{
                        // Not logged out but no account in memory, so the user configuration is
                        // restored before routing.
                        Utils.initUserConfig(this);
                        openActivity(type,qyescode,loginId);
                    }
                }else{
                    openActivity(type,qyescode,loginId);
                }
            } else {
                finish();
            }
        }



    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login continues routing; the broadcast is sent before the target
        // screen opens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TO_LOGIN_ACTIVITY_REQUEST_CODE:
                    Intent intent = new Intent();
                    intent.setAction("com.daltavex.sns.receiver.FinishLoginActivityReceiver");
                    sendBroadcast(intent);
                    openActivity(type,qyescode,loginId);
                    break;
            }
        }
    }

    /**
     * Chooses the target screen from type; each missing parameter or unknown type ends in
     * finish(). For example type=card with no loginId closes at once, and type=company with a
     * qyescode first checks the local organization store.
     */
    private void openActivity(String type,String qyescode,String loginId){
        if(type != null){
            if(type.equals("card")){
                if(loginId != null){
                    gotoBizcrdShowActivity(loginId);
                }else{
                    finish();
                }
            }else if(type.equals("company")){
                if(qyescode != null){
                	//我加入的企业列表中包含此企业
                    IOrgManager orgMgr = OrgManager.getInstance();
                	OrgInfoBean bean = orgMgr.getOrgInfo(qyescode);
                	// A locally stored organization is treated as one the user belongs to, so its
                	// screen opens by code alone with no network call.
                	if(bean != null){
                        gotoOrgInfoActivity(qyescode,true,null);
                    }else{
                        // 本地没有此企业，才会执行后面
                        new AsyncTask<Void, Void, String>() {
                            private ProgressDialog progressDialog;
                            private boolean isMemberOfTheCompany = false;
                            private OrgInfoBean orgInfoBean;
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(EntranceFromWebSiteActivity.this);
                                progressDialog.setMessage(getResources().getString(R.string.waiting));
                                // Not cancelable, so the user waits until onPostExecute dismisses
                                // it.
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }

                            @Override
                            protected String doInBackground(Void... params) {
                                try {
                                    // The list is requested for the signed-in user's own code
                                    // (QyesApp.qyescode), not the scanned one.
                                    HttpResponse response = ApplicationServiceInvoker.listFriendAndCompany(QyesApp.qyescode);
                                    if(HttpUtil.isAvaliable(response)) {
                                        String result = EntityUtils.toString(response.getEntity());
                                        JSONObject jsonObj = new JSONObject(result);
                                        // Compared as text, so with org.json a JSON string "true"
                                        // and a boolean true both pass.
                                        if(jsonObj.has("result")&& "true".equals(jsonObj.getString("result"))) {
                                            String contentStr = jsonObj.getString("content");
                                            JSONObject contentJson = new JSONObject(contentStr);
                                            if(contentJson.has("companyList") && !contentJson.isNull("companyList")){
                                                JSONArray companyJsonArray = contentJson.getJSONArray("companyList");
                                                // 判断此人是否有要打开的此家企业
                                                for(int i=0; i<companyJsonArray.length(); i++) {
                                                    JSONObject companyJson = companyJsonArray.getJSONObject(i);
                                                    String tQyescode = companyJson.getString("tQyescode");
                                                    if(tQyescode.equals(qyescode)){
                                                        isMemberOfTheCompany = true;
                                                        break;
                                                    }
                                                }
                                                // 请求服务，查询企业详情
                                                HttpResponse httpResponse = WebsiteServiceInvoker.searchOrg(qyescode);
                                                if (HttpUtil.isAvaliable(httpResponse)) {
                                                    String str = EntityUtils.toString(httpResponse.getEntity());
                                                    JSONObject jsonObj1 = new JSONObject(str);
                                                    // getBoolean throws when result is absent, which
                                                    // lands in the catch and yields the failure message.
                                                    if (jsonObj1.getBoolean("result")&&jsonObj1.has("content")) {
                                                        JSONObject obj = jsonObj1.getJSONObject("content");
                                                        // 构建企业详情，是成员时保存到数据库
                                                        orgInfoBean = new OrgInfoBean();
                                                        // Every field read with getString here is required;
                                                        // any missing key throws and the whole lookup
                                                        // reports failure.
                                                        orgInfoBean.setOrgname(obj.getString("name"));
                                                        orgInfoBean.setQyescode(obj.getString("qyescode"));
                                                        orgInfoBean.setOrgShortName(obj.getString("shortName"));
                                                        orgInfoBean.setProvince(obj.getString("province"));
                                                        orgInfoBean.setCity(obj.getString("city"));
                                                        orgInfoBean.setAddress(obj.getString("address"));
                                                        orgInfoBean.setMainIndustry(obj.getString("mainIndustry"));
                                                        orgInfoBean.setSubIndustry(obj.getString("subIndustry"));
                                                        orgInfoBean.setInviteAuthority(obj.getString("invitePermission"));
                                                        orgInfoBean.setCompanyId(obj.getString("companyId"));
                                                        orgInfoBean.setBrmurl(obj.getString("brmurl"));
                                                        orgInfoBean.setBrmfileurl(obj.getString("brmfileurl"));
                                                        orgInfoBean.setAllowSeePhone(obj.getString("allowSeePhone"));
                                                        orgInfoBean.setAllowSeeMember(obj.getString("allowSeeMember"));

                                                        // orgType and isEc are optional and are left unset
                                                        // when absent.
                                                        if(obj.has("orgType")) {
                                                            orgInfoBean.setOrgType(obj.getString("orgType"));
                                                        }

                                                        if(obj.has("isEc")) {
                                                            orgInfoBean.setIsEc(obj.getString("isEc"));
                                                        }
                                                        // Saving only for members means the next scan of the
                                                        // same code takes the local branch above and skips
                                                        // these requests.
                                                        if(isMemberOfTheCompany) {
                                                            OrgManager.getInstance().save(orgInfoBean);
                                                        }

                                                        // Null signals success; falling through to the end
                                                        // from any unmet condition returns the failure text
                                                        // instead.
                                                        return null;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    if(e != null && e.getMessage() != null) {
                                        Log.e(EntranceFromWebSiteActivity.this.getClass().toString(),e.getMessage());
                                    }
                                }
                                // Reached when a response is unavailable, the first result is not
                                // true, companyList is missing or null, the search fails, or an
                                // exception is thrown.
                                return getResources().getString(R.string.failed);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                progressDialog.dismiss();
                                super.onPostExecute(result);
                                // On failure the message is shown and the activity closes; on
                                // success the organization screen opens with the membership flag
                                // and fetched details.
                                if(result != null){
                                    Toast.makeText(EntranceFromWebSiteActivity.this, result, Toast.LENGTH_SHORT).show();
                                    EntranceFromWebSiteActivity.this.finish();
                                }else{
                                    gotoOrgInfoActivity(qyescode,isMemberOfTheCompany, orgInfoBean);
                                }
                            }
                        }.execute();
                    }


                }else{
                    finish();
                }
            }else {
                finish();
            }
        }else{
            finish();
        }

    }
    /**
     * Members are identified to OrgInfoActivity by qyescode only; non-members get the apply flag
     * and the fetched bean instead. The local-store branch passes true with a null bean, so only
     * the code is sent. status is always 0, and this activity finishes after starting the next
     * one.
     */
    private void gotoOrgInfoActivity(String qyescode,boolean isMemberOfTheCompany, OrgInfoBean orgInfoBean){
        Intent intent = new Intent();
        intent.setClass(this, OrgInfoActivity.class);
        if(!isMemberOfTheCompany) {
            intent.putExtra("apply", true);
            intent.putExtra("orginfo", orgInfoBean);
        }else{
            intent.putExtra("qyescode", qyescode);
        }
        intent.putExtra("status", 0);
        startActivity(intent);
        finish();
    }
    /**
     * The card screen always receives the login id; the person's organization code is added only
     * when the local friend store returns a non-empty record for that id.
     */
    private void gotoBizcrdShowActivity(String loginId){
        Intent in = new Intent(this, BizcardShowActivity.class);
        FriendService friendService = new FriendService(this);
        Map<String, String> map = friendService.getPersonalBizcardInfo(loginId);
        in.putExtra("fLoginId", loginId);
        if (map != null && !map.isEmpty()) {
            in.putExtra("fQyescode", map.get("qyescode"));
        }
        in.putExtra("bizcard_type", "person_bizcard");
        startActivity(in);
        finish();
    }
}
