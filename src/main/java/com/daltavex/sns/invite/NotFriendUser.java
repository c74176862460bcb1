package com.daltavex.sns.invite;

/**
 * 按手机号查到的已注册但还不是好友的用户（notFriendUserList 一项），各项与 FriendUser 相同。
 */
public class NotFriendUser extends FriendUser {

	private static final long serialVersionUID = 1L;
}
