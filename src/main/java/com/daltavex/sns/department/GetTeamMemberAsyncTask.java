/*
 * Loads the member list of one team on a background thread and builds two lists in step:
 * TeamMemberInfoUI entries carrying display fields, version strings and rank, and TeamMemberInfo
 * link records that tie the team id to each member's login id and org code. A timestamp is read
 * and later saved under a key made from tQyescode and teamId, but the request always sends "0". On
 * success with hasNewData, onPostExecute passes both lists to TeamInfoActivity; any non-null
 * result is shown as a toast instead.
 */
package com.daltavex.sns.department;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetTeamMemberAsyncTask extends AsyncTask<Void, Integer, String> {

    /**
     * Index i in teamMembers and in teamMembersUI describes the same member, because both are
     * appended in the same loop pass.
     */
    private List<TeamMemberInfo> teamMembers = new ArrayList<TeamMemberInfo>();
    private List<TeamMemberInfoUI> teamMembersUI = new ArrayList<TeamMemberInfoUI>();
    private Activity mActivity;
    private String tQyescode;
    private String teamId;
    private boolean hasNewData;

    private static final String TAG = "GetTeamMemberAsyncTask";
    private static final String ERROR_CODE_NO_TEAM = "31.101";

    public GetTeamMemberAsyncTask(Activity mActivity, String tQyescode, String teamId) {
        this.mActivity = mActivity;
        this.tQyescode = tQyescode;
        this.teamId = teamId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String exInfo = "";
        try {
            TimeStampUtil ts = new TimeStampUtil();
            // The key joins two strings with no separator: for example, tQyescode "A1" and teamId
            // "T9" give "A1T9", which matches the key used for the save below.
            String lastTime = ts.getTimeStamp(mActivity, QyesApp.curAccount,
                    "listGroupMember", tQyescode, tQyescode + teamId);
            // the stored timestamp is ignored; the full member list is always requested
            lastTime = "0";
            HttpResponse httpResponse = ApplicationServiceInvoker.listGroupMember(tQyescode,
                    teamId, lastTime);
            if (HttpUtil.isAvaliable(httpResponse)) {
                exInfo = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObj = new JSONObject(exInfo);
                boolean result = jsonObj.getBoolean("result");
                if (result) {
                    // The reply must still carry "extra" with "hasNewData", or the generic handler
                    // returns an error. When hasNewData is false, the lists stay empty, no
                    // timestamp is saved and nothing is delivered.
                    hasNewData = jsonObj.getJSONObject("extra").getBoolean("hasNewData");
                    if (hasNewData) {
                        if (jsonObj.has("content")) {
                            JSONArray jobj = jsonObj.getJSONArray("content");
                            for (int i = 0; i < jobj.length(); i++) {
                                JSONObject jmember = jobj.getJSONObject(i);

                                TeamMemberInfoUI member = new TeamMemberInfoUI();
                                member.setLoginId(jmember.getString("loginId"));
                                member.setName(jmember.getString("name"));
                                member.setPosition(jmember.getString("position"));
                                member.setPyszm(jmember.getString("pyszm"));
                                member.setQyescode(jmember.getString("qyescode"));
                                member.settLoginId(jmember.getString("tLoginId"));
                                // This uses the same precedence as the department task: company
                                // admin gives 1, otherwise admin gives 2, otherwise 3. isAdmin is
                                // read only when isCompanyAdmin is not 1.
                                if (jmember.getInt("isCompanyAdmin") == 1) {
                                    member.setRank(1);
                                } else if (jmember.getInt("isAdmin") == 1) {
                                    member.setRank(2);
                                } else {
                                    member.setRank(3);
                                }

                                if (jmember.has("name_ver")) {
                                    String name_ver = jmember.getString("name_ver");
                                    member.setName_ver(name_ver);
                                } else {
                                    member.setName_ver("0");
                                }
                                if (jmember.has("avatar_ver")) {
                                    String avatar_ver = jmember.getString("avatar_ver");
                                    member.setAvatar_ver(avatar_ver);
                                } else {
                                    member.setAvatar_ver("0");
                                }

                                teamMembersUI.add(member);

                                // The link record keeps only the team id, the member's tLoginId
                                // (read again from the same object) and the constructor's org
                                // code.
                                TeamMemberInfo teamMember = new TeamMemberInfo();
                                teamMember.setTeamid(teamId);
                                teamMember.setTloginid(jmember.getString("tLoginId"));
                                teamMember.setTqyescode(tQyescode);
                                teamMembers.add(teamMember);
                            }
                        }
                        // The new time is saved even though the value read earlier is replaced by
                        // "0" before the request is sent.
                        String lastTime1 = jsonObj.getJSONObject("extra").getString("lastTime");
                        new TimeStampUtil().saveTimeStamp(mActivity, QyesApp.curAccount,
                                "listGroupMember", tQyescode, tQyescode + teamId, lastTime1);
                    }
                    return null;
                } else {
                    String msg = jsonObj.getString("msg");
                    // A code equal to ERROR_CODE_NO_TEAM is mapped to the localized "team does not
                    // exist" string; any other code returns the raw response body.
                    if (msg.equals(ERROR_CODE_NO_TEAM)) {
                        return mActivity.getResources().getString(R.string.team_not_exist);
                    }
                    return exInfo;
                }
            } else {
                return "无法连接到服务器";
            }
        } catch (ClientProtocolException e) {
            // String.valueOf logs the text "null" when there is no message. In non-debug builds
            // this handler and the ParseException handler fall through to the fixed message at the
            // end of the method.
            Log.e(TAG, String.valueOf(e.getMessage()));
            if (QyesApp.debug)
                return e.getMessage();
        } catch (ParseException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            if (QyesApp.debug)
                return e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            if (QyesApp.debug)
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                        "Server", exInfo, "createOrg");
            return "服务端返回数据异常：" + e.getMessage();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
                if (QyesApp.debug)
                    ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                            "Server", exInfo, "createOrg");
                return "请求异常：" + e.getMessage();
            } else {
                return "请求异常：";
            }
        }
        return "无法连接到服务器";
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        } else {
            // Delivery needs both an exact TeamInfoActivity class match and hasNewData.
            if (mActivity.getClass().equals(TeamInfoActivity.class) && hasNewData) {
                ((TeamInfoActivity) mActivity).setAllMembersResult(teamMembers, teamMembersUI);
            }
        }
    }
}
