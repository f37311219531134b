/*
 * Builds the enter and exit animations for a banner swap from an AnimationProperties and the slot
 * size. ORDER_NEXT asks for the incoming view's animation and ORDER_ACTIVE for the outgoing one.
 * SEQUENCE_NORMAL and SEQUENCE_REVERSED choose the direction, and each move covers one full width
 * or height.
 */
package com.norlenia.view.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.norlenia.ads.Dimension;

public class AnimationFactory {
	private final Dimension size;
	
	public static final int ORDER_NEXT = -1;
	public static final int ORDER_ACTIVE = 0;
	
	public static final int SEQUENCE_NORMAL = -1;
	public static final int SEQUENCE_REVERSED = 1;
	
	public AnimationFactory(Dimension size){
		this.size = size;
	}
	
	
	/**
	 * Each result keeps its end state after finishing (fill after) and runs for the given
	 * duration. A toast type with an order other than the two constants yields null.
	 */
	public Animation createAnimation(AnimationProperties animProp, int order) {
		Animation result = null;
		
		switch (animProp.type) {
			case ANIMATION_HORIZONTAL_LEFT:
				result = createHorAnimation(order, SEQUENCE_NORMAL);
				break;

			case ANIMATION_HORIZONTAL_RIGHT:
				result = createHorAnimation(order, SEQUENCE_REVERSED);
				break;

			case ANIMATION_VERTICAL_UP:
				result = createVerAnimation(order, SEQUENCE_NORMAL);
				break;

			case ANIMATION_VERTICAL_DOWN:
				result = createVerAnimation(order, SEQUENCE_REVERSED);
				break;
				
			case ANIMATION_TOAST_DOWN:
				result = createToastDownAnimation(order, result);
				break;
				
			case ANIMATION_TOAST_UP:
				result = createToastUpAnimation(order, result);
				break;
				
			default:
				break;
		}
		
		if (result == null)
			return null;
		
		result.setFillAfter(true);
		result.setDuration(animProp.duration);
		
		return result;
	}


	private Animation createVerAnimation(int order, int sequence) {
		// With height 50 and SEQUENCE_NORMAL, the next view (order -1) moves from 50 to 0 and the
		// active view (order 0) moves from 0 to -50, so both slide up by one height.
		// SEQUENCE_REVERSED mirrors this: -50 to 0 and 0 to 50.
		float from = (order * sequence) * size.getHeight();
		float to = from + (sequence * size.getHeight());
	
		return new TranslateAnimation(0, 0, from, to);
	}
	
	private Animation createHorAnimation(int order, int sequence) {
		float from = ((order * sequence) * size.getWidth() );
		float to = from + (sequence * size.getWidth());
	
		return new TranslateAnimation(from, to, 0, 0);
	}
	
	/**
	 * The incoming view slides up like the next view of ANIMATION_VERTICAL_UP, while the outgoing
	 * view fades out instead of moving.
	 */
	private Animation createToastUpAnimation(int order, Animation result) {
		switch (order) {
			case ORDER_NEXT:
				result = createVerAnimation(order, SEQUENCE_NORMAL);
				break;
				
			case ORDER_ACTIVE:				
				result = new AlphaAnimation(1, 0);
				break;
		}
		return result;
	}
	
	/**
	 * The incoming view drops in from one height above while the outgoing view fades out. The
	 * result argument is returned unchanged for any other order.
	 */
	private Animation createToastDownAnimation(int order, Animation result) {
		switch (order) {
			case ORDER_NEXT:
				result = createVerAnimation(order, SEQUENCE_REVERSED);
				break;
				
			case ORDER_ACTIVE:
				result = new AlphaAnimation(1, 0);
				break;
		}
		return result;
	}

}
