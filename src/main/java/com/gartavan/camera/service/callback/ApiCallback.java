/*
 * Callback for async work: a success value or error text, plus optional start and complete hooks.
 */
package com.gartavan.camera.service.callback;

/**
 * API回调接口
 */
public interface ApiCallback<T> {
    void onSuccess(T result);
    void onError(String error);
    default void onStart() {}
    default void onComplete() {}
}
