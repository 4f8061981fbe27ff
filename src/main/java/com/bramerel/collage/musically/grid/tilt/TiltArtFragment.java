/*
 * Hosts a TiltView for the given image and backdrop, lets the user pick a none, radial or linear
 * tilt mode, and reports the result. setBitmaps, setTiltSettings and setListener only store fields
 * that onCreateView reads when it builds the view, so they must be called before the view is
 * created. All five buttons share one click listener. The mode buttons change the controller's
 * mode and the highlighted button, OK hands the controller's settings to the listener, and Cancel
 * calls onCancel.
 */
package com.bramerel.collage.musically.grid.tilt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bramerel.editor.square.collage.maker.R;

public class TiltArtFragment extends Fragment {
    public Bitmap backdrop;
    public Bitmap image;
    TiltListener listener;
    TiltSettings tiltSettings;
    TiltView tiltView;
    View.OnClickListener clickListener = new TiltClickListener();
    /**
     * Indexed by TiltMode.getIndex() and filled in onCreateView, so calling highlightMode before
     * then meets null entries and throws NullPointerException.
     */
    Button[] modeButtons = new Button[3];

    class TiltClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tilt_button_none) {
                tiltView.tiltController.setMode(TiltSettings.TiltMode.NONE);
                highlightMode(TiltSettings.TiltMode.NONE);
            } else if (id == R.id.tilt_button_radial) {
                tiltView.tiltController.setMode(TiltSettings.TiltMode.RADIAL);
                highlightMode(TiltSettings.TiltMode.RADIAL);
            } else if (id == R.id.tilt_button_linear) {
                tiltView.tiltController.setMode(TiltSettings.TiltMode.LINEAR);
                highlightMode(TiltSettings.TiltMode.LINEAR);
            } else if (id == R.id.tilt_ok && listener != null) {
                // Sends the controller's settings, which reflect mode clicks, not the tiltSettings
                // field passed in through setTiltSettings.
                listener.onApply(tiltView.tiltController.settings);
            } else if (id == R.id.tilt_cancel && listener != null) {
                listener.onCancel();
            }
        }
    }

    public interface TiltListener {
        void onCancel();

        void onApply(TiltSettings tiltSettings);
    }

    // Resets all mode buttons and marks the one at the mode's index as pressed.
    private void highlightMode(TiltSettings.TiltMode mode) {
        for (Button button : modeButtons) {
            button.setBackgroundResource(R.drawable.selector_btn_tilt_mode);
        }
        // getIndex() must return 0, 1 or 2 to fall inside modeButtons.
        modeButtons[mode.getIndex()].setBackgroundResource(R.color.lib_footer_button_color_pressed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_tilt_art, container, false);
        Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
        // Passes the default display's width and height along with the stored bitmaps and
        // settings; tiltSettings may still be null at this point.
        this.tiltView = new TiltView(getActivity(), this.image, this.backdrop, defaultDisplay.getWidth(), defaultDisplay.getHeight(), this.tiltSettings);
        // The view keeps its own size and sits centred in the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        ((FrameLayout) root.findViewById(R.id.tilt_view_container)).addView(this.tiltView, layoutParams);
        Button noneButton = (Button) root.findViewById(R.id.tilt_button_none);
        noneButton.setOnClickListener(this.clickListener);
        Button radialButton = (Button) root.findViewById(R.id.tilt_button_radial);
        radialButton.setOnClickListener(this.clickListener);
        Button linearButton = (Button) root.findViewById(R.id.tilt_button_linear);
        linearButton.setOnClickListener(this.clickListener);
        // Button order matches TiltMode.getIndex()
        this.modeButtons[0] = noneButton;
        this.modeButtons[1] = radialButton;
        this.modeButtons[2] = linearButton;
        // Highlighting prefers the settings given through setTiltSettings and falls back to the
        // controller's settings; if neither exists, no button is highlighted.
        if (this.tiltSettings != null) {
            highlightMode(this.tiltSettings.mode);
        } else if (!(this.tiltView == null || this.tiltView.tiltController == null || this.tiltView.tiltController.settings == null)) {
            highlightMode(this.tiltView.tiltController.settings.mode);
        }
        root.findViewById(R.id.tilt_ok).setOnClickListener(this.clickListener);
        root.findViewById(R.id.tilt_cancel).setOnClickListener(this.clickListener);
        return root;
    }

    /**
     * Lets the host cancel as if Cancel had been clicked; without a listener it does nothing.
     */
    public void notifyCancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public void setBitmaps(Bitmap image, Bitmap backdrop) {
        this.image = image;
        this.backdrop = backdrop;
    }

    public void setTiltSettings(TiltSettings tiltSettings) {
        this.tiltSettings = tiltSettings;
    }

    public void setListener(TiltListener tiltListener) {
        this.listener = tiltListener;
    }
}
