package com.daltavex.sns.invite;

import com.daltavex.sns.orgmember.OrgMemberInfoBean;

/**
 * Row state of the "invite from another organisation" list: the member, whether it is ticked,
 * and isMember (1 = already a member of the target organisation).
 */
public class OrgMemberInfoUI {
	private OrgMemberInfoBean orgMember;
	private boolean isSelected;
	private int isMember;

	public OrgMemberInfoBean getOrgMember() {
		return orgMember;
	}

	public void setOrgMember(OrgMemberInfoBean orgMember) {
		this.orgMember = orgMember;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getIsMember() {
		return isMember;
	}

	public void setIsMember(int isMember) {
		this.isMember = isMember;
	}
}
