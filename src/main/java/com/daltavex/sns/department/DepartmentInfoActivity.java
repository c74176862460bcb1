/*
 * Shows one department of an organization: its sub-departments as tappable rows with member
 * counts, and its members grouped under A–Z and "other" letter sections. Each resume first draws
 * from the local DepartmentManager and OrgMemberManager cache and then starts
 * GetDepAndMemberListAsyncTask for the same department. Managers get a popup menu and long-press
 * dialogs to create sub-departments, add members, rename or delete departments, and move or remove
 * members; these start async tasks or other screens. The public set...Result methods take the
 * results of such work, write them to the local cache and rebuild the views. Tapping a
 * sub-department opens a nested instance of this screen for a result, so a member picked deep in
 * the tree can be returned up the chain, while groupChat registers a department group chat with
 * the server and opens it.
 */
package com.daltavex.sns.department;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.GetAllDepartmentAsyncTask;
import com.daltavex.sns.async.KickOutOrganizationAsyncTask;
import com.daltavex.sns.async.MoveDepartmentMemberAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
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
 * 界面——部门成员信息展示
 *
 */
public class DepartmentInfoActivity extends BaseActivity {

    /**
     * Department name shown in the header; it is also stamped as the department name on every
     * member saved by setDepsAndMembersResult and used as the group chat name. Unlike the other
     * extras, onCreate does not require it, so it may be null.
     */
    private String title = null;
    /**
     * Each constant below is an intent extra key; onCreate reads these keys and a sub-department
     * tap writes the same keys when it opens a nested instance of this screen.
     */
    public static final String TITLE_NAME = "title";

    private String departmentid = null;
    public static final String DEPARTMENT_ID = "departmentid";

    /**
     * Organization code that scopes every cache lookup, every manager-rights check and every async
     * task started from this screen.
     */
    private String tqyescode = null;
    public static final String QYESCODE = "tqyescode";

    private String companyId = null;
    public static final String COMPANY_ID = "companyid";

    private String tLoginId = null;
    public static final String TLOGINID = "tloginid";

    public static final String DEP_OR_CHILD = "dep";

    /**
     * Filled from the local cache by initField and refreshed by the result methods; initView only
     * renders whatever these two lists hold at the time it runs.
     */
    private List<DepartmentInfoBean> depInfos;
    private List<OrgMemberInfoBean> memberInfos;

    private TextView txtTitle;

    private RefreshOrgReceiveer refreshOrgReceiver;
    /**
     * Set only after registration succeeds, because onCreate can finish early before registering,
     * and unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean isReceiverRegistered;

    private TextView txtManage;
    /**
     * Created lazily on the first tap on "manage" and reused for later taps, so the popup keeps
     * the menu view it was first built with.
     */
    private PopupWindow mPopupwinow = null;

    private LinearLayout llDepList;
    private LinearLayout llDepMemberList;
    /**
     * Request code for nested instances of this screen; onActivityResult forwards a RESULT_OK
     * result only when it carries this code.
     */
    public static final int TO_DEPARTMENT_REQUEST_CODE = 102;

    public String getTqyescode() {
        return tqyescode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Four extras are mandatory: organization code, department id, company id and target login
        // id. Missing any one finishes the screen at once and skips receiver registration.
        super.onCreate(savedInstanceState);

        // 设置为主界面
        setContentView(R.layout.activity_departmentinfo);

        // 获取上个界面传递过来的部门或成员的名称
        title = getIntent().getStringExtra(TITLE_NAME);

        // 企业号码
        tqyescode = getIntent().getStringExtra(QYESCODE);

        if (tqyescode == null) {

            finish();
            return;
        }

        // 部门id
        departmentid = getIntent().getStringExtra(DEPARTMENT_ID);

        if (departmentid == null) {

            finish();
            return;
        }

        // 公司ID
        companyId = getIntent().getStringExtra(COMPANY_ID);

        if (companyId == null) {

            finish();
            return;
        }

        // 目标用户的loginId
        tLoginId = getIntent().getStringExtra(TLOGINID);

        if (tLoginId == null) {

            finish();
            return;
        }

        // 注册广播接收者
        refreshOrgReceiver = new RefreshOrgReceiveer(this);
        // The receiver listens for an explicit action string and is handed this activity;
        // onDestroy removes it.
        IntentFilter intentFilter = new IntentFilter(
                "com.daltavex.sns.receiver.RefreshOrgReceiveer");
        registerReceiver(refreshOrgReceiver, intentFilter);
        // Marks the receiver as registered so onDestroy unregisters it exactly once.
        isReceiverRegistered = true;
    }

    /**
     * Runs on every return to the screen: the cached lists are reloaded, the whole view is rebuilt
     * from them, and a fresh fetch of this department's children and members is started.
     */
    @Override
    protected void onResume() {

        // 初始化数据
        initField();

        // 初始化界面UI
        initView();

        // 从后台拉取部门列表数据
        GetDepAndMemberListAsyncTask asyncTask = new GetDepAndMemberListAsyncTask(
                DepartmentInfoActivity.this, companyId, departmentid, tqyescode);
        // The cached view is already on screen at this point, so the user sees local data while
        // the server fetch is still running.
        asyncTask.execute();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // 注销广播接收者
        super.onDestroy();
        // Guards against the early-finish paths in onCreate, which return before the receiver is
        // registered.
        if (isReceiverRegistered) {
            unregisterReceiver(refreshOrgReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * 初始化全局字段
     */
    private void initField() {

        // Reads the direct sub-departments (those whose parent is departmentid) and the members of
        // this department from the local cache; it must run before initView, which only renders
        // these two lists.
        depInfos = DepartmentManager.getInstance()
                .getDepartmentListByParentOrgId(departmentid, tqyescode);
        // 获取部门成员信息
        memberInfos = OrgMemberManager.getInstance()
                .getOrgMemberInfoListByDepId(departmentid, tqyescode);

    }

    /**
     * 初始化界面UI
     */
    private void initView() {

        TextView txtDepartName;
        TextView txtCount;

        // Rebuilds everything from scratch: title, popup menu, manage button, department rows and
        // member sections. Because it is called on every resume and after every result, each list
        // is emptied before it is refilled.
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        // 初始化dialog_department_menu菜单布局文件
        final View llyPopView = getLayoutInflater().inflate(
                R.layout.dialog_department_menu, null);

        // 为创建子部门控件设置监听
        TextView txtCreateChildDep = (TextView) llyPopView
                .findViewById(R.id.txtCreateChildDep);

        // Opens CreateDepartmentActivity with this department passed as "parentdeid", so the new
        // department becomes a child of the one being shown. The popup is dismissed first so it is
        // not left open over the next screen.
        txtCreateChildDep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mPopupwinow != null) {

                    mPopupwinow.dismiss();
                }

                // 跳转至部门编辑界面
                Intent intent = new Intent();
                intent.setClass(DepartmentInfoActivity.this,
                        CreateDepartmentActivity.class);

                intent.putExtra("createtype", 2);

                intent.putExtra("qyescode", tqyescode);

                intent.putExtra("parentdeid", departmentid);

                intent.putExtra("tloginid", tLoginId);

                intent.putExtra("companyid", companyId);

                startActivity(intent);
            }
        });

        // 为添加部门成员控件设置监听
        TextView txtAddDepMember = (TextView) llyPopView
                .findViewById(R.id.txtAddDepMember);

        // Opens SelectMemberActivity with TYPE "department" and this department's id, so the
        // chosen members are added to the department being shown.
        txtAddDepMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mPopupwinow != null) {

                    mPopupwinow.dismiss();
                }

                Intent intent = new Intent();
                intent.setClass(DepartmentInfoActivity.this,
                        SelectMemberActivity.class);

                intent.putExtra("TYPE", "department");

                intent.putExtra("qyescode", tqyescode);
                intent.putExtra("departmentid", departmentid);
                intent.putExtra("tloginid", tLoginId);
                intent.putExtra("tcompanyid", companyId);
                startActivity(intent);
            }
        });

        // 为“管理”文字控件设置监听
        txtManage = (TextView) findViewById(R.id.txtManage);

        // The manage menu is shown only to super managers and managers of this organization; other
        // users never see the create and add options.
        if (OrgManager.getInstance().isSuperManager(tqyescode)
                || OrgManager.getInstance().isManager(tqyescode)) {

            txtManage.setVisibility(View.VISIBLE);
        } else {

            txtManage.setVisibility(View.GONE);
        }

        txtManage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (mPopupwinow == null) {
                    // PopupWindow sizes are in pixels, so the menu is 260 pixels wide and as tall
                    // as its content; the last argument makes it focusable.
                    mPopupwinow = new PopupWindow(llyPopView,
                            260, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                }

                mPopupwinow.setFocusable(true);
                mPopupwinow.setOutsideTouchable(true);
                mPopupwinow.update();
                // A background drawable is set so that a touch outside the popup can dismiss it;
                // without one, older platform versions ignore setOutsideTouchable.
                mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
                // 弹窗位置设置
                mPopupwinow.showAsDropDown(txtManage, 10, 0);
            }
        });

        // 获得部门列表的主布局
        llDepList = (LinearLayout) findViewById(R.id.ll_deplist);

        // 清除原始数据
        llDepList.removeAllViews();

        // Each cached sub-department becomes one inflated row, tagged with its department id, and
        // rows appear in the order the cache returns them.
        if (depInfos != null && depInfos.size() > 0) {

            // 根据后台获得的部门数，动态加载布局
            for (final DepartmentInfoBean depInfo : depInfos) {

                RelativeLayout depLayout = (RelativeLayout) getLayoutInflater()
                        .inflate(R.layout.item_department, null);
                depLayout.setTag(depInfo.getDepartmentid());

                // 部门名称
                txtDepartName = (TextView) depLayout
                        .findViewById(R.id.txt_DepartmentName);
                txtDepartName.setText(depInfo.getDepartmentname());

                // 部门人数
                txtCount = (TextView) depLayout.findViewById(R.id.txt_MemberCount);

                // 获取部门人数
                int count = DepartmentManager.getInstance()
                        .getDepartmentMemberCount(depInfo.getDepartmentid(),
                                depInfo.getQyescode());

                // The count comes from the local cache for that sub-department and its own
                // organization code, e.g. a cached count of 5 shows "5人".
                txtCount.setText(String.valueOf(count) + "人");

                // 部门布局——监听
                depLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (view.getTag() == depLayout.getTag()) {

                        }

                        // 界面跳转至部门二级界面
                        Intent intent = new Intent();
                        // Opens this same activity for the tapped sub-department, so the screen
                        // can nest to any depth, with each level started for a result with
                        // TO_DEPARTMENT_REQUEST_CODE.
                        intent.setClass(
                                DepartmentInfoActivity.this,
                                DepartmentInfoActivity.class);

                        intent.putExtra(TITLE_NAME, depInfo.getDepartmentname());
                        intent.putExtra(COMPANY_ID, companyId);
                        intent.putExtra(DEPARTMENT_ID, depInfo.getDepartmentid());
                        intent.putExtra(QYESCODE, depInfo.getQyescode());
                        intent.putExtra(TLOGINID, tLoginId);
                        // Carries the picker-mode flag down one level, so a member tapped at any
                        // depth is still returned as a selection instead of opening a business
                        // card.
                        boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity", false);
                        intent.putExtra("fromShowReceiverActivity", b);
                        startActivityForResult(intent, TO_DEPARTMENT_REQUEST_CODE);
                    }

                });

                // 长按相应事件
                depLayout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        // Rights are checked again at press time. For a non-manager this returns
                        // false, so the long press goes unhandled and the platform still delivers
                        // the tap when the finger lifts, which opens the sub-department.
                        if (OrgManager.getInstance().isSuperManager(
                                tqyescode)
                                || OrgManager.getInstance().isManager(
                                tqyescode)) {
                            // 每次按当前部门重新创建对话框
                            dialog4 = buildDepOpationDialog(depInfo);
                            dialog4.show();
                            return true;
                        }
                        return false;
                    }
                });

                // Rows are appended under the list header in cache order.
                llDepList.addView(depLayout);
            }
        }

        llDepMemberList = (LinearLayout) findViewById(R.id.ll_depmemberlist);
        // 清除原始数据
        llDepMemberList.removeAllViews();

        // Letter sections are built only when the department has at least one cached member, so an
        // empty department shows no section headers.
        if (memberInfos != null && memberInfos.size() > 0) {

            createItemOfFriend();

        }

    }

    /**
     * 创建联系人Item并添加至列表
     *
     */
    public void createItemOfFriend() {

        // 动态创建布局
        String[] capital = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                "U", "V", "W", "X", "Y", "Z", "other"};

        // Builds 27 section layouts, A to Z and then "other", each tagged with its own label. The
        // sections keep this order on screen no matter what order the members arrive in.
        for (String s : capital) {

            LinearLayout capitalLayout = (LinearLayout) getLayoutInflater()
                    .inflate(R.layout.capital, null);
            capitalLayout.setTag(s);

            // LinearLayout的第一个child
            TextView textView = (TextView) capitalLayout.getChildAt(0);
            textView.setText(s);
            // 将“A”...“Z”，“other”放入布局中
            llDepMemberList.addView(capitalLayout);
        }

        // 提前将所有首字母隐藏
        int count = llDepMemberList.getChildCount();

        // Every section starts hidden; createMember makes visible only the sections that receive
        // at least one member.
        for (int i = 0; i < count; i++) {

            LinearLayout capitalLayout = (LinearLayout) llDepMemberList
                    .getChildAt(i);
            capitalLayout.setVisibility(View.GONE);
        }

        createMember();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Forwards a nested level's result up the chain: when a child screen returns RESULT_OK for
        // TO_DEPARTMENT_REQUEST_CODE, this level sets the same data as its own result and closes.
        // For example, top → sub → subsub: a member picked in subsub closes subsub, then sub, then
        // top, and the caller of top receives "remind_name".
        switch (resultCode) {
            case RESULT_OK:

                switch (requestCode) {

                    case TO_DEPARTMENT_REQUEST_CODE:
                        setResult(RESULT_OK, data);
                        finish();
                }

        }


    }

    /**
     * 创建部门成员Item并添加至列表
     *
     */
    private void createMember() {

        // Places each member under the section whose tag equals the member's pinyin value, because
        // findViewWithTag matches with equals. For example, "Z" lands in the Z section, while "#"
        // or a lowercase "z" match no section and land in "other". Within a section, members keep
        // the order of memberInfos.
        for (OrgMemberInfoBean memberInfo : memberInfos) {

            String capital = memberInfo.getPinyin();
            LinearLayout capitalLayout = null;

            if (llDepMemberList.findViewWithTag(capital) == null) {

                capitalLayout = (LinearLayout) llDepMemberList
                        .findViewWithTag("other");
            } else if (llDepMemberList.findViewWithTag(capital) instanceof LinearLayout) {

                capitalLayout = (LinearLayout) llDepMemberList
                        .findViewWithTag(capital);
            }

            // 显示
            capitalLayout.setVisibility(View.VISIBLE);
            // The member bean is stored as the row's tag so the long-press handler can read it
            // back from the view.
            View item_itemView = createMemberItem(memberInfo);

            item_itemView.setTag(memberInfo);

            item_itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (view.getTag() == item_itemView.getTag()) {
                        // 跳转到名片展示页面
                        boolean b = getIntent().getBooleanExtra("fromShowReceiverActivity", false);
                        // In picker mode (fromShowReceiverActivity) a tap returns the member's
                        // name as "remind_name" and closes this level, which starts the forwarding
                        // chain in onActivityResult. Otherwise the tap opens the member's business
                        // card.
                        if (b) {
                            Intent data = new Intent();
                            data.putExtra("remind_name", memberInfo.getMemberName());
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            // The card screen gets the member's own login and organization codes
                            // plus this screen's company id, with status 1 and this class name as
                            // the origin.
                            Intent i = new Intent(DepartmentInfoActivity.this, BizcardShowActivity.class);
                            i.putExtra("come_from_class", DepartmentInfoActivity.this.getClass().toString());
                            i.putExtra("status", 1);
                            i.putExtra("fLoginId", memberInfo.getLogidid());
                            i.putExtra("fQyescode", memberInfo.getQyescode());
                            i.putExtra("tLoginId", memberInfo.getTloginid());
                            i.putExtra("tQyescode", memberInfo.getTqyescode());
                            i.putExtra("tCompanyId", companyId);
                            DepartmentInfoActivity.this.startActivity(i);
                        }


                    }

                }

            });

            item_itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    if (view.getTag() == item_itemView.getTag()) {

                        // Only managers get the member operations dialog; the dialog is rebuilt
                        // for each long press so its buttons act on the member that was pressed.
                        if (OrgManager.getInstance().isSuperManager(
                                tqyescode)
                                || OrgManager.getInstance().isManager(
                                tqyescode)) {
                            OrgMemberInfoBean memberInfo = (OrgMemberInfoBean) view
                                    .getTag();
                            // 每次按当前成员重新创建对话框
                            dialog1 = buildDeleteTeamMemDialog(memberInfo);
                            dialog1.show();
                            return true;
                        }
                    }

                    return false;
                }

            });

            // The row is added to its section after the section has been made visible.
            capitalLayout.addView(item_itemView);
        }
    }

    /**
     * 删除部门成员的对话框
     */
    private Dialog buildDeleteTeamMemDialog(final OrgMemberInfoBean memberInfo) {

        // Builds the member operations dialog with three actions. "Remove from department" and
        // "remove from organization" both lead to the confirmation dialog2 with a different type.
        // "Change department" starts GetAllDepartmentAsyncTask for the company and member, and
        // setDepListResult takes a department list for that member and shows the picker dialog3.
        View view = LayoutInflater.from(this).inflate(
                R.layout.dialog_department, null);
        TextView txtDeleteFromDep = (TextView) view
                .findViewById(R.id.txtDeleteFromDepartment);
        txtDeleteFromDep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog1.dismiss();
                if (dialog1 != null) {

                    dialog1 = null;
                }
                // The operations dialog is closed and released before the confirmation opens, so
                // only one of these dialogs is ever showing.
                dialog2 = buildDeletTeamMemDialog2(
                        DELETE_FROM_DEPARTMENT, memberInfo);
                dialog2.show();

            }
        });

        TextView txtDeleteFromOrg = (TextView) view
                .findViewById(R.id.txtDeleteFromOrg);
        txtDeleteFromOrg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                dialog1.dismiss();
                if (dialog1 != null) {

                    dialog1 = null;
                }
                dialog2 = buildDeletTeamMemDialog2(
                        DELETE_FROM_ORGANIZATION, memberInfo);

                dialog2.show();
            }
        });

        TextView txtChangeDep = (TextView) view
                .findViewById(R.id.txtChangeDep);

        txtChangeDep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (dialog1 != null) {

                    dialog1.dismiss();
                    dialog1 = null;
                }

                // No dialog is shown here; the target-department picker appears only through
                // setDepListResult, and only when it gets a non-empty list.
                GetAllDepartmentAsyncTask asyncTask = new GetAllDepartmentAsyncTask(
                        DepartmentInfoActivity.this, companyId, memberInfo, tqyescode);
                asyncTask.execute();
            }
        });


        Dialog delete_members = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.operate)).setView(view)
                .create();

        return delete_members;
    }

    /**
     * Confirmation dialog whose message and action depend on type: DELETE_FROM_DEPARTMENT or
     * DELETE_FROM_ORGANIZATION.
     */
    private Dialog buildDeletTeamMemDialog2(final int type, final OrgMemberInfoBean memberInfo) {

        Dialog delet_member_dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.config_dialog_tittle))
                .setMessage(
                        type == DELETE_FROM_DEPARTMENT ? getResources()
                                .getString(R.string.besure_delete_from_dep)
                                : getResources()
                                .getString(R.string.besure_delete_from_org))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Removing a member from a department is done as a move: the
                                // member is sent to the parent of the department it belongs to, as
                                // looked up in the local cache.
                                if (type == DELETE_FROM_DEPARTMENT) {
                                    // 通知服务器，执行移动成员异步任务
                                    String parentDepId = DepartmentManager
                                            .getInstance()
                                            .getParentDepartmentId(
                                                    memberInfo.getDepartmentId(),
                                                    tqyescode);

                                    MoveDepartmentMemberAsyncTask asyncTask = new MoveDepartmentMemberAsyncTask(
                                            DepartmentInfoActivity.this,
                                            memberInfo.getLogidid(),
                                            parentDepId, tqyescode);

                                    asyncTask.execute();

                                } else { // 从组织中删除成员

                                    // 判断是否为自己

                                    if (!memberInfo.getLogidid().equals(
                                            QyesApp.curAccount)) {

                                        // Kicking out runs only when the target is not the
                                        // signed-in account (QyesApp.curAccount); choosing one's
                                        // own entry shows a toast instead and sends nothing to the
                                        // server.
                                        KickOutOrganizationAsyncTask asyncTask = new KickOutOrganizationAsyncTask(
                                                DepartmentInfoActivity.this, tqyescode,
                                                memberInfo.getLogidid());

                                        asyncTask.execute();
                                    } else {

                                        Toast.makeText(
                                                DepartmentInfoActivity.this,
                                                "你是管理员，不能移出企业", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }

                                // Both buttons release dialog2 so the next long press builds a new
                                // confirmation for its own member.
                                dialog2.dismiss();

                                if (dialog2 != null) {

                                    dialog2 = null;
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        dialog2.dismiss();

                        if (dialog2 != null) {

                            dialog2 = null;
                        }
                    }
                }).create();

        return delet_member_dialog;

    }

    /**
     * 设置部门成员的对话框
     */
    private Dialog buildDepartmentListDialog3(
            final OrgMemberInfoBean memberInfo) {

        // Builds the target-department picker on top of mDepList, the shared list that
        // setDepListResult fills. The adapter and the click handler both read that list, and the
        // confirm button moves the member to the department id held in depId.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_department_change, null);

        final DepInfoAdapter adapter = new DepInfoAdapter(DepartmentInfoActivity.this);

        ListView lvDepList = (ListView) view.findViewById(R.id.lv_Depart);
        lvDepList.setAdapter(adapter);

        lvDepList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // Keeps at most one entry selected by marking the tapped entry, recording its id,
                // and clearing the first other selected entry it finds. For example, with entry 0
                // selected, tapping entry 2 selects 2, sets depId to its id and clears 0. Tapping
                // an entry that is already selected does not set depId.
                int position = arg2;
                if (!mDepList.get(position).isSelected()) {
                    mDepList.get(position).setSelected(true);
                    depId = mDepList.get(position).getId();
                }
                for (int i = 0; i < mDepList.size(); i++) {
                    if (i == position)
                        continue;
                    if (mDepList.get(i).isSelected()) {
                        mDepList.get(i).setSelected(false);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        Dialog change_dep = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.change_dep)).setView(view)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        // Confirming with no recorded choice only shows a toast. The platform
                        // still closes the dialog after the button click, so the user has to start
                        // from the long press again.
                        if (depId == null) {
                            Toast.makeText(DepartmentInfoActivity.this, "请选择目标部门", Toast.LENGTH_SHORT).show();
                        } else {
                            // 通知服务器，执行移动成员异步任务
                            MoveDepartmentMemberAsyncTask asyncTask = new MoveDepartmentMemberAsyncTask(
                                    DepartmentInfoActivity.this, memberInfo.getLogidid(), depId, tqyescode);

                            asyncTask.execute();

                            // dialog3 is dismissed and released only after the move task has
                            // started; the cancel button below releases it the same way.
                            if (dialog3 != null) {

                                dialog3.dismiss();
                                dialog3 = null;
                            }
                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        if (dialog3 != null) {

                            dialog3.dismiss();
                            dialog3 = null;
                        }
                    }
                }).create();

        return change_dep;
    }

    /**
     * 得到联系人Item
     */
    private View createMemberItem(OrgMemberInfoBean memberInfo) {

        // The displayed name is resolved through CacheUtil only when the member has both a name
        // version and an avatar version; otherwise the plain member name is shown.
        String name = memberInfo.getMemberName();

        if (memberInfo.getName_ver() != null
                && memberInfo.getAvatar_ver() != null) {

            String name_ver = memberInfo.getName_ver();
            String avatar_ver = memberInfo.getAvatar_ver();

            String ret = CacheUtil.getNameCache(memberInfo.getLogidid(),
                    name_ver, name, avatar_ver, memberInfo.getQyescode(),
                    DepartmentInfoActivity.this);

            name = ret;

        }

        View itemView = getLayoutInflater().inflate(
                R.layout.item_department_member, null);

        ImageView img = (ImageView) itemView.findViewById(R.id.head);
        String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(memberInfo.getQyescode(), memberInfo.getLogidid());
        // A FinalBitmap loader is created for every member row with fixed cache settings; the
        // default head image is shown while the avatar loads and also if loading fails.
        FinalBitmap fb = FinalBitmap.create(this,
                QyesApp.getCacheDir(), 2097152,
                20971520,
                2);
        fb.configLoadfailImage(R.drawable.myhead);
        fb.configLoadingImage(R.drawable.myhead);
        fb.display(img, head_url);

        TextView imgManagerIcon = (TextView) itemView
                .findViewById(R.id.imgMangerIcon);
        // Rank 1 shows an orange super-manager label and rank 2 a blue manager label, while rank 3
        // hides the label. Any other rank leaves the label as the layout defines it.
        if (memberInfo.getRank() == 1) {// 超级管理员
            imgManagerIcon.setVisibility(View.VISIBLE);
            imgManagerIcon.setText(getResources().getString(R.string.super_manager));
            imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_orange_color_normal));
        } else if (memberInfo.getRank() == 2) {// 普通管理员
            imgManagerIcon.setVisibility(View.VISIBLE);
            imgManagerIcon.setText(getResources().getString(R.string.manager));
            imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_blue_color_normal));
        } else if (memberInfo.getRank() == 3) {// 普通成员
            imgManagerIcon.setVisibility(View.GONE);
        }

        TextView txtName = (TextView) itemView
                .findViewById(R.id.txtMemberName);
        txtName.setText(name);

        return itemView;
    }

    // 从部门中移出成员的结果展示，在OrgMemberManager中进行操作
    public void setMoveMemberFromDepResult(String fLoginId, String fDepId) {

        // Writes the member's new department into the cache and then reloads only the member list
        // before rebuilding the view. A member moved out of this department therefore drops off
        // this screen, while the sub-department rows come from the list already in memory.
        OrgMemberManager.getInstance().updateOrgMemberDep(tqyescode, fLoginId,
                fDepId);

        // 重新获取部门内成员
        memberInfos = OrgMemberManager.getInstance()
                .getOrgMemberInfoListByDepId(departmentid, tqyescode);

        initView();
    }

    // 从组织中移出成员的结果展示，在界面层进行操作
    public void setMoveMemberFromOrgResult(String loginId) {

        // Deletes the member from the cached organization, reloads this department's members and
        // rebuilds the screen so the removed member disappears.
        OrgMemberManager.getInstance().deleteOrgMemberInfo(tqyescode, loginId);

        // 重新获取部门内成员
        memberInfos = OrgMemberManager.getInstance()
                .getOrgMemberInfoListByDepId(departmentid, tqyescode);

        initView();
    }

    /**
     * 部门配置界面
     */
    private Dialog buildDepOpationDialog(final DepartmentInfoBean depInfo) {

        // Builds the department operations dialog for one sub-department: delete, which first asks
        // for confirmation in dialog5, or rename, which opens ChangeDepNameActivity.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_organization_dep,
                null);

        TextView txtDeleteDep = (TextView) view
                .findViewById(R.id.txtOrgDepDelete);

        txtDeleteDep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (dialog4 != null) {
                    dialog4.dismiss();
                    dialog4 = null;
                }

                // Deletion is confirmed in a separate dialog so a single tap cannot delete the
                // department.
                dialog5 = buildBesureDeleteDepDialog(depInfo);
                dialog5.show();

            }
        });

        TextView txtChangeDepName = (TextView) view
                .findViewById(R.id.txtOrgDepChangeName);
        txtChangeDepName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (dialog4 != null) {
                    dialog4.dismiss();
                    dialog4 = null;
                }

                // 界面跳转至修改部门名称界面
                Intent intent = new Intent();
                // Passes the sub-department's id, current name and organization code, plus this
                // screen's company id and target login id, to the rename screen.
                intent.setClass(DepartmentInfoActivity.this,
                        ChangeDepNameActivity.class);

                intent.putExtra("companyid",
                        companyId);
                intent.putExtra("departmentid",
                        depInfo.getDepartmentid());
                intent.putExtra("departmentname",
                        depInfo.getDepartmentname());
                intent.putExtra("tqyescode",
                        depInfo.getQyescode());
                intent.putExtra("tloginid", tLoginId);

                startActivity(intent);
            }
        });

        Dialog dep_oparations = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.operate)).setView(view)
                .create();
        return dep_oparations;
    }

    /**
     * 删除该部门的确认对话框
     */
    private Dialog buildBesureDeleteDepDialog(
            final DepartmentInfoBean depInfo) {

        // Confirmation for deleting a sub-department; OK starts DeleteDepartmentAsyncTask with the
        // company, the department, the organization code and the target login id.
        Dialog besure_delete_dep = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.operate))
                .setMessage(
                        getResources()
                                .getString(R.string.besure_delete_dep))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the server request starts here; the cache is cleared only
                                // when setDeleteDepResult is given a successful result.
                                DeleteDepartmentAsyncTask asyncTask = new DeleteDepartmentAsyncTask(
                                        DepartmentInfoActivity.this, companyId,
                                        depInfo.getDepartmentid(), tqyescode, tLoginId);
                                asyncTask.execute();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int which) {

                                if (dialog5 != null) {

                                    dialog5.dismiss();
                                    dialog5 = null;
                                }

                            }
                        }).create();

        return besure_delete_dep;

    }

    // 设置删除部门的结果
    public void setDeleteDepResult(boolean isSuccess, String tqyescode,
                                   String depId) {

        // A failure only shows a toast and leaves the cache and the screen unchanged.
        if (!isSuccess) {

            Toast.makeText(this,
                    getResources().getString(R.string.delete_department_fail),
                    Toast.LENGTH_SHORT).show();
        } else {

            // Members are deleted before departments because deleteOrgMemberInfo finds the
            // sub-departments through the same cached department lookup that deleteDepInfo
            // empties. In the reverse order only the members of depId itself would be removed.
            deleteOrgMemberInfo(depId);
            deleteDepInfo(depId);

            // After the local purge, the children and members of the department being shown are
            // fetched again from the server.
            GetDepAndMemberListAsyncTask asyncTask = new GetDepAndMemberListAsyncTask(
                    DepartmentInfoActivity.this, companyId, departmentid, tqyescode);
            asyncTask.execute();

        }
    }

    /**
     * 删除部门信息，所有参数都是删除前传递的
     */
    private void deleteDepInfo(String depId) {

        // Depth-first delete of a cached department subtree, children before parent, and both
        // branches end by deleting depId itself. For example, A → B → C: deleteDepInfo(A) recurses
        // into B, then C; C is deleted first, then B, then A.
        List<DepartmentInfoBean> deps = DepartmentManager.getInstance()
                .getDepartmentListByParentOrgId(depId, tqyescode);

        if (deps != null && deps.size() > 0) {// 有子部门

            for (int i = 0; i < deps.size(); i++) {

                deleteDepInfo(deps.get(i).getDepartmentid());
            }
            // 自己也要删除
            DepartmentManager.getInstance().deleteDepartmentByDepartId(depId,
                    tqyescode);

        } else {// 如果没有子部门，则自己直接删除
            DepartmentManager.getInstance().deleteDepartmentByDepartId(depId,
                    tqyescode);
        }
    }

    /**
     * 删除部门成员信息，所有参数都是删除前传递的
     */
    private void deleteOrgMemberInfo(String depId) {

        // Uses the same depth-first walk to delete the cached members of every department in the
        // subtree, from the deepest sub-department up to depId.
        List<DepartmentInfoBean> departments = DepartmentManager.getInstance()
                .getDepartmentListByParentOrgId(depId, tqyescode);

        if (departments != null && departments.size() > 0) {// 有子部门

            for (DepartmentInfoBean department : departments) {

                deleteOrgMemberInfo(department.getDepartmentid());

            }
            // 自己部门里的成员也要一起删除掉
            OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId,
                    tqyescode);

        } else {// 如果没有子部门，则自己所在的部门的成员直接删除
            OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId,
                    tqyescode);
        }
    }

    /**
     * 获取部门及部门成员列表的异步任务后，设置更新的界面UI
     */
    public void setDepsAndMembersResult(List<DepartmentInfoBean> deps,
                                        List<OrgMemberInfoBean> orgMembers) {

        // 如果没有子部门和成员人员的话，先将其本地缓存数据删除
        if ((deps == null || deps.size() <= 0)
                && (orgMembers == null || orgMembers.size() <= 0)) {

            // When the fetch returns neither sub-departments nor members, the cache entries for
            // this department are cleared and a toast says there is nothing to show. The replace
            // steps below clear the same entries again in any case.
            OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(
                    departmentid, tqyescode);
            DepartmentManager.getInstance().deleteDepartmentByParentOrtId(
                    departmentid, tqyescode);

            Toast.makeText(this, "暂无子部门和成员！", Toast.LENGTH_LONG).show();
        }

        // 如果有子部门，必须先删后加入新的数据
        DepartmentManager.getInstance().deleteDepartmentByParentOrtId(
                departmentid, tqyescode);
        // The cached children of this department are replaced, not merged: all are deleted and the
        // fetched list is inserted, so a department removed on the server also disappears locally.
        if (deps != null && deps.size() > 0) {

            for (int i = 0; i < deps.size(); i++) {

                DepartmentManager.getInstance().insertDepartment(deps.get(i));
            }
        }

        // 如果有部门成员，必须先删后加入新的数据
        OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(
                departmentid, tqyescode);
        if (orgMembers != null && orgMembers.size() > 0) {

            for (int i = 0; i < orgMembers.size(); i++) {

                // Each fetched member is stamped with this screen's title as its department name
                // before saving, so it may be null when no title extra was passed.
                orgMembers.get(i).setDepartmentName(title);

                OrgMemberManager.getInstance().saveOrgMemberInfo(
                        orgMembers.get(i));
            }
        }

        // 重新获取全局变量并更新界面
        initField();
        // Reloading from the cache before rendering means the screen shows exactly what was just
        // written.
        initView();

    }

    // 可选的目标部门列表
    private List<Dep> mDepList = new ArrayList<Dep>();
    /**
     * One field per dialog stage: dialog1 member operations, dialog2 member removal confirmation,
     * dialog3 target-department picker, dialog4 department operations, dialog5 department delete
     * confirmation. Each is rebuilt per use and set to null when it is closed through these
     * handlers.
     */
    private Dialog dialog1 = null;
    private Dialog dialog2 = null;
    private Dialog dialog3 = null;
    private Dialog dialog4 = null;
    private Dialog dialog5 = null;
    // 选中的部门ID
    private String depId = null;
    /**
     * Types passed to buildDeletTeamMemDialog2: 1 moves the member to the parent department, 2
     * kicks the member out of the organization.
     */
    public static final int DELETE_FROM_DEPARTMENT = 1;
    public static final int DELETE_FROM_ORGANIZATION = 2;

    /**
     * Fills the shared mDepList and shows the picker for the given member. An empty or null list
     * only shows a toast and leaves mDepList as it was.
     */
    public void setDepListResult(List<Dep> depList, OrgMemberInfoBean memberInfo) {

        if (depList != null && depList.size() > 0) {
            // 清除原始数据
            mDepList.clear();
            // Copies id, name, name path and selection into new Dep objects, so the picker's
            // selection changes are made on these copies and not on the caller's list objects.
            for (Dep dep : depList) {
                Dep depInfo = new Dep();
                depInfo.setId(dep.getId());
                depInfo.setName(dep.getName());
                depInfo.setNamePath(dep.getNamePath());
                depInfo.setSelected(dep.isSelected());
                mDepList.add(depInfo);
            }

            // The recorded choice is reset before each picker opens, so a target picked for an
            // earlier member is never reused.
            depId = null;
            dialog3 = buildDepartmentListDialog3(memberInfo);

            dialog3.show();

        } else {

            Toast.makeText(this, "没有部门列表数据！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter for the picker list; it reads mDepList directly, which is why the click handler
     * calls notifyDataSetChanged after changing the selection.
     */
    private class DepInfoAdapter extends BaseAdapter {

        private Context context;

        public DepInfoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mDepList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mDepList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled rows keep their child views in a ViewHolder tag so the views are looked up
            // only once per row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_dialog_department, null);
                holder.imgSelect = (ImageView) convertView
                        .findViewById(R.id.imgSelect);
                holder.txtDepName = (TextView) convertView
                        .findViewById(R.id.txtDepName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The selected drawable marks the chosen entry, and each entry is labelled with its
            // full name path instead of its short name.
            holder.imgSelect
                    .setBackgroundResource(mDepList.get(position).isSelected() ? R.drawable.selected
                            : R.drawable.select);
            holder.txtDepName.setText(mDepList.get(position).getNamePath());

            return convertView;
        }

        class ViewHolder {
            ImageView imgSelect;
            TextView txtDepName;
        }

    }

    /**
     * Opens the group chat for this department. With no network it only shows a toast; otherwise a
     * background task registers the chat on the server, stores it locally and opens the
     * conversation.
     */
    public void groupChat(View v) {

        if (!Utils.networkAvailable(DepartmentInfoActivity.this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The task's String result is null on success and otherwise the error text that
        // onPostExecute shows in a toast.
        new AsyncTask<Void, Integer, String>() {

            private ProgressDialog dialog;

            private String newsId;
            private String msgId;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(DepartmentInfoActivity.this);
                // The progress dialog cannot be cancelled, so the user waits until onPostExecute
                // dismisses it.
                dialog.setCancelable(false);
                dialog.setMessage(DepartmentInfoActivity.this.getResources()
                        .getString(R.string.waiting));
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    // The chat is identified by this department's id with type "2". It is named
                    // "title-orgShortName" when the organization has a short name, and otherwise
                    // just the title.
                    JSONObject groupInfo = new JSONObject();
                    groupInfo.put("id", departmentid);// 部门
                    groupInfo.put("type", "2");
                    OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tqyescode);

                    if (bean != null && bean.getOrgShortName() != null) {
                        groupInfo.put("name", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
                    } else {
                        groupInfo.put("name", title);
                    }

                    Map<String, Object> datas = new HashMap<String, Object>();
                    datas.put("tQyescode", tqyescode);
                    datas.put("groupInfo", groupInfo);
                    datas.put("sendType", "groupChat");
                    datas.put("fromType", "1");

                    // The request is sent under the signed-in user's own code (QyesApp.qyescode),
                    // while the chat belongs to tqyescode.
                    HttpResponse httpResponse = ApplicationServiceInvoker
                            .requestSnsWithRetry("saveMessage", datas,
                                    QyesApp.qyescode);

                    if (HttpUtil.isAvaliable(httpResponse)) {
                        String result = EntityUtils
                                .toString(httpResponse.getEntity());
                        JSONObject jsonObj = new JSONObject(result);

                        if (jsonObj.has("result")) {

                            String _result = jsonObj.getString("result");
                            // Only a response whose "result" field is the string "true" continues;
                            // any other response falls through to the final failure return.
                            if ("true".equals(_result)) {

                                jsonObj = jsonObj.getJSONObject("content");
                                String rootid = jsonObj.getString("msgIdentity");
                                String serverCode = jsonObj
                                        .getString("serverCode");
                                // 把群聊存入数据库
                                MsgService msgService = new MsgService(
                                        DepartmentInfoActivity.this);
                                NewsService newsService = new NewsService(
                                        DepartmentInfoActivity.this);

                                Map<String, String> msgMap = new HashMap<String, String>();
                                Map<String, String> newsMap = new HashMap<String, String>();

                                // The server's msgIdentity is used as rootid, so opening the same
                                // department chat again reuses the stored message row instead of
                                // inserting a second one.
                                if (msgService.notExist(rootid)) {

                                    String messageId = jsonObj.getString("msgId");
                                    JSONArray receiverInfoJsonArray = new JSONArray();
                                    JSONObject json = new JSONObject();

                                    json.put("tLoginId", "");
                                    json.put("tQyescode", tqyescode);
                                    json.put("loginId", "");
                                    json.put("qyescode", "");
                                    json.put("name", title);
                                    json.put("deptId", departmentid);
                                    json.put("type", "2");

                                    // pyszm holds the first character's first pinyin reading when
                                    // pinyin4j has one, or the character itself when it does not
                                    // (e.g. "Sales" gives 'S'); with an empty or null title the
                                    // field is left out.
                                    if (title != null && title.length() > 0) {
                                        if (PinyinHelper
                                                .toHanyuPinyinStringArray(title
                                                        .charAt(0)) != null) {
                                            json.put("pyszm", PinyinHelper
                                                    .toHanyuPinyinStringArray(title
                                                            .charAt(0))[0]);
                                        } else {
                                            json.put("pyszm", title.charAt(0));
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
                                    msgMap.put("createTime", String
                                            .valueOf(System.currentTimeMillis()));
                                    msgMap.put("username", txtTitle.getText()
                                            .toString());

                                    // Same naming rule as the group name: the organization short
                                    // name is appended when known.
                                    if (bean != null && bean.getOrgShortName() != null) {
                                        msgMap.put("username", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
                                    }

                                    msgMap.put("summary", "");
                                    msgMap.put("content", "");
                                    msgMap.put("createUser", "dep_" + departmentid);
                                    msgMap.put("favorite", "false");
                                    msgMap.put("lock", "false");
                                    msgMap.put("attachment",
                                            new JSONArray().toString());
                                    msgMap.put("messageId", messageId);
                                    msgMap.put("rootid", rootid);
                                    msgMap.put("bizType", getResources()
                                            .getString(R.string.dialog));
                                    // saveMsg's result becomes msgId; a value of "-1" is treated
                                    // as a failed save further down.
                                    msgId = String.valueOf(msgService.saveMsg(msgMap));
                                } else {
                                    msgId = msgService
                                            .getMsgByRootMsgIdentity(rootid).get(
                                                    "id");
                                }

                                // The news entry is written only once per rootid and links to the
                                // message row through msgId; an existing entry's id is reused.
                                if (!newsService.newsExists(rootid)) {
                                    newsMap.put("sendStatus", "true");
                                    newsMap.put("status", "normal");
                                    newsMap.put("unread", "0");
                                    newsMap.put("reply", "");
                                    newsMap.put("summary", "");
                                    newsMap.put("createUserName", txtTitle
                                            .getText().toString());

                                    if (bean != null && bean.getOrgShortName() != null) {
                                        newsMap.put("createUserName", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
                                    }

                                    newsMap.put("smry", getResources()
                                            .getString(R.string.dialog));
                                    newsMap.put("cpcode", tqyescode);
                                    newsMap.put("updateTime", String
                                            .valueOf(System.currentTimeMillis()));
                                    newsMap.put("createTime", String
                                            .valueOf(System.currentTimeMillis()));
                                    newsMap.put("createUser", "dep_" + departmentid);
                                    newsMap.put("external", "2");
                                    newsMap.put("lock", "false");
                                    newsMap.put("rootid", rootid);
                                    newsMap.put("msgId", msgId);
                                    newsMap.put("serverCode", serverCode);


                                    // A failed message save aborts before the news row is written
                                    // and reports the "failed" text.
                                    if (msgId.equals("-1")) {
                                        return getResources().getString(
                                                R.string.failed);
                                    }

                                    newsId = String
                                            .valueOf(newsService.saveNews(newsMap));
                                } else {
                                    newsId = newsService
                                            .getNewsByRootMsgIdentity(rootid)
                                            .get("id");
                                }

                                // Returning null is the success signal that makes onPostExecute
                                // open the conversation.
                                return null;

                            }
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
                    // An exception without a message falls through to the generic "failed" text
                    // below.
                    if(e!=null&&e.getMessage()!=null){
                        Log.e(getClass().toString(), e.getMessage());
                        return e.getMessage();
                    }
                }

                // Reached when the response is unavailable, when result is not "true", or after a
                // message-less exception.
                return getResources().getString(R.string.failed);
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                dialog.dismiss();

                // Any non-null result is shown as a long toast and the conversation is not opened.
                if (result != null) {

                    Toast.makeText(DepartmentInfoActivity.this, result,
                            Toast.LENGTH_LONG).show();

                } else {

                    // 跳转到群聊界面
                    Intent intent = new Intent(DepartmentInfoActivity.this,
                            NewsDetailActivity.class);

                    // The conversation opens only when newsId is not "-1", so a failed news save
                    // leaves the user on this screen without a message.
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
