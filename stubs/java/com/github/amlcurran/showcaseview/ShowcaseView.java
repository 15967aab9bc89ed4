/*
 * Stand-in for the app's modified ShowcaseView (served by no registry): an overlay over the
 * activity that shows the given coachmark layouts below the target. Its next button calls the
 * click listener, or hides the overlay when none is set; with singleShot(id) it shows only once
 * per install.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.github.amlcurran.showcaseview.targets.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder stacks every added layout, in call order, in a vertical column over a translucent black
 * overlay, plus, when set, one button from whichever of replaceArrowButton or replaceNextButton
 * was called last. The shot is marked as seen when built, before showing; a repeat build returns
 * the view without adding it. Once attached, the column's top moves to the target's y, or 0 for
 * Target.NONE.
 */
public class ShowcaseView extends FrameLayout {
    private final LinearLayout column;
    private Target target;

    private ShowcaseView(Context context, Target target) {
        super(context);
        this.target = target;
        setBackgroundColor(Color.argb(190, 0, 0, 0));
        setClickable(true);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTarget(Target target) {
        this.target = target;
        placeByTarget();
    }

    public void hide() {
        setVisibility(GONE);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void placeByTarget() {
        Point point = target.getPoint();
        column.setY(point == null ? 0 : point.y);
    }

    public static class Builder {
        private final Activity activity;
        private int style;
        private Target target = Target.NONE;
        private final List<Integer> layouts = new ArrayList<>();
        private int nextLayout;
        private long shotId = -1;
        private OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setTarget(Target target) {
            this.target = target;
            return this;
        }

        public Builder replaceParzivalButton(int layout) {
            layouts.add(layout);
            return this;
        }

        public Builder replaceTextParzivalButton(int layout) {
            layouts.add(layout);
            return this;
        }

        public Builder replaceTopButton(int layout) {
            layouts.add(layout);
            return this;
        }

        public Builder replaceEndButton(int layout) {
            layouts.add(layout);
            return this;
        }

        public Builder replaceArrowButton(int layout) {
            nextLayout = layout;
            return this;
        }

        public Builder replaceNextButton(int layout) {
            nextLayout = layout;
            return this;
        }

        public Builder singleShot(long shotId) {
            this.shotId = shotId;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public ShowcaseView build() {
            final ShowcaseView view = new ShowcaseView(new ContextThemeWrapper(activity, style), target);
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            for (int layout : layouts) {
                inflater.inflate(layout, view.column, true);
            }
            if (nextLayout != 0) {
                View next = inflater.inflate(nextLayout, view.column, false);
                next.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onClick(v);
                    } else {
                        view.hide();
                    }
                });
                view.column.addView(next);
            }
            SharedPreferences shots = activity.getSharedPreferences("showcase_internal", Context.MODE_PRIVATE);
            if (shotId >= 0 && shots.getBoolean("hasShot" + shotId, false)) {
                return view;
            }
            if (shotId >= 0) {
                shots.edit().putBoolean("hasShot" + shotId, true).apply();
            }
            activity.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.post(view::placeByTarget);
            return view;
        }
    }
}
