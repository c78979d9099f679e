/*
 * Shows the saved proxy subscriptions from SubscriptionStore and lets the user add more. onCreate
 * wires the back and add buttons to onClick, then refreshSubscriptions inflates one row per stored
 * subscription. Each row's delete, v2rayNG and copy buttons get a SubscriptionActionListener
 * carrying the subscription and the kind 0, 1 or 2. showAddDialog builds the form in code and
 * hands both fields and the dialog to ClickHandler.
 */
package com.dorsaza.dns.psbdx.ui;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ProxySubscription;
import unnamed.SubscriptionStore;
import unnamed.SubscriptionActionListener;

/**
 * Proxy subscriptions: https links that the user keeps here to hand to a proxy app. The app never
 * fetches them; a row opens the link in v2rayNG, copies it or deletes it.
 */
public class VpnServersActivity extends BaseActivity implements View.OnClickListener {
    public SubscriptionStore subscriptionStore;
    public LinearLayout listView;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_servers);
        subscriptionStore = new SubscriptionStore(this);
        listView = findViewById(R.id.ll_subscriptions);
        emptyView = findViewById(R.id.tv_subscriptions_empty);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_add_subscription).setOnClickListener(this);
        refreshSubscriptions();
    }

    @Override
    public void onClick(View view) {
        // Only the back and add buttons are registered, so every other id here is the add button.
        if (view.getId() == R.id.btn_back) {
            finish();
        } else {
            showAddDialog();
        }
    }

    /** Rebuilds the rows from the store. */
    public void refreshSubscriptions() {
        // Clearing first lets this method run again without duplicating rows.
        listView.removeAllViews();
        ArrayList<ProxySubscription> subscriptions = subscriptionStore.load();
        emptyView.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ProxySubscription subscription : subscriptions) {
            // Passing the list as parent with attachToRoot false applies its layout params;
            // addView below attaches the row.
            View row = inflater.inflate(R.layout.item_proxy_subscription, listView, false);
            ((TextView) row.findViewById(R.id.tv_sub_name)).setText(subscription.name);
            ((TextView) row.findViewById(R.id.tv_sub_url)).setText(subscription.url);
            row.findViewById(R.id.btn_sub_delete).setOnClickListener(new SubscriptionActionListener(this, subscription, 0));
            row.findViewById(R.id.btn_sub_v2rayng).setOnClickListener(new SubscriptionActionListener(this, subscription, 1));
            row.findViewById(R.id.btn_sub_copy).setOnClickListener(new SubscriptionActionListener(this, subscription, 2));
            listView.addView(row);
        }
    }

    /** Asks for a name and an https link; the save button (ClickHandler) closes it only when saved. */
    public void showAddDialog() {
        // A 20 dp side padding and half that on top: at density 3 that is 60 px and 30 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText nameInput = new EditText(this);
        // The fields get fixed resource ids, so a lookup by id finds them in the form.
        nameInput.setId(R.id.et_sub_name);
        nameInput.setHint(R.string.proxy_sub_name_hint);
        nameInput.setSingleLine(true);
        form.addView(nameInput);
        EditText urlInput = new EditText(this);
        urlInput.setId(R.id.et_sub_url);
        urlInput.setHint(R.string.proxy_sub_url_hint);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setSingleLine(true);
        form.addView(urlInput);
        // The positive button gets a null listener here. Its real handler is attached after show.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.proxy_sub_add)
                .setView(form)
                .setPositiveButton(R.string.proxy_sub_add_confirm, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        // getButton returns the button only after show. Replacing its click listener drops the
        // default close-on-click, so ClickHandler decides whether the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickHandler(this, urlInput, nameInput, dialog));
    }
}
