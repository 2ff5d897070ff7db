/*
 * Shows the support tickets stored in the local database as a list and sends the user on from
 * there. Tapping a ticket opens AnswerActivity with that ticket's identifier, the ask button opens
 * NewQuestionActivity, and Back returns to MoreActivity. The tickets are read from DBHelper once,
 * in onCreate, so a ticket added while this screen sits in the back stack shows up only when it is
 * created again. Analytics sessions open in onStart and close in onStop.
 */
package com.soldaria.yogacom.pro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.TrackedListActivity;
import com.soldaria.yogacom.pro.adapters.TicketAdapter;
import com.soldaria.yogacom.pro.beans.Ticket;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.util.List;

public class LiveSupportActivity extends TrackedListActivity {
	
	private TicketAdapter mTicketAdapter;
	private List<Ticket> mTickets;
	private DBHelper dbHelper;
	private Button mAskBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_support);
		
		//UI
		mAskBtn = (Button) findViewById(R.id.askBtn);
		
		//init
		dbHelper = DBHelper.getInstance(LiveSupportActivity.this);
		mTickets = dbHelper.getAllTickets();
		
		mTicketAdapter = new TicketAdapter(LiveSupportActivity.this);
		// Copies each ticket into the adapter in the order the database returned them; an empty
		// result leaves the list empty.
		for(Ticket ticket : mTickets)
			mTicketAdapter.addItem(ticket);
		mTicketAdapter.notifyDataSetChanged();
		setListAdapter(mTicketAdapter);
		// A null divider with zero height removes the separator lines between rows.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used directly as the adapter index, because the items
				// were added in list order and no header view is added.
				Ticket ticket = mTicketAdapter.getItem(position);

				Intent answerIntent = new Intent(LiveSupportActivity.this, AnswerActivity.class);
				answerIntent.putExtra("ticket_id", ticket.getIdentifier());
				startActivity(answerIntent);
			}
		});
		
		mAskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LiveSupportActivity.this, NewQuestionActivity.class));
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the default finish does not run. CLEAR_TOP reuses
		// an existing MoreActivity in the task and removes the screens above it, including this
		// one, instead of stacking a new copy.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent backIntent = new Intent(LiveSupportActivity.this, MoreActivity.class);
			backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(backIntent);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
