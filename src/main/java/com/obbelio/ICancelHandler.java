/*
 * Callback contract with one method to cancel an ongoing operation.
 */
package com.obbelio;

public interface ICancelHandler {
    void cancel();
}
