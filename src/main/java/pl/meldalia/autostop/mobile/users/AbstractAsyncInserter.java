package pl.meldalia.autostop.mobile.users;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.meldalia.autostop.mobile.geolocation.OnPostExecute;
import pl.meldalia.autostop.mobile.utils.L;

/**
 * Keeps a list of text views, each bound to a user id and a fallback text, and fills them with a
 * per-user value of type T. The value is taken from the app model when present, otherwise fetched
 * asynchronously and stored there first. Subclasses supply the lookup, the fetch and the store.
 */
public abstract class AbstractAsyncInserter<T> {
    protected String LOG_TAG = AbstractAsyncInserter.class.getSimpleName();

    /**
     * After registerViewForInsert, each text view has at most one entry. Entries whose view is
     * null are pruned whenever the list is iterated.
     */
    private List<ViewRegisteredForInsert> mRegisteredViewsList = new ArrayList<>();

    /**
     * @param viewToRegister text view that will be filled up with string calculated in sub class<T>
     * @param userId identifies user whose value is inserted
     * @param defaultText inserted as string to viewToRegister when no value is available (no connection eg.)
     */
    protected void registerViewForInsert(TextView viewToRegister, Integer userId, String defaultText) {
        Log.d(LOG_TAG, "devtest::registerViewForInsert");
        // A null view or id registers nothing and triggers no update.
        if (viewToRegister == null || userId == null) {
            Log.d(LOG_TAG, "devtest::registerViewForInsert -> view=" + viewToRegister + "; userId=" + userId);
            return;
        }
        ViewRegisteredForInsert registeredView = null;

        //remove entries without view and duplicates, update the entry already registered for this text view
        Iterator<ViewRegisteredForInsert> iterator = mRegisteredViewsList.iterator();
        // The first entry for this view is kept and retargeted in place, and any later entries for
        // it are removed. Registering a view again for another user therefore moves it rather than
        // filling it twice.
        while (iterator.hasNext()) {
             ViewRegisteredForInsert view = iterator.next();
            if (view.getView() == null) {
                Log.d(LOG_TAG, "devtest::registerViewForInsert view.getView() == null -> removing");
                iterator.remove();
            } else {
                if (view.getView() == viewToRegister && registeredView == null) {
                    if (!view.getUserId().equals(userId)) {
                        Log.d(LOG_TAG, "devtest::registerViewForInsert view registered -> updating id");
                        view.setUserId(userId);
                    }
                    if (!view.getDefaultText().equals(defaultText)) {
                        Log.d(LOG_TAG, "devtest::registerViewForInsert view registered -> updating defaultText");
                        view.setDefaultText(defaultText);
                    }
                    registeredView = view;
                } else if (view.getView() == viewToRegister && registeredView != null) {
                    Log.d(LOG_TAG, "devtest::registerViewForInsert view duplicated -> removing");
                    iterator.remove();
                }
            }
        }
        if (registeredView == null) {
            Log.d(LOG_TAG, "devtest::registerViewForInsert view not registered -> registering");
            registeredView = new ViewRegisteredForInsert(viewToRegister, userId, defaultText);
            mRegisteredViewsList.add(registeredView);
            // registered -> will try to insert in the next step
        }
        // Every registration attempts an immediate fill, for new and existing entries alike.
        updateSingleRegisteredView(registeredView);
    }

    /**
     * @param viewToUnregister - text view that should not be filled with any text
     */
    protected void unregisterViewFromInsert(TextView viewToUnregister) {
        Log.d(LOG_TAG, "devtest::unregisterViewFromInsert");
        if (viewToUnregister == null) {
            Log.d(LOG_TAG, "devtest::unregisterViewFromInsert -> viewToRegister == null");
            return;
        }
        Iterator<ViewRegisteredForInsert> iterator = mRegisteredViewsList.iterator();
        while (iterator.hasNext()) {
            ViewRegisteredForInsert view = iterator.next();
            // Removes every entry for this view, not just the first.
            if (view.getView() != null && view.getView().equals(viewToUnregister)) {
                Log.d(LOG_TAG, "devtest::unregisterViewFromInsert view.getView()=" + view.getView() + " registered -> removing");
                iterator.remove();
            }
        }
    }

    /**
     * @param parentView - parent view that should not be filled with any text by any children text views
     */
    protected void unregisterAllViewsWithParentFromInsert(ViewParent parentView) {
        Log.d(LOG_TAG, "devtest::unregisterAllViewsWithParentFromInsert parentView=" + parentView);
        if (parentView == null) {
            Log.d(LOG_TAG, "devtest::unregisterAllViewsWithParentFromInsert -> viewToRegister == null");
            return;
        }
        Iterator<ViewRegisteredForInsert> iterator = mRegisteredViewsList.iterator();
        while (iterator.hasNext()) {
            ViewRegisteredForInsert view = iterator.next();
            if (view.getView() != null) {
                // Only the direct parent is compared, so views nested deeper under parentView stay
                // registered.
                if (view.getView().getParent() != null && view.getView().getParent().equals(parentView)) {
                    Log.d(LOG_TAG, "devtest::unregisterAllViewsWithParentFromInsert view.getView()=" + view.getView() +" parentView="+ parentView + " registered -> removing");
                    iterator.remove();
                }
            }
        }
    }

    protected void unregisterAllViewsFromInsert() {
        Log.d(LOG_TAG, "devtest::unregisterAllViewsFromInsert");
        mRegisteredViewsList.clear();
    }

    /**
     * In order to put update of specified id as value of text view, views (which store userId and text view and expect that
     * it would put the text of String of specified type extended from AbstractAsyncInserter) needs to be registered first.
     *
     * @param userId - identifier of user
     */
    protected void updateRegisteredViews(final Integer userId) {
        if (userId == null) {
            Log.d(LOG_TAG, "devtest::updateRegisteredViews -> userId=null");
        } else if (mRegisteredViewsList.isEmpty()){
            Log.d(LOG_TAG, "devtest::updateRegisteredViews mRegisteredViewsList empty -> returning");
        } else {
            Log.d(LOG_TAG, "devtest::updateRegisteredViews mRegisteredViewsList.size()=" + mRegisteredViewsList.size());

            // The fetched value is stored through updateValueInApp before the views are refreshed.
            // That order is required: iterateOverViewsAndInsertValue reads the value back through
            // getValidValue, not from the callback. A null result makes the views show their
            // default text.
            if (getValidValue(userId) != null) {
                iterateOverViewsAndInsertValue(userId);

            } else {
                fetchValueToBeInserted(userId, new OnPostExecute<T>() {
                    @Override
                    public void callBack(T value) {
                        updateValueInApp(userId, value);
                        iterateOverViewsAndInsertValue(userId);
                    }
                });
            }
        }
    }

    /**
     * Will try to update registered view.
     *
     * @param registeredView is a registered view.
     */
    protected void updateSingleRegisteredView(final ViewRegisteredForInsert registeredView) {
        Log.d(LOG_TAG, "devtest::updateSingleRegisteredView");
        final Integer userId = registeredView.getUserId();
        if (userId == null) {
            Log.d(LOG_TAG, "devtest::updateSingleRegisteredView -> userId=null");
            return;
        }
        // Only visible views are filled. A hidden view gets nothing now and waits for a later
        // updateRegisteredViews. The view is non-null here because registration rejects null
        // views.
        if (registeredView.getView().getVisibility() == View.VISIBLE) {
            if (getValidValue(userId) != null) {
                L.d(LOG_TAG, "devtest::updateSingleRegisteredView view=" + registeredView.getView() + " is registered for this userId and visible -> updating;");
                insertValueIntoView(registeredView.getView(), getValidValue(userId), registeredView.getDefaultText());
            } else {
                fetchValueToBeInserted(userId, new OnPostExecute<T>() {
                    @Override
                    public void callBack(T value) {
                        updateValueInApp(userId, value);
                        if (!userId.equals(registeredView.getUserId())) {
                            return;
                        }
                        L.d(LOG_TAG, "devtest::updateSingleRegisteredView view=" + registeredView.getView() + " is registered for this userId and visible -> updating;");
                        // Here the callback value is used directly. If fetchValueToBeInserted
                        // returns without calling back, the view keeps its current text.
                        insertValueIntoView(registeredView.getView(), value, registeredView.getDefaultText());
                    }
                });
            }
        }
    }

    /**
     * Function that put the text of String of specified type extended from AbstractAsyncInserter into registered views
     * for this id and is visible and removes register entries without a view.
     *
     * @param userId identifier of user
     */
    private void iterateOverViewsAndInsertValue(int userId) {
        // userId is boxed to Integer for equals, so ids are compared by value.
        Iterator<ViewRegisteredForInsert> iterator = mRegisteredViewsList.iterator();
        while (iterator.hasNext()) {
            ViewRegisteredForInsert view = iterator.next();
            if (view.getView() == null) {
                Log.d(LOG_TAG, "devtest::iterateOverViewsAndInsertValue view.getView()==null -> removing");
                iterator.remove();
            } else if (view.getUserId().equals(userId) && view.getView().getVisibility() == View.VISIBLE) {
                Log.d(LOG_TAG, "devtest::iterateOverViewsAndInsertValue view=" + view.getView() + " is registered for this userId and visible -> updating;");
                insertValueIntoView(view.getView(), getValidValue(userId), view.getDefaultText());
            }
        }
    }

    /**
     * A non-null value is shown via String.valueOf. A null value falls back to the entry's default
     * text.
     */
    private void insertValueIntoView(TextView view, Object obj, String defaultString) {
        if (view == null) {
            Log.e(LOG_TAG, "insertValueIntoView::devtest unexpected error view=null");
        } else if (obj != null) {
            view.setText(String.valueOf(obj));
        } else {
            Log.w(LOG_TAG, "insertValueIntoView::devtest obj == null; view=" + view);
            view.setText(defaultString);
        }
    }

    /**
     * Get value of specified type extended from AbstractAsyncInserter for user of @param userId, directly from variable in app model.
     * If variable is invalid, returned object will be null.
     *
     * @param userId identifier of user
     */
    abstract protected T getValidValue(int userId);

    /**
     * Asynchronously fetches the value for the specified user.
     *
     * @param userId     identifier of user
     * @param onPostExecute is used for callback on finishing operation
     */
    abstract protected void fetchValueToBeInserted(int userId, OnPostExecute<T> onPostExecute);

    /**
     * Update variable in app model used for fetch in getValidValue
     *
     * @param userId identifier of user
     * @param value  new value
     */
    abstract protected void updateValueInApp(int userId, T value);

    /**
     * One registration: the target view, the user it shows, and the text used when no value is
     * available.
     */
    private class ViewRegisteredForInsert {
        private TextView mView;
        private Integer mUserId;
        private String mDefaultText;

        public ViewRegisteredForInsert(TextView view, Integer userId, String defaultText) {
            setView(view);
            setUserId(userId);
            setDefaultText(defaultText);
        }

        public TextView getView() {
            return mView;
        }

        public void setView(TextView mView) {
            this.mView = mView;
        }

        public Integer getUserId() {
            return mUserId;
        }

        public void setUserId(Integer mUserId) {
            this.mUserId = mUserId;
        }

        public String getDefaultText() {
            return mDefaultText;
        }

        public void setDefaultText(String mDefaultText) {
            this.mDefaultText = mDefaultText;
        }
    }
}
