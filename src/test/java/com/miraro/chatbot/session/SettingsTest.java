/*
 * Checks fallbacks in ChatSettings and ChatSession. The uuid comes from the secure setting when
 * the stored one is empty. The language order runs from chat language to user language to the
 * default locale. Tags are joined from metadata, and normalizeMetadata rewrites them. The device
 * report JSON is checked with and without a context. Creating any activity must set the lifecycle
 * callback's launcher flag.
 */
package com.miraro.chatbot.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.miraro.chatbot.TestHost;
import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.lifecycle.MainLifecycleCallback;
import com.miraro.chatbot.utils.DeviceInfo;
import com.miraro.chatbot.utils.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ids, language, metadata, the device report and the lifecycle hook. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void deviceIdAndLanguageFallBackInOrder() {
        Activity activity = TestHost.init("app1");
        // With the stored suuid empty, getUuid takes the secure setting elvaUuid.
        PrefsHelper.putString("suuid", "");
        Settings.Secure.putString(activity.getContentResolver(), "elvaUuid", "secure-id");
        assertEquals("secure-id", ChatSettings.getInstance().getUuid());

        // With no chat language, an empty user language and local language "xx", getLanguage falls
        // to the default locale: Locale.GERMANY gives "de_DE". The locale is restored in finally
        // because the default is process-wide.
        ChatSession.getInstance().getSettings().setChatLanguage(null);
        ChatSettings.getInstance().saveUserLanguage("");
        PrefsHelper.putString("localLanguage", "xx");
        ChatSettings.getInstance().saveFaqKey("faq-v1");
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("de_DE", ChatSettings.getInstance().getLanguage());
        } finally {
            Locale.setDefault(before);
        }
        // The resolved language is stored as the chat language, and the FAQ key saved before the
        // switch is reset to "0".
        assertEquals("de_DE", ChatSession.getInstance().getSettings().getChatLanguage());
        assertEquals("0", ChatSettings.getInstance().getFaqKey());

        ChatSession.getInstance().getSettings().setChatLanguage(null);
        // A saved user language wins over the locale once the chat language is cleared.
        ChatSettings.getInstance().saveUserLanguage("fr");
        assertEquals("fr", ChatSettings.getInstance().getLanguage());
    }

    @Test
    public void metadataTagsAreJoinedInLowerCase() throws Exception {
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("elva-tags", new ArrayList<>(Arrays.asList("VIP", "Pay")));
        custom.put("hs-tags", new ArrayList<>(Arrays.asList("Old")));
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("elva-custom-metadata", custom);
        // elva-tags is used over hs-tags, and its values are lowercased and joined with commas.
        assertEquals("vip,pay", ChatSession.getInstance().buildTagString(metadata));

        assertEquals("", ChatSession.getInstance().buildTagString(null));
        // normalizeMetadata stores the joined tags as hs-tags inside a JSONObject under
        // hs-custom-metadata.
        HashMap normalized = ChatSession.getInstance().normalizeMetadata(metadata);
        assertEquals("vip,pay", ((JSONObject) normalized.get("hs-custom-metadata")).getString("hs-tags"));

        // With elva-tags empty, hs-tags is used instead, giving "old".
        custom.put("elva-tags", new ArrayList<>());
        custom.put("hs-tags", new ArrayList<>(Arrays.asList("Old")));
        metadata.put("hs-custom-metadata", custom);
        assertEquals("old", ChatSession.getInstance().buildTagString(metadata));
    }

    @Test
    public void deviceReportNamesTheHostApp() throws Exception {
        Activity activity = TestHost.init("app1");
        // The metadata JSON set on the session appears verbatim as CUSTOMDATA in the report.
        ChatSession.getInstance().getSettings().setMetadataJson("{\"level\":3}");
        JSONObject report = new JSONObject(DeviceInfo.getDeviceInfoString(activity));
        JSONObject application = report.getJSONObject("APPLICATION");
        assertEquals("Game", application.getString("Name"));
        assertEquals("app1", application.getString("Application_Identifier"));
        assertEquals("2.0", application.getString("Application_Version"));
        assertEquals("{\"level\":3}", report.getString("CUSTOMDATA"));
        assertTrue(report.getJSONObject("OTHER").has("yearClass"));
        assertEquals(ChatSession.getInstance().getDeviceIds().getDeviceId(),
                DeviceInfo.buildDeviceInfo(activity).getJSONObject("HARDWARE").getString("DeviceId"));
        ChatSession.getInstance().setDeviceToken("token-1");
        assertEquals("token-1", DeviceInfo.buildDeviceInfo(activity).getJSONObject("OTHER").getString("DeviceToken"));
        // without a context the report falls back to the context-free one
        assertEquals("app1", new JSONObject(DeviceInfo.getDeviceInfoString(null))
                .getJSONObject("APPLICATION").getString("Application_Identifier"));
    }

    @Test
    public void aCreatedActivityMarksTheLauncher() {
        TestHost.init("app1");
        // The flag is cleared first, so the assertion proves that this activity's creation set it.
        MainLifecycleCallback.launcherCreated = false;
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MainLifecycleCallback.launcherCreated);
    }
}
