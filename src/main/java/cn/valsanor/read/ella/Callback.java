/*
 * Single-method callback that hands one result of type T back to its caller.
 */
package cn.valsanor.read.ella;

public interface Callback<T> {
    void callback(T result);
}
