/*
 * Pairs an animation duration with an animation type; AnimationFactory reads both package-private
 * fields directly.
 */
package com.norlenia.view.animation;

public class AnimationProperties {
    long duration;
    AnimType type;

    public static enum AnimType {
        ANIMATION_VERTICAL_UP,
        ANIMATION_VERTICAL_DOWN,
        ANIMATION_HORIZONTAL_LEFT,
        ANIMATION_HORIZONTAL_RIGHT,
        ANIMATION_TOAST_DOWN,
        ANIMATION_TOAST_UP;
    }

    public static AnimType getRandomType(){

        // Math.random()*4+1 lies in [1,5), so the cast gives 1 to 4. Values 1, 2 and 3 map to
        // VERTICAL_UP, HORIZONTAL_RIGHT and HORIZONTAL_LEFT, and 4 falls to the default
        // VERTICAL_DOWN, so toast types are never picked.
        int rand = (int) ((Math.random() * 4) + 1);
        return getType(rand);
    }

    private static AnimType getType(Integer type){
        // null is treated as 0 and so also maps to ANIMATION_VERTICAL_DOWN.
        if (type == null)
            type = 0;

        AnimType result;

        switch (type){

            case 1:
                result = AnimType.ANIMATION_VERTICAL_UP;
                break;

            case 2:
                result = AnimType.ANIMATION_HORIZONTAL_RIGHT;
                break;

            case 3:
                result = AnimType.ANIMATION_HORIZONTAL_LEFT;
                break;

            default:
                result = AnimType.ANIMATION_VERTICAL_DOWN;
                break;
        }

        return result;
    }

    public AnimationProperties(long duration, AnimType orientation) {
        this.duration = duration;
        this.type = orientation;
    }
}
