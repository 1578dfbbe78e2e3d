/*
 * Base for banner page factories: a subclass supplies pages through createViews, and buildViews
 * can pad the list with copies of the last and first page so a pager can wrap around. Counts are
 * read from the stored list, so buildMode must be set before buildViews runs.
 */
package com.lorrazo.sq_life.ad;

import android.view.View;

import java.util.List;

public abstract class BannerViewBuilder {
    public enum BuildMode {
        NORMAL,
        ADD_CHILD_VIEW //expand the view list to make sure that auto rolling can roll smoothly
    }

    protected List<View> views;//init by subclass
    protected BuildMode buildMode = BuildMode.NORMAL;

    public void setBuildMode(BuildMode buildMode) {
        this.buildMode = buildMode;
    }

    public int getRealCount() {
        if (buildMode == BuildMode.ADD_CHILD_VIEW && getViewCount() > 1) {
            return getViewCount() - 2;
        }
        else {
            return getViewCount();
        }
    }

    public int getViewCount() {
        return views == null ? 0 : views.size();
    }

    public List<View> buildViews() {
        views = createViews();

        // The end copies come from a second createViews call instead of reusing entries of the
        // first list. With A, B, C this yields [C', A, B, C, A']: five views, real count three.
        if (buildMode == BuildMode.ADD_CHILD_VIEW && views.size() > 1) {
            List<View> newViews = createViews();
            views.add(newViews.get(0));
            views.add(0, newViews.get(newViews.size() - 1));

            newViews.clear();
        }
        return views;
    }

    protected abstract List<View> createViews();
}
