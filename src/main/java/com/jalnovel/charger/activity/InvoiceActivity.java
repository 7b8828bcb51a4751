/*
 * Lists the user's invoices and opens either a detail screen or the invoice creation screen. The
 * list is fetched from the server into an InvoiceAdapter, and an empty-state label is shown when
 * nothing comes back. An item click passes the chosen Invoice to InvoiceDetailActivity as a
 * Serializable extra. A new invoice returned by CreateInvoiceActivity under CREATE_INVOICE is
 * prepended locally instead of reloading the list.
 */
package com.jalnovel.charger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Invoice;
import com.jalnovel.charger.common.Preferences;
import com.jalnovel.charger.rest.HttpClientUtil;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class InvoiceActivity extends CustomAppCompatActivity {

    InvoiceAdapter adapter;

    /**
     * Request code that ties onActivityResult back to the create-invoice launch.
     */
    private static final int CREATE_INVOICE = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        setActionBarTitle(R.string.title_activity_invoice);
        final TextView empty = (TextView) findViewById(R.id.empty);
        ListView invoiceList = (ListView) findViewById(R.id.invoiceList);
        final List<Invoice> list = new ArrayList<>();
        // The adapter holds this same list object, so items added in the callback are already in
        // the adapter; the notify call below is what makes the ListView redraw.
        adapter = new InvoiceAdapter(list);
        HttpClientUtil.getInvoiceList(this, new Preferences(this).phone, new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray data) throws Exception {
                if (data != null) {
                    // Reads only the first element's "dataList" array and converts each entry with
                    // Invoice.convert, keeping the server's order.
                    JSONArray dataList = data.getJSONObject(0).getJSONArray("dataList");
                    for (int i = 0; i < dataList.length(); i++) {
                        list.add(Invoice.convert(dataList.getJSONObject(i)));
                    }
                }
                // A null response also ends up here with an empty list, so the empty-state label
                // shows for failures as well as for no invoices.
                if (list.size() == 0) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    adapter.list = list;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        invoiceList.setAdapter(adapter);
        invoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(InvoiceActivity.this, InvoiceDetailActivity.class);
                i.putExtra("invoice", adapter.getItem(position));
                startActivity(i);
            }
        });
        Button btnCreate = (Button) findViewById(R.id.btnCreateInvoice);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(InvoiceActivity.this, CreateInvoiceActivity.class);
                startActivityForResult(i, CREATE_INVOICE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling creation returns a result other than RESULT_OK, so nothing is added.
        if (requestCode == CREATE_INVOICE && resultCode == RESULT_OK) {
            Invoice invoice = (Invoice) data.getSerializableExtra("invoice");
            adapter.addInvoice(invoice);
            // Hides the empty label in case this is the first invoice shown.
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
    }

    class InvoiceAdapter extends BaseAdapter {

        List<Invoice> list;
        LayoutInflater inflater;

        public InvoiceAdapter(List<Invoice> list) {
            this.list = list;
            inflater = LayoutInflater.from(InvoiceActivity.this);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Invoice getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; ids shift whenever addInvoice inserts at the top.
            return position;
        }

        public void addInvoice(Invoice invoice) {
            // Inserts at index 0 so the newest invoice appears first.
            list.add(0, invoice);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Invoice invoice = list.get(position);
            // Reuses a recycled row when there is one; the views are still looked up on every
            // call, since no holder is kept.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.invoice_item, null);
            }
            TextView invoiceTime = (TextView) convertView.findViewById(R.id.invoiceTime);
            TextView invoiceAmount = (TextView) convertView.findViewById(R.id.invoiceAmount);
            TextView tvDeliverStatus = (TextView) convertView.findViewById(R.id.tvDeliverStatus);
            invoiceTime.setText(invoice.time);
            invoiceAmount.setText(invoice.money);
            tvDeliverStatus.setText(invoice.invoiceStatus);
            return convertView;
        }
    }
}
