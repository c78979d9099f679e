/*
 * One click listener serves the list-detail screen's buttons, and the action code chosen at
 * construction picks the behavior. Code 0 closes the screen, 3 calls showRuleDialog with null, and
 * 2 reloads the page. Code 1 shows a dialog to edit the list's name and URL. Any other code offers
 * to undo pending rule edits.
 */
package unnamed;

import androidx.appcompat.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ListDetailActivity;


public final class ListDetailClickListener implements View.OnClickListener {
        public final int action;
        public final ListDetailActivity activity;

        public ListDetailClickListener(ListDetailActivity activity, int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            switch (this.action) {
                case 0:
                    this.activity.finish();
                    return;

                case 3:
                    ListDetailActivity.showRuleDialog(this.activity, null);
                    return;

                case 2:
                    this.activity.loadPage();
                    return;

                case 1:
                    // The padding is 20 dp converted to pixels. For example, density 2.0 gives 40
                    // px at the sides and 20 px at the top.
                    int padding = (int) (20.0f * this.activity.getResources().getDisplayMetrics().density);
                    LinearLayout root = new LinearLayout(this.activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(padding, padding / 2, padding, 0);
                    final EditText inputName = new EditText(this.activity);
                    inputName.setId(R.id.et_list_name);
                    inputName.setHint(R.string.list_detail_name_hint);
                    // Both fields start with the activity's current listName and listUrl.
                    inputName.setText(this.activity.listName);
                    root.addView(inputName);
                    final EditText inputUrl = new EditText(this.activity);
                    inputUrl.setId(R.id.et_list_url);
                    inputUrl.setHint(R.string.list_detail_url_hint);
                    inputUrl.setText(this.activity.listUrl);
                    inputUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    root.addView(inputUrl);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
                    alertDialogBuilder.setTitle(R.string.list_detail_edit_list);
                    alertDialogBuilder.setView(root);
                    // The save button passes both EditText views to ActionDialogListener with code
                    // 2. Cancel has no listener and only closes the dialog.
                    alertDialogBuilder.setPositiveButton(R.string.rule_edit_save, new ActionDialogListener(this.activity,
                            inputName, inputUrl, 2));
                    alertDialogBuilder.setNegativeButton(R.string.btn_cancel, null);
                    alertDialogBuilder.show();
                    return;

                default:
                    EditSet editSet = this.activity.ruleSet;
                    // With no added or removed rules there is nothing to undo, so only a short
                    // toast shows. Otherwise a confirmation dialog runs ConfirmClickListener with
                    // code 1 when confirmed.
                    if (editSet.removed.isEmpty()
                            && editSet.added.isEmpty()) {
                        Toast.makeText(this.activity, R.string.list_detail_nothing_to_undo, Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder undoDialogBuilder = new AlertDialog.Builder(this.activity);
                        undoDialogBuilder.setMessage(R.string.list_detail_undo_confirm);
                        undoDialogBuilder.setPositiveButton(R.string.list_detail_undo_all, new ConfirmClickListener(1, this.activity));
                        undoDialogBuilder.setNegativeButton(R.string.btn_cancel, null);
                        undoDialogBuilder.show();
                    }
                    return;
            }
        }
    }
