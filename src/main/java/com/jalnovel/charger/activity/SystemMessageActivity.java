/*
 * Shows a pull-to-refresh list of system messages fetched through the application object, and
 * opens a detail screen for the tapped message. onCreate registers the refresh and click
 * listeners, then calls loadMessages for the first load. Every load, whether from onCreate or a
 * pull, replaces the adapter with a new one built from the callback's list and then ends the
 * refresh indicator. The tapped message goes to SystemMessageDetailActivity as the serializable
 * "message" extra.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.charger.ChargeApplication;
import com.jalnovel.charger.R;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;
import com.jalnovel.charger.widget.pulltorefresh.PullToRefreshBase;
import com.jalnovel.charger.widget.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class SystemMessageActivity extends CustomAppCompatActivity {

    PullToRefreshListView pullToRefreshView;
    ChargeApplication app;
    SystemMessageAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        setActionBarTitle(R.string.title_activity_system_message);
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull triggers the same load as the first display, so both paths share one
                // callback.
                loadMessages();
            }
        });

        pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(SystemMessageActivity.this, SystemMessageDetailActivity.class);
                // The click position is shifted down by one before indexing the adapter, so
                // position 1 selects the first message and position 0 is not a message row.
                i.putExtra("message", adapter.getItem(position - 1));
                startActivity(i);
            }
        });


        // app must be set before loadMessages runs, because loadMessages calls through it.
        app = (ChargeApplication) getApplication();
        loadMessages();
    }

    private void loadMessages() {
        app.loadSystemMessage(this, new ChargeApplication.SystemMessageListResponse() {
            @Override
            public void onData(List<SystemMessage> data, int newMessageCount) {
                // Each response builds a fresh adapter around the returned list instead of
                // updating the old one, so the rows always match the latest data.
                adapter = new SystemMessageAdapter(data);
                pullToRefreshView.setAdapter(adapter);
                // Called on every response so the pull indicator stops after a manual refresh.
                pullToRefreshView.onRefreshComplete();
            }
        });
    }

    /**
     * Wraps the list it is given as it stands, without copying it, so getCount and getItem read
     * that list directly.
     */
    class SystemMessageAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<SystemMessage> list;

        public SystemMessageAdapter(List<SystemMessage> list) {
            this.list = list;
            inflater = LayoutInflater.from(SystemMessageActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public SystemMessage getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view, but the two text views are
            // looked up again on every call.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.system_message_list_item, null);
            }

            SystemMessage item = list.get(position);

            TextView timeView = (TextView) convertView.findViewById(R.id.messageTime);
            TextView titleView = (TextView) convertView.findViewById(R.id.messageTitle);

            timeView.setText(item.time);
            titleView.setText(item.title);
            return convertView;
        }
    }

}
