/*
 * Tags attachment entries in JSON arrays with local UUIDs and merges a server copy (major) with a
 * locally edited copy (minor) by those IDs. Entries marked un_upload carry their UUID inside
 * "path" as "uuid,path", while the other entries carry it under "_local_uuid".
 * maintainMajowWithUUID runs first so major entries get IDs, then doMerge decides per major entry
 * whether the major or the matching minor entry survives. Form content wraps these lists in fields
 * with id, value and component, and getMergedField wraps a single Record object into a one-element
 * array so it takes the same path. The lookup helpers return a file path for a UUID from either
 * form content or a plain attachment list.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.Log;

import com.daltavex.sns.QYESApplication;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachUUIDUtil {
    public static final String TAG = "AttachUUIDUtil";

    /**
     * JSON key holding the local UUID on entries without un_upload; un_upload entries keep their
     * UUID as the prefix of "path" instead.
     */
    public static final String UUID_KEY = "_local_uuid";

    /**
     * Only "msg" makes doMerge match server entries to minor entries by path; any other merge type
     * keeps server entries exactly as they came.
     */
    public static final String MERGE_TYPE_MESSAGE = "msg";
    public static final String MERGE_TYPE_FORM = "form";

    /**
     * Returned in place of an attachment list that is null, empty or fails to parse.
     */
    private static final String EXPTY_ARRAY = "[]";

    /**
     * Prefixes a fresh random UUID, so "/sdcard/a.jpg" becomes "<uuid>,/sdcard/a.jpg";
     * getUUIDFromPath and getFilePath split it back at the first comma.
     */
    public static String addUUIDtoPath(String path){
        return generateLocalId() + "," + path;
    }

    /**
     * 生成本地ID
     */
    public static String generateLocalId() {
        String ret = UUID.randomUUID().toString();
        return ret;
    }


    /**
     * Returns everything after the first comma, or the whole string when there is none; for
     * example "u1,/a,b.jpg" gives "/a,b.jpg".
     */
    public static String getFilePath(String string) {
        return string.indexOf(",") >= 0 ? string.substring(string.indexOf(",") + 1) : string;
    }


    /**
     * A non-un_upload entry without UUID_KEY makes getString throw JSONException, which the
     * callers treat as a format error.
     */
    private static String getUUID(JSONObject j) throws JSONException {
        return j.has("un_upload") ? getUUIDFromPath(j.getString("path")) : j
                .getString(UUID_KEY);
    }

    /**
     * Returns the text before the first comma, or null when the path carries no UUID prefix.
     */
    public static String getUUIDFromPath(String string) {
        return string.indexOf(",") < 0 ? null : string.substring(0, string.indexOf(","));
    }


    /**
     * First-match linear scan on an exact "path" value, skipping entries that have no path; every
     * element must be an object or getJSONObject throws.
     */
    private static JSONObject findJsonByPath(JSONArray arr, final String key)
            throws JSONException {

        for (int i = 0; i < arr.length(); i++) {
            JSONObject jsonObject = arr.getJSONObject(i);
            if (!jsonObject.has("path")) {
                continue;
            }
            String theKey = jsonObject.getString("path");
            if (key.equals(theKey)) {
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * Same first-match scan keyed on UUID_KEY, so minor entries that are still un_upload, whose
     * UUID sits in the path, never match here.
     */
    private static JSONObject findJson(JSONArray arr, final String key)
            throws JSONException {

        for (int i = 0; i < arr.length(); i++) {
            JSONObject jsonObject = arr.getJSONObject(i);
            if (!jsonObject.has(UUID_KEY)) {
                continue;
            }
            String theKey = jsonObject.getString(UUID_KEY);
            if (key.equals(theKey)) {
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * major和minor字段只有录音和图片修改的了。<br/>
     * 这个方法用来仅仅处理字段中的附件<br/>
     * 录音字段如果没有修改，对应的字段是```{}```
     *
     * @param major 服务器发回来的内容，里面的附件有UUID或者没有，如果没有，就会是新生成的。
     * @param minor 最近一次修改之后存到本地的内容。 如果里面的附件有UUID就用UUID取代服务器上面。没有就会重新新增一条附件。 这里有个问题，就是如果这边的附件列表有UUID，里面的附件必定没有`path`,因为存入的时候，路径会是`UUID,path`
     * @return 合并后的JSONArray格式的附件列表
     */
    public static String getMergedAttachments(Context ctx, String major,
                                              String minor, boolean isMajorFromServer, String mergeType) {

        // Major is normalised before anything else so its entries carry IDs to match on; with no
        // minor, that normalised major is the result.
        major = maintainMajowWithUUID(major, ctx, isMajorFromServer);
        if (minor == null || "".equals(minor)) {
            return major;
        }
        try {
            JSONArray majorArr = new JSONArray(major);
            JSONArray minorArr = new JSONArray(minor);
            JSONArray newArr = new JSONArray();

            // The result follows major's order with one entry per major entry, so minor entries
            // that match nothing in major are dropped.
            doMerge(newArr, majorArr, minorArr, mergeType);
            major = newArr.toString();

        } catch (JSONException e) {
            // A parse or lookup failure in either list shows a toast and yields an empty array,
            // discarding both inputs.
            QYESApplication
                    .showSimpleToast("Error Attachment Format");
            Log.e(TAG, "major=" + major + "\n minor=" + minor + " \n error:"
                    + e.getMessage());
            major = EXPTY_ARRAY;
        }
        return major;
    }

    /**
     * Form 的合并不仅要合并附件，还要合并录音。json层级有点高<br/>
     * ({id:"", value:"", component:Image/Record/Attachment}) <br/>
     * 附件也会是前两种格式
     *
     * @param major           服务器发回来的内容，里面的附件有UUID或者没有，如果没有，就会是新生成的。
     * @param minor           最近一次修改之后存到本地的内容。 如果里面的附件有UUID就用UUID取代服务器上面。没有就会重新新增一条附件。
     *                        这里有个问题，就是如果这边的附件列表有UUID，里面的附件必定没有`path`,因为存入的时候，路径会是`UUID,path`
     * @param isMajorFromServer 用来指定major。 服务器有可能有附件是新建的。
     */
    public static String getMergedAttachments4Form(Context ctx, String major,
                                                   String minor, boolean isMajorFromServer) {
        // Walks major form fields in order. Attachment, Images and Record fields are merged
        // against the minor field with the same id, and every other field is copied from major
        // unchanged. Any exception, including a missing component or id key, is rethrown as a
        // RuntimeException.
        try {
            JSONArray majorContentJsonArray = new JSONArray(major);
            // With a null minor no field can match, so each attachment-type field is merged
            // against null and keeps its normalised major value.
            JSONArray minorContentJsonArray = minor == null ? null : new JSONArray(minor);

            JSONArray newContentArray = new JSONArray();

            for (int i = 0; i < majorContentJsonArray.length(); i++) {
                JSONObject majorField = majorContentJsonArray.getJSONObject(i);
                String component = majorField.getString("component");
                if (component == null) {
                    throw new RuntimeException("component can't be bull");
                }
                if (component.equals("Attachment")
                        || component.equals("Images")
                        || component.equals("Record")) {
                    JSONObject minorField = findFiledInContent(minorContentJsonArray, majorField.getString("id"));
                    newContentArray.put(getMergedField(majorField, minorField, isMajorFromServer, ctx));
                } else {
                    //统统加入
                    newContentArray.put(majorField);
                }
            }
            return newContentArray.toString();
        } catch (Exception e) {
            throw new RuntimeException("Exception while getMergedAttachments4Form." + e.getMessage(), e);
        }
    }

    /**
     * Merges the value string of one attachment-type field and writes the result back into
     * majorField, which is changed in place and returned.
     */
    private static Object getMergedField(JSONObject majorField, JSONObject minorField, boolean isMajorFromServer, Context ctx) throws JSONException {

        String major = majorField.getString("value");
        String minor = minorField == null ? null : minorField.getString("value");

        if (major == null) {
            throw new RuntimeException("major can't be null");
        }
        // The literal text "null" is swapped for the component's empty shape, an empty list or an
        // empty record, so the merge below sees valid JSON.
        if ("null".equals(major)) {
            String component = majorField.getString("component");
            if ("Images".equals(component)) {
                major = EXPTY_ARRAY;
            } else if ("Record".equals(component)) {
                major = "{}";
            } else if ("Attachment".equals(component)) {
                major = EXPTY_ARRAY;
            }
        }

        // Images and Attachment values are arrays, while a Record value is a single object.
        boolean isArray = major.startsWith("[");

        if (!isArray) {
            // An empty record has nothing to merge, so the field goes back untouched.
            if (major.equals("{}")) {
                return majorField;
            }
            //封装成JSONArray， 因为getMergedAttachments方法合并的是附件列表
            major = "[" + major + "]";
            // Wrapping yields a one-element list, so {"path":"a"} becomes [{"path":"a"}] and the
            // list merge applies; minor is wrapped only when it is present.
            minor = minor == null ? null : "[" + minor + "]";
        }

        // Form merges never match server entries by path; see doMerge.
        String result = getMergedAttachments(ctx, major, minor, isMajorFromServer, MERGE_TYPE_FORM);

        //还原
        if (!isArray) {
            // Drops the first and last characters to undo the wrap: a one-element result becomes
            // that object again, while the empty array a failed merge returns becomes an empty
            // string.
            result = result == null ? null : result.substring(1, result.length() - 1);
        }

        // The value is stored back as a string, not as a nested JSON array or object.
        majorField.put("value", result);
        return majorField;
    }


    /**
     * Returns the first minor field whose "id" equals id, or null when minor is null or nothing
     * matches; a field without "id" throws JSONException.
     */
    private static JSONObject findFiledInContent(
            JSONArray minorContentJsonArray, String id) throws JSONException {
        if (minorContentJsonArray != null) {
            for (int i = 0; i < minorContentJsonArray.length(); i++) {
                JSONObject jsonObject = minorContentJsonArray.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                if (!id.equals(jsonObject.getString("id"))) {
                    continue;
                } else {
                    return jsonObject;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Appends exactly one entry to newAttArr for each major entry. A locally added un_upload entry
     * is replaced by the minor entry that has the same UUID under UUID_KEY. In message merges a
     * server entry is replaced by the minor entry with the same path, and that entry takes the
     * server entry's UUID.
     */
    private static void doMerge(JSONArray newAttArr,
                                JSONArray majorArr, JSONArray minorArr, String mergeType) throws JSONException {
        for (int i = 0; i < majorArr.length(); i++) {
            JSONObject currentJson = majorArr.getJSONObject(i);
            if (currentJson.has("un_upload")) {//本地新插入的
                JSONObject findResult = findJson(minorArr,
                        getUUID(currentJson));
                // A minor match that still has un_upload leaves the major entry in place; a match
                // without it replaces the major entry.
                if (findResult == null || findResult.has("un_upload")) {
                    //理论不应该存在第二种情况。 本地插入一条，服务器反回UUID。
                    newAttArr.put(currentJson);
                } else {
                    newAttArr.put(findResult);
                }
            } else {//从服务器上获取的
                if (MERGE_TYPE_MESSAGE.equals(mergeType)) {//在消息中合并
                    // Matching is by exact path; a server entry without "path" throws
                    // JSONException, which getMergedAttachments turns into an empty result.
                    JSONObject findResult = findJsonByPath(minorArr, currentJson.getString("path"));
                    if (findResult != null) {
                        //存在的
                        //从服务器来的本地新增的，会有UUID.
                        findResult.put(UUID_KEY, currentJson.getString(UUID_KEY));
                        newAttArr.put(findResult);
                    } else {
                        //不存在的，直接新增
                        newAttArr.put(currentJson);
                    }
                } else {
                    // Form merges keep the server entry as it is.
                    newAttArr.put(currentJson);
                }
            }
        }
    }

    /**
     * 给附件添加UUID<br/>
     * 未上传的附件把UUID写入`path`，形如`UUID,path`
     *
     * @param attach  通常为Form或者消息的`content`，以JSONArray的形式存在
     * @param isFromServer 是否从服务器上生成附件列表。为true时给没有UUID的附件生成UUID。
     * @return 新生成的附件列表
     */
    public static String maintainMajowWithUUID(String attach, Context ctx, boolean isFromServer) {
        // Null or empty input gives an empty array rather than null.
        if (attach == null || "".equals(attach)) {
            return EXPTY_ARRAY;
        }
        try {
            JSONArray arr = new JSONArray(attach);
            JSONArray arrNew = new JSONArray();
            // A new array is built so that entries with an empty path can be skipped; the kept
            // objects are the same instances, edited in place.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject currentJson = arr.getJSONObject(i);

                if (currentJson.has("un_upload")) {
                    // A missing path throws JSONException and empties the whole list below, while
                    // an empty path drops only this entry.
                    String thepath = (String) currentJson.get("path");
                    if (thepath == null || "".equals(thepath)) {
                        //下一个！
                        Log.e(TAG, "Null Path");
                        continue;
                    } else {
                        //检查是否有UUID,没有就生成一个
                        if (thepath.indexOf(",") < 0) {
                            thepath = addUUIDtoPath(thepath);
                            currentJson.put("path", thepath);
                        }
                    }
                } else {

                    // When isFromServer is false, an entry lacking an ID is kept without one after
                    // a logged warning and a toast.
                    if (!currentJson.has(UUID_KEY)) {
                        if (isFromServer) {
                            currentJson.put(UUID_KEY, generateLocalId());
                        } else {
                            Log.e(TAG, "None Server Major Parameter Withnot UUID! " + attach);
                            QYESApplication.showSimpleToast("None Server Major Parameter Withnot UUID!");
                        }
                    }
                }
                arrNew.put(currentJson);
            }
            attach = arrNew.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error Attachment Format."
                    + "attach=" + attach + "  \n error=" + e.getMessage());
            QYESApplication.showSimpleToast("Error Attachment Format");
            attach = EXPTY_ARRAY;
        }
        return attach;
    }

    /**
     * lastIndexOf gives -1 when there is no separator, so substring starts at 0 and the whole path
     * is returned.
     */
    public static String getFileName(String path) {
        int lastIndexOf = path.lastIndexOf(File.separator);
        return path.substring(lastIndexOf + 1);
    }

    /**
     * 从content中的附件内容中查找UUID，返回抓取到的第一个UUID对应的文件路径
     */
    public static String findFilePathByUUIDFromContent(String uuid, String content) {
        // Scans form fields in order and returns the first path found for uuid. Attachment and
        // Images values are parsed as arrays and Record values as one object; other components are
        // only read for their value. Any exception ends the search with null.
        try {
            JSONArray arr = new JSONArray(content);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                String component = json.getString("component");
                JSONArray fileArr = null;
                JSONObject fileObject = null;
                String value = json.getString("value");
                if ("Attachment".equals(component)) {
                    fileArr = new JSONArray(value);
                } else if ("Images".equals(component)) {
                    fileArr = new JSONArray(value);
                } else if ("Record".equals(component)) {
                    fileObject = new JSONObject(value);
                }
                if (fileArr != null) {

                    for (int jj = 0; jj < fileArr.length(); jj++) {
                        //每一个JSONObject
                        JSONObject curentFileObject = fileArr.getJSONObject(jj);
                        String s = findFilePathInFileObject(uuid, curentFileObject);
                        if (!StringUtil.isNull(s)) {
                            return s;
                        }
                    }
                }

                if (fileObject != null) {//录音
                    String s = findFilePathInFileObject(uuid, fileObject);
                    if (!StringUtil.isNull(s)) {
                        return s;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * An un_upload entry yields the file path after its UUID prefix and an uploaded entry yields
     * its "localPath"; a different UUID gives null. An uploaded entry lacking UUID_KEY or
     * localPath throws JSONException.
     */
    private static String findFilePathInFileObject(String uuid, JSONObject json)
            throws JSONException {
        if (json.has("un_upload")) {
            String path = json.getString("path");
            if (uuid.equals(AttachUUIDUtil.getUUIDFromPath(path))) {
                //如果找到了
                return AttachUUIDUtil.getFilePath(path);
            }
        } else {
            if (uuid.equals(json.getString(AttachUUIDUtil.UUID_KEY))) {
                return json.getString("localPath");
            }
        }
        return null;
    }


    /**
     * Plain-list version of findFilePathByUUIDFromContent: the first matching entry wins, and a
     * parse or lookup failure prints a stack trace and returns null.
     */
    public static String findFilePathByUUIDFromAttachment(String uuid, String attach) {
        try {
            JSONArray arr = new JSONArray(attach);
            for (int jj = 0; jj < arr.length(); jj++) {
                //每一个JSONObject
                JSONObject curentFileObject = arr.getJSONObject(jj);
                String s = findFilePathInFileObject(uuid, curentFileObject);
                if (!StringUtil.isNull(s)) {
                    return s;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

}
