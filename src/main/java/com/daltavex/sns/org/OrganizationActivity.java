/*
 * Shows one organization, chosen by the "qyescode" intent extra: its name and icon, its top-level
 * departments and teams, and its members grouped under A–Z letter headers. Managers also get menus
 * to create, rename and delete departments and teams, remove members and accept join requests.
 * Each onResume reloads the list fields from the manager singletons in initField, redraws
 * everything in initView, and starts OrganizationAsyncTask, plus JoinApplyAsyncTask for managers.
 * The public set...Result methods first change local storage or the list fields, then run
 * initField and initView again. Search results replace the shown lists until the search box is
 * emptied, when filterData restores them from the s-prefixed copies.
 */
package com.daltavex.sns.org;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.async.KickOutOrganizationAsyncTask;
import com.daltavex.sns.async.OrganizationAsyncTask;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.department.ChangeDepNameActivity;
import com.daltavex.sns.department.ChangeTeamNameActivity;
import com.daltavex.sns.department.CreateDepartmentActivity;
import com.daltavex.sns.department.CreateTeamActivity;
import com.daltavex.sns.department.DeleteDepartmentAsyncTask;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.department.DepartmentManager;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.invite.InviteActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.team.TeamInfoBean;
import com.daltavex.sns.team.TeamManager;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看我所在组织
 *
 */
public class OrganizationActivity extends BaseActivity {

    /**
     * Organization record loaded from OrgManager in initField; onResume and initView finish the
     * activity when it is null, so every handler below may assume it is set.
     */
    private OrgInfoBean orgInfo;
    private TextView txtTitle;
    private ImageView imgOrgIcon;
    private RelativeLayout btnAdd;
    private RelativeLayout rl_org;
    private EditText searchEditText;
    /**
     * Found from the same R.id.search_edittext as searchEditText, so both fields point at one
     * widget once initView has run; this one is set in onCreate and used by onStop, search(View)
     * and setSearchResult.
     */
    private EditText search_edittext;
    private LinearLayout llDepList;
    private TextView txtOrgName, txtOrgQyescode;
    private RefreshOrgReceiveer refreshOrgReceiver;
    /**
     * Guards onDestroy so the receiver is unregistered once, and only if onCreate registered it;
     * when the code extra is missing, onCreate finishes before registering.
     */
    private boolean isReceiverRegistered;
    /**
     * Set from the OrgInfoActivity result and handed back to the caller on the back key.
     */
    private boolean changeHead;
    private LinearLayout llOrgMemberList;
    public static final String QYESCODE = "qyescode";
    /**
     * Organization code from the intent; every manager query, async task and child intent in this
     * class is keyed on it.
     */
    private String tqyescode = null;
    /**
     * Raw members with no department, read in initField and only used there to build memUIs and
     * smemUIs.
     */
    private List<OrgMemberInfoBean> memberInfos;
    /**
     * Lists that initView draws; search and filterData change these, while the s-prefixed lists
     * keep the full set read by initField.
     */
    private List<DepartmentInfoBean> depInfos;
    private List<TeamInfoBean> teamInfos;
    private List<OrgMemUIBean> memUIs = new ArrayList<OrgMemUIBean>();
    /**
     * Unfiltered copies that filterData copies back into the shown lists when the search box is
     * emptied.
     */
    private List<DepartmentInfoBean> sdepInfos;
    private List<TeamInfoBean> steamInfos;
    /**
     * Holds the same OrgMemUIBean objects as memUIs, because initField adds each wrapper to both
     * lists.
     */
    private List<OrgMemUIBean> smemUIs = new ArrayList<OrgMemUIBean>();
    private static final int REQUEST_CODE_ORGINFO = 100;
    private PopupWindow mPopupwinow = null;
    /**
     * dialog1 holds either the department options or the member options dialog, dialog2 the
     * member-removal or department-delete confirmation, dialog3 the team-delete confirmation,
     * dialog4 the team options; keeping them in fields lets the handler on one dialog dismiss the
     * dialog that opened it.
     */
    private Dialog dialog1 = null, dialog2 = null, dialog3 = null, dialog4 = null;
    /**
     * Bitmap loaded from the local path returned by OrgInfoActivity; recycled in onDestroy.
     */
    private Bitmap headBitmapInLocal = null;
    /**
     * Pending join requests from setJoinApplyResult; initField appends them after the members on
     * every reload, so they stay in the list across reloads.
     */
    private List<OrgMemUIBean> joinApplys = new ArrayList<OrgMemUIBean>();
    private RelativeLayout myZoneLayout;
    /**
     * A RESULT_OK from the department or team screen started with these codes makes
     * onActivityResult pass the data on and close this screen as well.
     */
    public static final int TO_DEPARTMENT_REQUEST_CODE = 102;
    public static final int TO_TEAM_REQUEST_CODE = 103;

    /**
     * Exposes the organization code to objects that hold a reference to this activity.
     */
    public String getTqyescode() {
        return tqyescode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without the code extra the screen finishes at once, and the search listener, receiver
        // and icon view are not set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization);
        tqyescode = getIntent().getStringExtra(QYESCODE);
        if (tqyescode == null) {
            finish();
        } else {
            search_edittext = (EditText) findViewById(R.id.search_edittext);
            search_edittext.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only an emptied box calls filterData, with an empty string, which restores
                    // the full lists; typed text is not filtered live, and searching runs from the
                    // keyboard action or search(View).
                    if (s.toString().length() <= 0) {
                        filterData(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                }
            });
            // The receiver is given this activity and listens for the action string below until
            // onDestroy unregisters it.
            refreshOrgReceiver = new RefreshOrgReceiveer(this);
            IntentFilter intentFilter = new IntentFilter(
                    "com.daltavex.sns.receiver.RefreshOrgReceiveer");
            registerReceiver(refreshOrgReceiver, intentFilter);
            isReceiverRegistered = true;
            // Looked up once here; initView loads the organization icon into it and
            // onActivityResult replaces it with a changed head image.
            imgOrgIcon = (ImageView) findViewById(R.id.imgCompany);
        }
    }

    /**
     * Clears the three shown lists, then refills them from the s-copies only when filterStr is
     * empty; a non-empty string would leave them empty, but the only caller passes an empty
     * string. For example, after a search shows 2 members, clearing the box puts back every member
     * and pending applicant from smemUIs, then initView redraws.
     */
    private void filterData(String filterStr) {
        if (memUIs != null) {
            memUIs.clear();
        }
        if (depInfos != null) {
            depInfos.clear();
        }
        if (teamInfos != null) {
            teamInfos.clear();
        }
        if (TextUtils.isEmpty(filterStr)) {
            if (memUIs == null) {
                memUIs = new ArrayList<OrgMemUIBean>();
            }
            if (smemUIs != null) {
                for (int i = 0; i < smemUIs.size(); i++) {
                    memUIs.add(smemUIs.get(i));
                }
            }

            if (depInfos == null) {
                depInfos = new ArrayList<DepartmentInfoBean>();
            }
            if (sdepInfos != null) {
                for (int i = 0; i < sdepInfos.size(); i++) {
                    depInfos.add(sdepInfos.get(i));
                }
            }

            if (teamInfos == null) {
                teamInfos = new ArrayList<TeamInfoBean>();
            }
            if (steamInfos != null) {
                for (int i = 0; i < steamInfos.size(); i++) {
                    teamInfos.add(steamInfos.get(i));
                }
            }
        }
        initView();
    }

    @Override
    protected void onResume() {
        // Runs on every return from a child screen, so the screen always reloads local data and
        // asks the server again.
        super.onResume();
        // initField must come first: it sets orgInfo, which the null check, initView and the task
        // arguments all read.
        initField();
        if (orgInfo == null) {
            finish();
        } else {
            initView();
            OrganizationAsyncTask asyncTask = new OrganizationAsyncTask(this,
                    orgInfo.getCompanyId(), tqyescode);
            asyncTask.execute();
            // Pending join requests are only fetched when the super-manager or manager flag equals
            // 1; for other users joinApplys keeps whatever setJoinApplyResult last stored.
            if (orgInfo.getIsSuperManager() == 1 || orgInfo.getIsManager() == 1) {
                JoinApplyAsyncTask joinAsyncTask = new JoinApplyAsyncTask(
                        this, tqyescode);
                joinAsyncTask.execute();
            }
        }
    }

    @Override
    protected void onStop() {
        // Emptying a focused search box fires the text watcher, which calls filterData and brings
        // back the full lists before the screen is left.
        if (search_edittext.isFocused()) {
            search_edittext.setText("");
            search_edittext.clearFocus();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isReceiverRegistered) {
            unregisterReceiver(refreshOrgReceiver);
            isReceiverRegistered = false;
        }
        // The head bitmap is recycled only if it was loaded and not already recycled; the field is
        // then dropped.
        if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()) {
            headBitmapInLocal.recycle();
            headBitmapInLocal = null;
        }
    }

    private void initField() {
        // Both lists are cleared first because initField runs on every resume and after every
        // callback; without this each reload would add the members and applicants again.
        memUIs.clear();
        smemUIs.clear();
        orgInfo = OrgManager.getInstance().getOrgInfo(tqyescode);
        // Departments and teams are each read by two separate manager calls, one for the shown
        // list and one for the s-copy used by filterData.
        depInfos = DepartmentManager.getInstance()
                .getDepartmentListHasNoParentDep(tqyescode);
        teamInfos = TeamManager.getInstance().getAllTeamInfo(tqyescode);
        memberInfos = OrgMemberManager.getInstance()
                .getOrgMemberHasNoDep(tqyescode);
        sdepInfos = DepartmentManager.getInstance()
                .getDepartmentListHasNoParentDep(tqyescode);
        steamInfos = TeamManager.getInstance().getAllTeamInfo(tqyescode);
        // Each member gets one OrgMemUIBean, added to both memUIs and smemUIs.
        if (memberInfos != null && memberInfos.size() > 0) {
            for (int i = 0; i < memberInfos.size(); i++) {
                OrgMemUIBean memUI = new OrgMemUIBean();
                memUI.setMember(memberInfos.get(i));
                memUIs.add(memUI);
                smemUIs.add(memUI);
            }
        }
        // Pending applicants are appended after the members, so with 3 members and 1 request
        // memUIs holds 4 entries; createMember files them under their pinyin letter like anyone
        // else.
        if (joinApplys != null && joinApplys.size() > 0) {
            for (int i = 0; i < joinApplys.size(); i++) {
                memUIs.add(joinApplys.get(i));
                smemUIs.add(joinApplys.get(i));
            }
        }
    }

    private void initView() {
        // Rebuilds the whole screen from the current fields and runs after every reload, search
        // and filter, so the popup menu view is inflated again and every listener is attached
        // again on each call.
        myZoneLayout = (RelativeLayout) findViewById(R.id.myZoneLayout);
        View llyPopView = getLayoutInflater().inflate(
                R.layout.dialog_organization_menu, null);
        LinearLayout llDialogOrg = (LinearLayout) llyPopView
                .findViewById(R.id.ll_dialog_org);
        TextView txtInvite = (TextView) llyPopView
                .findViewById(R.id.txtInviteMember);
        txtInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The popup is dismissed and set to null, so the next tap on the add button builds
                // a new popup around the then-current menu view.
                if (mPopupwinow != null) {
                    mPopupwinow.dismiss();
                    mPopupwinow = null;
                }
                Intent intent = new Intent();
                intent.setClass(OrganizationActivity.this, InviteActivity.class);
                // InviteActivity receives the organization code and its short name.
                intent.putExtra(InviteActivity.TQYESCODE, tqyescode);
                intent.putExtra(InviteActivity.ORGNAME,
                        orgInfo.getOrgShortName());
                startActivity(intent);
            }
        });
        TextView txtCreateDep = (TextView) llyPopView
                .findViewById(R.id.txtCreateDep);
        txtCreateDep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mPopupwinow != null) {
                    mPopupwinow.dismiss();
                    mPopupwinow = null;
                }
                Intent intent = new Intent();
                intent.setClass(OrganizationActivity.this,
                        CreateDepartmentActivity.class);
                // createtype 1 is the only value this screen sends to CreateDepartmentActivity.
                intent.putExtra("createtype", 1);
                intent.putExtra("tloginid",
                        orgInfo.getLoginId());
                intent.putExtra("companyid",
                        orgInfo.getCompanyId());
                intent.putExtra("qyescode",
                        orgInfo.getQyescode());
                startActivity(intent);
            }
        });
        TextView txtCreateTeam = (TextView) llyPopView
                .findViewById(R.id.txtCreateTeam);
        txtCreateTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mPopupwinow != null) {
                    mPopupwinow.dismiss();
                    mPopupwinow = null;
                }
                Intent intent = new Intent();
                intent.setClass(OrganizationActivity.this,
                        CreateTeamActivity.class);
                intent.putExtra("tloginid",
                        orgInfo.getLoginId());
                intent.putExtra("companyid",
                        orgInfo.getCompanyId());
                // The team screen gets the code under "tqyescode", while the department screen
                // above gets it under "qyescode".
                intent.putExtra("tqyescode",
                        orgInfo.getQyescode());
                startActivity(intent);
            }
        });
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        if (orgInfo == null) {
            // A stored record can be missing here when a callback redraws, so the screen closes
            // instead of drawing with no data.
            finish();
        } else {
            txtTitle.setText(orgInfo.getOrgShortName());
            FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
            String head_url = ApplicationFileServiceInvoker
                    .getOrgHeadIconSmall(tqyescode);

            // When isEc is "1", the icon falls back to the subscription image and the "my zone"
            // entry is shown; otherwise the zone entry is hidden and the company-tree image is
            // used.
            if (orgInfo.getIsEc() != null && "1".equals(orgInfo.getIsEc())) {
                fb.configLoadfailImage(R.drawable.subscription_icon);
                fb.configLoadingImage(R.drawable.subscription_icon);
                myZoneLayout.setVisibility(View.VISIBLE);
                myZoneLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OrganizationActivity.this, TuwenWebViewActivity.class);
                        intent.putExtra("from", OrganizationActivity.this.getClass().toString());
                        AppRouteService service = new AppRouteService(OrganizationActivity.this);
                        // The web address is the route stored under "sc:app" followed by a query
                        // carrying the organization code, the app token and the current account.
                        intent.putExtra("url", service.getRoute("sc:app") + "/user/getUser?&qc=" + tqyescode + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount);
                        startActivity(intent);
                    }
                });
            } else {
                myZoneLayout.setVisibility(View.GONE);
                fb.configLoadfailImage(R.drawable.companytree);
                fb.configLoadingImage(R.drawable.companytree);
            }
            fb.display(imgOrgIcon, head_url, 100, 100);
            btnAdd = (RelativeLayout) findViewById(R.id.btnAdd);
            // Super managers and managers (flag 1) get the popup 260 wide with the ll_dialog_org
            // section shown; users whose invite authority is "y" get it 200 wide with that section
            // hidden; anyone else gets no add button.
            if (orgInfo.getIsSuperManager() == 1
                    || orgInfo.getIsManager() == 1) {
                llDialogOrg.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.VISIBLE);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The popup is created on first tap and kept until a menu item nulls it,
                        // so its width is fixed by whichever branch created it.
                        if (mPopupwinow == null) {
                            mPopupwinow = new PopupWindow(llyPopView, 260,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        mPopupwinow.setFocusable(true);
                        mPopupwinow.setOutsideTouchable(true);
                        mPopupwinow.update();
                        // A background drawable is set together with outside-touchable so that a
                        // touch outside the popup can dismiss it.
                        mPopupwinow.setBackgroundDrawable(new BitmapDrawable());

                        mPopupwinow.showAsDropDown(btnAdd, 10, 0);
                    }
                });
            } else if (orgInfo.getInviteAuthority() != null
                    && orgInfo.getInviteAuthority().equals("y")) {
                llDialogOrg.setVisibility(View.GONE);
                btnAdd.setVisibility(View.VISIBLE);
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (mPopupwinow == null) {
                            mPopupwinow = new PopupWindow(llyPopView, 200,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        mPopupwinow.setFocusable(true);
                        mPopupwinow.setOutsideTouchable(true);
                        mPopupwinow.update();
                        mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
                        mPopupwinow.showAsDropDown(btnAdd, 10, 0);
                    }
                });
            } else {
                btnAdd.setVisibility(View.GONE);
            }

            searchEditText = (EditText) findViewById(R.id.search_edittext);
            searchEditText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            // Only text that is non-blank after trimming is searched, and the
                            // untrimmed text is what gets sent; a blank box shows the input-key
                            // toast.
                            if (v.getText() != null
                                    && !"".equals(v.getText().toString().trim())) {
                                String key = v.getText().toString();
                                search(key);
                            } else {
                                Toast.makeText(OrganizationActivity.this,
                                        getResources().getString(R.string.input_key),
                                        Toast.LENGTH_SHORT).show();
                            }
                            // The keyboard is hidden and true is returned in both cases, so the
                            // editor action is consumed whether or not a search started.
                            InputMethodManager cn = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            cn.hideSoftInputFromWindow(getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                            return true;
                        }
                    });
            txtOrgName = (TextView) findViewById(R.id.texOrgName);
            txtOrgName.setText(orgInfo.getOrgShortName());
            txtOrgQyescode = (TextView) findViewById(R.id.texOrgQyescode);
            txtOrgQyescode.setText(orgInfo.getQyescode());
            rl_org = (RelativeLayout) findViewById(R.id.rl_org);
            rl_org.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(OrganizationActivity.this,
                            OrgInfoActivity.class);
                    // OrgInfoActivity is opened for a result with status 0, and with search_type 3
                    // added only when orgType is "3"; its "finish" and "changeHead" extras are
                    // read in onActivityResult.
                    intent.putExtra("status", 0);
                    intent.putExtra("qyescode", tqyescode);
                    if (orgInfo.getOrgType() != null
                            && "3".equals(orgInfo.getOrgType())) {
                        intent.putExtra("search_type", 3);
                    }
                    startActivityForResult(intent, REQUEST_CODE_ORGINFO);
                }
            });

            llDepList = (LinearLayout) findViewById(R.id.ll_depandteamlist);
            // Old rows are removed first because initView runs many times; otherwise each redraw
            // would add every department and team again.
            llDepList.removeAllViews();
            if (depInfos != null && depInfos.size() > 0) {
                for (final DepartmentInfoBean depInfo : depInfos) {
                    final RelativeLayout depLayout = (RelativeLayout) getLayoutInflater()
                            .inflate(R.layout.item_department, null);
                    // The bean is kept as the row's tag, and the click handler compares the
                    // clicked view's tag with it before opening the department.
                    depLayout.setTag(depInfo);
                    ImageView imgIcon = (ImageView) depLayout.findViewById(R.id.imgDepIcon);
                    imgIcon.setBackgroundResource(R.drawable.mycompany);
                    TextView txtName = (TextView) depLayout
                            .findViewById(R.id.txt_DepartmentName);
                    txtName.setText(depInfo.getDepartmentname());
                    TextView txtCount = (TextView) depLayout
                            .findViewById(R.id.txt_MemberCount);
                    // The count is shown with the "人" suffix, so a count of 12 reads "12人"; search
                    // results show "0人" because setSearchResult stores 0.
                    txtCount.setText(depInfo.getDepartmentMemCount()
                            + "人");
                    depLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag() == depLayout.getTag()) {
                                Intent intent = new Intent();
                                intent.setClass(OrganizationActivity.this,
                                        DepartmentInfoActivity.class);
                                intent.putExtra(
                                        "title",
                                        depInfo.getDepartmentname());
                                intent.putExtra("companyid",
                                        orgInfo.getCompanyId());
                                intent.putExtra("departmentid",
                                        depInfo.getDepartmentid());
                                intent.putExtra("tqyescode",
                                        depInfo.getQyescode());
                                intent.putExtra(
                                        "tloginid",
                                        orgInfo.getLoginId());
                                intent.putExtra(
                                        "dep",
                                        true);
                                // The fromShowReceiverActivity flag this screen was started with
                                // is passed on, and the result comes back under
                                // TO_DEPARTMENT_REQUEST_CODE, where onActivityResult hands it to
                                // the caller.
                                boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity", false);
                                intent.putExtra("fromShowReceiverActivity", b);
                                OrganizationActivity.this.startActivityForResult(intent,TO_DEPARTMENT_REQUEST_CODE);
                            }
                        }
                    });

                    depLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View arg0) {
                            // Only super managers or managers (flag 1) get the options dialog; for
                            // others false is returned, so the long press is not consumed.
                            if (orgInfo.getIsSuperManager() == 1
                                    || orgInfo.getIsManager() == 1) {
                                // The options dialog is built for the department long-pressed.
                                dialog1 = buildDepOpationDialog(depInfo);
                                dialog1.show();
                                // Returning true consumes the long press so no click follows it.
                                return true;
                            }
                            return false;
                        }
                    });
                    llDepList.addView(depLayout);
                }
            }
            if (teamInfos != null && teamInfos.size() > 0) {
                for (final TeamInfoBean teamInfo : teamInfos) {
                    // Teams are drawn as rows in the same list, after all departments, with the
                    // same layout but the workgroup icon and the team's own member number.
                    final RelativeLayout teamLayout = (RelativeLayout) getLayoutInflater()
                            .inflate(R.layout.item_department, null);
                    teamLayout.setTag(teamInfo);
                    ImageView imgIcon = (ImageView) teamLayout.findViewById(R.id.imgDepIcon);
                    imgIcon.setBackgroundResource(R.drawable.workgroup);
                    TextView txtName = (TextView) teamLayout
                            .findViewById(R.id.txt_DepartmentName);
                    txtName.setText(teamInfo.getTeamname());
                    TextView txtCount = (TextView) teamLayout
                            .findViewById(R.id.txt_MemberCount);
                    txtCount.setText(teamInfo.getNumber()
                            + "人");
                    teamLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view.getTag() == teamLayout.getTag()) {
                                Intent intent = new Intent();
                                intent.setClass(OrganizationActivity.this,
                                        TeamInfoActivity.class);
                                intent.putExtra(
                                        "title",
                                        teamInfo.getTeamname());
                                intent.putExtra("companyid",
                                        orgInfo.getCompanyId());
                                intent.putExtra("teamid",
                                        teamInfo.getTeamid());
                                intent.putExtra("tqyescode",
                                        teamInfo.getTqyescode());
                                intent.putExtra("tloginid",
                                        orgInfo.getLoginId());
                                // The flag is passed on the same way as for departments, and the
                                // result returns under TO_TEAM_REQUEST_CODE.
                                boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity", false);
                                intent.putExtra("fromShowReceiverActivity", b);
                                OrganizationActivity.this.startActivityForResult(intent,TO_TEAM_REQUEST_CODE);
                            }
                        }
                    });
                    teamLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (orgInfo.getIsSuperManager() == 1
                                    || orgInfo.getIsManager() == 1) {
                                if (view.getTag() == teamLayout.getTag()) {
                                    dialog4 = buildOptionTeamDialog(teamInfo);
                                    dialog4.show();
                                    // Returning true consumes the long press so no click follows it.
                                    return true;
                                }
                            }
                            return false;
                        }
                    });
                    llDepList.addView(teamLayout);
                }
            }

            llOrgMemberList = (LinearLayout) findViewById(R.id.ll_memberlist);
            // The member list is emptied each time; headers and rows are only rebuilt when memUIs
            // has entries, so an empty search leaves no headers at all.
            llOrgMemberList.removeAllViews();
            if (memUIs != null && memUIs.size() > 0) {
                createItemOfFriend();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled child screen changes nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ORGINFO:
                    // OrgInfoActivity can ask this screen to close too; then RESULT_OK goes back
                    // to this screen's caller.
                    boolean isFinish = data.getBooleanExtra("finish", false);
                    if (isFinish) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // The flag is kept in the field so the back key can report it to the
                        // caller later.
                        changeHead = data.getBooleanExtra("changeHead", false);
                        if (changeHead) {
                            String head_localpath = data
                                    .getStringExtra("head_localpath");
                            // The new head image is loaded from the local path sent back and shown
                            // right away, without waiting for the network icon.
                            headBitmapInLocal = Utils
                                    .loadImage(head_localpath);
                            imgOrgIcon.setImageBitmap(headBitmapInLocal);
                        }
                    }
                    break;
                case TO_DEPARTMENT_REQUEST_CODE:
                    // Results from the department and team screens are forwarded unchanged, so the
                    // caller of this screen receives, for example, the remind_name a child screen
                    // picked.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case TO_TEAM_REQUEST_CODE:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the changeHead flag is returned with RESULT_OK before closing; super.onKeyDown
        // is still called afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("changeHead", changeHead);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds 27 header layouts, A to Z and "other", each tagged with its own text, hides them all,
     * then lets createMember show only the headers that get members. Headers always appear in this
     * fixed order, and members under one header keep the order they have in memUIs.
     */
    public void createItemOfFriend() {
        String[] capital = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
                "W", "X", "Y", "Z", "other"};
        for (String s : capital) {
            LinearLayout capitalLayout = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.capital, null);
            capitalLayout.setTag(s);
            ((TextView) capitalLayout.getChildAt(0)).setText(s);
            llOrgMemberList.addView(capitalLayout);// 将布局文件加载到主布局当中
        }
        // 先隐藏所有首字母分组
        int count = llOrgMemberList.getChildCount();
        // At this point the list holds only the 27 headers, because initView removed all views
        // before calling here.
        for (int i = 0; i < count; i++) {
            LinearLayout capitalLayout = (LinearLayout) llOrgMemberList
                    .getChildAt(i);// 获取首字母及布局
            capitalLayout.setVisibility(View.GONE);
        }
        // 根据成员拼音首字母，填写到对应的layout当中
        createMember();
    }

    private void createMember() {
        for (final OrgMemUIBean memUI : memUIs) {
            // The stored pinyin value is used as the header tag to look up: "M" lands under M,
            // while a value that matches no tag, such as "m" or "zh", goes under "other".
            String capital = memUI.getMember().getPinyin();
            LinearLayout capitalLayout = null;
            if (llOrgMemberList.findViewWithTag(capital) == null) {
                capitalLayout = (LinearLayout) llOrgMemberList
                        .findViewWithTag("other");
            } else if (llOrgMemberList.findViewWithTag(capital) instanceof LinearLayout) {
                capitalLayout = (LinearLayout) llOrgMemberList
                        .findViewWithTag(capital);
            }
            // A header is made visible as soon as one member is placed under it.
            capitalLayout.setVisibility(View.VISIBLE);
            final View item_itemView = createMemberItem(memUI);
            item_itemView.setTag(memUI);
            item_itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // When opened with fromShowReceiverActivity, tapping a member returns that
                    // member's name as remind_name and closes, instead of opening the business
                    // card.
                    boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity",false);
                    if(b){
                        Intent data = new Intent();
                        data.putExtra("remind_name",memUI.getMember().getMemberName());
                        setResult(RESULT_OK,data);
                        finish();
                    }else{
                        Intent intent = new Intent(OrganizationActivity.this,
                                BizcardShowActivity.class);
                        intent.putExtra("come_from_class", OrganizationActivity.this
                                .getClass().toString());
                        // BizcardShowActivity receives status 1 for joined members and 2 for any
                        // other status, together with both sides' login ids and codes.
                        intent.putExtra("status", memUI.getMember().getStatus() == 1 ? 1 : 2);
                        intent.putExtra("fLoginId", memUI.getMember().getLogidid());
                        intent.putExtra("fQyescode", memUI.getMember().getQyescode());
                        intent.putExtra("tLoginId", memUI.getMember().getTloginid());
                        intent.putExtra("tQyescode", tqyescode);
                        intent.putExtra("tCompanyId", orgInfo.getCompanyId());
                        startActivity(intent);
                    }
                }
            });
            // Only members with status 1 get the removal long-press; pending applicants (status 2)
            // use the Agree button instead.
            if (memUI.getMember().getStatus() == 1) {
                item_itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (view.getTag() == item_itemView.getTag()) {
                            // Manager rights are checked again through OrgManager at press time,
                            // and the current account is skipped, so a manager is never offered to
                            // remove themselves.
                            if (OrgManager.getInstance().isSuperManager(tqyescode)
                                    || OrgManager.getInstance().isManager(
                                    tqyescode)) {
                                OrgMemUIBean memberInfo = (OrgMemUIBean) view
                                        .getTag();
                                if (!memberInfo.getMember().getLogidid()
                                        .equals(QyesApp.curAccount)) {
                                    // dialog1 is shared with the department options dialog; it is
                                    // built for the member long-pressed.
                                    dialog1 = buildDeleteMemberDialog(memberInfo);
                                    dialog1.show();

                                }
                            }
                        }
                        // False is returned even after the dialog is shown, so the long press is
                        // not consumed.
                        return false;
                    }
                });
            }
            capitalLayout.addView(item_itemView);
        }
    }

    private Dialog buildOptionTeamDialog(final TeamInfoBean teamInfo) {
        // Reuses the department dialog layout, relabelling its first entry as "删除小组" and its
        // second as "修改小组名称", and hiding the third.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_department, null);
        TextView txtDeleteFromDep = (TextView) view
                .findViewById(R.id.txtDeleteFromDepartment);
        txtDeleteFromDep.setText("删除小组");
        txtDeleteFromDep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The options dialog is closed before the confirmation dialog3 opens, so only one
                // of them is shown.
                if (dialog4 != null) {
                    dialog4.dismiss();
                    dialog4 = null;
                }
                dialog3 = buildDeleteTeamDialog(teamInfo);
                dialog3.show();
            }
        });
        TextView txtDeleteFromOrg = (TextView) view
                .findViewById(R.id.txtDeleteFromOrg);
        txtDeleteFromOrg.setText("修改小组名称");
        txtDeleteFromOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog4 != null) {
                    dialog4.dismiss();
                    dialog4 = null;
                }
                Intent intent = new Intent();
                // ChangeTeamNameActivity gets the team id, current name and code; this list is
                // refreshed by the next onResume.
                intent.setClass(OrganizationActivity.this, ChangeTeamNameActivity.class);
                intent.putExtra("teamid", teamInfo.getTeamid());
                intent.putExtra("teamname", teamInfo.getTeamname());
                intent.putExtra("tqyescode", teamInfo.getTqyescode());
                startActivity(intent);
            }
        });
        TextView txtChangeDep = (TextView) view
                .findViewById(R.id.txtChangeDep);
        txtChangeDep.setVisibility(View.GONE);
        return new AlertDialog.Builder(this).setTitle(
                getResources().getString(R.string.operate)).setView(view)
                .create();
    }

    private Dialog buildDeleteMemberDialog(final OrgMemUIBean memberInfo) {
        // The same dialog layout with only the remove-from-organization entry left visible.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_department, null);
        TextView txtDeleteFromDep = (TextView) view
                .findViewById(R.id.txtDeleteFromDepartment);
        txtDeleteFromDep.setVisibility(View.GONE);
        TextView txtDeleteFromOrg = (TextView) view
                .findViewById(R.id.txtDeleteFromOrg);
        txtDeleteFromOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The options dialog is closed, then the confirmation dialog2 is built for the
                // same member.
                dialog1.dismiss();
                if (dialog1 != null) {
                    dialog1 = null;
                }
                dialog2 = buildDeletTeamMemDialog2(memberInfo);
                dialog2.show();
            }
        });
        TextView txtChangeDep = (TextView) view
                .findViewById(R.id.txtChangeDep);
        txtChangeDep.setVisibility(View.GONE);
        return new AlertDialog.Builder(this).setTitle(
                getResources().getString(R.string.operate)).setView(view)
                .create();
    }

    private Dialog buildDeletTeamMemDialog2(final OrgMemUIBean memberInfo) {
        return new AlertDialog.Builder(this)
                .setTitle(
                        getResources().getString(R.string.config_dialog_tittle))
                .setMessage(
                        getResources().getString(R.string.besure_delete_from_org))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming starts KickOutOrganizationAsyncTask with the
                                // organization code and the member's login id; cancelling only
                                // closes the dialog.
                                KickOutOrganizationAsyncTask asyncTask = new KickOutOrganizationAsyncTask(
                                        OrganizationActivity.this, tqyescode, memberInfo
                                        .getMember().getLogidid());
                                asyncTask.execute();
                                dialog2.dismiss();
                                if (dialog2 != null) {
                                    dialog2 = null;
                                }
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog2.dismiss();
                                if (dialog2 != null) {
                                    dialog2 = null;
                                }
                            }
                        }).create();
    }

    private View createMemberItem(final OrgMemUIBean memUI) {
        // Builds one member row; a new view is inflated for every call, so no state carries over
        // between rows.
        View itemView = getLayoutInflater().inflate(
                R.layout.item_department_member, null);

        ImageView img = (ImageView) itemView.findViewById(R.id.head);
        // The head icon address comes from the member's own code and login id, with myhead shown
        // while loading and on failure.
        String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(memUI.getMember().getQyescode(),
                memUI.getMember().getLogidid());
        FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
        fb.configLoadfailImage(R.drawable.myhead);
        fb.configLoadingImage(R.drawable.myhead);
        fb.display(img, head_url);
        TextView txtName = (TextView) itemView
                .findViewById(R.id.txtMemberName);
        txtName.setText(memUI.getMember().getMemberName());
        TextView imgManagerIcon = (TextView) itemView
                .findViewById(R.id.imgMangerIcon);
        // Rank 1 gets the orange super-manager label, rank 2 the blue manager label, rank 3 hides
        // it; any other rank leaves the label as the layout defines it.
        if (memUI.getMember().getRank() == 1) {
            imgManagerIcon.setVisibility(View.VISIBLE);
            imgManagerIcon.setText(getResources().getString(R.string.super_manager));
            imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_orange_color_normal));
        } else if (memUI.getMember().getRank() == 2) {
            imgManagerIcon.setVisibility(View.VISIBLE);
            imgManagerIcon.setText(getResources().getString(R.string.manager));
            imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_blue_color_normal));
        } else if (memUI.getMember().getRank() == 3) {
            imgManagerIcon.setVisibility(View.GONE);
        }
        Button btnAgree = (Button) itemView.findViewById(R.id.btnAgree);
        // Status 2 marks a pending applicant: only then is the Agree button shown, calling
        // handleApply with the applicant's login id.
        if (memUI.getMember().getStatus() == 2) {
            btnAgree.setVisibility(View.VISIBLE);
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    handleApply(memUI.getMember().getLogidid());
                }
            });
        }
        return itemView;
    }

    /**
     * The keyboard's search action: checks connectivity, then searches as search(View) does.
     */
    private void search(String key) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network,
                    Toast.LENGTH_SHORT).show();
        } else {
            new SearchInCompanyAsyncTask(this, tqyescode, key).execute();
        }
    }

    private Dialog buildDepOpationDialog(final DepartmentInfoBean depInfo) {
        // Department options shown on a manager's long press: delete opens the confirmation
        // dialog2, rename opens ChangeDepNameActivity.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_organization_dep, null);

        TextView txtDeleteDep = (TextView) view
                .findViewById(R.id.txtOrgDepDelete);

        txtDeleteDep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // dialog1 is closed and cleared before the next dialog or screen opens, so a later
                // long press builds a new one.
                if (dialog1 != null) {
                    dialog1.dismiss();
                    dialog1 = null;
                }
                dialog2 = buildBesureDeleteDepDialog(depInfo);
                dialog2.show();
            }
        });
        TextView txtChangeDepName = (TextView) view
                .findViewById(R.id.txtOrgDepChangeName);

        txtChangeDepName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (dialog1 != null) {
                    dialog1.dismiss();
                    dialog1 = null;
                }
                Intent intent = new Intent();
                intent.setClass(OrganizationActivity.this,
                        ChangeDepNameActivity.class);
                // The rename screen gets the company id, department id, current name, department
                // code and the user's login id.
                intent.putExtra("companyid",
                        orgInfo.getCompanyId());
                intent.putExtra("departmentid",
                        depInfo.getDepartmentid());
                intent.putExtra("departmentname",
                        depInfo.getDepartmentname());
                intent.putExtra("tqyescode",
                        depInfo.getQyescode());
                intent.putExtra("tloginid",
                        orgInfo.getLoginId());
                startActivity(intent);
            }
        });
        return new AlertDialog.Builder(this).setTitle(
                getResources().getString(R.string.operate)).setView(view)
                .create();
    }

    private Dialog buildBesureDeleteDepDialog(final DepartmentInfoBean depInfo) {
        // Confirming starts DeleteDepartmentAsyncTask with company id, department id, organization
        // code and login id; the dialog closes by itself on either button.
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.operate))
                .setMessage(
                        getResources().getString(R.string.besure_delete_dep))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                DeleteDepartmentAsyncTask asyncTask = new DeleteDepartmentAsyncTask(
                                        OrganizationActivity.this,
                                        orgInfo.getCompanyId(), depInfo
                                        .getDepartmentid(), orgInfo
                                        .getQyescode(), orgInfo
                                        .getLoginId());
                                asyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog2.dismiss();
                                if (dialog2 != null) {
                                    dialog2 = null;
                                }
                            }
                        }).create();
    }

    private Dialog buildDeleteTeamDialog(final TeamInfoBean teamInfo) {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.operate))
                .setMessage(
                        getResources().getString(R.string.besure_delete_team))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // dialog3 is closed before the team delete request is sent with
                                // the organization code and team id.
                                if (dialog3 != null) {
                                    dialog3.dismiss();
                                    dialog3 = null;
                                }
                                DeleteTeamAsyncTask asyncTask = new DeleteTeamAsyncTask(
                                        OrganizationActivity.this,
                                        tqyescode, teamInfo.getTeamid());
                                asyncTask.execute();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (dialog3 != null) {
                                    dialog3.dismiss();
                                    dialog3 = null;
                                }
                            }
                        }).create();
    }

    public void setCompanyViewResult(List<DepartmentInfoBean> departInfos,
                                     List<TeamInfoBean> teamInfos,
                                     List<OrgMemberInfoBean> orgMemberInfos) {
        // Replaces the local snapshot: top-level departments, all teams and members without a
        // department for this code are deleted first, then the given lists are inserted, so
        // anything the server no longer sends disappears locally. A null or empty list leaves that
        // group empty.
        DepartmentManager.getInstance().deleteNoParemntDepartment(
                tqyescode);
        TeamManager.getInstance().deleteAllTeamInfo(tqyescode);
        OrgMemberManager.getInstance().deleteOrgMemberNoDepartment(
                tqyescode);
        if (departInfos != null && departInfos.size() > 0) {
            for (int i = 0; i < departInfos.size(); i++) {
                DepartmentInfoBean depInfo = departInfos.get(i);
                DepartmentManager.getInstance().insertDepartment(depInfo);
            }
        }

        if (teamInfos != null && teamInfos.size() > 0) {
            for (int i = 0; i < teamInfos.size(); i++) {
                TeamInfoBean teamInfo = teamInfos.get(i);
                TeamManager.getInstance().saveTeamInfo(teamInfo);
            }
        }
        if (orgMemberInfos != null && orgMemberInfos.size() > 0) {
            for (int i = 0; i < orgMemberInfos.size(); i++) {
                OrgMemberInfoBean orgMemInfo = orgMemberInfos.get(i);
                OrgMemberManager.getInstance().saveOrgMemberInfo(orgMemInfo);
            }
        }
        // After storage is rewritten, the fields and views are reloaded from it.
        initField();
        initView();
    }

    /**
     * No-argument overload that only reloads fields and redraws, without touching storage; it is
     * separate from Activity.setResult(int).
     */
    public void setResult() {
        initField();
        initView();
    }

    public void setDeleteDepResult(boolean isSuccess, String tqyescode,
                                   String depId) {
        // The tqyescode parameter hides the field of the same name: the local deletions below use
        // the field, while the refresh task gets the parameter.
        if (!isSuccess) {
            Toast.makeText(this,
                    getResources().getString(R.string.delete_department_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 删除成员信息
            deleteOrgMemberInfo(depId);
            //删除部门信息，包括递归删除子部门
            deleteDepInfo(depId);
            // After the local deletes, the organization is fetched again from the server to
            // refresh the screen.
            OrganizationAsyncTask asyncTask = new OrganizationAsyncTask(this,
                    orgInfo.getCompanyId(), tqyescode);
            asyncTask.execute();
        }
    }

    private void deleteDepInfo(String depId) {
        // Depth first: every child department is deleted before its parent. For A with child B,
        // and B with child C, the order is C, B, A. Both branches delete depId; the if only
        // decides whether to recurse.
        List<DepartmentInfoBean> deps = DepartmentManager.getInstance()
                .getDepartmentListByParentOrgId(depId, tqyescode);
        if (deps != null && deps.size() > 0) {
            for (int i = 0; i < deps.size(); i++) {
                deleteDepInfo(deps.get(i).getDepartmentid());
            }
            DepartmentManager.getInstance().deleteDepartmentByDepartId(depId,
                    tqyescode);
        } else {
            DepartmentManager.getInstance().deleteDepartmentByDepartId(depId,
                    tqyescode);
        }
    }

    private void deleteOrgMemberInfo(String depId) {
        // Same walk as deleteDepInfo, but it deletes each department's members; it must run while
        // the department rows still exist, because it finds the children through them.
        List<DepartmentInfoBean> departments = DepartmentManager.getInstance()
                .getDepartmentListByParentOrgId(depId, tqyescode);
        if (departments != null && departments.size() > 0) {
            for (DepartmentInfoBean department : departments) {
                deleteOrgMemberInfo(department.getDepartmentid());
            }
            OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId,
                    tqyescode);

        } else {
            OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId,
                    tqyescode);
        }
    }

    public void setMoveMemberFromOrgResult(String loginId) {
        // Removes the member locally by login id, then reloads and redraws.
        OrgMemberManager.getInstance().deleteOrgMemberInfo(tqyescode, loginId);
        initField();
        initView();
    }

    public void setJoinApplyResult(List<OrgMemUIBean> orgMembers) {
        // Cleared first so requests already handled disappear; a null or empty list leaves no
        // pending requests, and initField then appends the new ones to the member lists.
        joinApplys.clear();
        if (orgMembers != null && orgMembers.size() > 0) {
            for (int i = 0; i < orgMembers.size(); i++) {
                joinApplys.add(orgMembers.get(i));
            }
        }
        initField();
        initView();
    }

    public void setDeleteTeamResult(String teamId) {
        // Removes the team from local storage by id and code, then reloads and redraws.
        TeamManager.getInstance().deleteTeamInfo(teamId, tqyescode);
        initField();
        initView();

    }

    public void handleApply(final String fLoginId) {
        // Accepts one join request in the background: a progress dialog shows, the background
        // returns null on success or the text to show on failure, and onPostExecute refreshes or
        // shows a toast.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(OrganizationActivity.this);
                progressDialog.setMessage(getResources().getString(
                        R.string.waiting));
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpResponse httpResponse = WebsiteServiceInvoker
                            .acceptJoinApply(tqyescode, fLoginId);
                    if (HttpUtil.isAvaliable(httpResponse)) {
                        String result = EntityUtils.toString(httpResponse
                                .getEntity());
                        JSONObject jsonObj = new JSONObject(result);
                        // Success is only a "result" field equal to "true"; otherwise a "msg" code
                        // picks the message, with four known codes mapped to fixed texts and any
                        // other code giving the generic failure text.
                        if (jsonObj.has("result")
                                && "true".equals(jsonObj.getString("result"))) {
                            return null;
                        } else if (jsonObj.has("msg")) {
                            String msg = jsonObj.getString("msg");
                            String promotion = getResources().getString(
                                    R.string.failed);
                            if (msg.equals("10.101")) {
                                promotion = getResources().getString(
                                        R.string.org_user_unauthority);
                            } else if (msg.equals("11.102")) {
                                promotion = "该组织未创建或已解散";
                            } else if (msg.equals("12.102")) {
                                promotion = "该申请已被处理";
                            } else if (msg.equals("12.106")) {
                                promotion = "该申请已被取消";
                            }
                            return promotion;
                        }
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" before
                    // logging.
                    Log.e(OrganizationActivity.this.getClass().toString(),
                            String.valueOf(e.getMessage()));
                }
                // Reached when the response is not usable, when it has neither a true result nor a
                // msg, or after an exception, so the caller always gets either null or text to
                // show.
                return getResources()
                        .getString(R.string.failed);
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                super.onPostExecute(result);
                // On success both the organization data and the pending requests are fetched
                // again, so the screen shows the server's updated lists.
                if (result == null) {
                    OrganizationAsyncTask asyncTask = new OrganizationAsyncTask(
                            OrganizationActivity.this, orgInfo.getCompanyId(),
                            tqyescode);
                    asyncTask.execute();
                    JoinApplyAsyncTask joinAsyncTask = new JoinApplyAsyncTask(
                            OrganizationActivity.this, tqyescode);
                    joinAsyncTask.execute();
                } else {
                    Toast.makeText(OrganizationActivity.this, result,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Has the View-parameter signature used for layout click handlers; it searches only when the
     * trimmed text is non-empty, shows no toast and does no network check, unlike search(String).
     */
    public void search(View v) {
        String key = search_edittext.getText().toString();
        if (key.trim().length() > 0) {
            SearchInCompanyAsyncTask asyncTask = new SearchInCompanyAsyncTask(
                    this, tqyescode, key);
            asyncTask.execute();
        }
    }

    public void setSearchResult(List<SearchResultBean> searchResults) {
        // Non-empty results replace the shown lists, not the s-copies, so filterData can restore
        // the full view later.
        if (searchResults != null && searchResults.size() > 0) {
            memUIs.clear();
            depInfos.clear();
            teamInfos.clear();
            for (int i = 0; i < searchResults.size(); i++) {
                SearchResultBean result = searchResults.get(i);
                // Type 2 becomes a department, 0 a member, 4 a team, and any other type is
                // dropped; results typed [0, 2, 2, 5] show one member and two departments.
                if (result.getType() == 2) {
                    DepartmentInfoBean depInfo = new DepartmentInfoBean();
                    depInfo.setDepartmentid(result.getId());
                    depInfo.setDepartmentMemCount(0);
                    depInfo.setDepartmentname(result.getName());
                    depInfo.setPartentorgid(null);
                    depInfo.setPinyin(result.getPyszm());
                    depInfo.setQyescode(tqyescode);
                    depInfos.add(depInfo);
                } else if (result.getType() == 0) {
                    OrgMemberInfoBean member = new OrgMemberInfoBean();
                    member.setDepartmentId(null);
                    member.setDepartmentName(null);
                    member.setLogidid(result.getLoginid());
                    member.setMemberName(result.getName());
                    member.setPinyin(result.getPyszm());
                    member.setPosition(result.getPosition());
                    member.setQyescode(result.getQyescode());
                    // Built members get status 1 and rank 3, so they open the business card, show
                    // no manager label and can be long-pressed for removal like joined members.
                    member.setStatus(1);
                    member.setTloginid(result.gettLoginId());
                    member.setTqyescode(result.gettQyescode());
                    member.setRank(3);
                    OrgMemUIBean memUI = new OrgMemUIBean();
                    memUI.setMember(member);
                    memUIs.add(memUI);
                } else if (result.getType() == 4) {
                    TeamInfoBean team = new TeamInfoBean();
                    team.setNumber(0);
                    team.setTeamid(result.getId());
                    team.setTeamname(result.getName());
                    team.setTqyescode(tqyescode);
                    teamInfos.add(team);
                }
            }
            initView();
        } else {
            // No results: a toast is shown and the box is emptied, which fires the text watcher
            // and restores the full lists.
            Toast.makeText(this, getResources().getString(R.string.no_search_result), Toast.LENGTH_SHORT).show();
            search_edittext.setText("");
            search_edittext.clearFocus();
        }
    }

    /**
     * Starts an organization-wide group chat: after a network check, the server is asked to create
     * the message, a local message and a news entry are stored unless they already exist, and the
     * news detail screen opens.
     */
    public void groupChat(View v) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network,
                    Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Integer, String>() {
                private ProgressDialog dialog;
                // Set in doInBackground and read in onPostExecute to choose the news entry to
                // open.
                private String msgId;
                private String newsId;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    dialog = new ProgressDialog(OrganizationActivity.this);
                    // The progress dialog cannot be cancelled, so it stays until onPostExecute
                    // dismisses it.
                    dialog.setCancelable(false);
                    dialog.setMessage(getResources().getString(
                            R.string.waiting));
                    dialog.show();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        JSONObject groupInfo = new JSONObject();
                        // The chat target is described as type "5" with the organization's short
                        // name, and the target code goes in tQyescode.
                        groupInfo.put("type", "5");
                        groupInfo.put("name", orgInfo.getOrgShortName());

                        Map<String, Object> datas = new HashMap<String, Object>();
                        datas.put("tQyescode", tqyescode);
                        datas.put("groupInfo", groupInfo);
                        datas.put("sendType", "groupChat");
                        datas.put("fromType", "1");
                        // The request is sent with the current user's code as its last argument,
                        // while the organization code travels inside datas.
                        HttpResponse httpResponse = ApplicationServiceInvoker
                                .requestSnsWithRetry("saveMessage", datas,
                                        QyesApp.qyescode);
                        if (HttpUtil.isAvaliable(httpResponse)) {
                            String result = EntityUtils.toString(httpResponse
                                    .getEntity());
                            JSONObject jsonObj = new JSONObject(result);
                            if (jsonObj.has("result")
                                    && "true".equals(jsonObj.getString("result"))) {
                                // 保存消息
                                jsonObj = jsonObj.getJSONObject("content");
                                // The server's msgIdentity is used as the rootid that keys both
                                // the local message and the news entry.
                                String rootid = jsonObj.getString("msgIdentity");
                                String serverCode = jsonObj
                                        .getString("serverCode");
                                MsgService msgService = new MsgService(
                                        OrganizationActivity.this);
                                NewsService newsService = new NewsService(
                                        OrganizationActivity.this);
                                Map<String, String> msgMap = new HashMap<String, String>();
                                Map<String, String> newsMap = new HashMap<String, String>();
                                // When a message with this rootid already exists, its stored id is
                                // reused, so repeated taps do not create duplicates.
                                if (msgService.notExist(rootid)) {
                                    String messageId = jsonObj
                                            .getString("msgId");
                                    JSONArray receiverInfoJsonArray = new JSONArray();
                                    JSONObject json = new JSONObject();
                                    json.put("tLoginId", "");
                                    json.put("tQyescode", tqyescode);
                                    json.put("loginId", "");
                                    json.put("qyescode", "");
                                    json.put("name", orgInfo.getOrgShortName());
                                    json.put("deptId", "");
                                    json.put("type", "5");
                                    // pyszm is the pinyin of the name's first character: pinyin4j
                                    // returns null for a non-Chinese character, so "Acme" stores
                                    // 'A', while a Chinese first character stores its first
                                    // reading, such as "zhong1" for 中.
                                    if (orgInfo.getOrgShortName() != null
                                            && orgInfo.getOrgShortName().length() > 0) {
                                        if (PinyinHelper
                                                .toHanyuPinyinStringArray(orgInfo
                                                        .getOrgShortName().charAt(
                                                                0)) != null) {
                                            json.put("pyszm", PinyinHelper
                                                    .toHanyuPinyinStringArray(orgInfo
                                                            .getOrgShortName().charAt(0))[0]);
                                        } else {
                                            json.put("pyszm", orgInfo
                                                    .getOrgShortName().charAt(0));
                                        }
                                    }
                                    json.put("position", "");
                                    receiverInfoJsonArray.put(json);
                                    msgMap.put("receiverInfo",
                                            receiverInfoJsonArray.toString());
                                    msgMap.put("cpcode", serverCode);
                                    msgMap.put("fromType", "1");
                                    msgMap.put("title", "");
                                    msgMap.put("location", "");
                                    msgMap.put("status", "normal");
                                    msgMap.put("sendStatus", "true");
                                    msgMap.put("createTime",
                                            String.valueOf(System
                                                    .currentTimeMillis()));
                                    // The sender name is read from the title view, which initView
                                    // set to the organization's short name.
                                    msgMap.put("username", txtTitle.getText()
                                            .toString());
                                    msgMap.put("summary", "");
                                    msgMap.put("content", "");
                                    msgMap.put("createUser", tqyescode);
                                    msgMap.put("favorite", "false");
                                    msgMap.put("lock", "false");
                                    msgMap.put("attachment",
                                            new JSONArray().toString());
                                    msgMap.put("messageId", messageId);
                                    msgMap.put("rootid", rootid);
                                    msgMap.put(
                                            "bizType",
                                            getResources().getString(
                                                    R.string.dialog));
                                    // saveMsg's result is kept as text; "-1" is checked before the
                                    // news entry is saved.
                                    msgId = String.valueOf(msgService
                                            .saveMsg(msgMap));
                                } else {
                                    msgId = msgService
                                            .getMsgByRootMsgIdentity(rootid)
                                            .get("id");
                                }

                                //保存动态
                                if (!newsService.newsExists(rootid)) {
                                    newsMap.put("sendStatus", "true");
                                    newsMap.put("status", "normal");
                                    newsMap.put("unread", "0");
                                    newsMap.put("reply", "");
                                    newsMap.put("summary", "");
                                    newsMap.put("createUserName", txtTitle.getText()
                                            .toString());
                                    newsMap.put("smry", getResources()
                                            .getString(R.string.dialog));
                                    newsMap.put("cpcode", tqyescode);
                                    newsMap.put("updateTime",
                                            String.valueOf(System
                                                    .currentTimeMillis()));
                                    newsMap.put("createTime",
                                            String.valueOf(System
                                                    .currentTimeMillis()));
                                    newsMap.put("createUser", tqyescode);
                                    newsMap.put("external", "2");
                                    newsMap.put("lock", "false");
                                    newsMap.put("rootid", rootid);
                                    newsMap.put("msgId", msgId);
                                    newsMap.put("serverCode", serverCode);
                                    // If the message could not be saved, the task reports failure
                                    // instead of saving a news entry that would point at it.
                                    if (msgId.equals("-1")) {
                                        return getResources().getString(
                                                R.string.failed);
                                    }
                                    newsId = String.valueOf(newsService
                                            .saveNews(newsMap));
                                } else {
                                    newsId = newsService
                                            .getNewsByRootMsgIdentity(rootid)
                                            .get("id");
                                }
                                // Null tells onPostExecute that the entry is ready to open.
                                return null;
                            }
                        }
                    } catch (ClientProtocolException e) {
                        Log.e(getClass().toString(), e.getMessage());
                        return e.getMessage();
                    } catch (ParseException e) {
                        Log.e(getClass().toString(), e.getMessage());
                        return e.getMessage();
                    } catch (IOException e) {
                        Log.e(getClass().toString(), e.getMessage());
                        return e.getMessage();
                    } catch (JSONException e) {
                        Log.e(getClass().toString(), e.getMessage());
                        return e.getMessage();
                    } catch (Exception e) {
                        if (e != null && e.getMessage() != null) {
                            Log.e(getClass().toString(), e.getMessage());
                            return e.getMessage();
                        }
                    }
                    // Reached when the response is not usable or its result is not "true".
                    return getResources().getString(R.string.failed);
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    dialog.dismiss();
                    // Any returned text is shown as a long toast; on success the news detail opens
                    // only when newsId is not "-1".
                    if (result != null) {
                        Toast.makeText(OrganizationActivity.this, result,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(OrganizationActivity.this,
                                NewsDetailActivity.class);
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
}
