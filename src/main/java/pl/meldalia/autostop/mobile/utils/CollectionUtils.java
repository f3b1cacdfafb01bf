package pl.meldalia.autostop.mobile.utils;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Collection helper.
 */
public class CollectionUtils {

    /** Log tag. */
    public static final String LOG_TAG = SerializeUtils.class.getSimpleName();

    /**
     * Create array list from sparse array.
     * 
     * @param sparseArray
     *            source sparse array
     * @return newly created array list (null items are ignored)
     */
    public static <T> ArrayList<T> sparseArrayToArrayList(SparseArray<T> sparseArray) {
        // Null values are dropped, so the list can be shorter than the sparse array and its
        // positions do not match the keys. An empty sparse array gives an empty list.
        ArrayList<T> arrayList = new ArrayList<T>();
        for (int iterator = 0; iterator < sparseArray.size(); iterator++) {
            T t = (T) sparseArray.valueAt(iterator);
            if (t != null) {
                arrayList.add(t);
            }
        }
        return arrayList;
    }

}
