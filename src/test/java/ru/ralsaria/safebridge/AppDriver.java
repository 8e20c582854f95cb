package ru.ralsaria.safebridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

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
        click(activity, "Подключить");
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ServiceController<SafeBridgeVpnService> service =
                Robolectric.buildService(SafeBridgeVpnService.class, nextStartedService()).create().startCommand(0, 1);
        await("connect to settle", () -> status().equals("connected") || status().equals("error"));
        return service;
    }

    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static String status() {
        return VpnStateStore.load(RuntimeEnvironment.getApplication()).status;
    }
}
