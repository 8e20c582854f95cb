package ru.ralsaria.safebridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The main screen. Its views are made in code; each section is a title and the views below it. */
public final class MainActivity extends Activity {
    private static final int REQ_VPN_CONSENT = 1;

    private LinearLayout content;
    TextView statusText;
    EditText codeInput;
    TextView activationText;
    private TextView directAppsText;
    private TextView siteRulesText;
    TextView ipText;
    EditText vkTurnInput;
    TextView vkTurnText;
    TextView logText;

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
        text(AwgNativeEngine.describe(this));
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
        RadioGroup modeGroup = new RadioGroup(this);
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

        section("Приложения напрямую");
        directAppsText = text("");
        button("Выбрать приложения", v -> pickDirectApps());

        section("Сайты");
        siteRulesText = text("");
        button("Выбрать сайты", v -> searchSites());

        section("Проверка IP");
        button("Проверить IP", v -> checkIp());
        ipText = text("");

        section("VK TURN");
        vkTurnInput = new EditText(this);
        vkTurnInput.setHint("Настройки VK TURN: JSON или строки ключ=значение");
        vkTurnInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        vkTurnInput.setMinLines(3);
        vkTurnInput.setGravity(Gravity.TOP);
        content.addView(vkTurnInput);
        button("Сохранить VK TURN", v -> saveVkTurn());
        button("Очистить VK TURN", v -> {
            new VkTurnSettingsStore(this).clear();
            showSavedVkTurn();
        });
        vkTurnText = text("");

        section("Журнал");
        button("Обновить журнал", v -> logText.setText(LocalLog.read(this)));
        button("Очистить журнал", v -> {
            LocalLog.clear(this);
            logText.setText(LocalLog.read(this));
        });
        logText = text("");
        logText.setTextSize(12);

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
        DirectAppStore.mergeSuggested(this);
        directAppsText.setText(DirectAppStore.selectedSummary(this));
        siteRulesText.setText(SiteRuleStore.selectedSummary(this));
        showSavedVkTurn();
        logText.setText(LocalLog.read(this));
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
        inBackground(activationText, "Не удалось активировать: ", () -> {
            SecureProfileStore store = new SecureProfileStore(this);
            String response = new ActivationClient(BuildConfig.SAFEBRIDGE_API_BASE).activate(code, store.installationId());
            SafeBridgeProfile.fromActivationResponse(response);
            store.saveProfileResponse(response);
            return "Устройство активировано.";
        });
    }

    /** Runs network work off the main thread, then shows its outcome, or the failure's message, in the view. */
    private void inBackground(TextView view, String failurePrefix, Callable<String> work) {
        new Thread(() -> {
            String outcome;
            try {
                outcome = work.call();
            } catch (Exception e) {
                outcome = failurePrefix + e.getMessage();
            }
            String shown = outcome;
            runOnUiThread(() -> view.setText(shown));
        }, "SafeBridgeWork").start();
    }

    /** Apps listed here bypass the VPN in smart mode; the dialog saves exactly the checked ones. */
    private void pickDirectApps() {
        List<DirectAppStore.AppEntry> apps = DirectAppStore.installedLaunchableApps(this);
        Set<String> selected = DirectAppStore.load(this);
        String[] names = new String[apps.size()];
        boolean[] checked = new boolean[apps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = apps.get(i).displayName();
            checked[i] = selected.contains(apps.get(i).packageName);
        }
        new AlertDialog.Builder(this)
                .setTitle("Приложения напрямую")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    selected.clear();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) selected.add(apps.get(i).packageName);
                    }
                    DirectAppStore.save(this, selected);
                    directAppsText.setText(DirectAppStore.selectedSummary(this));
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void searchSites() {
        EditText query = new EditText(this);
        query.setHint("Например: госуслуги, ютуб. Пусто — все сайты");
        query.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("Поиск сайтов")
                .setView(query)
                .setPositiveButton("Найти", (dialog, which) -> pickSites(query.getText().toString()))
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Only the sites shown are changed; the choice of sites outside this search is kept. */
    private void pickSites(String query) {
        List<SiteRuleStore.CatalogItem> items = SiteRuleStore.search(query);
        Set<String> selected = SiteRuleStore.load(this);
        String[] names = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).label + "\n" + items.get(i).subtitle;
            checked[i] = selected.contains(items.get(i).id);
        }
        new AlertDialog.Builder(this)
                .setTitle(items.isEmpty() ? "Ничего не найдено" : "Сайты")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) selected.add(items.get(i).id);
                        else selected.remove(items.get(i).id);
                    }
                    SiteRuleStore.save(this, selected);
                    siteRulesText.setText(SiteRuleStore.selectedSummary(this));
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void checkIp() {
        ipText.setText("Проверяю IP...");
        inBackground(ipText, "Не удалось проверить IP: ", () -> {
            String saved = new SecureProfileStore(this).loadProfileResponse();
            return DiagnosticClient.checkIp(saved.isEmpty() ? "" : SafeBridgeProfile.fromActivationResponse(saved).checkIpUrl);
        });
    }

    private void saveVkTurn() {
        try (VkTurnSettings settings = VkTurnSettings.parse(vkTurnInput.getText().toString())) {
            new VkTurnSettingsStore(this).save(settings);
            showVkTurn(settings);
        } catch (Exception e) {
            vkTurnText.setText("Не удалось сохранить VK TURN: " + e.getMessage());
        }
    }

    private void showSavedVkTurn() {
        try (VkTurnSettings settings = new VkTurnSettingsStore(this).load()) {
            showVkTurn(settings);
        } catch (Exception e) {
            vkTurnText.setText("Не удалось прочитать VK TURN: " + e.getMessage());
        }
    }

    private void showVkTurn(VkTurnSettings settings) {
        vkTurnText.setText(settings.isReady() ? settings.redactedSummary() : settings.readinessError());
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

    private void button(String title, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(title);
        view.setOnClickListener(listener);
        content.addView(view);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
