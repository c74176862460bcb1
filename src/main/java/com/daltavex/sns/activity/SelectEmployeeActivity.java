/*
 * Lets the user pick entries from a list in one of three modes, chosen by the TYPE extra: a plain
 * string list with a search box, an "id-name" list with multi-select kept in a map, or members
 * loaded by a background task and grouped under letter headers. The single-select modes keep the
 * chosen id in current and its name in selectedName, with "@@@" meaning nothing is chosen. Each
 * row stores its member id as its view tag, and its image view stores "1" for unselected or "2"
 * for selected. done builds the result intent and finishes the activity.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.GetAllMemberForSelectAsyncTask;
import com.daltavex.sns.org.MemberInfo;
import com.daltavex.sns.pull.PullToRefreshBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectEmployeeActivity extends DaltavexActivity {
  public static final int TYPE_EMP = 1;

  public static final int TYPE_SPANNER = 2;

  public static final int TYPE_ASSIGN_TO = 3;

  public static final String TYPE = "TYPE";

  public static final String SPANNER_LIST = "spannerList";

  public static final String ASSIGN_MAP = "assignMap";

  private LinearLayout llMemberList;

  /**
   * Holds the selected row's id, and rows are looked up by this value through findViewWithTag;
   * "@@@" marks no selection.
   */
  private String current = "@@@";

  private String selectedName = "";

  private int type = 1;

  public EditText searchEditText;

  /**
   * Set only in TYPE_ASSIGN_TO mode; being non-null switches createMemberItem and done from
   * single-select to multi-select behaviour.
   */
  private Map<String, String> assignedEmps;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_selectmember);
    llMemberList = (LinearLayout) findViewById(R.id.ll_memberlist);
    current = getIntent().getStringExtra("current");
    selectedName = getIntent().getStringExtra("selectedName");
    // Null, blank or the literal "null" all become "@@@", so later current.equals calls never meet
    // null.
    if (current == null || "".equals(current.trim())
        || "null".equals(current.trim())) {
      current = "@@@";
    }
    if (selectedName == null || "".equals(selectedName.trim())
        || "null".equals(selectedName.trim())) {
      selectedName = "@@@";
    }
    // Falls back to TYPE_EMP when the extra is absent, which leads to the grouped member list.
    this.type = getIntent().getIntExtra(TYPE, TYPE_EMP);
    if (this.type == TYPE_SPANNER) {
      ((TextView) findViewById(R.id.txtTitle)).setText(R.string.choice);

      findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
      this.searchEditText = (EditText) findViewById(R.id.search_edittext);
      // Only this mode shows a search box; here the rows are direct children of llMemberList,
      // which is what the watcher filters.
      this.searchEditText.addTextChangedListener(textWatcher);
      findViewById(R.id.searchImageView).setVisibility(View.GONE);

      @SuppressWarnings("unchecked")
      List<String> list = (List<String>) getIntent().getSerializableExtra(
          SPANNER_LIST);
      List<MemberInfo> members = new ArrayList<MemberInfo>();
      // Each string serves as both id and name, so a passed-in current is matched against the
      // string itself.
      for (String str : list) {
        MemberInfo info = new MemberInfo();
        info.setId(str);
        info.setName(str);
        members.add(info);
        View view = createMemberItem(info, null);
        llMemberList.addView(view);
      }
    }
    else if (this.type == TYPE_ASSIGN_TO) {
      ((TextView) findViewById(R.id.txtTitle)).setText(R.string.choice);

      @SuppressWarnings("unchecked")
      List<String> list = (List<String>) getIntent().getSerializableExtra(
          SPANNER_LIST);
      // Row clicks add and remove entries in this map, and done returns the whole map.
      assignedEmps = (Map<String, String>) getIntent().getSerializableExtra(
          ASSIGN_MAP);
      List<MemberInfo> members = new ArrayList<MemberInfo>();
      for (String str : list) {
        MemberInfo info = new MemberInfo();
        // Splits at the first '-': "12-Sales" gives id "12" and name "Sales"; a string without '-'
        // makes indexOf return -1, and substring(0, -1) throws.
        info.setId(str.substring(0, str.indexOf("-")));
        info.setName(str.substring(str.indexOf("-") + 1));
        members.add(info);
        // Passing the map makes the row show and toggle map membership instead of using current.
        View view = createMemberItem(info, assignedEmps);
        llMemberList.addView(view);
      }
    }
    else {
      initEmp();
    }
  }

  private void initEmp() {
    final String tQyescode = getIntent().getStringExtra("tQyescode");

    // 26 letter headers plus "other" as a catch-all.
    final String[] capital = new String[] { "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
        "V", "W", "X", "Y", "Z", "other" };

    final int size = capital.length;
    for (int i = 0; i < size; i++) {

      // Every header starts hidden and is tagged with its letter; createItem finds headers by
      // these tags, so they must exist before any members are placed.
      LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(
          R.layout.capital, null);
      capitalLayout.setTag(capital[i]);
      capitalLayout.setVisibility(View.GONE);
      ((TextView) capitalLayout.getChildAt(0)).setText(capital[i]);
      llMemberList.addView(capitalLayout);
    }

    GetAllMemberForSelectAsyncTask asyncTask = new GetAllMemberForSelectAsyncTask(
        this, tQyescode);
    asyncTask.execute();
  }

  /**
   * A null or empty list shows a toast and adds nothing, leaving every header hidden.
   */
  public void createItem(List<MemberInfo> members) {
    if (members == null || members.size() == 0) {
      Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
      return;
    }

    final int size = members.size();
    for (int i = 0; i < size; i++) {
      final MemberInfo member = members.get(i);

      // Upper-cases the initial, so "w" goes under "W"; a null, blank or "null" value goes under
      // "other".
      String capital = "other";
      if (member.getPyszm() != null && !"".equals(member.getPyszm().trim())
          && !"null".equals(member.getPyszm().trim()))
        capital = member.getPyszm().toUpperCase();

      LinearLayout capitalLayout = null;
      // A value that matches no tag, such as "WX", falls back to the "other" header.
      if (llMemberList.findViewWithTag(capital) == null) {
        capitalLayout = (LinearLayout) llMemberList.findViewWithTag("other");
      }
      else {
        if (llMemberList.findViewWithTag(capital) instanceof LinearLayout) {
          capitalLayout = (LinearLayout) llMemberList.findViewWithTag(capital);
        }
      }
      // A header becomes visible only once it receives a member.
      capitalLayout.setVisibility(View.VISIBLE);

      View item_itemView = createMemberItem(member, null);
      capitalLayout.addView(item_itemView);

    }

  }

  /**
   * Called with the options found by GetOptionsForSelectAsyncTask: shown like the member list, then
   * the pull-to-refresh view (if any) is told the load is over.
   */
  public void createOption(List<MemberInfo> options, PullToRefreshBase pullToRefresh) {
    createItem(options);
    if (pullToRefresh != null) {
      pullToRefresh.dataLoaded();
    }
  }

  /**
   * When the map is null, the row counts as selected if its id equals current, and building that
   * row also copies its name into selectedName. This gives the preselected entry its display name
   * from the list.
   */
  private View createMemberItem(final MemberInfo member,
      final Map<String, String> assignedEmps) {
    final View itemView = getLayoutInflater().inflate(
        R.layout.item_selectmember, null);

    final ImageView imgSelect = (ImageView) itemView
        .findViewById(R.id.imgAuOpen);
    final String name = member.getName();
    if (assignedEmps == null) {
      if (current.equals(member.getId())) {
        selectedName = name;
        imgSelect.setTag("2");
        imgSelect.setBackgroundResource(R.drawable.selected);
      }
      else {
        imgSelect.setTag("1");
        imgSelect.setBackgroundResource(R.drawable.select);
      }
    }
    else {
      if (assignedEmps.containsKey(member.getId())) {
        imgSelect.setTag("2");
        imgSelect.setBackgroundResource(R.drawable.selected);
      }
      else {
        imgSelect.setTag("1");
        imgSelect.setBackgroundResource(R.drawable.select);
      }
    }

    itemView.findViewById(R.id.head).setVisibility(View.GONE);
    TextView txtName = (TextView) itemView.findViewById(R.id.txtMemberName);
    txtName.setText(member.getName());
    itemView.setTag(member.getId());
    itemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Multi-select mode toggles this row's id in the map, storing the row name as the value.
        if (assignedEmps != null) {
          String tag = v.getTag().toString();
          String flag = v.findViewById(R.id.imgAuOpen).getTag().toString();
          // flag is read once before this branch changes the tag, so the second check still sees
          // the old value and only one branch runs per click.
          if (flag.equals("2")) {
            assignedEmps.remove(tag);
            v.findViewById(R.id.imgAuOpen).setTag("1");
            v.findViewById(R.id.imgAuOpen).setBackgroundResource(
                R.drawable.select);
          }
          if (flag.equals("1")) {
            assignedEmps.put(tag, name);
            v.findViewById(R.id.imgAuOpen).setTag("2");
            v.findViewById(R.id.imgAuOpen).setBackgroundResource(
                R.drawable.selected);
          }

        }
        else {
          // With nothing selected yet, this row becomes current; findViewWithTag(current) on v
          // finds v itself, since v's tag now equals current.
          if (current.equals("@@@")) {
            current = v.getTag().toString();
            selectedName = name;
            v.findViewById(R.id.imgAuOpen).setTag("2");

            v.findViewWithTag(current).findViewById(R.id.imgAuOpen)
                .setBackgroundResource(R.drawable.selected);
          }
          else {
            String tag = v.getTag().toString();
            String flag = v.findViewById(R.id.imgAuOpen).getTag().toString();
            // Clicking the row that is already selected clears the selection back to "@@@".
            if (tag.equals(current) && flag.equals("2")) {
              current = "@@@";
              selectedName = "@@@";
              v.findViewById(R.id.imgAuOpen).setTag("1");
              v.findViewById(R.id.imgAuOpen).setBackgroundResource(
                  R.drawable.select);
            }
            else {
              // Otherwise the previous row is found by id anywhere in the list and unmarked. It
              // can be null when the passed-in id was never rendered, and then only the new row is
              // marked.
              View oldItem = llMemberList.findViewWithTag(current);
              if (oldItem != null) {
                oldItem.findViewById(R.id.imgAuOpen).setBackgroundResource(
                    R.drawable.select);
                oldItem.findViewById(R.id.imgAuOpen).setTag("1");
              }
              current = v.getTag().toString();
              selectedName = name;
              v.findViewById(R.id.imgAuOpen).setBackgroundResource(
                  R.drawable.selected);
              v.findViewById(R.id.imgAuOpen).setTag("2");
            }

          }
        }
      }
    });
    return itemView;
  }

  public TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Hides every child, then shows them all for empty text, or only those whose name contains
      // the text (case-sensitive). For example, "an" matches "Hannah" but not "Ann".
      int count = llMemberList.getChildCount();
      for (int i = 0; i < count; i++) {
        llMemberList.getChildAt(i).setVisibility(View.GONE);
      }

      if ("".equals(s.toString())) {
        for (int i = 0; i < count; i++) {
          llMemberList.getChildAt(i).setVisibility(View.VISIBLE);
        }
      }
      else {
        for (int i = 0; i < count; i++) {
          View v = llMemberList.getChildAt(i);
          TextView tv = (TextView) v.findViewById(R.id.txtMemberName);
          String str = tv.getText().toString();
          if (str.contains(s)) {
            v.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  };

  public void done(View v) {
    Intent intent = new Intent();
    // Multi-select mode returns only the map; single-select returns current and selectedName,
    // which may be "@@@" for none.
    if (assignedEmps != null) {
      intent.putExtra(ASSIGN_MAP, (Serializable) assignedEmps);
    }
    else {
      intent.putExtra("current", current);
      intent.putExtra("selectedName", selectedName);
      // Echoes the caller's componentId back, or -1 if none was given, so the caller can tell
      // which field the result belongs to.
      intent
          .putExtra("componentId", getIntent().getIntExtra("componentId", -1));
    }
    setResult(RESULT_OK, intent);
    finish();
  }

}
