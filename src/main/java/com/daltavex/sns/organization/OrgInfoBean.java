/*
 * Holds one organization record as a serializable JavaBean with plain getters and setters, used by
 * the organization, application and pteam operations alike. Many String setters turn the literal
 * text "null" into a real null before storing it, so a value that arrived as that text is kept as
 * absent. Others store their argument unchanged, among them companyId, qyescode, orgType and the
 * pteam fields.
 */
package com.daltavex.sns.organization;

import java.io.Serializable;

/**
 * Fields are declared between the accessors rather than at the top; each keeps its Java default
 * (null for Strings, 0 for numbers) until its setter runs.
 */
public class OrgInfoBean implements Serializable {

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	public String getMainIndustry() {
		return mainIndustry;
	}
	public void setMainIndustry(String mainIndustry) {
		// The check matches only the exact lowercase text "null", because equals is
		// case-sensitive. So "NULL", "" or " null" are stored as given. Example:
		// setMainIndustry("null") stores null, and setMainIndustry("Retail") stores "Retail".
		if(mainIndustry != null && mainIndustry.equals("null")) {
			mainIndustry = null;
		}
		this.mainIndustry = mainIndustry;
	}
	public String getSubIndustry() {
		return subIndustry;
	}
	public void setSubIndustry(String subIndustry) {
		if(subIndustry != null && subIndustry.equals("null")) {
			subIndustry = null;
		}
		this.subIndustry = subIndustry;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		if(province != null && province.equals("null")) {
			province = null;
		}
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		if(city != null && city.equals("null")) {
			city = null;
		}
		this.city = city;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		if(address != null && address.equals("null")) {
			address = null;
		}
		this.address = address;
	}
	public String getOrgShortName() {
		return orgShortName;
	}
	public void setOrgShortName(String orgShortName) {
		if(orgShortName != null && orgShortName.equals("null")) {
			orgShortName = null;
		}
		this.orgShortName = orgShortName;
	}
	public String getInviteAuthority() {
		return inviteAuthority;
	}
	public void setInviteAuthority(String inviteAuthority) {
		if(inviteAuthority != null && inviteAuthority.equals("null")) {
			inviteAuthority = null;
		}
		this.inviteAuthority = inviteAuthority;
	}
	private String companyId;
	public int getIsSuperManager() {
		return isSuperManager;
	}
	public void setIsSuperManager(int isSuperManager) {
		this.isSuperManager = isSuperManager;
	}
	private String mainIndustry;
	private String subIndustry;
	private String province;
	private String city;
	private String address;
	private String orgShortName;
	private String inviteAuthority;
	/**
	 * These int flags have no range check: their setters store any value, and an unset bean
	 * reports 0.
	 */
	private int isSuperManager;
	private int isManager;
	public int getIsManager() {
		return isManager;
	}
	public void setIsManager(int isManager) {
		this.isManager = isManager;
	}
	public String getQyescode() {
		return qyescode;
	}
	/**
	 * qyescode is stored verbatim, even the text "null", although getOrgInfo and
	 * deleteOrgInfoByQyescode take a value of this kind as their lookup argument.
	 */
	public void setQyescode(String qyescode) {
		this.qyescode = qyescode;
	}
	public String getOrgname() {
		return orgname;
	}
	public void setOrgname(String orgname) {
		if(orgname != null && orgname.equals("null")) {
			orgname = null;
		}
		this.orgname = orgname;
	}
	public String getBrmurl() {
		return brmurl;
	}
	public void setBrmurl(String brmurl) {
		if(brmurl != null && brmurl.equals("null")) {
			brmurl = null;
		}
		this.brmurl = brmurl;
	}
	public String getBrmfileurl() {
		return brmfileurl;
	}
	public void setBrmfileurl(String brmfileurl) {
		if(brmfileurl != null && brmfileurl.equals("null")) {
			brmfileurl = null;
		}
		this.brmfileurl = brmfileurl;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		if(pinyin != null && pinyin.equals("null")) {
			pinyin = null;
		}
		this.pinyin = pinyin;
	}
	/**
	 * Both dates are plain long values, 0 when unset; the bean does no conversion or validation on
	 * them.
	 */
	public long getCreatedate() {
		return createdate;
	}
	public void setCreatedate(long createdate) {
		this.createdate = createdate;
	}
	public long getModifydate() {
		return modifydate;
	}
	public void setModifydate(long modifydate) {
		this.modifydate = modifydate;
	}
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		if(loginId != null && loginId.equals("null")) {
			loginId = null;
		}
		this.loginId = loginId;
	}

	private String qyescode;
	private String orgname;
	private String brmurl;	
	private String brmfileurl;
	private String pinyin;
	private long createdate;
	private long modifydate;
	private String loginId;
	public String getAllowSeePhone() {
		return allowSeePhone;
	}
	/**
	 * allowSeePhone and allowSeeMember are Strings stored verbatim, including the text "null", so
	 * callers compare them as text rather than as booleans.
	 */
	public void setAllowSeePhone(String allowSeePhone) {
		this.allowSeePhone = allowSeePhone;
	}
	
	public String getAllowSeeMember() {
		return allowSeeMember;
	}
	public void setAllowSeeMember(String allowSeeMember) {
		this.allowSeeMember = allowSeeMember;
	}

	private String allowSeePhone;
	private String allowSeeMember;
	private String orgType;
	/**
	 * isEc is likewise a String rather than a boolean and is stored without conversion.
	 */
	private String isEc;
	
	public String getOrgType() {
		return orgType;
	}
	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}
	public String getIsEc() {
		return isEc;
	}
	public void setIsEc(String isEc) {
		this.isEc = isEc;
	}
	
	private String pteamNo;     // 公众号(团队)编号
	private String summary;     // 简介
	private String isSubscriber;// 是否已订阅
	
	/**
	 * These fields let the same bean carry records for batchedSavePteam, while hasPteam and
	 * deletePteamByNo take a pteamNo string directly.
	 */
	public String getPteamNo() {
		return pteamNo;
	}
	public void setPteamNo(String pteamNo) {
		this.pteamNo = pteamNo;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getIsSubscriber() {
		return isSubscriber;
	}
	public void setIsSubscriber(String isSubscriber) {
		this.isSubscriber = isSubscriber;
	}
	
}
