/*
 * Holds one search hit from inside an organization, with type deciding which fields carry data.
 * Department and team entries fill only id. Member entries fill loginid, qyescode, tLoginId,
 * tQyescode and position. Entries of other types leave all of these null, while name and pyszm are
 * set for every type.
 */
package com.daltavex.sns.org;

public class SearchResultBean 
{
	//组织成员
    public static final int TYPE_ORG_MEMBER = 0;
    //部门
    public static final int TYPE_ORG_DEP = 2;
    //专题
    public static final int TYPE_ORG_TEAM = 4;
    //组织
    public static final int TYPE_ORG_ORG = 5;
	//组织成员id
	private String loginid;
	//编号
	private String qyescode;
	//姓名
	private String name;
	//拼音
	private String pyszm;
	//职位
	private String position;
	//组织成员id
	private String tLoginId;
	//编号
	private String tQyescode;
	//专题、部门id
	private String id;
	//类型——组织成员、专题、部门
	private int type;
	
	public String getLoginid()
	{
		return loginid;
	}
	public void setLoginid(String loginid)
	{
		this.loginid = loginid;
	}
	public String getQyescode() 
	{
		return qyescode;
	}
	public void setQyescode(String qyescode) 
	{
		this.qyescode = qyescode;
	}
	/**
	 * Set from the tLoginId key for member entries only; null for the other types.
	 */
	public String gettLoginId() 
	{
		return tLoginId;
	}
	public void settLoginId(String tLoginId) 
	{
		this.tLoginId = tLoginId;
	}
	public String gettQyescode()
	{
		return tQyescode;
	}
	public void settQyescode(String tQyescode)
	{
		this.tQyescode = tQyescode;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * Copied from the response's pyszm key for every entry, whatever its type.
	 */
	public String getPyszm() {
		return pyszm;
	}
	public void setPyszm(String pyszm)
	{
		this.pyszm = pyszm;
	}
	public String getPosition()
	{
		return position;
	}
	public void setPosition(String position) 
	{
		this.position = position;
	}
	/**
	 * Set only for department and team entries; null for members.
	 */
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public int getType() 
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	
	
	
}
