/*
 * Three string constants naming states; "failed" matches what CmtTaskHelper stores after a failed
 * upload.
 */
package com.daltavex.sns.service;

/**
 * 定义评论的状态
 *
 */
public class MsgStatus {

	public static final String STATUS_WORKING = "working";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_NORMAL = "normal";
}
