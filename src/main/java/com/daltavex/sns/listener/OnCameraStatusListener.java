/*
 * Callbacks for whether autofocus succeeded and for the captured picture bytes.
 */
package com.daltavex.sns.listener;

public interface OnCameraStatusListener {
    
    /**
     * 对焦成功
     */
    public void onAutoFocus(boolean success);
    
    /**
     * 拍照成功，返回图片数据
     */
    public void onCameraStopped(byte[] data);
    
}
