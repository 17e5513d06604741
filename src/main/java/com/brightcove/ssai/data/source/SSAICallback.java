package com.brightcove.ssai.data.source;

/**
 * Receives the result of an ad data request.
 *
 * @param <T> the type of the result
 */
public interface SSAICallback<T> {

    void onSuccess(T result);

    void onError(Throwable throwable);
}
