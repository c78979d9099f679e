/*
 * Shows a download warning as an overlay card drawn over other apps, and prepares broadcast
 * intents that carry a user's decision. Each button on the card carries the dialog id and a
 * decision code through a ShieldDecisionListener. The shown card is recorded by dialog id in the
 * static activeDialogs map. The static maps, id counter and main-thread handler are shared by
 * every instance of the class.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dorsaza.dns.psbdx.shield.DownloadShieldReceiver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShieldNotifier {

    /**
     * Holds the application context, so the notifier keeps no activity alive.
     */
    public final Context appContext;

    public static final ConcurrentHashMap pendingDecisions = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap activeDialogs = new ConcurrentHashMap<>();

    public static final AtomicInteger nextId = new AtomicInteger(1);

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ShieldNotifier(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public final PendingIntent createActionIntent(int dialogId, int decision) {
        Context ctx = appContext;
        Intent intent = new Intent(ctx, DownloadShieldReceiver.class);
        intent.putExtra("id", dialogId);
        // The decision travels as its ErrorCodes label, both as an extra and inside the action.
        intent.putExtra("decision", ErrorCodes.label(decision));
        // PendingIntents are matched on intent fields such as the action, not on extras, so
        // putting the id and label in the action keeps one dialog's choices from sharing a
        // PendingIntent with another's.
        intent.setAction(
                "com.dorsaza.dns.psbdx.shield.ANSWER." + dialogId + "." + ErrorCodes.label(decision));
        // FLAG_IMMUTABLE stops the receiver from altering the intent; FLAG_UPDATE_CURRENT
        // refreshes the extras of a matching PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code example: dialog 5 with ordinal 2 gives 5 * 3 + 2 = 17.
        return PendingIntent.getBroadcast(ctx,
                dialogId * 3 + ErrorCodes.ordinal(decision), intent, flags);
    }

    public final void showWarningDialog(int dialogId, String url, String appName) {
        Context ctx = appContext;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        ContextThemeWrapper themed = new ContextThemeWrapper(ctx, R.style.Theme_DorsaZa_M3);
        // Sizes are given in dp and multiplied by density; at density 2.0 the 24 dp padding
        // becomes 48 pixels.
        float dp = ctx.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * dp);

        MaterialCardView card = new MaterialCardView(themed);
        card.setRadius(28 * dp);
        card.setCardElevation(6 * dp);
        card.setStrokeWidth(0);
        card.setCardBackgroundColor(ctx.getColor(R.color.bg_surface));
        LinearLayout col = new LinearLayout(themed);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        card.addView(col);

        ImageView iv = new ImageView(themed);
        iv.setImageResource(R.drawable.ic_dialog_warning);
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        col.addView(iv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, pad));

        TextView title = new TextView(themed);
        title.setText(R.string.shield_dl_title);
        title.setTextSize(22f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextColor(ctx.getColor(R.color.text_primary));
        title.setPadding(0, (int) (16 * dp), 0, 0);
        col.addView(title);

        TextView msg = new TextView(themed);
        msg.setText(ctx.getString(R.string.shield_dl_message, url, appName));
        msg.setTextSize(14f);
        msg.setTextColor(ctx.getColor(R.color.text_secondary));
        msg.setPadding(0, (int) (16 * dp), 0, (int) (16 * dp));
        col.addView(msg);

        // Buttons are added top to bottom, labelled by the stop, continue and never strings, with
        // decision codes 2, 1 and 3.
        col.addView(createActionButton(themed, R.attr.materialButtonStyle,
                R.string.shield_dl_stop, dialogId, 2));
        col.addView(createActionButton(themed, R.attr.materialButtonOutlinedStyle,
                R.string.shield_dl_continue, dialogId, 1));
        col.addView(createActionButton(themed, R.attr.borderlessButtonStyle,
                R.string.shield_dl_never, dialogId, 3));

        // TYPE_APPLICATION_OVERLAY is required from Android O onward, while older releases use
        // TYPE_PHONE; either type needs the app to hold permission to draw over other apps.
        int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The card is 92 percent of the screen width, so a 1080-pixel-wide display gives 993
        // pixels after truncation.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.92f),
                WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        wm.addView(card, lp);
        // Recorded only after addView returns, so a failed add leaves no entry.
        activeDialogs.put(dialogId, card);
    }

    public static MaterialButton createActionButton(ContextThemeWrapper themed,
            int attr, int textRes, int dialogId, int decision) {
        // The style attribute passed as the third argument gives each button its filled, outlined
        // or borderless look.
        MaterialButton btn = new MaterialButton(themed, null, attr);
        btn.setText(textRes);
        btn.setOnClickListener(new ShieldDecisionListener(dialogId, decision));
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return btn;
    }
}
