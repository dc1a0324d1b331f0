/*
 * Single-method interface that delivers one untyped result to the caller.
 */
package com.example.superlink;

public interface SimpleCallback {
    void onResult(Object result);
}
