/*
 * Distinguishes the two message kinds, plain message and comment.
 */
package com.daltavex.sns.entity;

/**
 * 消息类型
 *
 */
public enum MessageType {
	message, comment
}
