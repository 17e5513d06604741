package com.brightcove.player.edge;

import android.util.Log;

import java.util.List;

public abstract class ErrorListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * @deprecated Use {@link #onError(List)} instead.
     */
    @Deprecated
    public void onError(String error) {}

    /**
     * Called when a Catalog request fails.
     *
     * @param errors a list of Catalog error objects. The list can be empty.
     */
    public void onError(List<CatalogError> errors) {
        // By default the list is only logged, so override this to react to errors. The String
        // overload does nothing unless overridden.
        Log.e(TAG, errors.toString());
    }
}
