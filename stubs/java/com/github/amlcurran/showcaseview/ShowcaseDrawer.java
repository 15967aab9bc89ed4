/*
 * Stand-in for ShowcaseView's drawer type (the app's modified ShowcaseView is served by no registry).
 */
package com.github.amlcurran.showcaseview;

public interface ShowcaseDrawer {
}
