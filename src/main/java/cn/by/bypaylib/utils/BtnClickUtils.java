/*
 * Debounces repeated actions using one static timestamp shared by every caller in the process.
 */
package cn.by.bypaylib.utils;

public class BtnClickUtils {
    private static final int MIN_DELAY_TIME = 1000; // 两次点击间隔
    private static long lastClickTime;

    //不是短时间内的重复点击时返回true
    public static boolean isFastClick() {
        long currentClickTime = System.currentTimeMillis();
        // Every call moves the timestamp, even a rejected one: calls at 5000, 5600 and 6200 ms
        // give true, false, false. The first call passes because the field starts at 0.
        boolean flag = currentClickTime - lastClickTime >= MIN_DELAY_TIME;
        lastClickTime = currentClickTime;
        return flag;
    }
}
