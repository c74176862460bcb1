package com.daltavex.sns.db;

/**
 * @func 名片夹的操作
 */
public class BizCardService {

}
