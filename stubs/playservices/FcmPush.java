package playservices;

import com.google.firebase.messaging.RemoteMessage;
import com.rendara.proactivanet.androidagent.services.ProactivanetFcmListenerService;

import org.robolectric.Robolectric;

import java.util.Map;

/**
 * STAND-IN for the push (FCM) backend's delivery (not a rebuild): hands a data message to the
 * app's messaging service, as FCM delivers one to the phone.
 */
public final class FcmPush {

    private FcmPush() {
    }

    public static void deliver(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("emm@fcm.googleapis.com").setData(data).build();
        Robolectric.setupService(ProactivanetFcmListenerService.class).onMessageReceived(message);
    }
}
