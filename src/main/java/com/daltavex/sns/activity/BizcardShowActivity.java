/*
 * Shows one user's business card. For organization members it can also show their card inside the
 * organization. onCreate reads intent extras to decide which of the send, agree, disagree and tip
 * controls start visible. It then calls setDataAndUpdate, which shows any locally stored card at
 * once and also starts GetAccoutInfoAsyncTask instances built with this activity. The public
 * setters setPersonalData, setDataInOrg and setCompany fill the views from string maps, and
 * setPersonalData can override the button choice from the record's status fields. Each network
 * action runs in an AsyncTask whose doInBackground returns null on success or a message to toast.
 * A receiver registered in onCreate is released in onDestroy.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.async.GetAccoutInfoAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MemoService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.receiver.BizcardInfoReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.io.Serializable;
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
 * 显示名片详细信息
 *
 */
public class BizcardShowActivity extends BaseActivity {
    /**
     * This screen shows a person's card, and for organization members their in-organization card
     * as well. Callers pick the layout through COME_FROM_CLASS, BICARD_TYPE and STATUS. The
     * COME_FROM_CLASS value is compared with Class.toString() of the calling activity, so callers
     * must pass that exact string, such as "class com.daltavex.sns.org.OrganizationActivity".
     */
    public static final String COME_FROM_CLASS = "come_from_class";

    /**
     * Intent key whose value is PERSONAL_BIZCARD or BIZCARD_IN_ORGANIZATION. onCreate only uses it
     * when COME_FROM_CLASS matches none of the organization or news screens; the organization
     * branches assign bizcardType themselves.
     */
    public static final String BICARD_TYPE = "bizcard_type";

    public static final String BIZCARD_IN_ORGANIZATION = "bizcard_in_org";

    public static final String PERSONAL_BIZCARD = "person_bizcard";

    /**
     * Int extra holding STATUS_CHECKED or STATUS_UNCHECKED. When it is absent, onCreate and
     * showPopupWIndow fall back to STATUS_UNCHECKED but setPersonalData falls back to
     * STATUS_CHECKED, so callers from organization screens should always set it. The same string
     * is also used as the column key "status" in updateNewFriendById.
     */
    public static final String STATUS = "status";

    /**
     * Value of the STATUS extra that makes onCreate load both the personal and the organization
     * card and keep send, agree and disagree hidden.
     */
    public static final int STATUS_CHECKED = 1;

    /**
     * Value of the STATUS extra that makes onCreate show agree and disagree and load only the
     * personal card.
     */
    public static final int STATUS_UNCHECKED = 2;

    /**
     * onCreate reads this key through the literal "fLoginId", which is the same string, so the two
     * must stay equal.
     */
    public static final String F_LOGIN_ID = "fLoginId";

    public static final String T_LOGIN_ID = "tLoginId";

    public static final String F_QYESCODE = "fQyescode";

    public static final String T_QYESCODE = "tQyescode";

    /**
     * On the organization paths this extra is read, and then either kept or replaced by the
     * company id from OrgManager, depending on the branch in onCreate.
     */
    public static final String T_COMPANY_ID = "tCompanyId";

    public static final String USER_INFO_MAP = "userInfoMap";

    /**
     * Intent key for the id of the pending new-friend record. After a successful agree or
     * disagree, handleApply passes it to updateNewFriendById.
     */
    public static final String ID = "id";

    /**
     * String extra read only on the BizcardNewsActivity path. It is sent unchanged to
     * hideNewFriendRequest when the request is declined.
     */
    public static final String TYPE_NEW_FRIEND = "newFriendType";

    /**
     * Int extra read only when COME_FROM_CLASS names BizcardNewsActivity. It holds one of the
     * SHOW_*_NEW_FRIEND values, and any other value hides every action control.
     */
    public static final String SHOW_BTN_NEW_FRIEND = "showBtnNewFriend";

    /**
     * Text placed in the tip view for SHOW_TIP_NEW_FRIEND. setPersonalData also compares it with
     * R.string.refused to hide agree and disagree.
     */
    public static final String SHOW_TIP_TEXT_NEW_FRIEND = "showTextTipNewFriend";

    public static final int SHOW_NOTHING_NEW_FRIEND = 1;

    public static final int SHOW_AGREE_DISAGREE_NEW_FRIEND = 2;

    public static final int SHOW_SEND_BTN_NEW_FRIEND = 3;

    public static final int SHOW_TIP_NEW_FRIEND = 4;

    /**
     * Request code for BizcardEditActivity. onActivityResult copies the changeHead, updated and
     * head_localpath extras only for results carrying this code.
     */
    private static final int TO_EDIT_REQUEST_CODE = 101;

    // 当前用户的loginId
    public String fLoginId = null;

    private String admin;

    // 目标用户的loginId
    public String tLoginId = null;

    // 目标用户的qyescode
    public String tQyescode = null;

    // 目标用户的tCompanyId
    public String tCompanyId = null;

    /**
     * Filled from TYPE_NEW_FRIEND in the news branch of onCreate. It is only used as an argument
     * of hideNewFriendRequest.
     */
    private String newFriendType;

    /**
     * Starts as the F_QYESCODE extra. setPersonalData overwrites it with the record's "qyescode",
     * so later background loads use the stored value.
     */
    public String fQyescode;

    /**
     * A new window is created on every tap of the more button. The item click handlers dismiss it
     * through this field before acting.
     */
    private PopupWindow popupWindow = null;

    private Button bizcardShowMore = null;

    private ImageView headImg = null;

    private ImageView sexImg = null;

    private TextView deptTextView = null;

    private TextView nameTextView = null;

    private TextView positionTextView = null;

    private TextView addressTextView = null;

    private TextView mobilePhoneTextView = null;

    private TextView companyTextView = null;

    private TextView telPhoneTextView = null;

    private TextView mailTextView = null;

    private TextView adminTextView = null;

    /**
     * Set from the edit screen's result and handed back to the caller when the back key is
     * pressed.
     */
    private boolean updated = false;

    private TextView websiteTextView = null;

    /**
     * onDestroy recycles it if it is set and not already recycled.
     */
    private Bitmap headBitmapInLocal = null;

    private Button sendBtn, agreeBtn, disagreeBtn;

    private Button cancelFriendRequestBtn;

    private TextView agreeTipTextView;

    private LinearLayout popupWindowLayout;

    /**
     * Friend status string copied from the personal card map. "3" hides the talk-records item in
     * the popup and, for managers, the separator above the edit item.
     */
    private String status;

    private String bizcardType;

    /**
     * Together with updated and head_localpath, this is copied from the BizcardEditActivity result
     * and returned by onKeyDown, so the caller learns whether the avatar changed.
     */
    private boolean changeHead;

    private String head_localpath;

    private BizcardInfoReceiver receiver;

    /**
     * Set right after registerReceiver so onDestroy unregisters only once. It stays false when
     * onCreate finishes early because the network is down, since that return comes before
     * registration.
     */
    private boolean isRegisted = false;

    /**
     * Both manager flags are computed as OrgInfoBean flag == 1. They decide whether the edit item
     * appears and whether tLoginId is passed to BizcardEditActivity.
     */
    private boolean isSuperManager = false;

    private boolean isManager = false;

    /**
     * Display name after CacheUtil.getNameCache. A memo, when present, is shown in front of it as
     * "(memo)name".
     */
    private String name;

    /**
     * Raw mobile number from the card map. showMobilePhone reveals it later even when
     * setPersonalData has cleared the text.
     */
    private String mobileNum;

    private String company;

    /**
     * Avatar URL built in setPersonalData only when setHeadImg is true. It stays null until then,
     * and it is passed to the image viewer and the QR code screen.
     */
    private String head_url;

    /**
     * Starts false and is set by setPersonalData to true unless the status is "2". It controls the
     * favorite item in the popup.
     */
    private boolean showAddTa = false;

    private String come_from_class;

    /**
     * Both flags are remembered so that onActivityResult can reload with the same arguments as the
     * first load.
     */
    private boolean showOrgInfo;

    private boolean fromOrgnization;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bizcard_show);
        // User configuration is initialised before any extras are read or the views are used.
        Utils.initUserConfig(this);
        // This is the login id of the card being shown. It must be present, because it is
        // dereferenced without a null check here and in several handlers.
        fLoginId = getIntent().getStringExtra("fLoginId");
        initUI();
        bizcardType = getIntent().getStringExtra(BICARD_TYPE);
        // The viewer never sees a send button on their own card.
        if (fLoginId.equals(QyesApp.curAccount)) {
            sendBtn.setVisibility(View.GONE);
        } else {
            sendBtn.setVisibility(View.VISIBLE);
        }
        // Every action starts hidden except send, and each branch below then turns on the controls
        // it needs.
        agreeBtn.setVisibility(View.GONE);
        disagreeBtn.setVisibility(View.GONE);
        agreeTipTextView.setVisibility(View.GONE);
        come_from_class = getIntent().getStringExtra(COME_FROM_CLASS);
        fQyescode = getIntent().getStringExtra(F_QYESCODE);
        tQyescode = getIntent().getStringExtra(T_QYESCODE);
        // COME_FROM_CLASS is compared with Class.toString(), so a value such as a simple class
        // name matches none of the branches and falls through to the BICARD_TYPE checks.
        if (come_from_class != null
                && (come_from_class.equals(OrganizationActivity.class.toString())
                        || come_from_class.equals(DepartmentInfoActivity.class.toString()) || come_from_class
                        .equals(TeamInfoActivity.class.toString()))) {
            // Organization cards need the network. Without it the screen closes before the
            // receiver is registered.
            if (!Utils.networkAvailable(this)) {
                Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            sendBtn.setVisibility(View.GONE);
            // A missing STATUS here is treated as unchecked, so the agree and disagree branch is
            // taken.
            int status = getIntent().getIntExtra(STATUS, BizcardShowActivity.STATUS_UNCHECKED);
            if (status == BizcardShowActivity.STATUS_CHECKED) {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.GONE);
                disagreeBtn.setVisibility(View.GONE);
                agreeTipTextView.setVisibility(View.GONE);
                tLoginId = getIntent().getStringExtra(T_LOGIN_ID);
                fQyescode = getIntent().getStringExtra(F_QYESCODE);
                // 检查当前登陆帐号是否为政企超级管理员或者管理员
                OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
                tCompanyId = org.getCompanyId();
                isSuperManager = (org.getIsSuperManager() == 1 ? true : false);
                isManager = (org.getIsManager() == 1 ? true : false);
                // This read comes after the assignment from the org bean, so on this path the
                // T_COMPANY_ID extra is the value that remains.
                tCompanyId = getIntent().getStringExtra(T_COMPANY_ID);
                // Passing true, true loads both cards. It also tells setPersonalData that the
                // screen was opened from an organization list.
                setDataAndUpdate(true, true);
                // The type is assigned after setDataAndUpdate, so anything the load reads
                // synchronously still sees the earlier BICARD_TYPE value.
                bizcardType = BIZCARD_IN_ORGANIZATION;
            } else {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.VISIBLE);
                disagreeBtn.setVisibility(View.VISIBLE);
                agreeTipTextView.setVisibility(View.GONE);
                fQyescode = getIntent().getStringExtra(F_QYESCODE);
                // Only the personal card is loaded. fromOrgnization is true so that
                // setPersonalData re-shows agree and disagree when STATUS is unchecked.
                setDataAndUpdate(false, true);
                bizcardType = PERSONAL_BIZCARD;
            }
        } else if (come_from_class != null
                && come_from_class.equals(BizcardNewsActivity.class.toString())) {
            // If the extra is missing, SHOW_NOTHING_NEW_FRIEND applies and the final else hides
            // all four controls.
            int showBtnNewFriend = getIntent().getIntExtra(SHOW_BTN_NEW_FRIEND,
                    SHOW_NOTHING_NEW_FRIEND);
            newFriendType = getIntent().getStringExtra(TYPE_NEW_FRIEND);
            if (showBtnNewFriend == SHOW_AGREE_DISAGREE_NEW_FRIEND) {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.VISIBLE);
                disagreeBtn.setVisibility(View.VISIBLE);
                agreeTipTextView.setVisibility(View.GONE);
            } else if (showBtnNewFriend == SHOW_SEND_BTN_NEW_FRIEND) {
                sendBtn.setVisibility(View.VISIBLE);
                agreeBtn.setVisibility(View.GONE);
                disagreeBtn.setVisibility(View.GONE);
                agreeTipTextView.setVisibility(View.GONE);

            } else if (showBtnNewFriend == SHOW_TIP_NEW_FRIEND) {
                String showTextTipNewFriend = getIntent().getStringExtra(SHOW_TIP_TEXT_NEW_FRIEND);
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.GONE);
                disagreeBtn.setVisibility(View.GONE);
                agreeTipTextView.setVisibility(View.VISIBLE);
                agreeTipTextView.setText(showTextTipNewFriend);
            } else {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.GONE);
                disagreeBtn.setVisibility(View.GONE);
                agreeTipTextView.setVisibility(View.GONE);
            }
            // News entries never show the organization card, and they are not treated as coming
            // from an organization.
            setDataAndUpdate(false, false);
        } else if (bizcardType != null && bizcardType.equals(PERSONAL_BIZCARD)) {
            fQyescode = getIntent().getStringExtra(F_QYESCODE);
            bizcardType = PERSONAL_BIZCARD;
            setDataAndUpdate(false, false);
        } else if (bizcardType != null && bizcardType.equals(BIZCARD_IN_ORGANIZATION)) {
            bizcardType = BIZCARD_IN_ORGANIZATION;
            tLoginId = getIntent().getStringExtra(T_LOGIN_ID);
            tCompanyId = getIntent().getStringExtra(T_COMPANY_ID);
            // Unlike the checked-organization branch above, the org bean is read after the intent,
            // so its company id replaces T_COMPANY_ID on this path.
            OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
            tCompanyId = org.getCompanyId();
            isSuperManager = (org.getIsSuperManager() == 1 ? true : false);
            isManager = (org.getIsManager() == 1 ? true : false);
            setDataAndUpdate(true, false);

        }

        // The receiver gets this activity. It listens for the action string below, and
        // registration must be matched by the unregister in onDestroy.
        receiver = new BizcardInfoReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.BizcardInfoReceiver");
        registerReceiver(receiver, intentFilter);
        isRegisted = true;

        if (QyesApp.curAccount != null && fLoginId != null) {
            if (QyesApp.curAccount.equals(fLoginId)) {
            }
        }
    }

    /**
     * Shows the personal card from FriendService right away when one is stored. A
     * GetAccoutInfoAsyncTask is always started for it, with true as its second argument when
     * nothing local was found and false after local data was shown. The organization card is
     * handled the same way, but is keyed by tLoginId and only loaded when showOrgInfo is true. For
     * example, showOrgInfo true with both cards stored gives two immediate view updates and two
     * tasks.
     */
    public void setDataAndUpdate(boolean showOrgInfo, boolean fromOrgnization) {
        this.showOrgInfo = showOrgInfo;
        this.fromOrgnization = fromOrgnization;
        FriendService friendService = new FriendService(this);
        Map<String, String> personMap = friendService.getPersonalBizcardInfo(fLoginId);
        if (personMap == null) {
            GetAccoutInfoAsyncTask getAcctoutInfo = new GetAccoutInfoAsyncTask(this, true, true,
                    PERSONAL_BIZCARD, fromOrgnization);
            // All tasks get the same three arguments: fLoginId, fQyescode and tQyescode. Only the
            // type constant tells them which card to load.
            getAcctoutInfo.execute(fLoginId, fQyescode, tQyescode);
        } else {
            setPersonalData(personMap, true, fromOrgnization);
            GetAccoutInfoAsyncTask getAcctoutInfo = new GetAccoutInfoAsyncTask(this, false, true,
                    PERSONAL_BIZCARD, fromOrgnization);
            getAcctoutInfo.execute(fLoginId, fQyescode, tQyescode);
        }

        if (showOrgInfo) {
            // The organization card is looked up by tLoginId, so that id must already be set from
            // the intent on the paths that pass true.
            Map<String, String> orgBizcardMap = friendService.getBizcardInfoOfOrgByTLogindId(tLoginId);
            if (orgBizcardMap == null) {
                GetAccoutInfoAsyncTask getAcctoutInfo = new GetAccoutInfoAsyncTask(this, true,
                        true, BIZCARD_IN_ORGANIZATION, fromOrgnization);
                getAcctoutInfo.execute(fLoginId, fQyescode, tQyescode);
            } else {
                this.setDataInOrg(orgBizcardMap);
                GetAccoutInfoAsyncTask getAcctoutInfo = new GetAccoutInfoAsyncTask(this, false,
                        true, BIZCARD_IN_ORGANIZATION, fromOrgnization);
                getAcctoutInfo.execute(fLoginId, fQyescode, tQyescode);
            }
        }
    }

    /**
     * Layout click handler shared with disagree. The tapped view's id is what tells handleApply
     * which action to take.
     */
    public void agree(View v) {
        // 网络不可用
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            handleApply(v.getId());
        }
    }

    /**
     * Runs an agree or decline request chosen by the button id. Only when COME_FROM_CLASS is
     * exactly OrganizationActivity does it use the join-application endpoints; every other caller,
     * including department and team screens, uses the friend endpoints. doInBackground returns
     * null for success and otherwise a message string, which onPostExecute toasts.
     */
    public void handleApply(final int id) {
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(BizcardShowActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.waiting));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpResponse httpResponse = null;
                    if (id == R.id.agreeBtn) {
                        if (come_from_class != null
                                && come_from_class.equals(OrganizationActivity.class.toString())) {
                            httpResponse = WebsiteServiceInvoker.acceptJoinApply(tQyescode,
                                    fLoginId);
                        } else {
                            // Accepting a friend request reuses addFriendRequest with "y". The
                            // favorite item in the popup calls it with "n".
                            httpResponse = WebsiteServiceInvoker.addFriendRequest(fLoginId, "y");
                        }
                    } else {
                        if (come_from_class != null
                                && come_from_class.equals(OrganizationActivity.class.toString())) {
                            httpResponse = WebsiteServiceInvoker.rejectJoinApply(tQyescode,
                                    fLoginId);
                        } else {
                            httpResponse = WebsiteServiceInvoker.hideNewFriendRequest(fLoginId,
                                    newFriendType, QyesApp.curAccount, fQyescode);
                        }
                    }

                    // Only a response that HttpUtil accepts is parsed. Any other response reaches
                    // the generic failure string at the end.
                    if (HttpUtil.isAvaliable(httpResponse)) {
                        String result = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        // Success requires a "result" field whose string value is exactly "true".
                        // A boolean true works too, because getString converts it.
                        if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
                            // 处理成功
                            if (id == R.id.agreeBtn) {
                                // After a friend request is accepted, two broadcasts ask other
                                // screens to refresh their card and friend lists. Organization
                                // joins send none.
                                if (come_from_class == null
                                        || !come_from_class.equals(OrganizationActivity.class
                                                .toString())) {
                                    Intent intent = new Intent();
                                    intent
                                            .setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
                                    // 发送广播
                                    sendBroadcast(intent);

                                    Intent i = new Intent();
                                    i
                                            .setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
                                    sendBroadcast(i);
                                }
                            }
                            return null;
                        } else {
                            // Known server codes are mapped to specific messages, and any other
                            // code yields R.string.failed. A reply without "msg" falls through to
                            // the failure return below.
                            if (jsonObj.has("msg")) {
                                String msg = jsonObj.getString("msg");
                                String status = getResources().getString(R.string.failed);
                                if (msg.equals("10.101")) {
                                    // 用户没有权限
                                    status = getResources().getString(R.string.no_permission);
                                } else if (msg.equals("11.102")) {
                                    // 该组织已解散或尚未创建
                                    status = getResources().getString(
                                            R.string.org_has_been_dismissed_or_uncreated);
                                } else if (msg.equals("11.104")) {
                                    // 该用户已是组织成员
                                    status = getResources().getString(
                                            R.string.user_has_been_the_member_of_the_organization);
                                } else if (msg.equals("12.102")) {
                                    // 组织该申请已经过处理
                                    status = getResources()
                                            .getString(R.string.apply_has_handled);
                                } else if (msg.equals("12.106")) {
                                    // 组织该申请已经取消
                                    status = getResources().getString(
                                            R.string.apply_has_been_canceled);
                                } else if (msg.equals("13.101")) {
                                    // 该用户已是好友
                                    status = getResources().getString(
                                            R.string.he_or_she_has_been_your_friend);
                                }
                                return status;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Network, parse and JSON errors are only logged, and the user gets the
                    // generic failure text.
                    Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
                }
                return getResources().getString(R.string.failed);
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                super.onPostExecute(result);
                // On success the pending new-friend row is marked "1" after an agree or "2" after
                // a decline. The row is found by the ID extra, and organization joins skip this
                // update.
                if (result == null) {
                    if (id == R.id.agreeBtn) {
                        if (come_from_class == null
                                || !come_from_class.equals(OrganizationActivity.class.toString())) {
                            FriendService friendService = new FriendService(
                                    BizcardShowActivity.this);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(STATUS, "1");
                            friendService.updateNewFriendById(map,
                                    BizcardShowActivity.this.getIntent().getStringExtra(ID));
                        }
                    } else {
                        if (come_from_class == null
                                || !come_from_class.equals(OrganizationActivity.class.toString())) {
                            FriendService friendService = new FriendService(
                                    BizcardShowActivity.this);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put(STATUS, "2");
                            friendService.updateNewFriendById(map,
                                    BizcardShowActivity.this.getIntent().getStringExtra(ID));
                        }
                    }
                    // The caller receives the target ids with RESULT_OK and this screen closes, so
                    // the caller can drop the handled entry.
                    Intent intent = new Intent();
                    intent.putExtra(T_LOGIN_ID, tLoginId);
                    intent.putExtra(T_QYESCODE, tQyescode);
                    BizcardShowActivity.this.setResult(RESULT_OK, intent);
                    BizcardShowActivity.this.finish();
                } else {
                    Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public void disagree(View v) {
        // 网络不可用
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            handleApply(v.getId());

        }
    }

    /**
     * 打电话
     *
     * @param v
     */
    public void callMobilePhone(View v) {
        // Uses ACTION_VIEW on a tel: URI, which opens the dialer with the number filled in rather
        // than placing the call.
        if (!Utils.isStrictlyEmpty(mobilePhoneTextView.getText())) {
            Uri uri = Uri.parse("tel:" + mobilePhoneTextView.getText().toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 发短信
     *
     * @param v
     */
    public void sendMsg(View v) {
        // The number is trimmed before being checked and before being put into the smsto: URI.
        if (!mobilePhoneTextView.getText().toString().trim().equals("")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SENDTO");
            intent.setData(Uri.parse("smsto:" + mobilePhoneTextView.getText().toString().trim()));
            startActivity(intent);
        }
    }

    /**
     * 打电话
     *
     * @param v
     */
    public void callTelPhone(View v) {
        if (!Utils.isStrictlyEmpty(telPhoneTextView.getText())) {
            Uri uri = Uri.parse("tel:" + telPhoneTextView.getText().toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 邮件
     *
     * @param v
     */
    public void sendMail(View v) {
        // The address goes into EXTRA_EMAIL as a one-element array without trimming. Subject and
        // body are left empty.
        if (!mailTextView.getText().toString().trim().equals("")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] {
                        mailTextView.getText().toString()
                    });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            startActivity(intent);
        }
    }

    /**
     * 打开网页
     *
     * @param v
     */
    public void openWebsite(View v) {
        if (!websiteTextView.getText().toString().trim().equals("")) {
            String temp;
            if (websiteTextView.getText().toString().contains("http")) {
                temp = websiteTextView.getText().toString();
            } else {
                temp = "http://" + websiteTextView.getText().toString();
            }
            Uri uri = Uri.parse(temp);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * 显示地图
     *
     * @param v
     */
    public void displayMap(View v) {
        String locationText = addressTextView.getText().toString().trim();
        // Any address containing the word "null" is treated as missing, just like an empty one.
        if (locationText.contains("null") || locationText.equals("")) {
            return;
        }
        Intent intent = new Intent(this, AMapActivity.class);
        // The extra "isShowMe" is "Y" only when the card belongs to someone other than the viewer.
        if (!fLoginId.equals(QyesApp.curAccount)) {
            intent.putExtra("isShowMe", "Y");
        }
        intent.putExtra("address", locationText);
        startActivity(intent);
    }

    /**
     * Binds every view from bizcard_show. It must run before onCreate changes any visibility,
     * because all of those calls use these fields.
     */
    private void initUI() {
        cancelFriendRequestBtn = (Button) findViewById(R.id.cancelFriendRequestBtn);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        agreeBtn = (Button) findViewById(R.id.agreeBtn);
        disagreeBtn = (Button) findViewById(R.id.disagreeBtn);
        agreeTipTextView = (TextView) findViewById(R.id.agree_tip);
        sexImg = (ImageView) findViewById(R.id.sexImg);
        deptTextView = (TextView) findViewById(R.id.deptTextView);
        bizcardShowMore = (Button) findViewById(R.id.bizcardShowMoreBtn);
        bizcardShowMore.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopupWIndow();

            }
        });
        headImg = (ImageView) findViewById(R.id.headImg);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        positionTextView = (TextView) findViewById(R.id.positionTextView);
        addressTextView = (TextView) findViewById(R.id.addressTextView);
        mobilePhoneTextView = (TextView) findViewById(R.id.mobilePhoneTextView);
        telPhoneTextView = (TextView) findViewById(R.id.telPhoneTextView);
        mailTextView = (TextView) findViewById(R.id.mailTextView);
        websiteTextView = (TextView) findViewById(R.id.websiteTextView);
        companyTextView = (TextView) findViewById(R.id.companyTextView);
        adminTextView = (TextView) findViewById(R.id.adminTextView);
    }

    /**
     * Builds the "more" menu from scratch on each tap. Item visibility is decided in order: first
     * status, then showAddTa, then manager rights, and finally whether the card is the viewer's
     * own, which overrides the earlier choices.
     */
    private void showPopupWIndow() {
        popupWindow = new PopupWindow(this);
        // The popup width comes from the flipper_height dimension, converted from float pixels to
        // int.
        int width = new Float(getResources().getDimension(R.dimen.flipper_height)).intValue();
        popupWindow.setWidth(width);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set because PopupWindow, on older platform versions, only
        // dismisses on an outside touch or the back key when it has one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindowLayout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.bizcard_showmore_popup, null);

        popupWindow.setContentView(popupWindowLayout);
        popupWindowLayout.findViewById(R.id.talk_records_textview).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        Intent intent = new Intent(BizcardShowActivity.this,
                                ShangtanShowByGroupActivity.class);
                        // The history screen receives a query fragment of the form
                        // "&tag=<fLoginId>&type=receive" along with the viewer's own qyescode.
                        intent.putExtra("parameters", "&tag=" + fLoginId + "&type=receive");
                        intent.putExtra("LOAD_DATA_OF_HISTORY", true);
                        intent.putExtra("ownerQyescode", QyesApp.qyescode);
                        startActivity(intent);
                    }
                });
        // Friend status "3" hides the talk-records item and its separator.
        if (status != null && "3".equals(status)) {
            popupWindowLayout.findViewById(R.id.talk_records_textview).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
        }

        // Sends a friend request. If the server returns contact data, the first contact is saved
        // locally both as a bizcard row and as a friend row.
        popupWindowLayout.findViewById(R.id.favorite_textview).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        new AsyncTask<Void, Void, String>() {
                            private ProgressDialog progressDialog;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(BizcardShowActivity.this);
                                progressDialog.setMessage(getResources().getString(
                                        R.string.help_text_waitting));
                                progressDialog.show();
                            }

                            @Override
                            protected String doInBackground(Void... params) {
                                try {
                                    HttpResponse httpResponse = WebsiteServiceInvoker
                                            .addFriendRequest(fLoginId, "n");
                                    if (HttpUtil.isAvaliable(httpResponse)) {
                                        String result = EntityUtils.toString(httpResponse
                                                .getEntity());
                                        JSONObject jsonObj = new JSONObject(result);
                                        if (jsonObj.has("result")
                                                && "true".equals(jsonObj.getString("result"))) {
                                            JSONArray array = null;
                                            try {
                                                // A reply without "contacter" makes getJSONArray
                                                // throw. That is caught here, so the request still
                                                // counts as sent.
                                                array = jsonObj.getJSONArray("contacter");
                                            } catch (JSONException e) {
                                                // 没有返回联系人信息，视为处理成功
                                            }
                                            if (array != null && array.length() > 0) {
                                                // Only the first contact is stored. Each getString
                                                // throws if its key is missing, and that failure is
                                                // reported as R.string.failed by the outer catch.
                                                JSONObject obj = array.getJSONObject(0);
                                                Map<String, String> map = new HashMap<String, String>();
                                                map.put("name", obj.getString("name"));
                                                map.put("memo", obj.getString("memo"));
                                                map.put("cpname", obj.getString("cpname"));
                                                map.put("loginId", obj.getString("loginId"));
                                                map.put("cpcode", obj.getString("cpcode"));
                                                map.put("capital", obj.getString("capital"));
                                                map.put("friendId", obj.getString("id"));
                                                FriendService service = new FriendService(
                                                        BizcardShowActivity.this);
                                                service.saveBisCard(map);

                                                Map<String, String> map2 = new HashMap<String, String>();
                                                map2.put("value", obj.getString("id"));
                                                map2.put("text", obj.getString("name"));
                                                map2.put("pyszm", obj.getString("capital"));
                                                map2.put("group_", obj.getString("cpname"));
                                                map2.put("pygroup", obj.getString("capital"));
                                                map2.put("cpcode", obj.getString("cpcode"));
                                                map2.put("loginId", obj.getString("loginId"));
                                                service.saveFriend(map2);
                                            }

                                            // Success also returns a message, so onPostExecute
                                            // always shows a toast and leaves the screen as it is.
                                            return getResources().getString(
                                                    R.string.already_sent_request);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
                                }
                                return getResources().getString(R.string.failed);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                progressDialog.dismiss();
                                super.onPostExecute(result);
                                Toast
                                        .makeText(BizcardShowActivity.this,
                                                result,
                                                Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }.execute();
                    }
                });
        popupWindowLayout.findViewById(R.id.editTextView).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        Intent intent = new Intent();
                        intent.setClass(BizcardShowActivity.this, BizcardEditActivity.class);
                        // BizcardEditActivity always receives fLoginId, but gets tLoginId only
                        // when the viewer manages the organization.
                        intent.putExtra(F_LOGIN_ID, fLoginId);
                        // 如果是政企超级管理员，或者管理员，才需要传 tLoginId信息过去
                        if (isSuperManager || isManager) {
                            intent.putExtra(T_LOGIN_ID, tLoginId);
                        }
                        // The "isMyself" tag is set near the end of this method for the viewer's
                        // own card and cleared otherwise, so this check reflects the current
                        // popup.
                        if (v.getTag() != null && "isMyself".equals(v.getTag().toString())) {
                            intent.putExtra("isMyself", true);
                        } else {
                            intent.putExtra("isMyself", false);
                        }
                        BizcardShowActivity.this.startActivityForResult(intent,
                                TO_EDIT_REQUEST_CODE);
                    }
                });

        // The memo item is offered only for another user whose card exists locally as a bizcard
        // row.
        FriendService friendService = new FriendService(this);
        boolean isFriend = friendService.bisCardExistByLoginId(fLoginId);
        if (fLoginId != null && !fLoginId.equals(QyesApp.curAccount) && isFriend) {
            popupWindowLayout.findViewById(R.id.memo_seprate_line).setVisibility(View.VISIBLE);
            popupWindowLayout.findViewById(R.id.setMemoTextView).setVisibility(View.VISIBLE);
            popupWindowLayout.findViewById(R.id.setMemoTextView).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            showSetMemoPopwindow();

                        }
                    });
        }

        if (showAddTa) {
            popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.VISIBLE);
            popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.VISIBLE);
        } else {
            popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.GONE);
        }

        // 只有组织超级管理员或管理员才显示编辑入口
        if (come_from_class != null
                && (come_from_class.equals(OrganizationActivity.class.toString())
                        || come_from_class.equals(DepartmentInfoActivity.class.toString()) || come_from_class
                        .equals(TeamInfoActivity.class.toString()))) {
            int status = getIntent().getIntExtra(STATUS, BizcardShowActivity.STATUS_UNCHECKED);
            if (status == BizcardShowActivity.STATUS_CHECKED) {
                // The manager flags are recomputed from OrgManager on each opening of the popup,
                // replacing the values set in onCreate.
                OrgInfoBean org = OrgManager.getInstance().getOrgInfo(tQyescode);
                isSuperManager = (org.getIsSuperManager() == 1 ? true : false);
                isManager = (org.getIsManager() == 1 ? true : false);
                if (isSuperManager || isManager) {
                    popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.VISIBLE);
                    // this.status is the friend status string from the card. The local int status
                    // above is the STATUS extra.
                    if (this.status != null && "3".equals(this.status)) {
                        popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(
                                View.GONE);
                    } else {
                        popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
                    popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
                }
            } else {
                popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
                popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
            }

        } else {
            popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.GONE);
        }

        // On the viewer's own card, the edit item is always shown and tagged "isMyself", and the
        // talk and favorite items are hidden, whatever the blocks above decided.
        if (fLoginId.equals(QyesApp.curAccount)) {
            popupWindowLayout.findViewById(R.id.editTextView).setTag("isMyself");
            popupWindowLayout.findViewById(R.id.editTextView).setVisibility(View.VISIBLE);
            popupWindowLayout.findViewById(R.id.edit_seprate_line).setVisibility(View.VISIBLE);
            popupWindowLayout.findViewById(R.id.talk_records_textview).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.seprate_line).setVisibility(View.GONE);
            popupWindowLayout.findViewById(R.id.favorite_textview).setVisibility(View.GONE);
        } else {
            popupWindowLayout.findViewById(R.id.editTextView).setTag(null);
        }
        popupWindow.showAsDropDown(bizcardShowMore, 0, 0);
    }

    /**
     * Reuses the mail_mobile_change_one layout as a full-screen memo editor anchored at
     * R.id.anchor, with its title and button relabelled. Saving sends the trimmed text to
     * setRemarkName, and only after the server succeeds is the local memo cache and store updated.
     */
    private void showSetMemoPopwindow() {
        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        View contentView = this.getLayoutInflater().inflate(R.layout.mail_mobile_change_one, null);
        popupWindow.setContentView(contentView);
        View anchor = (View) findViewById(R.id.anchor);
        popupWindow.showAsDropDown(anchor, 0, 0);
        ((TextView) contentView.findViewById(R.id.titleTextView)).setText(R.string.set_memo);
        ((TextView) contentView.findViewById(R.id.mailMobileChangeBtn)).setText(R.string.ok);
        final EditText memoEditText = (EditText) contentView
                .findViewById(R.id.mailMobileChangeText);
        // setMaxEms limits the field's width in ems; it does not limit how many characters can be
        // typed.
        memoEditText.setMaxEms(10);
        // The field is pre-filled with the cached memo for this login id, if there is one.
        if (QyesApp.memoCache.get(fLoginId) != null) {
            memoEditText.setText(QyesApp.memoCache.get(fLoginId));
        }
        // The local window is copied into a final variable so the task can dismiss it. The
        // popupWindow field is a different window.
        final PopupWindow pop = popupWindow;
        contentView.findViewById(R.id.mailMobileChangeBtn).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!Utils.networkAvailable(BizcardShowActivity.this)) {
                            Toast.makeText(BizcardShowActivity.this, R.string.check_network,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            new AsyncTask<Void, Void, String>() {
                                private ProgressDialog progressDialog;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    progressDialog = new ProgressDialog(BizcardShowActivity.this);
                                    progressDialog.setMessage(getResources().getString(
                                            R.string.help_text_waitting));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                }

                                @Override
                                protected String doInBackground(Void... params) {

                                    try {
                                        HttpResponse response = WebsiteServiceInvoker
                                                .setRemarkName(
                                                        fLoginId,
                                                        memoEditText.getText().toString().trim());
                                        if (HttpUtil.isAvaliable(response)) {
                                            String resultStr = EntityUtils.toString(response
                                                    .getEntity());
                                            JSONObject json = new JSONObject(resultStr);
                                            String result = json.getString("result");
                                            // getString throws when "result" is missing, and the
                                            // catch below turns that into the failure message.
                                            if (result.equals("true")) {
                                                return null;
                                            } else {
                                                return getResources().getString(R.string.failed);
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (e != null && e.getMessage() != null) {
                                            Log.e(BizcardShowActivity.this.getClass().toString(), e.getMessage());
                                        }
                                    }
                                    return getResources().getString(R.string.failed);
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    progressDialog.dismiss();
                                    super.onPostExecute(result);
                                    // On success a non-empty memo is cached and stored, and the
                                    // name becomes "(memo)name"; for example, memo "A" with name
                                    // "B" shows "(A)B". An empty memo removes both the cache entry
                                    // and the stored row and shows the plain name.
                                    if (result != null) {
                                        Toast.makeText(BizcardShowActivity.this, result,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        pop.dismiss();
                                        MemoService memoService = new MemoService();
                                        if (memoEditText.getText() != null
                                                && !memoEditText.getText().toString().trim()
                                                        .equals("")) {
                                            QyesApp.memoCache.put(fLoginId, memoEditText.getText()
                                                    .toString().trim());
                                            memoService.updateMemoByLoginId(fLoginId, memoEditText
                                                    .getText().toString().trim());
                                            nameTextView.setText("("
                                                    + QyesApp.memoCache.get(fLoginId) + ")" + name);
                                        } else {
                                            QyesApp.memoCache.remove(fLoginId);
                                            memoService.delMemoByLoginId(fLoginId);
                                            nameTextView.setText(name);
                                        }
                                    }
                                }
                            }.execute();
                        }
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled only if it exists and has not been recycled already, and
        // System.gc() is requested after recycling.
        if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()) {
            headBitmapInLocal.recycle();
            System.gc();
        }
        // The flag check avoids the exception unregisterReceiver throws for a receiver that was
        // never registered.
        if (isRegisted) {
            unregisterReceiver(receiver);
            isRegisted = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads the card with the flags of the first load, whatever the request
        // code. The edit flags are copied only from the edit screen's result.
        if (resultCode == RESULT_OK) {
            setDataAndUpdate(showOrgInfo, fromOrgnization);
            if (requestCode == TO_EDIT_REQUEST_CODE) {
                if (data != null) {
                    changeHead = data.getBooleanExtra("changeHead", false);
                    updated = data.getBooleanExtra("updated", false);
                    head_localpath = data.getStringExtra("head_localpath");
                }
            }
        }
    }

    /**
     * Withdraws the viewer's pending request to this user. On success it hides the cancel button,
     * which setPersonalData shows for status "0".
     */
    public void cancelFriendRequest(View v) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Void, String>() {
                private ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog = new ProgressDialog(BizcardShowActivity.this);
                    progressDialog.setMessage(getResources().getString(R.string.waiting));
                    progressDialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        HttpResponse httpResponse = WebsiteServiceInvoker
                                .cancelFriendRequest(fLoginId);
                        if (HttpUtil.isAvaliable(httpResponse)) {
                            String result = EntityUtils.toString(httpResponse.getEntity());
                            String jsonStr = result.toString();
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            if (jsonObject.has("result")
                                    && "true".equals(jsonObject.getString("result"))) {
                                return null;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(BizcardShowActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
                    }
                    return getResources().getString(R.string.failed);
                }

                @Override
                protected void onPostExecute(String result) {
                    progressDialog.dismiss();
                    super.onPostExecute(result);
                    if (result == null) {
                        cancelFriendRequestBtn.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(BizcardShowActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * 加载个人名片信息
     */
    @SuppressWarnings("deprecation")
    /**
     * 显示公司栏的文字（心院：主治医生）
     */
    public void setCompany(String company) {
        // The field and the label are kept in step so other code can read the company back.
        this.company = company;
        companyTextView.setText(company);
    }

    /**
     * Fills the personal part of the card from a string map. The keys used include loginId,
     * qyescode, name, company, gender, address, mobile_phone, canSeePhone, tel_phone, mail,
     * website, status and inSameCompany. gender, address, canSeePhone and loginId must be
     * non-null, because they are dereferenced without checks. Button visibility is decided by
     * several rules in turn, each able to override the last, and a final check hides send when
     * agree and disagree are also shown.
     */
    public void setPersonalData(Map<String, String> map, boolean setHeadImg, boolean fromOrgnization) {
        String accountId = map.get("loginId");
        String mQqyesCode = map.get("qyescode");
        // The record's qyescode replaces fQyescode, so later loads and the avatar URL use the
        // stored value rather than the intent extra.
        this.fQyescode = mQqyesCode;
        name = map.get("name");
        company = map.get("company");
        String name_ver = map.get("name_ver");
        String avatar_ver = map.get("avatar_ver");
        // The name shown is whatever CacheUtil returns for this account's name and avatar version
        // fields, not necessarily the map's raw name.
        String ret = CacheUtil.getNameCache(accountId, name_ver, name, avatar_ver, mQqyesCode,
                this);
        name = ret;
        String gender = map.get("gender");
        String address = map.get("address");
        mobileNum = map.get("mobile_phone");
        String canSeePhone = map.get("canSeePhone");
        companyTextView.setText(company);
        // Each contact icon is grey when its value is null, the literal "null" or blank, and blue
        // otherwise. The address icon follows the same rule.
        if (mobileNum == null || "null".equals(mobileNum) || "".equals(mobileNum.trim())) {
            ((ImageView) findViewById(R.id.callMobilePhone)).setImageResource(R.drawable.dial_icon);
            ((ImageView) findViewById(R.id.sendMsg)).setImageResource(R.drawable.send_msg_icon);
        } else {
            ((ImageView) findViewById(R.id.callMobilePhone)).setImageResource(R.drawable.dial_icon_blue);
            ((ImageView) findViewById(R.id.sendMsg)).setImageResource(R.drawable.send_msg_icon_blue);
        }

        String telNum = map.get("tel_phone");
        if (telNum == null || "null".equals(telNum) || "".equals(telNum.trim())) {
            ((ImageView) findViewById(R.id.telNumImageView)).setImageResource(R.drawable.dial_icon);
        } else {
            ((ImageView) findViewById(R.id.telNumImageView)).setImageResource(R.drawable.dial_icon_blue);
        }

        String mail = map.get("mail");
        if (mail == null || "null".equals(mail) || "".equals(mail.trim())) {
            ((ImageView) findViewById(R.id.sendMailImageView)).setImageResource(R.drawable.send_msg_icon);
        } else {
            ((ImageView) findViewById(R.id.sendMailImageView)).setImageResource(R.drawable.send_msg_icon_blue);
        }

        String website = map.get("website");
        if (website == null || "null".equals(website) || "".equals(website.trim())) {
            ((ImageView) findViewById(R.id.openWebsiteImageView)).setImageResource(R.drawable.website);
        } else {
            ((ImageView) findViewById(R.id.openWebsiteImageView)).setImageResource(R.drawable.website_blue);
        }

        if (address == null || "null".equals(address) || "".equals(address.trim())) {
            ((ImageView) findViewById(R.id.displayMapImageView)).setImageResource(R.drawable.address);
        } else {
            ((ImageView) findViewById(R.id.displayMapImageView)).setImageResource(R.drawable.address_bue);
        }

        String inSameCompany = map.get("inSameCompany");// 是否同公司
        // Friend status "2" shows only send, "1" shows agree and disagree, and "3" and "0" hide
        // all of them, with "0" also showing the cancel-request button. Any other value keeps the
        // choice made in onCreate.
        status = map.get("status"); // 好友状态
        if (status != null && "2".equals(status)) {
            sendBtn.setVisibility(View.VISIBLE);
            agreeBtn.setVisibility(View.GONE);
            disagreeBtn.setVisibility(View.GONE);
            agreeTipTextView.setVisibility(View.GONE);
        } else if (status != null && "1".equals(status)) {
            sendBtn.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.VISIBLE);
            disagreeBtn.setVisibility(View.VISIBLE);
            agreeTipTextView.setVisibility(View.GONE);
        } else if (status != null && "3".equals(status)) {
            sendBtn.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.GONE);
            disagreeBtn.setVisibility(View.GONE);
            agreeTipTextView.setVisibility(View.GONE);
        } else if (status != null && "0".equals(status)) {
            sendBtn.setVisibility(View.GONE);
            agreeBtn.setVisibility(View.GONE);
            disagreeBtn.setVisibility(View.GONE);
            agreeTipTextView.setVisibility(View.GONE);
            cancelFriendRequestBtn.setVisibility(View.VISIBLE);
        }

        // A tip equal to R.string.refused hides agree and disagree and shows the tip view again.
        String showTextTipNewFriend = getIntent().getStringExtra(SHOW_TIP_TEXT_NEW_FRIEND);
        if (showTextTipNewFriend != null
                && getResources().getString(R.string.refused).equals(showTextTipNewFriend)) {
            agreeBtn.setVisibility(View.GONE);
            disagreeBtn.setVisibility(View.GONE);
            agreeTipTextView.setVisibility(View.VISIBLE);
        }

        showAddTa = true;
        if (status != null && "2".equals(status)) {
            showAddTa = false;
        }
        // 如果是同一个公司的普通同事，进来只显示发消息的按钮，不显示同意的按钮
        if (inSameCompany != null && "1".equals(inSameCompany)
                && !accountId.equals(QyesApp.curAccount)) {
            sendBtn.setVisibility(View.VISIBLE);
            agreeBtn.setVisibility(View.GONE);
            disagreeBtn.setVisibility(View.GONE);
            agreeTipTextView.setVisibility(View.GONE);
            String from = getIntent().getStringExtra(COME_FROM_CLASS);
            if (from != null && from.equals(BizcardNewsActivity.class.toString()) && status != null
                    && "1".equals(status)) {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.VISIBLE);
                disagreeBtn.setVisibility(View.VISIBLE);
                agreeTipTextView.setVisibility(View.GONE);
            }
        }

        if (fromOrgnization == true) {
            // This default is STATUS_CHECKED, unlike onCreate, so a missing STATUS never brings
            // back agree and disagree here.
            int status = getIntent().getIntExtra(BizcardShowActivity.STATUS, STATUS_CHECKED);
            if (status == STATUS_UNCHECKED) {
                sendBtn.setVisibility(View.GONE);
                agreeBtn.setVisibility(View.VISIBLE);
                disagreeBtn.setVisibility(View.VISIBLE);
                agreeTipTextView.setVisibility(View.GONE);
            }
        }

        if (setHeadImg) {
            head_url = ApplicationFileServiceInvoker.getUserHeadIcon(mQqyesCode, accountId);
            // The two cache sizes work out to 2 MB (1024 * 1024 * 2 = 2,097,152 bytes) and 20 MB
            // (20480 * 1024 = 20,971,520 bytes). The default avatar is shown while loading and
            // when loading fails.
            FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024 * 1024 * 2,
                    20480 * 1024, 2);
            fb.configLoadfailImage(R.drawable.myhead);
            fb.configLoadingImage(R.drawable.myhead);
            fb.display(headImg, head_url);
            // Tapping the avatar opens StandardImageXML with a one-item list that uses the same
            // URL for the large and small image.
            headImg.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BizcardShowActivity.this, StandardImageXML.class);
                    List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("large", head_url);
                    map.put("small", head_url);
                    pathes.add(map);
                    intent.putExtra("pathes", (Serializable) pathes);
                    intent.putExtra("position", 0);
                    intent.putExtra("defaultimgid", R.drawable.myhead);
                    startActivity(intent);
                }
            });
        }
        if (QyesApp.memoCache.get(accountId) != null) {
            nameTextView.setText("(" + QyesApp.memoCache.get(accountId) + ")" + name);
        } else {
            nameTextView.setText(name);
        }

        // Only "0" selects the male icon. Any other value, including an empty string, shows the
        // female icon.
        if (gender.equals("0")) {
            sexImg.setImageResource(R.drawable.male);
        } else {
            sexImg.setImageResource(R.drawable.female);
        }
        // Every "null" substring is removed and commas become spaces. For example, "null,Road 5"
        // turns into " Road 5".
        address = address.replace("null", "");
        address = address.replace(",", " ");
        addressTextView.setText(address);
        mobilePhoneTextView.setText(mobileNum);
        // The mobile row is shown only when canSeePhone is "1" and the number is not empty.
        // Otherwise the text is cleared, the row's parent is hidden and the SMS icon becomes
        // invisible.
        if (canSeePhone.equals("1") && !"".equals(mobileNum)) {
            mobilePhoneTextView.setText(mobileNum);
            findViewById(R.id.callMobilePhone).setVisibility(View.VISIBLE);
            findViewById(R.id.sendMsg).setVisibility(View.VISIBLE);
            ((View) findViewById(R.id.callMobilePhone).getParent()).setVisibility(View.VISIBLE);
        } else {
            mobilePhoneTextView.setText("");
            ((View) findViewById(R.id.callMobilePhone).getParent()).setVisibility(View.GONE);
            findViewById(R.id.sendMsg).setVisibility(View.INVISIBLE);
        }

        // 个人查看自己的时候，手机号不会被隐藏。
        if (!"".equals(mobileNum) && fLoginId.equals(QyesApp.curAccount)) {
            mobilePhoneTextView.setText(mobileNum);
            findViewById(R.id.callMobilePhone).setVisibility(View.VISIBLE);
            findViewById(R.id.sendMsg).setVisibility(View.VISIBLE);
            ((View) findViewById(R.id.callMobilePhone).getParent()).setVisibility(View.VISIBLE);
        }

        telPhoneTextView.setText(telNum);
        mailTextView.setText(mail);
        websiteTextView.setText(website);

        // The listener is replaced on each call, so it always uses the map from the latest load.
        sendBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Utils.networkAvailable(BizcardShowActivity.this)) {
                    Toast.makeText(BizcardShowActivity.this, R.string.check_network,
                            Toast.LENGTH_SHORT).show();
                } else {
                    new AsyncTask<Void, Integer, String>() {
                        private String msgId;

                        private String newsId;

                        private ProgressDialog dialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            dialog = new ProgressDialog(BizcardShowActivity.this);
                            dialog.setCancelable(false);
                            dialog.setMessage(getResources().getString(R.string.waiting));
                            dialog.show();
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                JSONObject createMsgInfo = new JSONObject();
                                createMsgInfo.put("loginId", QyesApp.curAccount);
                                createMsgInfo.put("qyescode", QyesApp.qyescode);
                                createMsgInfo.put("daltavexCompanyId", String
                                        .valueOf(QyesApp.daltavexCompanyId));
                                createMsgInfo.put("name", QyesApp.employeeName);
                                // 收件人信息
                                String receivers = map.get("name");
                                // The receiver name is cut at the first "-", then "<>" is removed,
                                // then it is cut at the first "<". For example, "abc-def" becomes
                                // "abc" and "abc<x>" becomes "abc".
                                if (receivers.contains("-")) {
                                    receivers = receivers.substring(0, receivers.indexOf("-"));
                                }
                                if (receivers.contains("<>")) {
                                    receivers = receivers.replace("<>", "");
                                }
                                if (receivers.contains("<")) {
                                    receivers = receivers.substring(0, receivers.indexOf("<"));
                                }

                                JSONObject receiverInfo = new JSONObject();
                                receiverInfo.put("loginId", map.get("loginId"));
                                receiverInfo.put("qyescode", map.get("qyescode"));
                                receiverInfo.put("name", receivers);

                                // The saveMessage request sends the sender as sUser and the card
                                // owner as tUser, with sendType "chat" and fromType "1".
                                Map<String, Object> datas = new HashMap<String, Object>();
                                datas.put("sUser", createMsgInfo);
                                datas.put("tUser", receiverInfo);
                                datas.put("sendType", "chat");
                                // 会话消息类型为1
                                datas.put("fromType", "1");

                                HttpResponse httpResponse = ApplicationServiceInvoker
                                        .requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
                                if (HttpUtil.isAvaliable(httpResponse)) {
                                    String result = EntityUtils.toString(httpResponse.getEntity());
                                    JSONObject jsonObj = new JSONObject(result);
                                    if (jsonObj.has("result")
                                            && "true".equals(jsonObj.getString("result"))) {

                                        // On success the reply's "content" must contain
                                        // msgIdentity, serverCode and msgId. The first is used as
                                        // rootid for the local duplicate checks below.
                                        jsonObj = jsonObj.getJSONObject("content");
                                        String rootid = jsonObj.getString("msgIdentity");
                                        String serverCode = jsonObj.getString("serverCode");

                                        MsgService msgService = new MsgService(
                                                BizcardShowActivity.this);
                                        NewsService newsService = new NewsService(
                                                BizcardShowActivity.this);

                                        Map<String, String> msgMap = new HashMap<String, String>();
                                        Map<String, String> newsMap = new HashMap<String, String>();

                                        // A new local message row is saved only when none exists
                                        // for this rootid; otherwise the existing row's id is
                                        // reused. This keeps a second tap from creating duplicate
                                        // rows.
                                        if (msgService.notExist(rootid)) {
                                            String messageId = jsonObj.getString("msgId");

                                            JSONArray receiverInfoJsonArray = new JSONArray();

                                            JSONObject json = new JSONObject();
                                            json.put("tLoginId", QyesApp.curAccount);
                                            json.put("tQyescode", QyesApp.qyescode);
                                            json.put("loginId", QyesApp.curAccount);
                                            json.put("qyescode", QyesApp.qyescode);
                                            json.put("name", QyesApp.employeeName);
                                            json.put("deptId", "");
                                            json.put("type", "1");
                                            // The first character of the viewer's employee name is
                                            // used as its initial, so that name must be non-empty.
                                            json.put("pyszm", QyesApp.employeeName.subSequence(0,
                                                    1));
                                            json.put("position", "");
                                            receiverInfoJsonArray.put(json);

                                            msgMap.put("receiverInfo",
                                                    receiverInfoJsonArray.toString());
                                            msgMap.put("cpcode", serverCode);
                                            msgMap.put("fromType", "1");
                                            msgMap.put("title", "");
                                            msgMap.put("location", "");
                                            msgMap.put("status", "normal");
                                            msgMap.put("sendStatus", Boolean.toString(true));
                                            msgMap.put("createTime", String.valueOf(System
                                                    .currentTimeMillis()));
                                            msgMap.put("username", receivers);
                                            msgMap.put("summary", "");
                                            msgMap.put("content", "");
                                            msgMap.put("createUser", map.get("loginId"));
                                            msgMap.put("favorite", Boolean.toString(false));
                                            msgMap.put("lock", Boolean.toString(false));
                                            msgMap.put("attachment",
                                                    new JSONArray().toString());
                                            msgMap.put("messageId", messageId);

                                            msgMap.put("rootid", rootid);
                                            msgMap.put("bizType", getResources().getString(
                                                    R.string.dialog));
                                            msgId = String.valueOf(msgService.saveMsg(msgMap));
                                        } else {
                                            msgId = msgService.getMsgByRootMsgIdentity(rootid).get(
                                                    "id");
                                        }

                                        if (!newsService.newsExists(rootid)) {
                                            newsMap.put("sendStatus", Boolean.toString(true));
                                            newsMap.put("status", "normal");
                                            newsMap.put("unread", "0");
                                            newsMap.put("reply", "");
                                            newsMap.put("summary", "");
                                            newsMap.put("createUserName", receivers);
                                            newsMap.put("smry", getResources().getString(
                                                    R.string.dialog));
                                            newsMap.put("cpcode", map.get("qyescode"));
                                            newsMap.put("updateTime", String.valueOf(System
                                                    .currentTimeMillis()));
                                            newsMap.put("createTime", String.valueOf(System
                                                    .currentTimeMillis()));
                                            newsMap.put("createUser", map.get("loginId"));// 存入对方的loginid
                                            newsMap.put("external", "2");
                                            newsMap.put("lock", Boolean.toString(false));
                                            newsMap.put("rootid", rootid);
                                            newsMap.put("msgId", msgId);
                                            newsMap.put("serverCode", serverCode);

                                            // A saveMsg result of -1 aborts with the failure
                                            // message, but only when a news row still has to be
                                            // created.
                                            if (msgId.equals("-1")) {
                                                return getResources().getString(R.string.failed);
                                            }
                                            newsId = String.valueOf(newsService.saveNews(newsMap));
                                        } else {
                                            newsId = newsService.getNewsByRootMsgIdentity(rootid)
                                                    .get("id");

                                        }
                                        return null;
                                    }
                                }
                            } catch (ClientProtocolException e) {
                                // Each catch returns the exception message as the toast text when
                                // it has one. Otherwise control falls through to the generic
                                // failure string.
                                if (e.getMessage() != null) {
                                    Log.e(getClass().toString(), e.getMessage());
                                    return e.getMessage();
                                }
                            } catch (ParseException e) {
                                if (e.getMessage() != null) {
                                    Log.e(getClass().toString(), e.getMessage());
                                    return e.getMessage();
                                }
                            } catch (IOException e) {
                                if (e.getMessage() != null) {
                                    Log.e(getClass().toString(), e.getMessage());
                                    return e.getMessage();
                                }
                            } catch (JSONException e) {
                                if (e.getMessage() != null) {
                                    Log.e(getClass().toString(), e.getMessage());
                                    return e.getMessage();
                                }
                            } catch (Exception e) {
                                if (e != null && e.getMessage() != null) {
                                    Log.e(getClass().toString(), e.getMessage());
                                    return e.getMessage();
                                }
                            }
                            return getResources().getString(R.string.failed);
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            dialog.dismiss();
                            if (result != null) {
                                Toast.makeText(BizcardShowActivity.this, result,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(BizcardShowActivity.this,
                                        NewsDetailActivity.class);
                                // The conversation opens only when a news id other than "-1" was
                                // obtained; otherwise nothing happens after the dialog closes.
                                if (!"-1".equals(newsId)) {
                                    intent.putExtra("newsid", newsId);
                                    intent.putExtra("fromBizcardShowActivity", true);
                                    startActivity(intent);
                                }
                            }
                        }
                    }.execute();
                }
            }
        });

        // When all three controls ended up visible, agree and disagree take precedence and send is
        // hidden.
        if (sendBtn.getVisibility() == View.VISIBLE && agreeBtn.getVisibility() == View.VISIBLE
                && disagreeBtn.getVisibility() == View.VISIBLE) {
            sendBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows position and department name from the organization card and hides the company row,
     * whose text comes from the personal card. The admin label is set only when isCompanyAdmin or
     * isAdmin is "1", with isCompanyAdmin checked first; otherwise the label is left as it is.
     */
    public void setDataInOrg(Map<String, String> map) {
        String position = map.get("position");
        String companyName = map.get("deptName");
        positionTextView.setText(position);
        deptTextView.setText(companyName);
        ((View) companyTextView.getParent()).setVisibility(View.GONE);

        if (map.get("isCompanyAdmin") != null && "1".equals(map.get("isCompanyAdmin"))) {
            adminTextView.setVisibility(View.VISIBLE);
            adminTextView.setText(R.string.super_manager);
        } else if (map.get("isAdmin") != null && "1".equals(map.get("isAdmin"))) {
            adminTextView.setVisibility(View.VISIBLE);
            adminTextView.setText(R.string.manager);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the edit flags with RESULT_OK and finishes. super.onKeyDown still runs, so
        // the back key also gets its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("changeHead", changeHead);
            intent.putExtra("updated", updated);
            intent.putExtra("head_localpath", head_localpath);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the stored number and its two icons when the number is non-empty. The parent row's
     * visibility, which setPersonalData controls, is not changed.
     */
    public void showMobilePhone() {
        if (mobileNum != null && !"".equals(mobileNum)) {
            mobilePhoneTextView.setText(mobileNum);
            findViewById(R.id.callMobilePhone).setVisibility(View.VISIBLE);
            findViewById(R.id.sendMsg).setVisibility(View.VISIBLE);
        }

    }

    /**
     * The QR code encodes fLoginId under the key "loginid". The icon URL is null until
     * setPersonalData has built head_url.
     */
    public void myQrcode(View v) {
        Intent intent = new Intent(this, ShowQrCodeActivity.class);
        intent.putExtra("titleId", R.string.my_qrcode);
        intent.putExtra("tipId", R.string.scan_qrcode_for_being_friend);
        intent.putExtra("value", fLoginId);
        intent.putExtra("key", "loginid");
        intent.putExtra("icon_url", head_url);
        intent.putExtra("type", "card");
        startActivity(intent);
    }

}
