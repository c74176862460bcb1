/*
 * Pairs one member's info with the time of their join application; the join-apply task fills
 * applyTime from each entry's createTime.
 */
package com.daltavex.sns.org;

import com.daltavex.sns.orgmember.OrgMemberInfoBean;

public class OrgMemUIBean 
{
	//组织成员信息
	private OrgMemberInfoBean member;
	//申请时间
	private long applyTime;
	
	public OrgMemberInfoBean getMember() 
	{
		return member;
	}
	public void setMember(OrgMemberInfoBean member)
	{
		this.member = member;
	}
	public long getApplyTime()
	{
		return applyTime;
	}
	public void setApplyTime(long applyTime) 
	{
		this.applyTime = applyTime;
	}
}
