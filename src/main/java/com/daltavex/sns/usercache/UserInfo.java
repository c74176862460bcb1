package com.daltavex.sns.usercache;

/**
 * 用户缓存信息；UserCache 只把它当作参数和返回值类型，不读写任何字段。
 */
public class UserInfo {
}
