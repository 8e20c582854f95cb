package ru.ralsaria.safebridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** The main screen. Its views are made in code; each section is a title and the views below it. */
public final class MainActivity extends Activity {
    private static final int REQ_VPN_CONSENT = 1;

    private LinearLayout content;
    TextView statusText;
    EditText codeInput;
    TextView activationText;
    RadioGroup modeGroup;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus(intent.getStringExtra(SafeBridgeVpnService.EXTRA_STATUS),
                    intent.getStringExtra(SafeBridgeVpnService.EXTRA_ERROR));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(16));

        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.safebridge_brand_mark);
        content.addView(brand, new LinearLayout.LayoutParams(dp(64), dp(64)));
        text(getString(R.string.app_name)).setTextSize(24);
        statusText = text("");

        section("Активация");
        codeInput = new EditText(this);
        codeInput.setHint("Код из бота");
        codeInput.setSingleLine(true);
        content.addView(codeInput);
        button("Активировать", v -> activate());
        button("Сбросить профиль", v -> {
            new SecureProfileStore(this).clearProfile();
            activationText.setText("Профиль удалён. Активируйте устройство новым кодом.");
        });
        activationText = text("");

        section("Режим");
        modeGroup = new RadioGroup(this);
        for (ConnectionMode mode : ConnectionMode.values()) {
            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            option.setText(mode.toString());
            modeGroup.addView(option);
        }
        modeGroup.check(modeGroup.getChildAt(ConnectionPreferences.loadMode(this).ordinal()).getId());
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> ConnectionPreferences.saveMode(this,
                ConnectionMode.fromPosition(group.indexOfChild(group.findViewById(checkedId)))));
        content.addView(modeGroup);
        button("Подключить", v -> connect());
        button("Отключить", v -> startService(serviceIntent(SafeBridgeVpnService.ACTION_DISCONNECT)));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(statusReceiver, new IntentFilter(SafeBridgeVpnService.BROADCAST_STATUS), RECEIVER_NOT_EXPORTED);
        VpnStateStore.State state = VpnStateStore.load(this);
        showStatus(state.status, state.error);
        String saved;
        try {
            saved = new SecureProfileStore(this).loadProfileResponse();
        } catch (Exception e) {
            saved = "";
        }
        activationText.setText(saved.isEmpty() ? "Устройство не активировано." : "Устройство активировано.");
    }

    @Override
    protected void onStop() {
        unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_VPN_CONSENT && resultCode == RESULT_OK) startVpn();
    }

    private void activate() {
        String code = codeInput.getText().toString();
        activationText.setText("Активирую...");
        new Thread(() -> {
            String outcome;
            try {
                SecureProfileStore store = new SecureProfileStore(this);
                String response = new ActivationClient(BuildConfig.SAFEBRIDGE_API_BASE).activate(code, store.installationId());
                SafeBridgeProfile.fromActivationResponse(response);
                store.saveProfileResponse(response);
                outcome = "Устройство активировано.";
            } catch (Exception e) {
                outcome = "Не удалось активировать: " + e.getMessage();
            }
            String shown = outcome;
            runOnUiThread(() -> activationText.setText(shown));
        }, "SafeBridgeActivate").start();
    }

    /** The user's consent comes first; Android asks for it only once per app. */
    private void connect() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN_CONSENT);
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        startService(serviceIntent(SafeBridgeVpnService.ACTION_CONNECT)
                .putExtra(SafeBridgeVpnService.EXTRA_MODE, ConnectionPreferences.loadMode(this).name()));
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, SafeBridgeVpnService.class).setAction(action);
    }

    private void showStatus(String status, String error) {
        String line = "Статус: " + statusTitle(status);
        statusText.setText(error == null || error.isEmpty() ? line : line + "\n" + error);
    }

    private static String statusTitle(String status) {
        switch (status == null ? "" : status) {
            case "connecting": return "подключаю...";
            case "connected": return "подключено";
            case "disconnecting": return "отключаю...";
            case "error": return "ошибка";
            default: return "отключено";
        }
    }

    private void section(String title) {
        TextView view = text(title);
        view.setTextSize(18);
        view.setPadding(0, dp(16), 0, dp(4));
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        content.addView(view);
        return view;
    }

    private Button button(String title, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(title);
        view.setOnClickListener(listener);
        content.addView(view);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
