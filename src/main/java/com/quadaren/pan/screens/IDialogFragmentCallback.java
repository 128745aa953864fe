/*
 * Lets a dialog hand its result back to its host, keyed by the dialog's id.
 */
package com.quadaren.pan.screens;

/**
 * Receives a dialog's result: the dialog's id and its data.
 */
public interface IDialogFragmentCallback {
    void onDialogFragmentResult(int id, Object data);
}
