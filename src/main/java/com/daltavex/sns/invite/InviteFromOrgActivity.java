/*
 * Shows the members of one organisation so the user can pick some and invite them into an
 * organisation, passing fqyescode to the invite task as its organisation code. onCreate needs
 * three intent extras and then starts GetAllOrgMemberAsyncTask with tqyescode and fqyescode.
 * setAllMembersResult copies a delivered list into forgMembers, the full list, and orgMembers, the
 * shown list, then rebuilds the screen through initView. Typing in the search box refilters
 * orgMembers from forgMembers and rebuilds again. Tapping rows toggles selection, and the invite
 * button sends the selected login ids to InviteJoinOrgAsyncTask, whose per-id outcome comes back
 * through setInviteJoinResult as toasts.
 */
package com.daltavex.sns.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.department.GetAllOrgMemberAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * 从所属组织邀请成员
 */
public class InviteFromOrgActivity extends BaseActivity {

    /**
     * Intent extra keys. If any of the three values is absent, onCreate finishes the activity.
     */
    public static final String TQYESCODE = "tqyescode";
    public static final String FQYESCODE = "fqyescode";

    public static final String ORGNAME = "orgname";

    private String tqyescode;
    private String fqyescode;
    private String orgName;

    private EditText search_edittext;

    private TextView txtOrgPrompt;
    private ScrollView scOrgMembers;

    private LinearLayout llOrgMembers;
    private Button btnInvite;

    /**
     * Both lists hold the same OrgMemberInfoUI objects, so a selection made before filtering stays
     * set on the object. Only members that are both selected and in the shown list are sent on
     * invite.
     */
    private List<OrgMemberInfoUI> forgMembers = new ArrayList<OrgMemberInfoUI>();
    private List<OrgMemberInfoUI> orgMembers = new ArrayList<OrgMemberInfoUI>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_invitefromorg);
        this.tqyescode = this.getIntent().getStringExtra(TQYESCODE);
        // Each missing extra finishes the activity and returns, so no view is bound and no load is
        // started.
        if (this.tqyescode == null) {
            this.finish();
            return;
        }
        this.fqyescode = this.getIntent().getStringExtra(FQYESCODE);
        if (this.fqyescode == null) {
            this.finish();
            return;
        }

        this.orgName = this.getIntent().getStringExtra(ORGNAME);
        if (this.orgName == null) {
            this.finish();
            return;
        }

        this.scOrgMembers = (ScrollView) this
                .findViewById(R.id.scOrgMembers);
        // The fetch starts before the search listener is attached. Both lists stay empty until
        // setAllMembersResult fills them.
        GetAllOrgMemberAsyncTask asyncTask = new GetAllOrgMemberAsyncTask(
                this, this.tqyescode, this.fqyescode);
        asyncTask.execute();

        search_edittext = (EditText) this.findViewById(R.id.search_edittext);
        search_edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Every edit, deletions included, refilters and rebuilds the whole member list.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Rebinds the prompt and button and rebuilds the list from scratch on every data change or
     * filter. It always disables the invite button, even when selected members remain.
     */
    private void initView() {
        this.txtOrgPrompt = (TextView) this
                .findViewById(R.id.txtOrgPrompt);
        // The prompt text is built around the organisation name taken from the intent.
        this.txtOrgPrompt.setText("从" + this.orgName + "邀请");

        this.btnInvite = (Button) this.findViewById(R.id.btnInviteJoin);
        this.btnInvite.setEnabled(false);
        this.btnInvite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Joins the selected ids with commas. For example, selected ids "a" and "b" give
                // "a,b,", which the trim below turns into "a,b".
                String loginId = "";
                for (OrgMemberInfoUI orgMember : orgMembers) {
                    if (orgMember.isSelected()) {
                        loginId += orgMember.getOrgMember().getLogidid();
                        loginId += ",";
                    }
                }
                // The empty check keeps substring from running on an empty string, where length()
                // - 1 would be -1.
                if (!loginId.equals("")) {
                    loginId = loginId.substring(0, loginId.length() - 1);
                }
                InviteJoinOrgAsyncTask asyncTask = new InviteJoinOrgAsyncTask(
                        InviteFromOrgActivity.this, fqyescode, loginId);
                asyncTask.execute();
            }
        });
        this.llOrgMembers = (LinearLayout) this
                .findViewById(R.id.llFriends);

        // Clears the old sections and rows so a rebuild does not stack duplicates.
        this.llOrgMembers.removeAllViews();
        if (this.orgMembers != null && this.orgMembers.size() > 0) {
            this.createItemOfFriend();
        }
    }

    /**
     * An empty filter restores the full list. Otherwise a member matches if the name contains the
     * text, checked case-sensitively, or the pinyin contains it ignoring case. For example, filter
     * "Zh" matches pinyin "zhang".
     */
    private void filterData(String filterStr) {
        orgMembers.clear();
        if (TextUtils.isEmpty(filterStr)) {
            for (int i = 0; i < forgMembers.size(); i++) {
                orgMembers.add(forgMembers.get(i));
            }
        } else {
            for (OrgMemberInfoUI objUserUI : forgMembers) {
                String name = objUserUI.getOrgMember().getMemberName();
                String pyszm = objUserUI.getOrgMember().getPinyin();
                if (name.contains(filterStr)
                        || pyszm.toLowerCase().contains(
                                filterStr.toString().toLowerCase())) {
                    orgMembers.add(objUserUI);
                }
            }
        }
        initView();
    }

    /**
     * Adds 27 header sections, "A" to "Z" plus "other", each tagged with its label. All of them
     * start hidden, and a section is shown only once a member is placed in it.
     */
    public void createItemOfFriend() {
        //-----------------创建每个成员的abcd--------------------------------------
        String capital[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
                "W", "X", "Y", "Z", "other" };
        for (String s : capital) {
            LinearLayout capitalLayout = (LinearLayout) this
                    .getLayoutInflater().inflate(R.layout.capital, null);
            capitalLayout.setTag(s);
            TextView capitalText = (TextView) capitalLayout.getChildAt(0);
            capitalText.setText(s);
            this.llOrgMembers.addView(capitalLayout);
        }
        // initView has just cleared the container, so this count is exactly the 27 sections added
        // above.
        int count = this.llOrgMembers.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout capitalLayout = (LinearLayout) this.llOrgMembers
                    .getChildAt(i);
            capitalLayout.setVisibility(View.GONE);
        }
        //-----------------创建每个成员信息--------------------------------------
        createMember();
    }

    /**
     * Places each shown member under the section whose tag equals the member's pinyin value. Only
     * a value exactly equal to a letter label, such as "Z", lands in that letter's section. A
     * value like "zhang" matches no tag and goes to "other".
     */
    private void createMember() {
        for (final OrgMemberInfoUI orgMember : this.orgMembers) {
            LinearLayout capitalLayout = null;
            
            String capital = orgMember.getOrgMember().getPinyin();
            if (this.llOrgMembers.findViewWithTag(capital) == null) {
                capitalLayout = (LinearLayout) this.llOrgMembers
                        .findViewWithTag("other");
            } else {
                if (this.llOrgMembers.findViewWithTag(capital) instanceof LinearLayout){
                    capitalLayout = (LinearLayout) this.llOrgMembers
                            .findViewWithTag(capital);
                }
            }
            // Reveals the section as soon as it receives its first member.
            capitalLayout.setVisibility(View.VISIBLE);
            final View item_itemView = createMemberItem(orgMember);
            // Existing members get no click listener and are not clickable, so they can never be
            // selected or invited.
            if (orgMember.getIsMember() == 1) {// 若是当前组织成员，则不可以再次邀请
                item_itemView.setClickable(false);
                item_itemView.setFocusable(false);
            }else{
                item_itemView.setClickable(true);
                item_itemView.setFocusable(true);
                item_itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Toggles selection on the shared object and swaps the icon. It then
                        // rescans the shown list and enables the invite button if any shown member
                        // is selected.
                        orgMember.setSelected(!orgMember.isSelected());
                        ImageView img = (ImageView) item_itemView
                                .findViewById(R.id.imgAuOpen);
                        img.setBackgroundResource(orgMember.isSelected() ? R.drawable.selected
                                : R.drawable.select);
    
                        boolean isEnable = false;
                        for (int i = 0; i < orgMembers.size(); i++) {
                            if (orgMembers.get(i).isSelected()) {
                                isEnable = true;
                                break;
                            }
                        }
                        btnInvite.setEnabled(isEnable);
                    }
                });
            }
            capitalLayout.addView(item_itemView);
        }
    }

    /**
     * Inflates one row. Existing members get an INVISIBLE selection icon, which keeps its layout
     * space so rows stay aligned.
     */
    private View createMemberItem(OrgMemberInfoUI orgMember) {
        View itemView = this.getLayoutInflater().inflate(R.layout.item_selectmember,
                null);
        ImageView imgSelect = (ImageView) itemView
                .findViewById(R.id.imgAuOpen);
        if(orgMember.getIsMember() == 1){
            imgSelect.setVisibility(View.INVISIBLE);
        }else{
            imgSelect.setVisibility(View.VISIBLE);
        }
        imgSelect.setBackgroundResource(orgMember.isSelected() ? R.drawable.selected
                : R.drawable.select);

        ImageView imgHead = (ImageView) itemView.findViewById(R.id.head);
        String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(
                orgMember.getOrgMember().getQyescode(), orgMember.getOrgMember()
                        .getLogidid());
        // A new FinalBitmap loader is created for each row, using the app cache directory. The
        // myhead drawable is shown while the head icon loads and if loading fails.
        FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(),
                2 * 1024 * 1024, 20 * 1024 * 1024, 2);
        
        fb.configLoadfailImage(R.drawable.myhead);
        fb.configLoadingImage(R.drawable.myhead);
        fb.display(imgHead, head_url);

        TextView txtName = (TextView) itemView.findViewById(R.id.txtMemberName);
        txtName.setText(orgMember.getOrgMember().getMemberName());

        TextView txtDisAgree = (TextView) itemView
                .findViewById(R.id.txtDisAgree);
        TextView txtApplyTime = (TextView) itemView
                .findViewById(R.id.txtApplyTime);
        // txtDisAgree is always hidden here. For existing members, txtApplyTime is reused to show
        // the is_org_member label.
        txtDisAgree.setVisibility(View.GONE);
        if(orgMember.getIsMember() == 1){
            txtApplyTime.setVisibility(View.VISIBLE);
            txtApplyTime.setText(this.getResources().getString(R.string.is_org_member));
        }else{
            txtApplyTime.setVisibility(View.GONE);
        }
        return itemView;
    }

    public void search(View v) {
    }

    /**
     * A null list hides the scroll view and shows the has_not_member_selected toast. An empty list
     * clears both lists and rebuilds with every section hidden.
     */
    public void setAllMembersResult(List<OrgMemberInfoUI> allMembers) {
        if (allMembers == null || allMembers.size() < 0) {
            this.scOrgMembers.setVisibility(View.GONE);
            Toast.makeText(this, this.getResources().getString(R.string.has_not_member_selected),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            this.orgMembers.clear();
            this.forgMembers.clear();
            if (allMembers != null && allMembers.size() > 0) {
                for (int i = 0; i < allMembers.size(); i++) {
                    this.orgMembers.add(allMembers.get(i));
                    this.forgMembers.add(allMembers.get(i));
                }
            }
            this.initView();
        }
    }

    /**
     * Expects a map from login id to a one-entry map of result flag to message, as built by
     * InviteJoinOrgAsyncTask. Only the first inner entry is read. Toasts appear only for ids that
     * match a shown member who is not already a member of the organisation.
     */
    public void setInviteJoinResult(Map<String, Map<String, String>> map) {
        
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String loginId = entry.getKey().toString();
            Map<String, String> value = (Map<String, String>) entry.getValue();
            Iterator iterValue = value.entrySet().iterator();
            Map.Entry entry2 = (Map.Entry) iterValue.next();
            String result = entry2.getKey().toString();
            String msg = entry2.getValue().toString();

            // A "false" result maps three known message codes to string resources. Any other code
            // shows nothing. Every result value other than "false" is treated as success and shows
            // the invited text with the member's name.
            if (result.equals("false")) {
                for (OrgMemberInfoUI objInfoUI : this.orgMembers) {
                    if (objInfoUI.getIsMember() == 1)
                        continue;
                    if (objInfoUI.getOrgMember().getLogidid().equals(loginId)) {
                        if (msg.equals("11.102")) {
                            Toast.makeText(
                                    this,
                                    getResources().getString(R.string.org_notexist_or_notcreate),
                                    Toast.LENGTH_SHORT).show();
                        } else if (msg.equals("11.104")) {
                            Toast.makeText(this, getResources().getString(R.string.is_org_member),
                                    Toast.LENGTH_SHORT).show();
                        } else if (msg.equals("10.101")) {
                            Toast.makeText(this, getResources().getString(R.string.not_authority),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                for (OrgMemberInfoUI objInfoUI : this.orgMembers) {
                    if (objInfoUI.getIsMember() == 1)
                        continue;
                    if (objInfoUI.getOrgMember().getLogidid().equals(loginId)) {
                        Toast.makeText(
                                this,
                                getResources().getString(R.string.invited,objInfoUI.getOrgMember().getMemberName()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

}
