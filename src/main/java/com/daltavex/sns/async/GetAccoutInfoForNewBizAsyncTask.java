/*
 * Loads one user's card in the background, saves it in the local friend database and then passes
 * the saved fields to the card screen. For a personal card whose login id is not stored yet, it
 * first rebuilds every stored friend card from the friend-and-company list, taken from the cache
 * or fetched fresh. It then fetches the card itself. Any other card type is fetched inside a
 * company instead. doInBackground fills the shared map field through addOrUpdateBizcardInfo, and
 * onPostExecute reads that map on the UI thread. A null result means success and any string is a
 * message to show.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.cs.interf.GetAccoutInfoInterface;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.SPUtilsForCommon;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.base.ACache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string params must come in this order: the card owner's login id, their qyescode, then the
 * target qyescode. If fewer are passed, the index error is caught and the task reports
 * bizcard_info_get_fail.
 */
public class GetAccoutInfoForNewBizAsyncTask extends AsyncTask<String, Integer, String> {
    private String fLoginId;
    private String fQyescode;
    private String tQyescode;
    /**
     * Set only when the main company's pteam info carries isEc; otherwise it stays null and is
     * left out of the saved map.
     */
    private String zhuGongZhongHao;
    private Context context;

    private boolean showDialog;
    private ProgressDialog dialog = null;

    /**
     * Written by addOrUpdateBizcardInfo on the worker thread and read in onPostExecute. It stays
     * null when the task fails before that method runs.
     */
    private Map<String, String> map = null;

    private String bizcardType;

    private String allowSeePhone = "0";
    private int stringId = 0;

    private boolean setHeadImg;
    // 是否从组织机构进入
    private boolean fromOrgnization;

    /**
     * Stays "0" unless the pteam lookup reports isEc; the value is copied into the saved card as
     * hasShop.
     */
    private String hasShop = "0";

    private GetAccoutInfoInterface getAccoutInfoInterface;


    private  ACache mCache ;
    /**
     * Holds the friend-and-company content, either from mCache or from the fresh fetch; null means
     * neither source produced it.
     */
    private JSONObject contentJson;


    public GetAccoutInfoForNewBizAsyncTask(Context context, boolean showDialog,
                                           boolean setHeadImg, String bizcardType,
                                           boolean fromOrgnization, GetAccoutInfoInterface getAccoutInfoInterface) {
        this.context = context;
        this.showDialog = showDialog;
        this.setHeadImg = setHeadImg;
        this.bizcardType = bizcardType;
        this.fromOrgnization = fromOrgnization;
        this.getAccoutInfoInterface = getAccoutInfoInterface;

        mCache = ACache.get(this.context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {
        // The network check comes first. Its message goes through onPostExecute like any other
        // failure, which also closes a BizcardShowActivity.
        if (!Utils.networkAvailable(context)) {
            return context.getResources().getString(R.string.check_network);
        }
        try {
            fLoginId = params[0];
            fQyescode = params[1];
            tQyescode = params[2];

            HttpResponse response = null;

            if (bizcardType.equals("person_bizcard")) {
                FriendService friendService = new FriendService(context);
                // Qyescode starts as the target qyescode. It is cleared to null when fLoginId is
                // already a stored card or appears in the fetched friend list, so the card request
                // then gets null instead.
                String Qyescode = tQyescode;

                // 保存一次好友名片
                if (friendService.bisCardExistByLoginId(fLoginId)) {
                    Qyescode = null;
                } else {

                    // The cached list is used first. Only on a cache miss is the list fetched,
                    // with the current user's QyesApp.qyescode.
                    JSONObject listFriendAndCompany_contentJson = mCache.getAsJSONObject("listFriendAndCompany_content");
                    if(listFriendAndCompany_contentJson != null){
                        contentJson = listFriendAndCompany_contentJson;
                    } else {
                        HttpResponse friendResponse = ApplicationServiceInvoker.listFriendAndCompany(QyesApp.qyescode);

                        if (HttpUtil.isAvaliable(friendResponse)) {
                            String result = EntityUtils.toString(friendResponse.getEntity());
                            JSONObject jsonObj = new JSONObject(result);

                            // Only a "true" result sets contentJson and caches it. Any other
                            // result, or an unavailable response, leaves contentJson null for the
                            // check below.
                            if (jsonObj.has("result") && ("true".equals(jsonObj.getString("result")))) {
                                String contentStr = jsonObj.getString("content");
                                contentJson = new JSONObject(contentStr);
                                // The entry is kept for 360 * 30 = 10800, which ACache counts in
                                // seconds (three hours). Until then, later tasks skip the request.
                                mCache.put("listFriendAndCompany_content",contentJson, 360 * 30);
                            }
                        }
                    }



                    // All stored cards are replaced once the new list has been parsed in full. If
                    // contentJson is still null here, because the cache was empty and the fetch
                    // failed, the task reports bizcard_info_get_fail before anything is deleted.
                    if (contentJson == null) {
                        return context.getResources().getString(R.string.bizcard_info_get_fail);
                    }

                    List<Map<String, String>> list = new ArrayList();

                    if (contentJson.has("friendList") && !contentJson.isNull("friendList")) {
                        JSONArray friendJsonArray = contentJson.getJSONArray("friendList");
                        for (int i = 0; i < friendJsonArray.length(); i++) {
                            JSONObject friendJson = friendJsonArray.getJSONObject(i);

                            // This local map hides the field of the same name. Each friend row
                            // gets loginId, qyescode, name and pyszm, plus name_ver and
                            // avatar_ver, which default to "0".
                            Map<String, String> map = new HashMap<String, String>();

                            // A friend missing loginId, qyescode, name or pyszm throws
                            // JSONException before deleteAllBisCard runs. The stored cards are
                            // then left as they were and the task ends with bizcard_info_get_fail.
                            String loginId = friendJson.getString("loginId");
                            map.put("loginId", loginId);
                            if (fLoginId.equals(loginId)) {
                                Qyescode = null;
                            }
                            map.put("qyescode", friendJson.getString("qyescode"));
                            map.put("name", friendJson.getString("name"));
                            map.put("pyszm", friendJson.getString("pyszm"));
                            if (friendJson.has("name_ver"))
                                map.put("name_ver", friendJson.getString("name_ver"));
                            else
                                map.put("name_ver", "0");
                            if (friendJson.has("avatar_ver"))
                                map.put("avatar_ver", friendJson.getString("avatar_ver"));
                            else
                                map.put("avatar_ver", "0");

                            list.add(map);
                        }
                        // Deleting before the batch save leaves the table holding exactly the new
                        // list, with no rows from earlier lists.
                        friendService.deleteAllBisCard();
                        friendService.batchSaveBizcards(list);
                    } else {
                        // An absent or null friendList still clears every stored card.
                        friendService.deleteAllBisCard();
                    }


                    // Each company writes the same preference key, so only the last one stays. For
                    // companies A then B, tQyescode ends as B's.
                    if (contentJson.has("companyList") && !contentJson.isNull("companyList")) {
                        JSONArray companyListJsonArray = contentJson.getJSONArray("companyList");
                        for (int j = 0; j < companyListJsonArray.length(); j++) {
                            JSONObject companyJson = companyListJsonArray.getJSONObject(j);
                            String tQyescodeStr = companyJson.getString("tQyescode");
                            SPUtilsForCommon.put(context, "tQyescode", tQyescodeStr);
                        }
                    }

                }
                response = WebsiteServiceInvoker.getUserCardInfo(fLoginId, Qyescode);
            } else {
                response = ApplicationServiceInvoker.getUserCardInfoInCompany(fLoginId, tQyescode);
            }

            // An unavailable response skips this block and falls through to bizcard_info_get_fail
            // at the end.
            if (HttpUtil.isAvaliable(response)) {
                String addResult = EntityUtils.toString(response.getEntity());
                JSONObject jsonObject = new JSONObject(addResult);

                if (jsonObject.getString("result").equals("true")) {
// 获取主公众号信息
                    String mainCompany = "";
                    // When the card has no mainCompany or mainPteam, the pteam lookup is made with
                    // "" and "3".
                    String mainPteam = "3";
                    JSONObject cardContent = jsonObject.getJSONObject("content");
                    if (cardContent.isNull("mainCompany"))
                        mainCompany = "";
                    else
                        mainCompany = cardContent.getString("mainCompany");

                    if (cardContent.isNull("mainPteam"))
                        mainPteam = "3";
                    else
                        mainPteam = cardContent.getString("mainPteam");

                    // A failed or error reply leaves hasShop at "0" and zhuGongZhongHao null. A
                    // company with isEc 1 sets hasShop to "1".
                    ApiMsg rvinfo = AppApiService.getPteamInfo(mainCompany, mainPteam);
                    if (rvinfo != null && rvinfo.getOrContent() != null && !ApiUtil.checkErr(rvinfo)) {
                        String singleRV = rvinfo.getOrContent();
                        JSONObject pteamJson = new JSONObject(singleRV);
                        JSONObject companyJson = pteamJson.getJSONObject("company");
                        if (companyJson.has("isEc")) {
                            hasShop = String.valueOf(companyJson.getInt("isEc"));
                            zhuGongZhongHao = companyJson.getString("qyescode");
                        }

                    }



                    // This must run after the pteam lookup, because it copies hasShop and
                    // zhuGongZhongHao into the saved map.
                    addOrUpdateBizcardInfo(jsonObject, tQyescode, fQyescode, fLoginId, context, bizcardType);
                    return null;
                } else {
                    // The server's msg becomes the result. onPostExecute shows user_not_exist when
                    // it equals "10.106".
                    return jsonObject.getString("msg");
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null" before it is logged.
            Log.e("GetAccoutInfoAsyncTask", String.valueOf(e.getMessage()));
        }

        return context.getResources().getString(R.string.bizcard_info_get_fail);
    }

    /**
     * Builds the field map from the card content and inserts it, or updates it if a row already
     * exists. Personal cards are keyed by fLoginId in the friend card table; organisation cards
     * are keyed by the content's tLoginId. A missing required key throws JSONException back to
     * doInBackground.
     */
    public void addOrUpdateBizcardInfo(JSONObject jsonObject, String tQyescode,
                                       String fQyescode, String fLoginId, Context context,
                                       String bizcardType) throws JSONException {

        JSONObject content = jsonObject.getJSONObject("content");

        Log.i("tag", "GetAccoutInfoAsyncTask获取的个人数据" + content.toString());

        map = new HashMap<String, String>();

        FriendService friendService = new FriendService(context);

        // 如果是个人名片
        if (bizcardType.equals("person_bizcard")) {
            // A null or blank fQyescode falls back to the qyescode returned with the card.
            if (fQyescode == null || "".equals(fQyescode.trim())) {
                map.put("qyescode", content.getString("qyescode"));
            } else {
                map.put("qyescode", fQyescode);
            }
            map.put("loginId", fLoginId);
            map.put("name", content.isNull("name") ? "" : content.getString("name"));
            // Null fields get fixed defaults: gender "1", inSameCompany "0", status "3", album
            // "{}", and "" for the text fields.
            map.put("gender", content.isNull("gender") ? "1" : content.getString("gender"));

            map.put("address", content.isNull("address") ? "" : content.getString("address"));
            map.put("mobile_phone", content.isNull("bindPhone") ? "" : content.getString("bindPhone"));

            map.put("tel_phone", content.isNull("phone") ? "" : content.getString("phone"));
            map.put("mail", content.isNull("email") ? "" : content.getString("email"));
            map.put("qq", content.isNull("qq") ? "" : content.getString("qq"));

            map.put("inSameCompany", content.isNull("inSameCompany") ? "0" : content.getString("inSameCompany"));
            map.put("website", content.isNull("website") ? "" : content.getString("website"));
            map.put("status", content.isNull("status") ? "3" : content.getString("status"));
            map.put("album", content.isNull("album") ? "{}" : content.getString("album"));

            //公众号跳转
            if (zhuGongZhongHao != null)
                map.put("zhuGongZhongHao", zhuGongZhongHao);
            // Here a null mainCompany is stored as "3", unlike the "" used for the pteam lookup.
            map.put("mainCompany", content.isNull("mainCompany") ? "3" : content.getString("mainCompany"));
            map.put("signature", content.isNull("signature") ? "" : content.getString("signature"));
            map.put("birthday", content.isNull("birthday") ? "" : content.getString("birthday"));
            map.put("age", content.isNull("age") ? "" : content.getString("age"));

            if (content.has("company"))
                map.put("company", content.isNull("company") ? "" : content.getString("company"));
            else
                map.put("company", "");

            if (content.has("canSeePhone") && !content.isNull("canSeePhone")) {
                map.put("canSeePhone", content.getString("canSeePhone"));
            } else {
                map.put("canSeePhone", "0");
            }

            // Both versions must be present. If only one arrives, both are stored as "0".
            if (content.has("name_ver") && content.has("avatar_ver")) {
                map.put("name_ver", content.getString("name_ver"));
                map.put("avatar_ver", content.getString("avatar_ver"));
            } else {
                map.put("name_ver", "0");
                map.put("avatar_ver", "0");
            }

            // 有没有开公众号或者开店
            map.put("hasShop", hasShop);

            JSONObject json = null;
            if (content.has("extraInfo")) {
                json = content.getJSONObject("extraInfo");
                Log.i("tag", json.toString());
                // isDoctor comes from extraInfo.companyRole, defaulting to "0". mainCompanyRole
                // below is written later and so overrides it.
                map.put("isDoctor", json.isNull("companyRole") ? "0" : json.getString("companyRole"));
                if (json.has("infos")) {
                    JSONArray diseaseArray = json.getJSONArray("infos");
                    String diseaseInfos = diseaseArray.toString();
                    map.put("diseaseInfos", diseaseInfos);
                }
            }
            if (content.has("mainCompanyRole")) {
                String role = content.getString("mainCompanyRole");
                map.put("isDoctor", role);
                // The role is also kept in the app-wide QyesApp.mainCompanyRole for other screens
                // to read.
                QyesApp.mainCompanyRole = role;
            }
            if (content.has("mainCompanyInfo")) {
                json = content.getJSONObject("mainCompanyInfo");
                map.put("companyName", json.isNull("name") ? "" : json.getString("name"));
            }

            // The existing row decides between update and insert, so repeated runs for one login
            // id keep a single row.
            if (friendService.getPersonalBizcardInfo(fLoginId) != null) {
                friendService.updateBizcardInfo(fLoginId, map);
                Log.i("tag", "getacoutInfo  updateBizcardInfo==" + map.toString());
            } else {
                friendService.saveBisCardInfo(map);
                Log.i("tag", "getacoutInfo saveBisCardInfo==" + map.toString());
            }
        } else {
            // The server's depName and depId are stored under deptName and deptId.
            map.put("position", content.isNull("position") ? "" : content.getString("position"));
            map.put("tQyescode", tQyescode);
            map.put("tLoginId", content.isNull("tLoginId") ? "" : content.getString("tLoginId"));
            map.put("deptName", content.isNull("depName") ? "" : content.getString("depName"));
            map.put("deptId", content.isNull("depId") ? "" : content.getString("depId"));
            map.put("loginId", fLoginId);
            map.put("isAdmin", content.isNull("isAdmin") ? "0" : content.getString("isAdmin"));
            map.put("isCompanyAdmin", content.isNull("isCompanyAdmin") ? "0" : content.getString("isCompanyAdmin"));

            // tLoginId is read with getString here. A missing key throws JSONException, even
            // though the map above stores "" for a null one.
            if (friendService.getBizcardInfoOfOrgByTLogindId(content.getString("tLoginId")) != null) {
                friendService.updateBizcardInfoInOrg(content.getString("tLoginId"), map);
            } else {
                friendService.saveBisCardInfoOfOrg(map);
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Any message is shown as a toast. A failure closes the card screen only when it is a
        // BizcardShowActivity.
        if (result != null) {

            if (result.equals("10.106")) {
                Toast.makeText(context, R.string.user_not_exist, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();

            // 获取出错直接关闭名片界面，其他界面不进行处理
            if (context instanceof BizcardShowActivity)
                ((BizcardShowActivity) context).finish();
        } else {
            if (context instanceof BizcardShowActivity) {
                // The callback fires only for a personal card, and only while the screen still
                // shows the same fLoginId. Organisation cards are saved without a callback.
                if (fLoginId.equals(((BizcardShowActivity) context).fLoginId) && bizcardType.equals("person_bizcard")) {
                    if(map != null){
                        getAccoutInfoInterface.getAccoutInfo(map);
                    }else
                        Toast.makeText(context, "取到的头部数据为空", Toast.LENGTH_SHORT).show();

                }
            }
        }


    }
}
