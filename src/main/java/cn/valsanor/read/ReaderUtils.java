/*
 * Static helpers: a dp-to-pixel conversion, and log wrappers whose debug and info output depend on
 * the Debug flag while errors are always logged.
 */
package cn.valsanor.read;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

/**
 * 工具类
 */

public class ReaderUtils {


    public static int dip2px(Context context, float dpValue) {
        dpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue, context.getResources().getDisplayMetrics());
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at density
        // 2.75 gives 27.5, which becomes 28.
        return (int) (dpValue + 0.5f);
    }

    private static boolean Debug = true;

    public static void LogD(String tag, String msg) {
        if (Debug)
            Log.d(tag, msg);
    }

    public static void LogI(String tag, String msg) {
        if (Debug)
            Log.i(tag, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
