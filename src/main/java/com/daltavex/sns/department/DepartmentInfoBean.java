/*
 * Plain data holder for one department row. Each String setter turns the literal text "null" into
 * a real null, so a value sent as "null" is never stored as a name or id. The comparison is
 * case-sensitive: "NULL" is kept as text. The member count is a plain int with no such conversion;
 * it is 0 until set.
 */
package com.daltavex.sns.department;

/**
 * 部门信息
 */
public class DepartmentInfoBean {
    private String departmentid;//部门id
    private String partentorgid;//父组织id
    private String qyescode;//企业id
    private String departmentname;//部门名称
    private int departmentMemCount;//部门成员数
    private String pinyin;//部门名称拼音

    public int getDepartmentMemCount() {
        return departmentMemCount;
    }

    public void setDepartmentMemCount(int departmentMemCount) {
        this.departmentMemCount = departmentMemCount;
    }

    public String getDepartmentid() {
        return departmentid;
    }

    /**
     * setDepartmentid("null") stores null, so getDepartmentid() returns null rather than the
     * four-letter string. Any other value, including "", is stored as given.
     */
    public void setDepartmentid(String departmentid) {
        if(departmentid!=null && departmentid.equals("null")){
            departmentid=null;
        }
        this.departmentid = departmentid;
    }

    public String getPartentorgid() {
        return partentorgid;
    }

    public void setPartentorgid(String partentorgid) {
        if(partentorgid!=null && partentorgid.equals("null")){
            partentorgid=null;
        }
        this.partentorgid = partentorgid;
    }

    public String getQyescode() {
        return qyescode;
    }

    public void setQyescode(String qyescode) {
        if(qyescode!=null && qyescode.equals("null")){
            qyescode=null;
        }
        this.qyescode = qyescode;
    }

    public String getDepartmentname() {
        return departmentname;
    }

    public void setDepartmentname(String departmentname) {
        if(departmentname!=null && departmentname.equals("null")){
            departmentname=null;
        }
        this.departmentname = departmentname;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        if(pinyin!=null && pinyin.equals("null")){
            pinyin=null;
        }
        this.pinyin = pinyin;
    }
}
