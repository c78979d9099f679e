package com.dorsaza.dns.psbdx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionDialogListener;
import unnamed.BaseActivity;
import unnamed.BlocklistManager;
import unnamed.ButtonClickListener;
import unnamed.EditSet;
import unnamed.FilterSource;
import unnamed.ListDetailClickListener;
import unnamed.ListEntry;
import unnamed.PageLoadTask;

/**
 * One remote blocklist: its rules page by page, with the user's edits (added and removed lines,
 * saved beside the list as .txt.edits) applied. Rules can be added, edited and deleted, all edits
 * undone, and the list renamed or pointed at another URL. Opened with the list's name and URL.
 */
public final class ListDetailActivity extends BaseActivity {
    public static final String EXTRA_NAME = "list_name";
    public static final String EXTRA_URL = "list_url";

    public String listName;
    public String listUrl;
    public TextView titleView;
    public TextView urlView;
    /** The list's edits as saved; the dialogs change it and queue TaskRunnable 18 to save it. */
    public EditSet ruleSet = new EditSet(14);
    public boolean pendingApply;
    /** One worker, so page loads, saves and renames run in the order queued. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean loadingInProgress;
    /** Bumped by resetList, so pages of an older load are dropped. */
    public int generation;
    public final ArrayList rules = new ArrayList();
    public RecyclerView.Adapter ruleAdapter;
    public int pageOffset;
    public boolean hasMore;
    public View moreButton;
    public View emptyView;

    /** Opens the screen for a remote source. */
    public static void open(Context context, FilterSource source) {
        Intent intent = new Intent(context, ListDetailActivity.class);
        intent.putExtra(EXTRA_NAME, source.name);
        intent.putExtra(EXTRA_URL, source.url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_detail);
        Intent intent = getIntent();
        listName = intent.getStringExtra(EXTRA_NAME);
        listUrl = intent.getStringExtra(EXTRA_URL);
        if (listUrl == null) {
            finish();
            return;
        }
        if (listName == null) {
            listName = listUrl;
        }
        titleView = findViewById(R.id.tv_list_title);
        urlView = findViewById(R.id.tv_list_url);
        titleView.setText(listName);
        moreButton = findViewById(R.id.btn_list_more);
        emptyView = findViewById(R.id.tv_list_empty);
        findViewById(R.id.btn_list_back).setOnClickListener(new ListDetailClickListener(this, 0));
        findViewById(R.id.btn_list_edit).setOnClickListener(new ListDetailClickListener(this, 1));
        moreButton.setOnClickListener(new ListDetailClickListener(this, 2));
        findViewById(R.id.btn_list_add).setOnClickListener(new ListDetailClickListener(this, 3));
        findViewById(R.id.btn_list_undo).setOnClickListener(new ListDetailClickListener(this, 4));
        RecyclerView list = findViewById(R.id.rv_list_rules);
        list.setLayoutManager(new LinearLayoutManager(this));
        ruleAdapter = new EntryAdapter(this);
        list.setAdapter(ruleAdapter);
        resetList(this);
    }

    @Override
    protected void onDestroy() {
        // Queued saves still run; their result task schedules the rebuild.
        executor.shutdown();
        super.onDestroy();
    }

    /** Reads the saved edits again and shows the list from its first page. */
    public static void resetList(ListDetailActivity activity) {
        activity.generation++;
        activity.loadingInProgress = false;
        activity.pageOffset = 0;
        activity.hasMore = false;
        int count = activity.rules.size();
        activity.rules.clear();
        if (activity.ruleAdapter != null && count > 0) {
            activity.ruleAdapter.notifyItemRangeRemoved(0, count);
        }
        if (activity.urlView != null) {
            activity.urlView.setText(activity.listUrl);
        }
        try {
            activity.ruleSet = BlocklistManager.getInstance(activity).readEdits(activity.listUrl);
        } catch (IOException e) {
            activity.ruleSet = new EditSet(14);
        }
        activity.loadPage();
    }

    /** Loads the next page off the main thread; TaskRunnable 19 appends it. */
    public void loadPage() {
        if (loadingInProgress || executor.isShutdown()) {
            return;
        }
        loadingInProgress = true;
        executor.execute(new PageLoadTask(this, generation));
    }

    /** The add (entry null) or edit dialog of one rule; saving goes to ActionDialogListener 1. */
    public static void showRuleDialog(ListDetailActivity activity, ListEntry entry) {
        int padding = (int) (20.0f * activity.getResources().getDisplayMetrics().density);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(activity);
        frame.setPadding(padding, padding / 2, padding, 0);
        EditText input = new EditText(activity);
        input.setId(R.id.et_list_rule);
        input.setSingleLine(true);
        input.setHint(R.string.list_detail_rule_hint);
        if (entry != null) {
            input.setText(entry.text);
            input.setSelection(input.getText().length());
        }
        frame.addView(input);
        new AlertDialog.Builder(activity)
                .setTitle(entry == null ? R.string.list_detail_add_rule : R.string.list_detail_edit)
                .setView(frame)
                .setPositiveButton(R.string.rule_edit_save, new ActionDialogListener(activity, input, entry, 1))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** Rows of the rule list; a tap offers edit and delete (ButtonClickListener 4). */
    static final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final ListDetailActivity activity;

        EntryAdapter(ListDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int pad = (int) (12.0f * parent.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(14.0f);
            row.setTextColor(parent.getContext().getColor(R.color.text_primary));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListEntry entry = (ListEntry) activity.rules.get(position);
            ((TextView) holder.itemView).setText(entry.text);
            holder.itemView.setOnClickListener(new ButtonClickListener(activity, 4, entry));
        }

        @Override
        public int getItemCount() {
            return activity.rules.size();
        }
    }
}
