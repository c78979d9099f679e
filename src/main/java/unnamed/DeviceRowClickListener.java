/*
 * Click handling for one device row of the hotspot list, where the action number picks one of
 * three dialogs for the row's client address. Action 0 edits the device's daily query limit,
 * action 1 edits its display name, and any other action shows its query history. The first two
 * read current values from the main screen's BlockPolicy and pass the field and device to a
 * HotspotDialogClickListener for the confirm button. Every path needs the owning adapter's
 * listener to be an ActivityRef to the main screen.
 */
package unnamed;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

public final class DeviceRowClickListener implements View.OnClickListener {
    public final int action;
    public final MultiViewAdapter owner;
    public final ClientEntry entry;

    /**
     * Parameters come in a different order (adapter, device, action) from the fields.
     */
    public DeviceRowClickListener(MultiViewAdapter adapter, ClientEntry device, int action) {
        this.action = action;
        this.owner = adapter;
        this.entry = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ClientEntry device = this.entry;
        switch (this.action) {
            case 0: {
                String deviceId = device.address;
                // A null listener means no screen is attached, so the click does nothing.
                ActivityRef activityRef = (ActivityRef) this.owner.listener;
                if (activityRef != null) {
                    MainActivity activity = activityRef.activity;
                    EditText editText = new EditText(activity);
                    // A number field, which limits the input to digits.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // An address with no saved limit reads as 0, the value the hint calls no
                    // limit.
                    Integer num = (Integer) activity.blockPolicy.deviceLimits.get(deviceId);
                    int limit = num != null ? num : 0;
                    // Only a positive limit prefills the field, so a limit of 500 shows "500",
                    // while 0 leaves it empty with the hint visible.
                    if (limit > 0) {
                        editText.setText(String.valueOf(limit));
                    }
                    editText.setHint(R.string.hint_daily_query_limit_0_no);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.dialog_set_limit_for, deviceId));
                    builder.setView(editText);
                    // The argument order (activity, editText, device) selects the limit
                    // constructor; the rename dialog passes (activity, device, editText) instead.
                    builder.setPositiveButton(R.string.proxy_sub_add_confirm, new HotspotDialogClickListener(activity, editText, device));
                    builder.setNegativeButton(R.string.btn_cancel, null);
                    builder.show();
                }
                break;
            }
            case 1: {
                String deviceId = device.address;
                ActivityRef activityRef = (ActivityRef) this.owner.listener;
                if (activityRef != null) {
                    MainActivity activity = activityRef.activity;
                    EditText editText = new EditText(activity);
                    String name = (String) activity.blockPolicy.names.get(deviceId);
                    // With no saved name the field stays empty and shows the hint.
                    if (name != null) {
                        editText.setText(name);
                    }
                    editText.setHint(R.string.hint_device_name_e_g_kid);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.dialog_rename_device, deviceId));
                    builder.setView(editText);
                    builder.setPositiveButton(R.string.proxy_sub_add_confirm, new HotspotDialogClickListener(activity, device, editText));
                    builder.setNegativeButton(R.string.btn_cancel, null);
                    builder.show();
                }
                break;
            }
            default: {
                ActivityRef activityRef = (ActivityRef) this.owner.listener;
                if (activityRef != null) {
                    MainActivity activity = activityRef.activity;
                    View content = LayoutInflater.from(activity).inflate(R.layout.dialog_device_history, null);
                    RecyclerView recyclerView = content.findViewById(R.id.rv_device_history);
                    recyclerView.setLayoutManager(new LinearLayoutManager(activity));
                    // Kind 2 is the history list layout, created empty here.
                    MultiViewAdapter adapter = new MultiViewAdapter(2);
                    recyclerView.setAdapter(adapter);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.hotspot_device_history_title) + " - " + device.address);
                    builder.setView(content);
                    builder.setPositiveButton(R.string.coexist_guide_close, null);
                    builder.create().show();
                    // The dialog is already showing with an empty list; the history is loaded off
                    // the UI thread by BackgroundTask2 kind 2, which is handed this adapter to
                    // fill.
                    activity.executor.execute(new BackgroundTask2(activity, device, adapter, 2));
                    break;
                }
                break;
            }
        }
    }
}
