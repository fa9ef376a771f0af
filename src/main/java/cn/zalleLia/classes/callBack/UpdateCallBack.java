/*
 * Receives the outcome of a check as one string.
 */
package cn.zalleLia.classes.callBack;

public interface UpdateCallBack {
    void checkResult(String result);
}
