/*
 * Static helpers for an Android View: setting and reading visibility, scale and height, stopping
 * animations, and storing two markers in the view's tags. Each method that takes the view directly
 * passes it to Preconditions.nonNull first, and isVisible, isInvisible and isGone reach that check
 * through getVisibility. The visibility marker records a wanted visibility apart from the view's
 * real one, and falls back to the real one when none was stored.
 */
package com.torvefen.persistentsearchview.utils;

import android.view.View;
import android.view.ViewGroup;

import com.torvefen.persistentsearchview.R;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Both calls are needed: clearAnimation stops a classic Animation set on the view, while
     * animate().cancel() stops a running ViewPropertyAnimator, and either call alone leaves the
     * other kind running.
     */
    public static void cancelAllAnimations(View view) {
        Preconditions.nonNull(view);
        view.clearAnimation();
        view.animate().cancel();
    }

    /**
     * The view must already have layout params, because they are changed in place rather than
     * created; passing them back to setLayoutParams makes the view lay itself out again with the
     * new height.
     */
    public static void updateHeight(View view, int height) {
        Preconditions.nonNull(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void makeVisible(View view) {
        setVisibility(view, View.VISIBLE);
    }

    public static void makeInvisible(View view) {
        setVisibility(view, View.INVISIBLE);
    }

    public static void makeGone(View view) {
        setVisibility(view, View.GONE);
    }

    public static void setVisibility(View view, int visibility) {
        Preconditions.nonNull(view);
        view.setVisibility(visibility);
    }

    public static int getVisibility(View view) {
        Preconditions.nonNull(view);
        return view.getVisibility();
    }

    public static void setScale(View view, float scale) {
        Preconditions.nonNull(view);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Stored as a Boolean tag under R.id.visibility_marker, so the visibility a caller wants can
     * differ from what the view shows at the moment.
     */
    public static void setVisibilityMarker(View view, boolean isVisible) {
        Preconditions.nonNull(view);
        view.setTag(R.id.visibility_marker, isVisible);
    }

    /**
     * With no marker stored, the answer is the real visibility: true only for VISIBLE, false for
     * both INVISIBLE and GONE.
     */
    public static boolean getVisibilityMarker(View view) {
        Preconditions.nonNull(view);
        Boolean visibilityMarker = (Boolean) view.getTag(R.id.visibility_marker);
        return visibilityMarker != null ? visibilityMarker : isVisible(view);
    }

    public static void setAnimationMarker(View view, Object animationMarker) {
        Preconditions.nonNull(view);
        view.setTag(R.id.animation_marker, animationMarker);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment; null comes back when no marker was set.
     */
    public static <T> T getAnimationMarker(View view) {
        Preconditions.nonNull(view);
        return (T) view.getTag(R.id.animation_marker);
    }

    public static boolean isVisible(View view) {
        return getVisibility(view) == View.VISIBLE;
    }

    public static boolean isInvisible(View view) {
        return getVisibility(view) == View.INVISIBLE;
    }

    public static boolean isGone(View view) {
        return getVisibility(view) == View.GONE;
    }
}
