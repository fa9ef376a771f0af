/*
 * Delivers one payment's outcome as a single code and message.
 */
package cn.by.bypaylib.listener;

public interface BYPayListener {
    void onPayResult(int code, String msg);
}
