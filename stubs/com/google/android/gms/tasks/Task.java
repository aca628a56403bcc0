package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (see GoogleSignInClient): a result that comes later.
 */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
