package com.google.android.play.core.tasks;

/**
 * Stand-in for the app store library's success callback (the store can't be had here).
 */
public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
