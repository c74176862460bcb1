/*
 * A single no-argument callback signalling that picture handling has finished.
 */
package com.daltavex.sns.listener;

public interface OnPicturesFinishListener {
	void onPictureFinish();
}
