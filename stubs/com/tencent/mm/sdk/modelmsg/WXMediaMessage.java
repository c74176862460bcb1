/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage (the WeChat SDK is
 * not available). The message of a share: title, description and the media object.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** 消息内容（网页等） */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
