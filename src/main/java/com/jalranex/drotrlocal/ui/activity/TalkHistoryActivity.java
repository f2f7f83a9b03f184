/*
 * Shows the talk history in a vertical RecyclerView fed by TalkHistoryAdapter and tints the action
 * bar. On each resume it shows either the list or an empty-state text, depending on whether the
 * adapter has items.
 */
package com.jalranex.drotrlocal.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.adapter.TalkHistoryAdapter;

public class TalkHistoryActivity extends AppCompatActivity {

    private TextView emptyText;
    private RecyclerView historyRecycler;
    private TalkHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_history_meetup);
        emptyText = (TextView) findViewById(R.id.talk_history_empty_text);
        historyRecycler = (RecyclerView) findViewById(R.id.history_recycler);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TalkHistoryAdapter(this);
        historyRecycler.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar may be absent under a no-action-bar theme, hence the null check
            // before tinting.
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.colorPresItemSel)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume rather than once in onCreate, so returning to the screen
        // re-evaluates whether the list or the empty text is shown.
        if (adapter.getItemCount() == 0) {
            historyRecycler.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            historyRecycler.setVisibility(View.VISIBLE);
        }

    }
}
