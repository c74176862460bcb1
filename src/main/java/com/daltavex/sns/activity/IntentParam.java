/*
 * String constants naming intent extra keys for a message id, a root id and a news id.
 */
package com.daltavex.sns.activity;

public class IntentParam {

	public static final String MSGID = "msgId";

	public static final String ROOTID = "rootid";
	
	public static final String NEWSID = "newsid";
}
