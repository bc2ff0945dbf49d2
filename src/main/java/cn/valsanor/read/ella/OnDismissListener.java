/*
 * Listener with one no-argument method, called when something is dismissed.
 */
package cn.valsanor.read.ella;

public interface OnDismissListener {
    void onDismiss();
}
