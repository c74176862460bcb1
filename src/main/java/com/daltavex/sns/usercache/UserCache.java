/*
 * Both the merge and the lookup by login ID return null for every input, whatever user info or
 * login ID is passed.
 */
package com.daltavex.sns.usercache;

public class UserCache {
	
	public UserInfo mergeUserInfo(UserInfo userInfo){
		return null;
	}

	public UserInfo getUserInfo(String loginId) {
		return null;
	}
	
}
