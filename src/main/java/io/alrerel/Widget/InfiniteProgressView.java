/*
 * An ImageView that plays a frame animation as its background in a loop. The animation comes
 * either from the custom animation XML attribute, which init reads, or later from setAnimation.
 * Both paths set the background, force looping with setOneShot(false) and start it. setVisibility
 * then uses the shared progressAnimation field to stop the loop on GONE and restart it otherwise.
 */
package io.alrerel.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.alrerel.R;

public class InfiniteProgressView extends ImageView
{
    /**
     * This stays null until an animation resource is applied, and setVisibility skips start and
     * stop while it is null.
     */
    private AnimationDrawable progressAnimation;

    public InfiniteProgressView(Context context)
    {
        super( context );
        init( context, null, null );
    }

    public InfiniteProgressView(Context context, AttributeSet attrs)
    {
        super( context, attrs );
        init( context, attrs, null );
    }

    public InfiniteProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super( context, attrs, defStyleAttr );
        // defStyleAttr is boxed to an Integer here, but init never reads defStyle.
        init( context, attrs, defStyleAttr );
    }

    private void init(Context context, AttributeSet attrs, Integer defStyle)
    {
        // A view created in code has no attributes, so nothing plays until setAnimation is called.
        if( attrs != null )
        {
            TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.InfiniteProgressView );
            int indexCount = typedArray.getIndexCount();
            for( int index = 0; index < indexCount; index++ )
            {
                // getIndex maps a position to its styleable index, so the loop visits only the
                // attributes actually set in XML.
                int attrIndex = typedArray.getIndex( index );
                switch( attrIndex )
                {
                    case R.styleable.InfiniteProgressView_animation:
                        int animationRes = typedArray.getResourceId( attrIndex, 0 );
                        // A value of 0 means the attribute held no resource reference, and the
                        // view then stays without an animation.
                        if (animationRes != 0)
                        {
                            setBackgroundResource( animationRes );
                            // The cast requires an animation-list drawable; any other drawable
                            // type throws a ClassCastException.
                            progressAnimation = (AnimationDrawable) getBackground();
                            progressAnimation.setOneShot( false );
                            progressAnimation.start();
                        }
                        break;
                }
            }

            // The TypedArray is returned for reuse here, which must come after the last read.
            typedArray.recycle();
        }
    }

    public InfiniteProgressView setAnimation(int animationRes)
    {
        setBackgroundResource( animationRes );
        progressAnimation = (AnimationDrawable) getBackground();
        progressAnimation.setOneShot( false );
        progressAnimation.start();
        return InfiniteProgressView.this;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility( visibility );

        if( progressAnimation != null )
        {
            // INVISIBLE falls into the else branch, so the animation keeps running while the view
            // is hidden but still laid out.
            if(visibility == GONE)
            {
                progressAnimation.stop();
            }
            else
            {
                progressAnimation.start();
            }
        }
    }
}
