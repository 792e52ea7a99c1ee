/*
 * Stand-in for Firebase Storage: told when an upload is paused.
 */
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {

    void onPaused(ProgressT snapshot);
}
