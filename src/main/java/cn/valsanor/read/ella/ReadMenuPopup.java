/*
 * Builds a small popup menu from popup_reader_menu, where tapping tvPlaySetting reports 0 through
 * the Callback and closes the popup. The constructor prepares the window once, and show can be
 * called from any thread because it posts the placement to the main looper.
 */
package cn.valsanor.read.ella;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import cn.valsanor.read.R;
import cn.valsanor.read.ReaderUtils;

class ReadMenuPopup {
    private PopupWindow popupWindow;

    ReadMenuPopup(Context context, Callback<Integer> callback){
        View view = View.inflate(context, R.layout.popup_reader_menu,null);

        view.findViewById(R.id.tvPlaySetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.callback(0);
                // popupWindow is assigned only after this listener is set, but a click can happen
                // only after show, by which time the field is set.
                popupWindow.dismiss();
            }
        });

        popupWindow =new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // 设置PopWindow的背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置PopWindow是否能响应外部点击事件
        popupWindow.setOutsideTouchable(true);

        // Without focus the popup leaves key input with the window underneath; the transparent
        // background together with outside-touchable still lets an outside tap dismiss it.
        popupWindow.setFocusable(false);
        // 设置PopWindow是否能响应点击事件
        popupWindow.setTouchable(true);

    }
    void show(View belowView){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With Gravity.RIGHT the x offset counts from the right edge, so the menu sits 24
                // dp in from the right and 56 dp down from the top of belowView's window.
                popupWindow.showAtLocation(belowView, Gravity.TOP | Gravity.RIGHT, ReaderUtils.dip2px(belowView.getContext(),24), ReaderUtils.dip2px(belowView.getContext(),56));
            }
        });

    }
}
