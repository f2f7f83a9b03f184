/*
 * Full-screen dialog that lists contacts plus a send-message entry, built from the list and
 * message given to the constructor. Tapping either kind of row passes the choice to the caller's
 * listener and then closes the dialog. The floating cancel button only closes it.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AddContactItem;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.presentation.ui.adapters.AddContactAdapter;

import java.util.List;

public class AddContactDialog extends Dialog {
   private FloatingActionButton cancelButton;
   private RecyclerView recyclerView;
   private AddContactAdapter adapter;
   private LinearLayoutManager layoutManager;
   private SendContactMessage message;
   private List<AddContactItem> contacts;
   private AddContactListener listener;

   public AddContactDialog(Context context, List<AddContactItem> contacts,
                           SendContactMessage message, AddContactListener listener) {
      super(context, R.style.DialogFragment);
      this.contacts = contacts;
      this.listener = listener;
      this.message = message;
      // The layout is set in the constructor so its views already exist when onCreate looks them
      // up.
      setContentView(R.layout.add_contact_dialog_layout);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getWindow() != null) {
         // The window is stretched to fill the screen in both directions once it exists; a null
         // window is skipped.
         getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }

      cancelButton = (FloatingActionButton)findViewById(R.id.chat_action_dialog_cancel_fab);
      cancelButton.setOnClickListener(view -> dismiss());

      recyclerView = (RecyclerView) findViewById(R.id.action_dialog_recycler_view);
      // The adapter gets its own listener, which forwards each of its two callbacks to the
      // dialog's listener and then dismisses the dialog.
      adapter = new AddContactAdapter(this.contacts, this.message, new AddContactAdapter.AddContactListener() {
         @Override
         public void onSendContactClick(SendContactMessage message) {
            listener.onMessageSelected(message);
            dismiss();
         }

         @Override
         public void onContactItemClick(AddContactItem item) {
            listener.onContactSelected(item);
            dismiss();
         }
      });
      layoutManager = new LinearLayoutManager(getContext());
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(adapter);
   }

   /**
    * Receives either the chosen contact or the message entry. It is called before the dialog
    * dismisses itself.
    */
   public interface AddContactListener {
      void onContactSelected(AddContactItem addContactItem);
      void onMessageSelected(SendContactMessage message);
   }

}
