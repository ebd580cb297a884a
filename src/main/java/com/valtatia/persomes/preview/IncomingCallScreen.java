/*
 * Builds the incoming call layout in code from fields of the call JSON. It has a top bar with logo
 * and minimize button, a status pill, and a card holding the avatar, name, details and hint. Below
 * sits a row with decline and answer buttons. Clicks only invoke the three callbacks passed in.
 * render clears and rebuilds the whole tree and runs again on every configuration change, so
 * portrait and landscape each get their own sizes.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Full-screen incoming call view. */
final class IncomingCallScreen extends LinearLayout {
    private final JSONObject call;
    private final Runnable answer;
    private final Runnable decline;
    private final Runnable minimize;

    IncomingCallScreen(Context context, JSONObject call, Runnable answer, Runnable decline, Runnable minimize) {
        super(context);
        this.call = call;
        this.answer = answer;
        this.decline = decline;
        this.minimize = minimize;
        render();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, 48 becomes
     * 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle with the given fill and a radius in dp. A 1 dp border is drawn unless
     * stroke is transparent, as it is for the action buttons.
     */
    private GradientDrawable background(int fill, int stroke, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Centered label capped at two lines with an ellipsis; strong switches to the medium
     * sans-serif face.
     */
    private TextView text(String value, int sizeSp, int color, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private void render() {
        // Clearing first makes a second render replace the previous children instead of appending
        // to them.
        removeAllViews();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setOrientation(VERTICAL);
        setPadding(dp(landscape ? 20 : 24), dp(landscape ? 8 : 16), dp(landscape ? 20 : 24), dp(landscape ? 8 : 16));
        setBackgroundColor(0xff102e43);

        LinearLayout top = new LinearLayout(getContext());
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(getContext());
        logo.setImageResource(R.drawable.persomes);
        logo.setContentDescription("PersoMes");
        top.addView(logo, new LayoutParams(dp(36), dp(36)));
        TextView brand = text("Kurum içi görüşme", 17, 0xffdbeaf1, true);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams brandParams = new LayoutParams(0, dp(44), 1);
        brandParams.setMargins(dp(12), 0, 0, 0);
        top.addView(brand, brandParams);
        ImageButton collapse = new ImageButton(getContext());
        collapse.setImageResource(R.drawable.ic_call_minimize);
        collapse.setBackground(background(0xff18394d, 0xff315468, 14));
        collapse.setContentDescription("Arama ekranını küçült");
        collapse.setOnClickListener(view -> minimize.run());
        top.addView(collapse, new LayoutParams(dp(48), dp(48)));
        // The bar is a fixed 48 dp; weight 1 lets the brand text take all the width between logo
        // and button.
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        // localTest overrides the call kind. Otherwise kind "video" picks the video label, and any
        // other value, including a missing one, picks the voice label.
        TextView status = text(call.optBoolean("localTest") ? "●  Arama ekranı testi" : "●  " + ("video".equals(call.optString("kind"))
                ? "Gelen görüntülü arama" : "Gelen sesli arama"), landscape ? 14 : 16, 0xff79e0c3, false);
        status.setBackground(background(0xff1d4356, 0xff4b7383, 14));
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(landscape ? 34 : 48));
        statusParams.setMargins(0, dp(landscape ? 8 : 16), 0, dp(landscape ? 8 : 16));
        addView(status, statusParams);

        LinearLayout card = new LinearLayout(getContext());
        card.setGravity(Gravity.CENTER);
        // In landscape the avatar and identity sit side by side; in portrait they stack.
        card.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(8), dp(16), dp(8));
        card.setBackground(background(0xff173f4d, 0xff4b6c76, 22));
        // Height 0 with weight 1 makes the card fill whatever vertical space the bar, status and
        // actions leave.
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        ImageView avatar = new ImageView(getContext());
        String gender = call.optString("gender");
        // An unknown or missing gender falls back to the neutral avatar.
        avatar.setImageResource("female".equals(gender) ? R.drawable.call_avatar_female
                : ("male".equals(gender) ? R.drawable.call_avatar_male : R.drawable.call_avatar_neutral));
        avatar.setContentDescription("Arayan personel avatarı");
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(avatar, new LayoutParams(dp(landscape ? 68 : 112), dp(landscape ? 68 : 112)));

        LinearLayout identity = new LinearLayout(getContext());
        identity.setOrientation(VERTICAL);
        identity.setGravity(Gravity.CENTER);
        // In landscape the identity column has zero width and weight 1, so it fills the card
        // beside the avatar. In portrait it spans the full width below it.
        LayoutParams identityParams = new LayoutParams(landscape ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, landscape ? 1 : 0);
        identityParams.setMargins(dp(landscape ? 20 : 0), dp(landscape ? 0 : 18), 0, 0);
        card.addView(identity, identityParams);
        // The default name is used only when the key is absent.
        identity.addView(text(call.optString("name", "Personel"), landscape ? 24 : 29, 0xffeff8fb, true),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String title = call.optString("title");
        String department = call.optString("department");
        // Joins with " · " only when both parts are present. Title "A" and department "B" give "A
        // · B", and either one alone is used as it is. When both are empty the subtitle is
        // skipped, since optString returns "" for missing keys.
        String details = (!title.isEmpty() && !department.isEmpty() ? title + " · " : title) + department;
        if (!details.isEmpty()) {
            TextView subtitle = text(details, landscape ? 12 : 14, 0xffa6c1cd, false);
            LayoutParams detailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            detailParams.setMargins(0, dp(8), 0, 0);
            identity.addView(subtitle, detailParams);
        }

        TextView hint = text(call.optBoolean("localTest")
                ? "Cevapla düğmesiyle testi bitirebilirsiniz."
                : "Aramayı cevaplayabilir veya meşgule atabilirsiniz.",
                landscape ? 12 : 14, 0xff9fbdc8, false);
        LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, dp(landscape ? 6 : 16), 0, 0);
        identity.addView(hint, hintParams);

        LinearLayout actions = new LinearLayout(getContext());
        actions.setGravity(Gravity.CENTER);
        LayoutParams actionsParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(landscape ? 64 : 88));
        actionsParams.setMargins(0, dp(landscape ? 8 : 16), 0, 0);
        addView(actions, actionsParams);

        Button reject = button("Meşgule at", R.drawable.ic_call_decline, 0xffc6415d, decline);
        // localTest changes the answer label only; both buttons still run the given callbacks.
        Button accept = button(call.optBoolean("localTest") ? "Testi bitir" : "Cevapla", R.drawable.ic_call_answer, 0xff118966, answer);
        LayoutParams rejectParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        // Equal weights split the row in half, and 8 dp on each inner side leaves a 16 dp gap
        // between the buttons.
        LayoutParams acceptParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        rejectParams.setMargins(0, 0, dp(8), 0);
        acceptParams.setMargins(dp(8), 0, 0, 0);
        actions.addView(reject, rejectParams);
        actions.addView(accept, acceptParams);
    }

    private Button button(String value, int icon, int fill, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(15);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setMinHeight(dp(56));
        button.setPadding(dp(8), dp(4), dp(8), dp(4));
        button.setBackground(background(fill, Color.TRANSPARENT, 18));
        // The icon is drawn above the label at its intrinsic size.
        button.setCompoundDrawablesWithIntrinsicBounds(null, getContext().getDrawable(icon), null, null);
        button.setCompoundDrawablePadding(dp(5));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding re-reads the orientation, so a rotation while shown switches layouts.
        render();
    }
}
