/*
 * Callbacks for animation start and for changes in showability.
 */
package com.norlenia.view;

public interface WrapperListener {
	
	void onMadAnimationStart();
	void onShowableChanged(boolean showable);

}
