/*
 * Builds touch, focus and selection feedback for Android views: press-scaling animators, entrance
 * animations, state-aware rounded backgrounds with ripples, and stroked vector icons. Backgrounds
 * layer GradientDrawable shapes from createRoundedShape under a StateListDrawable, often wrapped
 * in a RippleDrawable whose color is an input color forced to a fixed low alpha. The animated
 * helpers consult areAnimationsEnabled and fall back to instant state when it is false. View
 * animations call resetView first, so a skipped or interrupted animation leaves the view at full
 * alpha, zero translation and unit scale. IconDrawable keeps a current color that it tweens
 * between inactive and active colors as its state changes.
 */
package com.pellerio.gptimage2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.PathInterpolator;

/**
 * Holds only static helpers and one nested drawable; being abstract, it is not instantiated
 * directly.
 */
abstract class InteractionEffects {

    /**
     * Clears any existing state list animator first, so with animations disabled the view ends up
     * with no press scaling rather than keeping an earlier one.
     */
    static void applyPressAnimator(View target) {
        target.setStateListAnimator(null);
        if (!areAnimationsEnabled(target.getContext())) {
            return;
        }
        // StateListAnimator uses the first state set that matches, so the pressed-and-enabled
        // entry must precede the empty catch-all; pressing shrinks to 98% in 90 ms and any other
        // state returns to 100% in 140 ms.
        StateListAnimator animator = new StateListAnimator();
        animator.addState(
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                createScaleAnimator(target, 0.98f, 90)
        );
        animator.addState(new int[0], createScaleAnimator(target, 1f, 140));
        target.setStateListAnimator(animator);
    }

    /**
     * Each ObjectAnimator is given only an end value, so it starts from the view's current scale;
     * releasing mid-press therefore reverses from wherever the shrink had reached. Both axes play
     * together so the view scales uniformly.
     */
    private static Animator createScaleAnimator(View target, float scale, int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", scale),
                ObjectAnimator.ofFloat(target, "scaleY", scale)
        );
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f));
        return animatorSet;
    }

    /**
     * Selected items get an activeColor fill with 12dp corners and no border (stroke color 0 has
     * zero alpha); other states are transparent. The ripple uses accentColor's RGB with alpha
     * 0x28, e.g. 0xFF3366CC becomes 0x283366CC.
     */
    static Drawable createSelectableBackground(Context context, int activeColor, int accentColor) {
        StateListDrawable stateList = new StateListDrawable() {
            @Override
            protected boolean onStateChange(int[] stateSet) {
                // Fade durations are reread on every state change so a change to the system
                // animation setting applies without rebuilding the drawable; they are set before
                // super because super starts the fade using the current durations.
                boolean enabled = areAnimationsEnabled(context);
                setEnterFadeDuration(enabled ? 180 : 0);
                setExitFadeDuration(enabled ? 120 : 0);
                return super.onStateChange(stateSet);
            }
        };
        stateList.addState(new int[]{android.R.attr.state_selected}, createRoundedShape(context, activeColor, 0, 12));
        stateList.addState(new int[0], createRoundedShape(context, Color.TRANSPARENT, 0, 12));
        // Covers the period before the first state change, when onStateChange has not yet run.
        if (areAnimationsEnabled(context)) {
            stateList.setEnterFadeDuration(180);
            stateList.setExitFadeDuration(120);
        }
        return new RippleDrawable(
                ColorStateList.valueOf((accentColor & 0x00FFFFFF) | 0x28000000),
                stateList,
                null
        );
    }

    /**
     * Only the border changes: focused views get a focusColor stroke, others a borderColor stroke,
     * over the same panelColor fill with 12dp corners.
     */
    static Drawable createFocusBackground(Context context, int panelColor, int borderColor, int focusColor) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_focused}, createRoundedShape(context, panelColor, focusColor, 12));
        stateList.addState(new int[0], createRoundedShape(context, panelColor, borderColor, 12));
        return stateList;
    }

    /**
     * The disabled entry is added first, so a disabled view shows the fixed dark fill with no
     * border even when it is also focused; the ripple is tinted from focusColor at alpha 0x28.
     */
    static Drawable createRippleBackground(
            Context context,
            int panelColor,
            int borderColor,
            int focusColor,
            int radiusDp
    ) {
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{-android.R.attr.state_enabled}, createRoundedShape(context, 0xFF15231B, Color.TRANSPARENT, radiusDp));
        stateList.addState(new int[]{android.R.attr.state_focused}, createRoundedShape(context, panelColor, focusColor, radiusDp));
        stateList.addState(new int[0], createRoundedShape(context, panelColor, borderColor, radiusDp));

        return new RippleDrawable(
                ColorStateList.valueOf((focusColor & 0x00FFFFFF) | 0x28000000),
                stateList,
                null
        );
    }

    /**
     * Draws the focus background, then a small chevron 20dp in from the right edge and centered
     * vertically. At density 2 the point sits 40px from the right, and the stroke runs from (x-8,
     * y-4) to (x, y+4) to (x+8, y-4) with a 4px width. checkColor doubles as the focused border
     * color.
     */
    static Drawable createCheckDrawable(Context context, int panelColor, int borderColor, int checkColor) {
        return new Drawable() {
            final Drawable backgroundDrawable = createFocusBackground(context, panelColor, borderColor, checkColor);
            final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                backgroundDrawable.setBounds(bounds);
                // The background is drawn first so the chevron paints over it.
                backgroundDrawable.draw(canvas);

                float x = bounds.right - dpToPx(context, 20);
                float y = bounds.exactCenterY();
                checkPaint.setColor(checkColor);
                checkPaint.setStyle(Paint.Style.STROKE);
                checkPaint.setStrokeWidth(dpToPx(context, 2));
                checkPaint.setStrokeCap(Paint.Cap.ROUND);
                checkPaint.setStrokeJoin(Paint.Join.ROUND);

                Path path = new Path();
                path.moveTo(x - dpToPx(context, 4), y - dpToPx(context, 2));
                path.lineTo(x, y + dpToPx(context, 2));
                path.lineTo(x + dpToPx(context, 4), y - dpToPx(context, 2));
                canvas.drawPath(path, checkPaint);
            }

            // Forwards state to the inner background, which would otherwise never see focus
            // changes, and returns true so the framework redraws.
            @Override
            protected boolean onStateChange(int[] stateSet) {
                backgroundDrawable.setState(stateSet);
                invalidateSelf();
                return true;
            }

            // Alpha and color filter are passed only to the background; checkPaint is configured
            // anew in draw and is not affected by them.
            @Override
            public void setAlpha(int alpha) {
                backgroundDrawable.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                backgroundDrawable.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public boolean isStateful() {
                return true;
            }
        };
    }

    static Drawable createIconDrawable(
            Context context,
            int type,
            int inactiveColor,
            int activeColor,
            int sizeDp
    ) {
        return new IconDrawable(context, type, inactiveColor, activeColor, sizeDp);
    }

    /**
     * A stroke is added only when strokeColor has nonzero alpha, so passing 0 or Color.TRANSPARENT
     * gives a fill-only shape; the radius and the 1dp stroke width are converted with dpToPx.
     */
    static GradientDrawable createRoundedShape(Context context, int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setCornerRadius(dpToPx(context, radiusDp));
        if (Color.alpha(strokeColor) > 0) {
            shape.setStroke(dpToPx(context, 1), strokeColor);
        }
        return shape;
    }

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.625 is 31.5, which Math.round takes to
     * 32.
     */
    static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * direction scales a 12dp horizontal offset: 1 starts the view 12dp to the right and slides it
     * left to rest, -1 starts it from the left, and 0 gives only the fade from 94% alpha.
     */
    static void animateEnter(View target, int direction) {
        resetView(target);
        if (!areAnimationsEnabled(target.getContext())) {
            return;
        }
        target.setAlpha(0.94f);
        target.setTranslationX(direction * dpToPx(target.getContext(), 12));
        target.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(190)
                .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f))
                .start();
    }

    /**
     * Starts at 92% alpha and 98.5% scale, then settles to full size and opacity over 180 ms.
     */
    static void animateScaleIn(View target) {
        resetView(target);
        if (!areAnimationsEnabled(target.getContext())) {
            return;
        }
        target.setAlpha(0.92f);
        target.setScaleX(0.985f);
        target.setScaleY(0.985f);
        target.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180)
                .setInterpolator(new PathInterpolator(0.16f, 1f, 0.3f, 1f))
                .start();
    }

    /**
     * On API 26 and above this defers to ValueAnimator.areAnimatorsEnabled and ignores context;
     * below that it reads the global animator duration scale, defaulting to 1 when unset, so only
     * a scale of 0 disables animations.
     */
    static boolean areAnimationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        return Settings.Global.getFloat(
                context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
        ) > 0f;
    }

    /**
     * Accepts null. Cancelling the pending ViewPropertyAnimator first keeps a running animation
     * from overwriting the values restored below.
     */
    static void resetView(View target) {
        if (target == null) {
            return;
        }
        target.animate().cancel();
        target.setAlpha(1f);
        target.setTranslationX(0f);
        target.setTranslationY(0f);
        target.setScaleX(1f);
        target.setScaleY(1f);
    }

    /**
     * Square stroked icon whose shape is chosen by iconType and whose color follows the selected
     * or focused state.
     */
    private static final class IconDrawable extends Drawable {
        final Context context;
        final int iconType;
        final int inactiveColor;
        final int activeColor;
        final int sizePx;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The color transition in progress; null until the first animated state change and
         * replaced by each later one.
         */
        ValueAnimator animator;
        /**
         * Color used by the next draw; starts at inactiveColor and is moved by onStateChange or
         * the animator.
         */
        int currentColor;
        /**
         * Applied after setColor in draw, so it replaces the alpha channel of currentColor.
         */
        int alphaValue = 255;

        IconDrawable(Context context, int iconType, int inactiveColor, int activeColor, int sizeDp) {
            this.context = context;
            this.iconType = iconType;
            this.inactiveColor = inactiveColor;
            this.activeColor = activeColor;
            this.currentColor = inactiveColor;
            this.sizePx = dpToPx(context, sizeDp);
            // Presets square bounds so the icon can be drawn at its intrinsic size without an
            // explicit setBounds call.
            setBounds(0, 0, sizePx, sizePx);
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setColor(currentColor);
            paint.setAlpha(alphaValue);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units because the canvas is scaled below; a 48px icon has scale
            // 2, giving a stroke of about 3.3px.
            paint.setStrokeWidth(1.65f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);

            // Saving before translate and scale lets restoreToCount at the end return the caller's
            // canvas unchanged.
            int saveCount = canvas.save();
            Rect bounds = getBounds();
            // Fits the largest centered square into the bounds; for bounds 0,0,40,30 the size is
            // 30, left 5, top 0 and scale 1.25.
            float size = Math.min(bounds.width(), bounds.height());
            float left = bounds.left + (bounds.width() - size) / 2f;
            float top = bounds.top + (bounds.height() - size) / 2f;
            canvas.translate(left, top);
            float scale = size / 24f;
            canvas.scale(scale, scale);

            // Icon shapes are drawn on a 24x24 grid
            switch (iconType) {
                case 0:
                    canvas.drawRoundRect(3f, 4f, 21f, 18f, 4f, 4f, paint);
                    drawLine(canvas, 7f, 18f, 5f, 21f);
                    drawLine(canvas, 8f, 9f, 10f, 9f);
                    drawLine(canvas, 14f, 9f, 16f, 9f);
                    drawLine(canvas, 9f, 13f, 15f, 13f);
                    break;
                case 1:
                    canvas.drawRoundRect(3f, 3f, 21f, 21f, 3f, 3f, paint);
                    canvas.drawCircle(8f, 8f, 1.5f, paint);
                    drawPolyline(canvas, 4f, 17f, 10f, 11f, 14f, 15f, 17f, 12f, 21f, 16f);
                    break;
                case 2:
                    canvas.drawRoundRect(3f, 3f, 21f, 21f, 3f, 3f, paint);
                    drawPolyline(canvas, 10f, 8f, 16f, 12f, 10f, 16f, 10f, 8f);
                    break;
                case 3:
                    drawPolyline(canvas, 9f, 17f, 9f, 5f, 20f, 3f, 20f, 15f);
                    drawLine(canvas, 9f, 9f, 20f, 7f);
                    canvas.drawOval(3f, 15f, 9f, 20f, paint);
                    canvas.drawOval(14f, 13f, 20f, 18f, paint);
                    break;
                case 4:
                    canvas.drawRoundRect(4f, 3f, 20f, 21f, 2f, 2f, paint);
                    drawLine(canvas, 8f, 3f, 8f, 21f);
                    drawLine(canvas, 11f, 8f, 17f, 8f);
                    drawLine(canvas, 11f, 12f, 17f, 12f);
                    drawLine(canvas, 11f, 16f, 15f, 16f);
                    break;
                case 5:
                    canvas.drawCircle(12f, 8f, 4f, paint);
                    // The arc's oval reaches y=25, but a 170 degree sweep from 185 degrees traces
                    // only its upper half, which stays between y=13 and y=19.
                    canvas.drawArc(4f, 13f, 20f, 25f, 185f, 170f, false, paint);
                    break;
                case 6:
                    canvas.drawRoundRect(4f, 4f, 20f, 21f, 2f, 2f, paint);
                    canvas.drawRoundRect(8f, 2f, 16f, 6f, 1f, 1f, paint);
                    drawPolyline(canvas, 8f, 12f, 10f, 14f, 16f, 9f);
                    drawLine(canvas, 8f, 17f, 16f, 17f);
                    break;
                case 7:
                    canvas.drawRoundRect(3f, 5f, 21f, 21f, 2f, 2f, paint);
                    drawPolyline(canvas, 3f, 9f, 10f, 9f, 12f, 6f);
                    drawLine(canvas, 6f, 3f, 12f, 3f);
                    break;
                case 9:
                    canvas.drawRoundRect(3f, 5f, 21f, 20f, 3f, 3f, paint);
                    canvas.drawRoundRect(14f, 10f, 22f, 16f, 1f, 1f, paint);
                    canvas.drawCircle(17f, 13f, 0.6f, paint);
                    drawPolyline(canvas, 4f, 5f, 17f, 2f, 17f, 5f);
                    break;
                case 10:
                    drawPolyline(canvas, 12f, 3f, 14.5f, 9.5f, 21f, 12f, 14.5f, 14.5f, 12f, 21f, 9.5f, 14.5f, 3f, 12f, 9.5f, 9.5f, 12f, 3f);
                    break;
                case 11:
                    drawPolyline(canvas, 7f, 6f, 2f, 12f, 7f, 18f);
                    drawPolyline(canvas, 17f, 6f, 22f, 12f, 17f, 18f);
                    drawLine(canvas, 14f, 3f, 10f, 21f);
                    break;
                case 12:
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    canvas.drawArc(3f, 3f, 21f, 21f, -90f, 180f, false, paint);
                    drawLine(canvas, 12f, 3f, 12f, 21f);
                    drawLine(canvas, 12f, 7f, 16f, 7f);
                    drawLine(canvas, 12f, 11f, 19f, 11f);
                    drawLine(canvas, 12f, 15f, 18f, 15f);
                    break;
                case 13:
                    drawLine(canvas, 3f, 6f, 21f, 6f);
                    drawPolyline(canvas, 6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f);
                    drawPolyline(canvas, 9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f);
                    drawLine(canvas, 10f, 10f, 10f, 17f);
                    drawLine(canvas, 14f, 10f, 14f, 17f);
                    break;
                case 14:
                    drawPolyline(canvas, 10f, 3f, 4f, 3f, 4f, 21f, 10f, 21f);
                    drawLine(canvas, 9f, 12f, 22f, 12f);
                    drawPolyline(canvas, 17f, 7f, 22f, 12f, 17f, 17f);
                    break;
                case 15:
                    canvas.drawCircle(12f, 12f, 9f, paint);
                    drawLine(canvas, 12f, 11f, 12f, 17f);
                    canvas.drawCircle(12f, 7f, 0.5f, paint);
                    break;
                case 16:
                    canvas.drawArc(3f, 3f, 21f, 21f, 40f, 290f, false, paint);
                    drawPolyline(canvas, 17f, 2f, 18f, 8f, 23f, 6f);
                    drawPolyline(canvas, 8f, 12f, 12f, 8f, 16f, 12f);
                    drawLine(canvas, 12f, 8f, 12f, 18f);
                    break;
                case 17:
                    canvas.drawRoundRect(2f, 4f, 9f, 11f, 2f, 2f, paint);
                    canvas.drawRoundRect(15f, 13f, 22f, 20f, 2f, 2f, paint);
                    drawPolyline(canvas, 9f, 7f, 18f, 7f, 18f, 13f);
                    drawPolyline(canvas, 6f, 11f, 6f, 17f, 15f, 17f);
                    break;
                case 18:
                    canvas.drawCircle(12f, 12f, 3f, paint);
                    canvas.drawCircle(12f, 12f, 7f, paint);
                    // Eight spokes at 45 degree steps run from radius 7 to 10; index 2 has angle
                    // pi/2 and draws from (12,19) to (12,22).
                    for (int index = 0; index < 8; index++) {
                        double angle = (Math.PI * index) / 4.0d;
                        float innerX = 12f + (float) Math.cos(angle) * 7f;
                        float innerY = 12f + (float) Math.sin(angle) * 7f;
                        float outerX = 12f + (float) Math.cos(angle) * 10f;
                        float outerY = 12f + (float) Math.sin(angle) * 10f;
                        drawLine(canvas, innerX, innerY, outerX, outerY);
                    }
                    break;
                // No case 8 exists, so type 8 and any other unlisted value draw this chevron.
                default:
                    drawPolyline(canvas, 9f, 5f, 16f, 12f, 9f, 19f);
                    break;
            }

            canvas.restoreToCount(saveCount);
        }

        /**
         * Takes x,y pairs and needs at least one pair and an even count; the path stays open, so
         * closed outlines such as those in cases 2 and 10 repeat their first point.
         */
        private void drawPolyline(Canvas canvas, float... values) {
            Path path = new Path();
            path.moveTo(values[0], values[1]);
            for (int index = 2; index < values.length; index += 2) {
                path.lineTo(values[index], values[index + 1]);
            }
            canvas.drawPath(path, paint);
        }

        private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return sizePx;
        }

        @Override
        public int getIntrinsicHeight() {
            return sizePx;
        }

        /**
         * Stored rather than set on paint, because draw resets paint's color and then applies this
         * alpha.
         */
        @Override
        public void setAlpha(int alpha) {
            alphaValue = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        /**
         * Selected or focused counts as active. Any running transition is cancelled, and the new
         * one starts from currentColor, which may be a mid-transition value, so reversing
         * direction continues smoothly instead of jumping.
         */
        @Override
        protected boolean onStateChange(int[] stateSet) {
            boolean active = false;
            for (int state : stateSet) {
                if (state == android.R.attr.state_selected || state == android.R.attr.state_focused) {
                    active = true;
                    break;
                }
            }
            int targetColor = active ? activeColor : inactiveColor;
            if (animator != null) {
                animator.cancel();
            }
            // The color is applied at once when it is already the target, the drawable is hidden,
            // or animations are off; in every case true is returned so the framework invalidates.
            if (currentColor == targetColor || !isVisible() || !areAnimationsEnabled(context)) {
                currentColor = targetColor;
                invalidateSelf();
                return true;
            }
            // ArgbEvaluator blends each channel separately over 160 ms, and every update redraws
            // with the blended color.
            animator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, targetColor);
            animator.setDuration(160);
            animator.addUpdateListener(value -> {
                currentColor = (Integer) value.getAnimatedValue();
                invalidateSelf();
            });
            animator.start();
            return true;
        }

        @Override
        public boolean setVisible(boolean visible, boolean restart) {
            // end() jumps the transition to its final value and fires a last update, so a hidden
            // icon is not left with a mid-transition color.
            if (!visible && animator != null) {
                animator.end();
            }
            return super.setVisible(visible, restart);
        }

        @Override
        public void jumpToCurrentState() {
            if (animator != null) {
                animator.end();
            }
            super.jumpToCurrentState();
        }
    }
}
