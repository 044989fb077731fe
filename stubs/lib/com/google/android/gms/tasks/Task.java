/*
 * Stand-in for Play services' Task: the result of work that finishes later. Every task the
 * stand-ins hand out is already finished, so a listener added to one runs at once.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
