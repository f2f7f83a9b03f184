/*
 * Base for bottom-sheet action menus. Subclasses supply the rows through getActionItems, and the
 * base builds the list, the cancel button and the sheet layout. The views are wired in the
 * constructor, so getActionItems runs during construction, before any subclass field initializers.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ActionItem;
import com.jalranex.droidtranslator.presentation.ui.adapters.ActionsAdapter;

import java.util.List;

public abstract class ChatActionDialog extends BottomSheetDialog {
   private AbstractMessage message;
   private String title;

   public ChatActionDialog(Context context, String title, AbstractMessage message) {
      super(context);
      setContentView(R.layout.chat_action_dialog_layout);
      this.message = message;
      this.title = title;
      // The fields are assigned before setupViews so that getActionItems can already read
      // getMessage and getTitle2.
      setupViews();
   }

   public ChatActionDialog(Context context) {
      // This form leaves message and title null and applies the DialogFragment style.
      super(context, R.style.DialogFragment);
      setContentView(R.layout.chat_action_dialog_layout);
      setupViews();
   }

   private void setupViews(){
      View cancelButton = findViewById(R.id.chat_action_dialog_cancel_fab);
      cancelButton.setOnClickListener(clickedView -> this.dismiss());
      RecyclerView recyclerView = (RecyclerView)findViewById(R.id.action_dialog_recycler_view);
      // The list is filled only when the layout contains it.
      if (recyclerView != null){
         ActionsAdapter adapter = new ActionsAdapter(getActionItems());
         recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
         recyclerView.setAdapter(adapter);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      Window window = getWindow();
      if (window != null) {
         window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         // Subclasses can place the sheet elsewhere by overriding getGravity; the default is the
         // bottom.
         window.setGravity(getGravity());
      }
   }

   @Override
   public void show(){
      super.show();
      if (getWindow() != null) {
         // The support library's sheet container is looked up after super.show, so the sheet has
         // been created, and its background is made transparent so the layout's own background
         // shows.
         getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
      }
   }

   public AbstractMessage getMessage(){
      return message;
   }

   public String getTitle2(){
      return title;
   }

   public abstract List<ActionItem> getActionItems();

   protected int getGravity(){
      return Gravity.BOTTOM;
   }

}
