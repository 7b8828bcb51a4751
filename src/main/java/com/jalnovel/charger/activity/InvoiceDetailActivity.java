/*
 * Shows every stored field of one Invoice in read-only text views. The Invoice comes from the
 * "invoice" extra that InvoiceActivity sets when a list item is clicked. Nothing is fetched, so
 * the screen shows exactly what that object held when it was passed in, including entries built
 * locally by CreateInvoiceActivity.
 */
package com.jalnovel.charger.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnovel.charger.R;
import com.jalnovel.charger.common.Invoice;
import com.jalnovel.charger.widget.activity.CustomAppCompatActivity;

public class InvoiceDetailActivity extends CustomAppCompatActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_detail);
        setActionBarTitle(R.string.title_activity_invoice_detail);
        // Expects the "invoice" extra to be present; the code goes on to read its fields without
        // checking for null.
        Invoice invoice = (Invoice) getIntent().getSerializableExtra("invoice");
        TextView tvTime = (TextView) findViewById(R.id.tvInvoiceTime);
        tvTime.setText(invoice.time);
        TextView invoiceStatus = (TextView) findViewById(R.id.tvInvoiceStatus);
        invoiceStatus.setText(invoice.invoiceStatus);
        TextView invoiceAmount = (TextView) findViewById(R.id.tvInvoiceAmount);
        invoiceAmount.setText(invoice.money);
        TextView tvInvoiceTitle = (TextView) findViewById(R.id.tvInvoiceTitle);
        tvInvoiceTitle.setText(invoice.title);
        TextView tvInvoiceContent = (TextView) findViewById(R.id.tvInvoiceContent);
        tvInvoiceContent.setText(invoice.content);
        TextView tvDeliverCompany = (TextView) findViewById(R.id.tvDeliverCompany);
        // Invoices built by CreateInvoiceActivity never set deliverCompany or deliverItemNumber,
        // so for those entries these two views show whatever Invoice leaves in them by default.
        tvDeliverCompany.setText(invoice.deliverCompany);
        TextView tvDeliverNumber = (TextView) findViewById(R.id.tvDeliverNumber);
        tvDeliverNumber.setText(invoice.deliverItemNumber);
        TextView tvDeliverFee = (TextView) findViewById(R.id.tvDeliverFee);
        tvDeliverFee.setText(invoice.deliverFee);
        TextView tvContactName = (TextView) findViewById(R.id.tvContactName);
        tvContactName.setText(invoice.contactName);
        TextView tvContactPhone = (TextView) findViewById(R.id.tvContactPhone);
        tvContactPhone.setText(invoice.contactPhone);
        TextView tvContactAddress = (TextView) findViewById(R.id.tvContactAddress);
        tvContactAddress.setText(invoice.address);
    }

}
