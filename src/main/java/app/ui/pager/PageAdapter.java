package app.ui.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter for a pager. Subclasses supply the page count, create and destroy page objects, and
 * say which view belongs to which object.
 */
public abstract class PageAdapter {

    public DataSetObserver observer;
    public final DataSetObservable observable = new DataSetObservable();

    /**
     * Return the number of pages for this adapter
     */
    public abstract int getCount();

    /**
     * The default returns -1 for every object, whatever its page. Adapters whose pages move or
     * disappear override this.
     */
    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * Create and return the view for pager
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Remove the view of pager at position
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Returns true if the given view has been created for given page
     */
    public abstract boolean isViewFromObject(View view, Object obj);

    /**
     * Return the title of particular page
     * @param position to get the title
     */
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Determines the width of particular page. Default width is 1.0f.
     */
    public float getPageWidth(int position) {
        return 1.f;
    }

    /**
     * For further customization override with to get view and perform custom actions.
     * @param container holding the view
     */
    public void startUpdate(ViewGroup container) {
        // Forwards to the deprecated View overload, so a subclass that still overrides only that
        // one keeps being called. finishUpdate and setPrimaryItem forward the same way.
        startUpdate((View)container);
    }

    /**
     * For further customization override with to get view and perform custom actions.
     * @param container holding the view
     */
    public void finishUpdate(ViewGroup container) {
        finishUpdate((View)container);
    }

    /**
     * @deprecated use startUpdate() instead.
     */
    @Deprecated
    public void startUpdate(View container) {
    }

    /**
     * @deprecated use finishUpdate() instead.
     */
    @Deprecated
    public void finishUpdate(View container) {
    }

    /**
     * Returns no saved state by default.
     */
    public Parcelable saveState() {
        return null;
    }

    /**
     * Does nothing by default.
     */
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Called when the a change in the shown pages is going to happen.
     *
     * @param container The containing View which is displaying this adapter's
     * page views.
     * @param position The page position that is now selected.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        setPrimaryItem((View)container, position, object);
    }

    /**
     * @deprecated Use {@link #setPrimaryItem(ViewGroup, int, Object)} instead.
     */
    @Deprecated
    public void setPrimaryItem(View container, int position, Object object) {
    }

    /**
     * The single observer from setObserver is called first, under the lock. Every registered
     * observer is called after that, by notifyChanged outside the lock.
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            if (observer != null) {
                observer.onChanged();
            }
        }
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        // DataSetObservable throws on a null observer or one already registered. Unregistering an
        // observer that was never registered also throws.
        observable.registerObserver(observer);
    }

    /**
     * Unregister an observer from receiving invalidation events from this adapter.
     * @param observer the observer to unregister
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Sets the single observer that is notified before the registered observers,
     * replacing any previously set one.
     *
     * @param observer the observer to set
     */
    public void setObserver(DataSetObserver observer) {
        // Uses the same lock as notifyDataSetChanged, so a swap cannot land between its null check
        // and the call.
        synchronized (this) {
            this.observer = observer;
        }
    }
}
