package ru.ralsaria.safebridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Drives the app as a user does: the main screen, the VPN consent, and the service it starts. */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) fail("no view shows " + text);
        return found.get(0);
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, for at most 20 seconds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            boolean done = condition.getAsBoolean();
            // A broadcast sent from a worker just after the condition turned true reaches the screen too.
            if (done) Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (done) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void activate(MainActivity activity, String code) throws InterruptedException {
        activity.codeInput.setText(code);
        click(activity, "Активировать");
        await("activation", () -> !activity.activationText.getText().toString().startsWith("Активирую"));
    }

    /** Connect on the screen, consent when Android asks, and run the service it starts until it settles. */
    static ServiceController<SafeBridgeVpnService> connect(MainActivity activity) throws InterruptedException {
        ServiceController<SafeBridgeVpnService> service =
                Robolectric.buildService(SafeBridgeVpnService.class, connectIntent(activity)).create().startCommand(0, 1);
        await("connect to settle", () -> status().equals("connected") || status().equals("error"));
        return service;
    }

    /** Connect on the screen, consenting when Android asks: what the screen asks the service to do. */
    static Intent connectIntent(MainActivity activity) {
        click(activity, "Подключить");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        return nextStartedService();
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static String status() {
        return VpnStateStore.load(RuntimeEnvironment.getApplication()).status;
    }

    /** Installs an app with a launcher activity of that label. */
    static void installApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        pm.installPackage(packageInfo);
        ResolveInfo launcher = new ResolveInfo();
        launcher.nonLocalizedLabel = label;
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }

    /** The dialog shown last: taps the rows whose text starts with one of the labels, then confirms. */
    static void choose(String... labels) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int row = 0; row < list.getCount(); row++) {
            for (String label : labels) {
                if (list.getItemAtPosition(row).toString().startsWith(label)) list.performItemClick(null, row, row);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
