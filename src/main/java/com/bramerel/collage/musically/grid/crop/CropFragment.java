/*
 * Hosts a crop editor: onStart puts a CropView over the bitmap from setBitmap, wires eleven mode
 * buttons plus the OK, apply and cancel buttons to one ClickListener, and starts in mode 0. Each
 * click reaches myClickHandler. It either switches the view's aspect mode and highlights the
 * matching button, or reports the crop edges or a cancel to the CropCallback. setBitmap and
 * setCropCallback belong before the fragment starts: onStart reads the bitmap, and the buttons
 * forward to the callback.
 */
package com.bramerel.collage.musically.grid.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bramerel.editor.square.collage.maker.R;

public class CropFragment extends Fragment {
  View.OnClickListener clickListener = new ClickListener();

  /**
   * Set once onStart has built the crop view; until then OK, apply and cancel clicks are ignored,
   * so apply never reads a missing crop view.
   */
  boolean isViewReady=false;

  Context appContext;
  Activity activity;

  /**
   * Receives the result; it must be set before any click or cancelEdit, as calls on it are not
   * null-checked.
   */
  CropCallback cropCallback;

  private void onCancelClicked() {
    if(isViewReady) {
      cropCallback.onCancel();
    }
  }

  private void onApplyClicked() {
    if(isViewReady) {
      cropCallback.onApply(cropView.getLeftPos(), cropView.getTopPos(), cropView.getRightPos(), cropView.getBottomPos());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState){
    // Keeps this fragment instance across configuration changes, so fields such as cropView and
    // sourceBitmap survive and onStart can reuse the crop view.
    setRetainInstance(true);
    return inflater.inflate(R.layout.fragment_crop_editor, container, false);
  }

  /**
   * Unlike the cancel button, this reports the cancel even before onStart has run.
   */
  public void cancelEdit() {
    cropCallback.onCancel();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    appContext=getActivity();
    this.activity=getActivity();
  }

  /**
   * Only takes effect if called before onStart builds the crop view; a later call does not change
   * a view already built.
   */
  public void setBitmap(Bitmap image) {
    sourceBitmap = image;
  }

  public void setCropCallback(CropCallback callback) {
    this.cropCallback = callback;
  }

  CropView cropView;
  Button[] modeButtons;
  Bitmap sourceBitmap;
  String sourcePath;
  String targetPath;

  @Override
  public void onStart() {
    super.onStart();
    RelativeLayout cropLayout = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
    // On a return to the app, the crop view built before, with its mode and rectangle, is still
    // in this view, so it is kept.
    if (cropView != null && cropView.getParent() == cropLayout) {
      return;
    }
    sourcePath = null;
    targetPath = null;
    isViewReady = true;
    // The full screen size lets the view scale the bitmap to fit within its margins and the button
    // and toolbar heights. With sample size 1, the reported edges are in sourceBitmap's own
    // pixels.
    cropView = new CropView(this.appContext, this.sourcePath,
        getResources().getDisplayMetrics().widthPixels,
        getResources().getDisplayMetrics().heightPixels, this.sourceBitmap, 1);
    RelativeLayout.LayoutParams cropLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    cropLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    cropLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
    cropLayout.addView(cropView, cropLayoutParams);

    // Index i holds the button for mode i, which selectModeButton and the mode branches of
    // myClickHandler rely on.
    modeButtons = new Button[11];
    modeButtons[0] = (Button)getView().findViewById(R.id.button1);
    modeButtons[1]  = (Button) getView().findViewById(R.id.button2);
    modeButtons[2]  = (Button) getView().findViewById(R.id.button3);
    modeButtons[3]  = (Button) getView().findViewById(R.id.button4);
    modeButtons[4]  = (Button) getView().findViewById(R.id.button5);
    modeButtons[5]  = (Button) getView().findViewById(R.id.button6);
    modeButtons[6]  = (Button) getView().findViewById(R.id.button7);
    modeButtons[7]  = (Button) getView().findViewById(R.id.button8);
    modeButtons[8]  = (Button) getView().findViewById(R.id.button9);
    modeButtons[9]  = (Button) getView().findViewById(R.id.button10);
    modeButtons[10] = (Button) getView().findViewById(R.id.button11);

    for(Button btn: modeButtons) {
      btn.setOnClickListener(clickListener);
    }

    Button okButton = (Button) getView().findViewById(R.id.button_ok);
    okButton.setOnClickListener(clickListener);
    getView().findViewById(R.id.button_apply_action).setOnClickListener(clickListener);
    getView().findViewById(R.id.button_cancel_action).setOnClickListener(clickListener);

    selectModeButton(0);
    cropView.setMode(0);
  }

  /**
   * Resets every button to the unselected border and text color, then styles only the chosen one;
   * selectedButton must be 0 to 10, and onStart must already have filled modeButtons.
   */
  void selectModeButton(int selectedButton) {
    for (int i = 0; i < modeButtons.length; i += 1) {
      modeButtons[i].setBackgroundResource(R.drawable.crop_border);
      modeButtons[i].setTextColor(ContextCompat.getColor(getActivity(), R.color
          .black_50));
    }
    modeButtons[selectedButton].setBackgroundResource(R.drawable.crop_border_selected);
    modeButtons[selectedButton].setTextColor(ContextCompat.getColor(getActivity(), R.color
        .white));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Button N sets crop mode N minus 1 and highlights that button; for example, button3 gives mode
   * 2 with aspect ratio 2. OK and apply both report the crop.
   */
  public void myClickHandler(View view) {
    int id = view.getId();

    if (id == R.id.button1) {
      cropView.setMode(0);
      selectModeButton(0);
    }
    else if (id == R.id.button2) {
      cropView.setMode(1);
      selectModeButton(1);
    }
    else if (id == R.id.button3) {
      cropView.setMode(2);
      selectModeButton(2);
    }
    else if (id == R.id.button4) {
      cropView.setMode(3);
      selectModeButton(3);
    }
    else if (id == R.id.button5) {
      cropView.setMode(4);
      selectModeButton(4);
    }
    else if (id == R.id.button6) {
      cropView.setMode(5);
      selectModeButton(5);
    }
    else if (id == R.id.button7) {
      cropView.setMode(6);
      selectModeButton(6);
    }
    else if (id == R.id.button8) {
      cropView.setMode(7);
      selectModeButton(7);
    }
    else if (id == R.id.button9) {
      cropView.setMode(8);
      selectModeButton(8);
    }
    else if (id == R.id.button10) {
      cropView.setMode(9);
      selectModeButton(9);
    }
    else if (id == R.id.button11) {
      cropView.setMode(10);
      selectModeButton(10);
    }
    else if (id == R.id.button_ok || id == R.id.button_apply_action) {
      onApplyClicked();
    }
    else if (id == R.id.button_cancel_action) {
      onCancelClicked();
    }
  }

  class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      myClickHandler(view);
    }
  }

  /**
   * onApply receives left, top, right and bottom edges in source pixels, each at least 0, as
   * computed by the crop view's position getters.
   */
  public interface CropCallback {
    void onCancel();
    void onApply(int left, int top, int right, int bottom);
  }
}
