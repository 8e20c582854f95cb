package ru.ralsaria.safebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServerProcess;

/** The human texts of the activation API's refusals, as the stub server gives them. */
public class ActivationClientTest {
    private final ActivationClient client = new ActivationClient(BuildConfig.SAFEBRIDGE_API_BASE + "/");

    @BeforeClass
    public static void startServers() throws Exception {
        StubServerProcess.start();
    }

    private String refusal(String code, String installation) {
        return assertThrows(IOException.class, () -> client.activate(code, installation)).getMessage();
    }

    @Test
    public void explainsEachRefusal() throws Exception {
        client.activate(" SB-TEST-0004 ", "first-installation");
        assertEquals("этот код уже привязан к другой установке. Получите новый код приложения в боте для этого устройства.",
                refusal("SB-TEST-0004", "second-installation"));
        assertEquals("код выглядит неверно. Скопируйте его целиком из бота без пробелов.",
                refusal("sb test \"0004\"", "second-installation"));
        for (int i = 0; i < 3; i++) refusal("SB-TEST-9999", "second-installation");
        assertEquals("слишком много попыток. Подождите 1–2 минуты и нажмите «Активировать» один раз.",
                refusal("SB-TEST-0004", "second-installation"));
    }
}
