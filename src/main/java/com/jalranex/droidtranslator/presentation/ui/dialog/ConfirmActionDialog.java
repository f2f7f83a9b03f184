/*
 * Bottom-sheet confirm or decline prompt. The constructor inflates the layout, hides the toggle
 * row, sets the message and an optional confirm label, and wires both buttons to a listener. A tap
 * with no listener does nothing, and neither button dismisses the dialog itself.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

public class ConfirmActionDialog extends BottomSheetDialog {
   private TextView messageView;
   private Button confirmButton;
   private Button declineButton;
   private ConfirmActionListener listener;

   public interface ConfirmActionListener{
      void onDecline();
      void onConfirm();
   }

   /**
    * The listener is read at click time, so it can be set or replaced after construction.
    */
   public void setListener(ConfirmActionListener listener){
      this.listener = listener;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      if (getWindow() != null){
         // The sheet spans the full width and is only as tall as its content.
         getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }
   }

   @Override
   public void show(){
      super.show();
      if (getWindow() != null) {
         // The sheet container is found after super.show and made transparent, so the layout's
         // background shows.
         getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
      }
   }

   public ConfirmActionDialog(Context context, String message, String confirmButtonText) {
      super(context);
      // The decline label is null here, so the decline button keeps the text from the layout.
      String declineButtonText = null;
      setup(message, confirmButtonText, declineButtonText);
   }

   private void setup(String message, String confirmButtonText, String declineButtonText){
      setContentView(R.layout.confirm_action_dialog_layout);
      LinearLayout toggleContainer = (LinearLayout)findViewById(R.id.toggle_container);
      toggleContainer.setVisibility(View.GONE);
      confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
      declineButton = (Button) findViewById(R.id.dialog_decline_button);
      messageView = (TextView) findViewById(R.id.confirm_text);

      // A null label leaves the button's text from the layout unchanged.
      if (confirmButtonText != null) {
         confirmButton.setText(confirmButtonText);
      }
      if (declineButtonText != null) {
         declineButton.setText(declineButtonText);
      }
      messageView.setText(message);
      declineButton.setOnClickListener(view -> {
         if (listener != null){
            listener.onDecline();
         }
      });

      confirmButton.setOnClickListener(view -> {
         if (listener != null){
            listener.onConfirm();
         }
      });

   }

}
