/*
 * Builds three ready-made view animations, each with a linear interpolator. They are an endless
 * spin about the view's centre, a single scale about the centre that keeps its end size, and an
 * endless fade that runs back and forth.
 */
package com.telvitor.jutai_christmas.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class AnimationUtil
{
    /**
     * 旋转动画
     *
     * @param duration    旋转1周用的时间
     */
    public static Animation getRotateAnimation(int duration)
    {
        AnimationSet animationSet = new AnimationSet(true);
        // Pivots of 0.5 relative to the view itself place the centre of rotation at the view's
        // centre; each 0 to 360 degree turn lasts duration ms and restarts from 0.
        Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setRepeatMode(Animation.RESTART);
        animationSet.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(rotateAnimation);
        return animationSet;
    }

    /**
     * * 缩放动画
     *
     * @param fromScale 开始缩放为原来的多大
     * @param toScale   结束缩放到多大
     */
    public static Animation getScaleAnimation(int duration, float fromScale, float toScale)
    {
        AnimationSet animationSet = new AnimationSet(true);
        // The same factors apply to x and y, so fromScale 1 and toScale 1.5 grow the view evenly
        // to one and a half times its size about its centre.
        Animation scaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setDuration(duration);
        animationSet.addAnimation(scaleAnimation);
        // Fill-after on both the child and the set holds the view at toScale after the animation
        // ends instead of snapping back.
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * 透明度变化动画
     */
    public static Animation getAlphaAnimation(int duration, float fromAlpha, float toAlpha)
    {
        Animation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        // REVERSE runs each repeat the other way, so 0.2 to 1 fades in over duration ms, back out
        // over duration ms, and keeps going without end.
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        return alphaAnimation;
    }
}
