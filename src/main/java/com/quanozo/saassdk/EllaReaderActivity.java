/*
 * Reader activity built on the viewer activity; it forwards its lifecycle to the ReaderControl2
 * singleton and key and motion events to that singleton's IEllaReaderUse. onSaveInstanceState
 * marks the bundle and copies the reader, params and mode settings into SaveInstance's static
 * fields. After a system recreation, onCreate re-inits the library when the singleton has no
 * reader, restores from those fields if the GL view exists, then clears them. The activity then
 * binds itself to the control and marks the reader opened before super.onCreate. Start, resume,
 * pause, stop and destroy map to startReader, resumeReader, pauseReader, notifyStop and
 * exitReader.
 */
package com.quanozo.saassdk;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.quanozo.QuanoZoViewer;
import cn.quanozo.QuanoZoViewerActivity;

public class EllaReaderActivity extends QuanoZoViewerActivity {
    /**
     * Set in onCreate and nulled in onDestroy after exitReader; the lifecycle forwards skip their
     * call while it is null.
     */
    private ReaderControl2 readerControl;



    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        ReaderUtils.log("EllaReaderActivity","dispatchGenericMotionEvent: event="+ev.toString());
        // Motion events go straight to the reader use, whose return value decides whether the
        // event is consumed.
        return ReaderControl2.getInstance().getReaderUse().dispatchGenericMotionEvent(ev);
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isSystemCreate = false;

        //系统回收时
        if(savedInstanceState != null){
            // True only when onSaveInstanceState wrote the flag, which marks a recreation by the
            // system.
            isSystemCreate = savedInstanceState.getBoolean(SaveInstance.SAVE_KEY);
        }

        ReaderUtils.log("EllaReaderActivity","isSystemCreate->"+isSystemCreate);
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onCreate");
        IEllaReaderUse iEllaReaderUse =  ReaderControl2.getInstance().getReaderUse();
        ReaderUtils.log("EllaReaderActivity","EllaReaderUser->"+(iEllaReaderUse == null ? "null": iEllaReaderUse.toString()));
        if(isSystemCreate){
            // When the singleton still holds a reader, no restore happens; only the cache below is
            // cleared.
            if(iEllaReaderUse == null) {
                QuanoZoViewer.initLib(this);
                ReaderUtils.log("EllaReaderActivity","-------reCreate------");
                ReaderUtils.log("EllaReaderActivity","isGLViewExist->"+ QuanoZoViewer.isGLViewExist());
                ReaderUtils.log("EllaReaderActivity","iEllaReaderUse->"+ SaveInstance.reader);
                ReaderUtils.log("EllaReaderActivity","param->"+ SaveInstance.params);
                // Restore relies on the existing GL view; without it the library is re-initialised
                // but nothing is restored.
                if(QuanoZoViewer.isGLViewExist()) {
                    ReaderUtils.prepareRestore(ReaderControl2.getInstance());
                    ReaderControl2.getInstance().restoreInstance();
                }
            }
            // Cleared after every recreation, used or not, so the static cache never carries into
            // a later one.
            SaveInstance.clear();
        }
        //获取阅读器控制类，并实现阅读器的生命周期管理。
        readerControl = ReaderControl2.getInstance();
        readerControl.setReaderActivity(this);
        EllaReaderApi.getInstance().setReaderOpened(true);

        // Called last, so the control already knows this activity and the opened flag is set when
        // the viewer activity's own creation runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        EllaReaderApi.getInstance().setReaderOpened(false);

        super.onDestroy();
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onDestroy");

        if(readerControl!=null){
            // exitReader runs after super.onDestroy and after the opened flag is cleared.
            readerControl.exitReader();
            readerControl = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ReaderUtils.log("EllaReaderActivity","onKeyDown: keyCode="+keyCode+",event="+event.toString());
        return ReaderControl2.getInstance().getReaderUse().onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ReaderUtils.log("EllaReaderActivity","onKeyUp: keyCode="+keyCode+",event="+event.toString());
        // Back is always consumed on key up and never reaches the reader use's onKeyUp. The reader
        // exits only when rendering is ready and the reader use allows it; the key-down event is
        // still forwarded in onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (readerControl != null && readerControl.isRenderReady() && readerControl.getReaderUse() != null && readerControl.getReaderUse().canExitWithKEYBACK()) {
                ReaderUtils.log("EllaReaderActivity","KEYCODE_BACK to exitReader");
                readerControl.endBookViewer();
            }
            return true;
        }

        return ReaderControl2.getInstance().getReaderUse().onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onPause");

        if(readerControl!=null)
            readerControl.pauseReader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onResume");

        if(readerControl!=null)
            readerControl.resumeReader();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onSaveInstanceState");
        if(outState!=null)
        {
            // The bundle holds only this flag; reader and params stay in static fields, usable
            // only while the process survives.
            outState.putBoolean(SaveInstance.SAVE_KEY, true);
            SaveInstance.reader = ReaderControl2.getInstance().getReaderUse();
            SaveInstance.params = ReaderControl2.getInstance().getBookParams();
            SaveInstance.readTypeCache = ReaderControl2.getInstance().getReadType();
            SaveInstance.bookModeCache = ReaderControl2.getInstance().getBookMode();
            SaveInstance.modesCache = ReaderControl2.getInstance().getSupportedReadModes();
            SaveInstance.readModeCache = ReaderControl2.getInstance().getReadMode();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onStart");
        if(readerControl!=null)
            readerControl.startReader();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReaderUtils.log("EllaReaderActivity","---EllaReaderActivity onStop");
        if(readerControl!=null)
            readerControl.notifyStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //隐藏底部操作栏和状态栏
        if (hasFocus) {
            // KitKat and later add IMMERSIVE_STICKY to the same hide flags; earlier versions use
            // the flags without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * 临时缓存SDK相关操作，该方法只能在进程没有被回收时有效
     */
    static class SaveInstance {
        static final String SAVE_KEY = "isSystemDestroy";
        static String bookModeCache;
        static String readTypeCache;
        /**
         * A primitive, so clear resets it to 0 instead of null.
         */
        static int readModeCache;
        static int[] modesCache;
        static IEllaReaderUse reader;
        static Bundle params;

        /**
         * Resets every cached field; readModeCache goes back to 0.
         */
        static void clear(){
            bookModeCache = null;
            readTypeCache = null;
            readModeCache = 0;
            modesCache = null;
            reader = null;
            params = null;
        }
    }
}
