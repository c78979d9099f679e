/*
 * Acts as a dialog button listener whose behaviour is chosen by the action code. The codes copy
 * text to the clipboard, add or edit a rule in a list's edit set, validate a list's name and https
 * URL before an update task, and validate a new list before a background task. They also sync the
 * trusted-app set with the picker's checks, or, for any other code, build and show a step-by-step
 * tour. The meaning of target, payload and extra depends on the action and on which constructor
 * filled them. Work that changes stored data is handed to an activity's executor instead of
 * running in the click.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.TrustedListActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final Object extra;
    public final Object target;
    /**
     * 0 clipboard, 1 rule add or edit, 2 list edit, 3 new list, 4 trusted apps; any other value
     * shows the tour.
     */
    public final int action;
    public final Object payload;

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        switch (action) {
            case 0: {
                ClipboardManager cm = (ClipboardManager) ((MainActivity) target).getSystemService(Context.CLIPBOARD_SERVICE);
                // payload becomes the clip label and extra the copied text; when no clipboard
                // service is returned, nothing happens.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText((String) payload, (String) extra));
                break;
            }
            case 1: {
                EditText input = (EditText) target;
                ListEntry existing = (ListEntry) payload;
                ListDetailActivity act = (ListDetailActivity) extra;
                String value = input.getText().toString();
                EditSet ruleSet = act.ruleSet;
                // A null entry means a new rule; otherwise the entry's text is being replaced.
                if (existing == null) {
                    String norm = EditSet.normalize(value);
                    if (norm.isEmpty()) {
                        Toast.makeText(act, R.string.rule_edit_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The added and removed sets cancel out: a value already in removed is dropped
                    // from it instead of being recorded in added.
                    if (!ruleSet.removed.remove(norm)) ruleSet.added.add(norm);
                } else {
                    String fromText = existing.text;
                    Set<String> added = ruleSet.added;
                    Set<String> removed = ruleSet.removed;
                    // The new value is checked before either set changes, so a rejected edit
                    // leaves both sets as they were.
                    if (EditSet.normalize(value).isEmpty()) {
                        Toast.makeText(act, R.string.rule_edit_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An edit that normalizes to the same string leaves the sets alone but still
                    // schedules the apply below. Example: if "a" is only in added and is edited to
                    // "b", "a" leaves added without entering removed, and "b" enters added.
                    if (!EditSet.normalize(fromText).equals(EditSet.normalize(value))) {
                        String oldNorm = EditSet.normalize(fromText);
                        // The old value is dropped the same way as a delete: taken out of added if
                        // it is there, otherwise recorded in removed.
                        if (!oldNorm.isEmpty() && !added.remove(oldNorm)) removed.add(oldNorm);
                        String newNorm = EditSet.normalize(value);
                        if (newNorm.isEmpty()) {
                            Toast.makeText(act, R.string.rule_edit_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!removed.remove(newNorm)) added.add(newNorm);
                    }
                }
                EditSet rules = act.ruleSet;
                // pendingApply is set on the click thread before task 18 is queued with the edit
                // set.
                act.pendingApply = true;
                act.executor.execute(new TaskRunnable(act, 18, rules));
                break;
            }
            case 2: {
                ListDetailActivity act = (ListDetailActivity) extra;
                String name = ((EditText) target).getText().toString().trim();
                String url = ((EditText) payload).getText().toString().trim();
                if (name.isEmpty() || !url.regionMatches(true, 0, "https://", 0, 8) || url.length() <= 8) {
                    Toast.makeText(act, R.string.list_detail_invalid, Toast.LENGTH_LONG).show();
                    return;
                }
                // The activity's current listUrl goes along as the identifier next to the new name
                // and URL.
                String id = act.listUrl;
                act.executor.execute(new ActionTask(act, id, name, url, 2));
                break;
            }
            case 3: {
                MainActivity act = (MainActivity) target;
                String name = ((EditText) payload).getText().toString().trim();
                String url = ((EditText) extra).getText().toString().trim();
                // Like the list screen's edit dialog (case 2), only an https:// URL with more after
                // the scheme is accepted.
                if (name.isEmpty() || !url.regionMatches(true, 0, "https://", 0, 8) || url.length() <= 8) {
                    Toast.makeText(act, R.string.toast_name_and_url_are_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The task receives this listener itself, not the activity.
                act.executor.execute(new BackgroundTask2(this, name, url, 1));
                break;
            }
            case 4: {
                TrustedAppPicker icons = (TrustedAppPicker) target;
                TrustedListActivity act = (TrustedListActivity) extra;
                // A copy of the picker's checked packages is taken, so both passes below compare
                // against one fixed snapshot.
                HashSet<String> before = new HashSet<>(icons.checked);
                for (String pkg : before) {
                    AllowListStore store = act.store;
                    ConcurrentHashMap.KeySetView trusted = store.allowedApps;
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        trusted.add(pkg.trim());
                        // The store is saved after each single add, so n checked packages cause n
                        // saves, and blank entries are skipped.
                        store.save("trusted_apps_json", trusted);
                    }
                }
                // Each package in payload that is no longer checked is taken out of the trusted
                // set and saved.
                for (String pkg : (HashSet<String>) payload) {
                    if (!before.contains(pkg)) {
                        AllowListStore store = act.store;
                        ConcurrentHashMap.KeySetView trusted = store.allowedApps;
                        if (pkg == null) {
                            continue;
                        }
                        trusted.remove(pkg);
                        store.save("trusted_apps_json", trusted);
                    }
                }
                // The list is refreshed once, after both the add and the remove pass.
                act.refreshApps();
                break;
            }
            default: {
                Activity activity = (Activity) target;
                SharedPreferences prefs = (SharedPreferences) payload;
                ExecutorService executor = (ExecutorService) extra;
                LayoutInflater inflater = LayoutInflater.from(activity);
                View content = inflater.inflate(R.layout.dialog_tour, null);
                TextView stepView = (TextView) content.findViewById(R.id.tv_tour_step);
                TextView titleView = (TextView) content.findViewById(R.id.tv_tour_title);
                TextView bodyView = (TextView) content.findViewById(R.id.tv_tour_body);
                Button actionButton = (Button) content.findViewById(R.id.btn_tour_action);
                Button back = (Button) content.findViewById(R.id.btn_tour_back);
                Button next = (Button) content.findViewById(R.id.btn_tour_next);
                Button skip = (Button) content.findViewById(R.id.btn_tour_skip);
                String[] titles = activity.getResources().getStringArray(R.array.tour_titles);
                String[] bodies = activity.getResources().getStringArray(R.array.tour_bodies);
                String[] actions = activity.getResources().getStringArray(R.array.tour_actions);
                // The number of steps comes from the titles array alone.
                final int stepCount = titles.length;
                // A one-element array lets the renderer and all button listeners read and change
                // the same current step.
                final int[] step = {0};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(content);
                // The dialog is built before the listeners so that each of them can be handed it.
                AlertDialog dialog = builder.create();
                WizardStepUpdater render = new WizardStepUpdater(step, stepView, activity, stepCount, titleView, titles, bodyView, bodies, actionButton, actions, back, next);
                actionButton.setOnClickListener(new TourActionListener(step, activity, prefs, executor, actionButton, dialog));
                back.setOnClickListener(new IndexedClickListener(step, render, 3, false));
                next.setOnClickListener(new TourNextListener(step, stepCount, dialog, render));
                skip.setOnClickListener(new ClickListener(5, dialog));
                // Draws step 0 before the dialog first appears.
                render.run();
                dialog.show();
                break;
            }
        }
    }

    public ActionDialogListener(Activity activity, Object payload, Object extra, int action) {
        // target is the activity here, which suits actions 0 and 3 and the tour; the other
        // constructor puts the activity in extra, as actions 1, 2 and 4 expect.
        this.action = action; this.target = activity; this.payload = payload; this.extra = extra;
    }

    public ActionDialogListener(BaseActivity activity, Object target, Object payload, int action) {
        this.action = action;
        this.extra = activity;
        this.target = target;
        this.payload = payload;
    }
}
