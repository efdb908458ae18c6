/*
 * Wraps another action mode callback so that two boolean suppliers can hide every item of its menu
 * and later put each item back as it was. onCreateActionMode and onPrepareActionMode call the
 * delegate first, then hide items while forceAllow is true. Each item's visibility before its
 * first hide is kept in hiddenItems, and onPrepareActionMode restores those values before the
 * delegate prepares again. menuPrepared links the calls: it is set when either supplier was true
 * at a create or prepare. A later prepare with both suppliers false hides the menu and finishes
 * the mode.
 */
package app.bridge;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class ActionModeCallbackWrapper extends ActionMode.Callback2 {
    public final ActionMode.Callback delegate;
    public final BooleanSupplier forceAllow;
    public final BooleanSupplier forceHide;
    public boolean menuPrepared;
    /**
     * Keyed by item identity. The stored value is the visibility an item had before it was first
     * hidden. hideMenuItems never overwrites an existing entry, so a second hide cannot replace
     * the original true with false.
     */
    public final IdentityHashMap<MenuItem, Boolean> hiddenItems = new IdentityHashMap<>();

    public ActionModeCallbackWrapper(ActionMode.Callback delegate, BooleanSupplier forceAllow,
                                     BooleanSupplier forceHide) {
        this.delegate = delegate;
        this.forceAllow = forceAllow;
        this.forceHide = forceHide;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The click is reported as handled without reaching the delegate when forceAllow is true,
        // or when the menu has been prepared and forceHide is false. Only in the remaining case
        // does the delegate see it.
        return forceAllow.getAsBoolean()
                || (menuPrepared && !forceHide.getAsBoolean())
                || delegate.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean created = delegate.onCreateActionMode(mode, menu);
        boolean allow = forceAllow.getAsBoolean();
        // Set only when the delegate actually created the mode and at least one supplier was true
        // at that moment.
        menuPrepared = created && (allow || forceHide.getAsBoolean());
        if (created && allow) {
            hideMenuItems(menu);
        }
        return created;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        hiddenItems.clear();
        delegate.onDestroyActionMode(mode);
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect rect) {
        if (delegate instanceof ActionMode.Callback2) {
            ((ActionMode.Callback2) delegate).onGetContentRect(mode, view, rect);
        } else {
            super.onGetContentRect(mode, view, rect);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean allow = forceAllow.getAsBoolean();
        boolean hide = forceHide.getAsBoolean();
        // This is the case where the menu had been prepared but neither supplier holds any more.
        // The menu is hidden and the mode is finished instead of being prepared again.
        boolean firstHide = menuPrepared && !allow && !hide;
        boolean hidden;
        if (firstHide) {
            hideMenuItems(menu);
            if (mode != null) {
                mode.finish();
            }
            hidden = true;
        } else {
            menuPrepared = menuPrepared || allow || hide;
            boolean restored = false;
            // Restore the visibility recorded before items were hidden.
            for (Map.Entry<MenuItem, Boolean> entry : hiddenItems.entrySet()) {
                MenuItem item = entry.getKey();
                if (item.isVisible() != entry.getValue()) {
                    item.setVisible(entry.getValue());
                    restored = true;
                }
            }
            hiddenItems.clear();
            boolean prepared = delegate.onPrepareActionMode(mode, menu);
            // The && short-circuits, so items are hidden again only while forceAllow is true.
            hidden = allow && hideMenuItems(menu);
            // True if a restore, the delegate, or the re-hide changed anything, which tells the
            // framework the menu needs updating.
            hidden = restored || prepared || hidden;
        }
        return hidden;
    }

    public final boolean hideMenuItems(Menu menu) {
        boolean hidden = false;
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (!hiddenItems.containsKey(item)) {
                hiddenItems.put(item, item.isVisible());
            }
            if (item.isVisible()) {
                item.setVisible(false);
                hidden = true;
            }
        }
        return hidden;
    }
}
