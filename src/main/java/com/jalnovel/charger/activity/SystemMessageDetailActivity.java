/*
 * Displays the title and content of one system message that the list screen passes in as the
 * serializable "message" intent extra.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.SystemMessage;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

public class SystemMessageDetailActivity extends CustomAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message_detail);
        setActionBarTitle(R.string.title_activity_system_message_detail);

        // The list screen always sets this extra before starting the activity, and the next lines
        // read its fields directly, so the activity relies on it being present.
        SystemMessage message = (SystemMessage) getIntent().getSerializableExtra("message");

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        TextView tvContent = (TextView) findViewById(R.id.tvContent);

        tvTitle.setText(message.title);
        tvContent.setText(message.content);
    }
}
