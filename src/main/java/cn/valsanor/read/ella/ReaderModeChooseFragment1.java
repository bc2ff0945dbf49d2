/*
 * Shows an overlay for picking one of two reader modes, 0 or 1, and hands the pick to a callback.
 * The reader control is paused when the fragment is created and resumed when it is destroyed, so
 * the setters must run before show for that pairing to happen. A tap on a mode row checks it
 * against the control's supported modes, reports it through the callback, removes the fragment and
 * then notifies the dismiss listener. Both init and show paint the highlight from the control's
 * current mode.
 */
package cn.valsanor.read.ella;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.valsanor.read.R;

import com.quanozo.saassdk.IEllaReaderControl;

/**
 * 切换阅读模式
 */
public class ReaderModeChooseFragment1 extends Fragment {

    /**
     * Receives the chosen mode; when null, a tap skips the support check and only closes the
     * chooser.
     */
    private Callback<Integer> callback;
    private IEllaReaderControl control;

    private OnDismissListener dismissListener;
    /**
     * Kept from onCreateView so show can repaint the highlight later; it stays null until the view
     * is inflated.
     */
    private View view;

    public void setCallback(Callback<Integer> callback) {
        this.callback = callback;
    }

    public void setEllaReaderControl(IEllaReaderControl control) {
        this.control = control;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pausing here pairs with the resume in onDestroy, so playback stays halted while the
        // chooser is open.
        if(control != null){
            control.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(control != null){
            control.resume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_read_mode1, container, false);
        init(view);
        return view;
    }

    private void init(final View view){
        this.view = view;
        // A clickable empty handler consumes taps on the overlay so they do not reach the reader
        // views beneath it in android.R.id.content.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });

        if(control != null) {
            // Only 0 selects the first row; any other value is painted as the second mode.
            if (control.getReadMode() == 0) {
                // 点读模式
                view.findViewById(R.id.img_play_mode_hand).setVisibility(View.VISIBLE);
                view.findViewById(R.id.img_play_mode_auto).setVisibility(View.GONE);
                view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_select);
                view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_normal);
            } else {
                // 自动播放模式
                view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_normal);
                view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_select);
                view.findViewById(R.id.img_play_mode_hand).setVisibility(View.GONE);
                view.findViewById(R.id.img_play_mode_auto).setVisibility(View.VISIBLE);
            }
        }
        view.findViewById(R.id.rl_play_mode_hand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mode that is already active does nothing and leaves the chooser
                // open. With no control, as in checkIsSupport, the tapped mode is taken.
                if (control == null || control.getReadMode() != 0) {
                    chooseMode(v.getContext(), 0);
                    view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_select);
                    view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_normal);
                    view.findViewById(R.id.img_play_mode_hand).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_play_mode_auto).setVisibility(View.GONE);
                }
            }
        });

        view.findViewById(R.id.rl_play_mode_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the current mode is 0, so tapping the already active second mode
                // does nothing.
                if (control == null || control.getReadMode() == 0) {
                    chooseMode(v.getContext(), 1);
                    view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_normal);
                    view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_select);
                    view.findViewById(R.id.img_play_mode_hand).setVisibility(View.GONE);
                    view.findViewById(R.id.img_play_mode_auto).setVisibility(View.VISIBLE);
                }
            }
        });

        view.findViewById(R.id.rl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * For example, with a callback set and supported modes {0}, choosing 1 shows the toast and
     * returns, leaving the chooser open and the callback uncalled; choosing 0 calls back with 0
     * and then dismisses.
     */
    private void chooseMode(Context context, int mode){
        if (callback != null) {
            if(!checkIsSupport(mode)){
                Toast.makeText(context, "暂不支持此模式", Toast.LENGTH_SHORT).show();
                return;
            }
            callback.callback(mode);
        }
        dismiss();
    }

    /**
     * A linear scan of the control's array; with modes {0, 1} and mode 1 the second element
     * matches and true is returned.
     */
    private boolean checkIsSupport(int mode){
        if(this.control == null){
            return true;
        }
        int[] modes = control.getSupportedReadMode();
        for(int readMode: modes){
            if(readMode == mode){
                return true;
            }
        }
        return false;
    }

    private void dismiss(){
        // commit only schedules the removal, so the listener below runs before the fragment is
        // actually gone.
        getFragmentManager().beginTransaction().remove(ReaderModeChooseFragment1.this).commit();
        if(dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    public void show(FragmentManager manager){
        // The "reader_mode" tag keeps a second chooser from being stacked on the content view; if
        // one already exists, nothing is added but this instance still tries to repaint its own
        // view.
        Fragment fragment = manager.findFragmentByTag("reader_mode");
        if(fragment == null){
            manager.beginTransaction().add(android.R.id.content, this, "reader_mode").commit();
        }
        // Any exception raised while repainting, such as when view has not been inflated yet
        // because the add was just committed, is caught and ignored so show returns normally.
        try {
            if (control != null){
                if(control.getReadMode() == 0){
                    // 点读模式
                    view.findViewById(R.id.img_play_mode_hand).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.img_play_mode_auto).setVisibility(View.GONE);
                    view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_select);
                    view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_normal);
                }
                else{
                    // 自动播放模式
                    view.findViewById(R.id.ll_play_mode_hand).setBackgroundResource(R.drawable.bg_normal);
                    view.findViewById(R.id.ll_play_mode_auto).setBackgroundResource(R.drawable.bg_select);
                    view.findViewById(R.id.img_play_mode_hand).setVisibility(View.GONE);
                    view.findViewById(R.id.img_play_mode_auto).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ex){
        }
    }
}
