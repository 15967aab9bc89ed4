/*
 * Stand-in for ShowcaseView's ViewTarget: the centre of a view of the activity.
 */
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {
    private final View view;

    public ViewTarget(int viewId, Activity activity) {
        view = activity.findViewById(viewId);
    }

    @Override
    public Point getPoint() {
        // A view id that findViewById cannot find gives a null point here. The library's
        // ViewTarget reads the view without this check.
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
