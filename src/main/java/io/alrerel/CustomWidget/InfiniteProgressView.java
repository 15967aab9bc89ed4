/*
 * An ImageView whose background is a frame animation that loops while the view is shown. The
 * animation comes either from the animation XML attribute, read once during construction, or from
 * setAnimation. setVisibility then stops it on GONE and restarts it for any other visibility.
 */
package io.alrerel.CustomWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import io.alrerel.R;

public class InfiniteProgressView extends ImageView {

    private AnimationDrawable progressAnimation;

    public InfiniteProgressView(Context context) {
        super(context);
        init(context, null, null);
    }

    public InfiniteProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    public InfiniteProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * With attrs null, as from the one-argument constructor, no animation is set up until
     * setAnimation is called.
     */
    private void init(Context context, AttributeSet attrs, Integer defStyle) {
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfiniteProgressView);

            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.InfiniteProgressView_animation:
                        int res_animation = a.getResourceId(attr, 0);
                        // A resource id of 0 means the attribute held no usable reference, so the
                        // view is left without an animation.
                        if(res_animation != 0) {
                            this.setBackgroundResource(res_animation);

                            // The referenced drawable must be a frame animation, or the cast
                            // throws; setOneShot(false) makes it repeat instead of stopping on its
                            // last frame.
                            progressAnimation = (AnimationDrawable) this.getBackground();
                            progressAnimation.setOneShot(false);
                            progressAnimation.start();
                        }
                        break;
                }
            }
            // The TypedArray must be recycled once all indices have been read.
            a.recycle();
        }
    }

    /**
     * Returns this so the call can be chained; res follows the same rule as the XML attribute and
     * must be a frame animation drawable.
     */
    public InfiniteProgressView setAnimation(int res) {
        this.setBackgroundResource(res);

        progressAnimation = (AnimationDrawable) this.getBackground();
        progressAnimation.setOneShot(false);
        progressAnimation.start();
        return this;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Null while no animation has been set, so visibility changes then affect only the view;
        // INVISIBLE is not GONE and leaves the animation running.
        if(progressAnimation != null) {
            if(visibility == View.GONE) {
                progressAnimation.stop();
            } else {
                progressAnimation.start();
            }
        }
    }
}
