package pl.meldalia.autostop.mobile.utils;

import android.util.SparseArray;

/**
 * Map from int keys to Integer values. Unlike android.util.SparseIntArray, get answers null for a
 * key that was never put, which OfferService relies on to tell "not processed yet" from a status.
 * Nothing parcels it, so it adds nothing to SparseArray.
 */
public class ParcelableSparseIntArray extends SparseArray<Integer> {
}
