package com.obrolia.reactnativecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;
import android.os.Vibrator;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.SettledPromise;
import com.obrolia.reactnativecommunication.service.CardService;
import com.obrolia.reactnativecommunication.stubs.NfcReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {
    private static final String USER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private final AppHost host = new AppHost();
    private final NfcReader reader = new NfcReader("f47ac10b-58cc-4372-a567-0e02b2c3d479");
    private final NfcReader stranger = new NfcReader("0b1c2d3e-58cc-4372-a567-0e02b2c3d479");
    private CardService card;

    @Before
    public void setUp() {
        Map<String, Object> pair = AppHost.resolved(host.module::generateKeyPair);
        host.module.setCommunicationParameters(JavaOnlyMap.of("userId", USER_ID,
                "privateKey", pair.get("privateKey"), "language", "en", "manageDevices", JavaOnlyArray.of(),
                "passDevices", JavaOnlyArray.of(JavaOnlyMap.of("id", reader.deviceId, "publicKey", reader.publicKey))));
        reader.allowUser(USER_ID, (String) pair.get("publicKey"));
        stranger.allowUser(USER_ID, (String) pair.get("publicKey"));
        card = Robolectric.buildService(CardService.class).create().get();
    }

    private List<String> notices() {
        NotificationManager manager = (NotificationManager) card.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList());
    }

    @Test
    public void androidFindsTheCardServiceForTheHceAction() {
        List<ResolveInfo> services = host.context.getPackageManager()
                .queryIntentServices(new Intent(HostApduService.SERVICE_INTERFACE), 0);
        assertEquals(1, services.size());
        assertEquals(CardService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", services.get(0).serviceInfo.permission);
    }

    @Test
    public void aPassListReaderAcceptsTheCardAndTheUserPasses() {
        assertArrayEquals("Response from armon mobile\u0090\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                card.processCommandApdu(NfcReader.SELECT, null));
        assertEquals(NfcReader.PASSED, reader.tap(card));

        Vibrator vibrator = (Vibrator) card.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertTrue(notices().isEmpty());
    }

    @Test
    public void unknownReadersResultsAndCommandsAreRefused() {
        // A short challenge and a reader missing from the pass list get 0000; only the second tells the user
        assertArrayEquals(new byte[] {0x00, 0x00},
                card.processCommandApdu(new byte[] {0x00, 0x10, 1, 2, 3}, null));
        assertEquals(NfcReader.FAILED, stranger.challenge(card));
        assertEquals(List.of("You are not allowed to pass from this point with NFC"), notices());

        card.processCommandApdu(new byte[] {0x00, 0x11, NfcReader.NO_PERMISSION}, null);
        card.processCommandApdu(new byte[] {0x00, 0x11, NfcReader.FAILED}, null);
        assertEquals(List.of("You are not allowed to pass from this point with NFC",
                "You are not allowed to pass from this point with NFC", "Your passing request failed"), notices());
        assertFalse(shadowOf((Vibrator) card.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        assertArrayEquals(new byte[] {0x00, 0x00}, card.processCommandApdu(new byte[] {0x00, 0x20, 1}, null));
        assertArrayEquals(new byte[] {0x00, 0x00}, card.processCommandApdu(new byte[0], null));

        // Once the app has cleared its values no reader is known
        host.module.setCommunicationParameters(null);
        assertEquals(NfcReader.FAILED, reader.challenge(card));
    }
}
