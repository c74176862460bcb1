/*
 * A plain mutable pair of an organization's display name and numeric code, used as one row of the
 * organization search list.
 */
package com.daltavex.sns.org;

public class OrgInfo 
{
	//组织名
	private String name;
	//编号
	private long qyescode;
	//获取名称
	public String getName()
	{
		return name;
	}
	//设置名称
	public void setName(String name) 
	{
		this.name = name;
	}
	//获取编号
	public long getQyescode()
	{
		return qyescode;
	}
	//设置编号
	public void setQyescode(long qyescode)
	{
		this.qyescode = qyescode;
	}
	
}
