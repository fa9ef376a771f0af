/*
 * Reports initialization success or failure, each with a code and message.
 */
package cn.by.bypaylib.listener;

public interface BYInitListener {
    void onInitSuccess(int code, String msg);

    void onInitFail(int code, String msg);
}
