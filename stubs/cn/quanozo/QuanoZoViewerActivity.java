/*
 * Stand-in for the native book viewer engine's activity (a renderer, not rebuilt here). Its page
 * view shows the launch logo on its colour and "page / pages", with the HUD container over it.
 */
package cn.quanozo;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class QuanoZoViewerActivity extends Activity {
    private TextView pageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuanoZoViewer.viewer = this;
        QuanoZoViewer.glViewExist = false;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(QuanoZoViewer.logoColor);
        ImageView logo = new ImageView(this);
        if (QuanoZoViewer.logoPath != null) {
            logo.setImageBitmap(BitmapFactory.decodeFile(QuanoZoViewer.logoPath));
        }
        root.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        pageView = new TextView(this);
        pageView.setTextColor(Color.BLACK);
        pageView.setBackgroundColor(Color.WHITE);
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        FrameLayout hud = new FrameLayout(this);
        root.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        BookViewerCallback callback = QuanoZoViewer.callback();
        if (callback == null) {
            return;
        }
        callback.getHudView(hud);
        if (!QuanoZoViewer.loadBook()) {
            callback.onStateCodeNotice(6);
            return;
        }
        showPage();
        callback.onViewerNotice(0);
        callback.onStateCodeNotice(0);
        callback.isViewerReady(true);
    }

    void showPage() {
        pageView.setText(QuanoZoViewer.getCurrentPage() + " / " + QuanoZoViewer.getBookPages());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QuanoZoViewer.glViewExist = !isFinishing();
        if (QuanoZoViewer.viewer == this) {
            QuanoZoViewer.viewer = null;
        }
    }
}
