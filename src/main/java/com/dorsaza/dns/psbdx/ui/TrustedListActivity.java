package com.dorsaza.dns.psbdx.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import unnamed.ActionDialogListener;
import unnamed.AllowListStore;
import unnamed.TrustedAppPicker;
import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.DomainListAdapter;
import unnamed.MultiViewAdapter;
import unnamed.TrustedListHolder;

/**
 * Apps and domains that skip filtering and the download shield (AllowListStore's trusted lists):
 * add a domain, remove one, pick apps in a dialog, remove an app.
 */
public class TrustedListActivity extends BaseActivity {
    public AllowListStore store;
    public MultiViewAdapter appsAdapter;
    public DomainListAdapter domainsAdapter;
    public EditText domainInput;
    public View appsEmptyView;
    public View domainsEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trusted_list);
        store = AllowListStore.getInstance(this);
        TrustedListHolder holder = new TrustedListHolder(this);

        domainInput = findViewById(R.id.et_trusted_domain);
        domainsEmptyView = findViewById(R.id.tv_trusted_domains_empty);
        appsEmptyView = findViewById(R.id.tv_trusted_apps_empty);

        RecyclerView domainsList = findViewById(R.id.rv_trusted_domains);
        domainsList.setLayoutManager(new LinearLayoutManager(this));
        domainsAdapter = new DomainListAdapter(1);
        domainsAdapter.tag = holder;
        domainsList.setAdapter(domainsAdapter);

        RecyclerView appsList = findViewById(R.id.rv_trusted_apps);
        appsList.setLayoutManager(new LinearLayoutManager(this));
        appsAdapter = new MultiViewAdapter(getPackageManager());
        appsAdapter.listener = holder;
        appsList.setAdapter(appsAdapter);

        // Action 15 is the dispatcher's add handler: it adds the field's domain.
        findViewById(R.id.btn_add_trusted_domain)
                .setOnClickListener(new ButtonClickListener(this, 15, domainInput));
        findViewById(R.id.btn_pick_trusted_apps).setOnClickListener(v -> showAppPicker());
        findViewById(R.id.btn_trusted_back).setOnClickListener(v -> finish());

        refreshDomains();
        refreshApps();
    }

    public void refreshDomains() {
        ArrayList<String> domains = new ArrayList<>(store.allowedDomains);
        Collections.sort(domains);
        domainsAdapter.items.clear();
        domainsAdapter.items.addAll(domains);
        domainsAdapter.notifyDataSetChanged();
        domainsEmptyView.setVisibility(domains.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void refreshApps() {
        ArrayList<String> apps = new ArrayList<>(store.allowedApps);
        Collections.sort(apps);
        appsAdapter.items.clear();
        appsAdapter.items.addAll(apps);
        appsAdapter.notifyDataSetChanged();
        appsEmptyView.setVisibility(apps.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The installed apps (without this one) by label, the trusted ones checked. Save hands the
     * checked set and the set before to ActionDialogListener 4, which adds and removes the
     * difference.
     */
    public void showAppPicker() {
        PackageManager pm = getPackageManager();
        TreeMap<String, String> byLabel = new TreeMap<>();
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        for (ApplicationInfo info : installed) {
            if (info.packageName.equals(getPackageName())) {
                continue;
            }
            String label = pm.getApplicationLabel(info).toString();
            byLabel.put(label.toLowerCase(Locale.ROOT) + "\u0000" + info.packageName,
                    label + "\n" + info.packageName);
        }
        String[] rows = byLabel.values().toArray(new String[0]);
        String[] packages = new String[rows.length];
        boolean[] checked = new boolean[rows.length];
        HashSet<String> before = new HashSet<>(store.allowedApps);
        for (int i = 0; i < rows.length; i++) {
            packages[i] = rows[i].substring(rows[i].lastIndexOf('\n') + 1);
            checked[i] = before.contains(packages[i]);
        }
        TrustedAppPicker picker = new TrustedAppPicker(packages);
        // Trusted apps that are not installed stay trusted: they are in the checked set already.
        picker.checked.addAll(before);
        new AlertDialog.Builder(this)
                .setTitle(R.string.trusted_apps_header)
                .setMultiChoiceItems(rows, checked, picker)
                .setPositiveButton(R.string.trusted_apps_save,
                        new ActionDialogListener(this, picker, before, 4))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
