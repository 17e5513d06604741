/*
 * Holds the outcome of one edge request: either a result, leaving the error list empty, or a copy
 * of the given errors, leaving the result null.
 */
package com.brightcove.player.edge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* package */ final class EdgeTaskResult<T> {

    private List<CatalogError> errorList = new ArrayList<>();
    private T result;

    /* package */ EdgeTaskResult(T result) {
        this.result = result;
    }

    /* package */ EdgeTaskResult(List<CatalogError> errorlist) {
        errorList.addAll(errorlist);
    }

    /* package */ T getResult() {
        return result;
    }

    /* package */ List<CatalogError> getErrorList() {
        // Callers get a read-only view, so the stored errors cannot be changed through it.
        return Collections.unmodifiableList(errorList);
    }
}
