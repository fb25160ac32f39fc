/*
 * Runs SRModule against a Robolectric Activity and drives the main looper by hand, so the stub
 * engines' posted and delayed callbacks run only when a test calls pass. Each test collects what
 * the module sends to its JS callbacks into lists and compares their toString form. System.out is
 * captured to check what the stub speaker and microphone print. Permissions are either answered
 * after the module asks, through answer, or granted beforehand, through grant, so that no request
 * is made. setUp gives each test a module initialised with a non-empty app id, and tearDown
 * restores the real System.out and the silent microphone.
 */
package com.fentero.xf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class SRModuleTest {
    /**
     * The list form of the single event a refused caller gets, with code 1010; the message text is
     * compared exactly as written.
     */
    private static final String DENIED = "[{msg=请开启“存储”和“语音”权限, code=1010}]";

    private Activity activity;
    private SRModule module;
    /**
     * tts collects what textToVoice's callback gets, and iat what voiceToText's callback gets;
     * creation results go to separate lists or to null.
     */
    private final List<Object> tts = new ArrayList<>();
    private final List<Object> iat = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can put the real stream back after setUp redirects it.
     */
    private final PrintStream out = System.out;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SRModule();
        // Set by hand, as the runtime would do, before init runs.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // A non-empty id makes engine creation report code 0; createReportsWhetherInitGotAnAppId
        // covers the empty id.
        module.init("5f000001");
        // Redirected after init, so only output from the test body is captured; autoflush makes it
        // readable without a flush.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        // Left unset, the recognizer stub hears silence, so one test's phrases cannot leak into
        // the next.
        System.clearProperty("speech");
    }

    /**
     * Both methods append to the same list, so the assertions never tell a one-shot answer from a
     * kept-alive one.
     */
    private static UniJSCallback to(List<Object> events) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                events.add(data);
            }

            public void invokeAndKeepAlive(Object data) {
                events.add(data);
            }
        };
    }

    /**
     * Runs main-looper tasks due within ms of virtual time; pass(0) runs only what is already due,
     * such as a posted onInit.
     */
    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the last permission request as the user would, as the runtime forwards it. */
    private int answer(boolean allow) {
        // Reads the latest request, so this must follow the call that asked and come before any
        // other request.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Returned so a test can check which request code the module used for each feature.
        return request.requestCode;
    }

    /**
     * Granting up front means the module finds both permissions held, and the tests then never
     * call answer.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void createReportsWhetherInitGotAnAppId() {
        List<Object> iatInit = new ArrayList<>();
        module.createTts(to(tts));
        module.createIat(to(iatInit));
        module.init("");
        module.createTts(to(tts));
        module.createIat(to(iatInit));
        // The stub posts onInit to the main looper, so no creation result arrives until this runs:
        // code 0 while the app id is set, and 20001 after init("").
        pass(0);
        assertEquals("[{code=0}, {code=20001}]", tts.toString());
        assertEquals("[{code=0}, {code=20001}]", iatInit.toString());
    }

    // #region synthesis

    @Test
    public void textToVoiceAsksPermissionThenSpeaksEachCharacterInTheChosenVoice() {
        // A null creation callback is passed wherever a test ignores the creation result.
        module.createTts(null);
        module.setSpeaker("xiaofeng");
        module.textToVoice("你好，世界", to(tts));
        assertEquals(SRModule.REQUEST_CODE1, answer(true));
        // Five characters at one per 200 ms: begin and buffer 0,5 arrive at once, then spans 0,1
        // to 4,5 arrive at 200 to 1000 ms, with completion in the same step as the last span, so
        // 2000 ms is plenty.
        pass(2000);
        assertEquals("[0, {code=1001}, {msg=0,5, code=1004}, {msg=0,1, code=1005}, {msg=1,2, code=1005}, "
                + "{msg=2,3, code=1005}, {msg=3,4, code=1005}, {msg=4,5, code=1005}, {code=1006}]", tts.toString());
        // The stub prints its voice_name parameter, so this shows that setSpeaker's choice reached
        // the engine.
        assertTrue(printed.toString(), printed.toString().contains("stub speaker (xiaofeng): 你好，世界"));
    }

    @Test
    public void pauseHoldsPlaybackUntilResume() {
        grant();
        module.createTts(null);
        module.textToVoice("你好，世界", to(tts));
        // At 400 ms two spans (0,1 and 1,2) have played.
        pass(400);
        module.pauseSpeaking();
        int paused = tts.size();
        // A long wait adds nothing, which shows no step stays scheduled while paused.
        pass(2000);
        assertEquals(paused, tts.size());
        assertEquals("{code=1002}", tts.get(paused - 1).toString());
        module.resumeSpeaking();
        pass(2000);
        // The resume event comes straight after the pause event, before any further span.
        assertEquals("{code=1003}", tts.get(paused).toString());
        assertEquals("{code=1006}", tts.get(tts.size() - 1).toString());
    }

    @Test
    public void stopSpeakingEndsPlaybackAndAlwaysReports1007() {
        grant();
        module.createTts(null);
        module.textToVoice("你好，世界", to(tts));
        pass(400);
        // Stopping after two spans leaves no 1006, because the stub drops its listener.
        module.stopSpeaking();
        pass(2000);
        // A second stop, with nothing playing, still reports 1007, hence the two at the end.
        module.stopSpeaking();
        assertEquals("[0, {code=1001}, {msg=0,5, code=1004}, {msg=0,1, code=1005}, {msg=1,2, code=1005}, "
                + "{code=1007}, {code=1007}]", tts.toString());
    }

    // #endregion

    @Test
    public void deniedPermissionIsReportedToTheCallerThatAsked() {
        module.createTts(null);
        module.createIat(to(new ArrayList<>()));
        module.voiceToText(to(iat));
        // voiceToText asks with REQUEST_CODE2, and refusing it gives iat exactly the DENIED event.
        assertEquals(SRModule.REQUEST_CODE2, answer(false));
        assertEquals(DENIED, iat.toString());
        module.textToVoice("你好", to(tts));
        // Nothing was granted, so textToVoice asks again; its refusal must reach tts only, which
        // the iat size check below confirms.
        answer(false);
        pass(2000);
        assertEquals(DENIED, tts.toString());
        assertEquals(1, iat.size());
    }

    @Test
    public void destroyEndsBothSidesAndSilencesTheCallbacks() {
        // Two phrases put results at 500 and 1000 ms, so at 600 ms one result is in and the rest
        // are still pending when destroy runs.
        System.setProperty("speech", "今天天气|很好");
        grant();
        module.createTts(null);
        module.createIat(to(new ArrayList<>()));
        module.voiceToText(to(iat));
        pass(600);
        module.destroy();
        int before = iat.size();
        pass(3000);
        module.stopSpeaking();
        module.stopListening();
        // Neither the pending results, the end of speech nor the later stop calls add anything
        // after destroy.
        assertEquals(before, iat.size());
        assertEquals("[]", tts.toString());
    }

    // #region dictation

    @Test
    public void voiceToTextJoinsResultsInArrivalOrderAndIgnoresASecondStart() {
        // Results come at 500 and 1000 ms; the volume is phrase length times 5, capped at 30,
        // giving 20 and 10; each 1009 carries the text joined so far.
        System.setProperty("speech", "今天天气|很好");
        module.createIat(to(new ArrayList<>()));
        module.voiceToText(to(iat));
        assertEquals(SRModule.REQUEST_CODE2, answer(true));
        // Delivers onBeginOfSpeech, so the first session has begun before the second start.
        pass(0);
        List<Object> second = new ArrayList<>();
        module.voiceToText(to(second));
        pass(3000);
        assertEquals("[{code=1001}, {msg=20, code=1008}, {msg=今天天气, code=1009}, {msg=10, code=1008}, "
                + "{msg=今天天气很好, code=1009}, {code=1006}]", iat.toString());
        assertEquals("[]", second.toString());
    }

    @Test
    public void silenceEndsAfterVadBosAndDictationCanStartAgain() {
        grant();
        module.createIat(to(new ArrayList<>()));
        // After 500 and then 20000, silence ends at exactly 4000 ms below, so 4000 is the wait the
        // engine used.
        module.setVadBos(500);
        module.setVadBos(20000);
        module.voiceToText(to(iat));
        pass(3999);
        assertEquals("[{code=1001}]", iat.toString());
        pass(1);
        // The message joins the stub's error code and description with a dash.
        assertEquals("{msg=20003-no speech, code=1010}", iat.get(1).toString());
        // This time 2000 ms is enough, so 2000 is used as given, and a session ended by an error
        // can be followed by a new one.
        module.setVadBos(2000);
        module.voiceToText(to(iat));
        pass(2000);
        assertEquals("[{code=1001}, {msg=20003-no speech, code=1010}]", iat.subList(2, 4).toString());
    }

    @Test
    public void setVadEosMovesTheEndOfSpeech() {
        System.setProperty("speech", "好");
        grant();
        module.createIat(to(new ArrayList<>()));
        module.setVadEos(500);
        module.setVadEos(3000);
        module.voiceToText(to(iat));
        // One phrase: the result lands at 500 ms and the end at 500 + 3000 = 3500 ms, so the later
        // 3000 replaced 500.
        pass(3499);
        assertEquals("{msg=好, code=1009}", iat.get(iat.size() - 1).toString());
        pass(1);
        assertEquals("{code=1006}", iat.get(iat.size() - 1).toString());
    }

    @Test
    public void stopListeningEndsTheSessionAndAllowsANewOne() {
        System.setProperty("speech", "今天天气|很好");
        grant();
        module.createIat(to(new ArrayList<>()));
        module.voiceToText(to(iat));
        // At 600 ms only the first phrase is in; stopping yields the stub's end of speech (1006),
        // then 1007, and the second phrase never arrives.
        pass(600);
        module.stopListening();
        pass(3000);
        assertEquals("[{code=1001}, {msg=20, code=1008}, {msg=今天天气, code=1009}, {code=1006}, {code=1007}]",
                iat.toString());
        module.voiceToText(to(iat));
        pass(0);
        assertEquals("{code=1001}", iat.get(iat.size() - 1).toString());
    }

    @Test
    public void getIatPathIsWhereDictationRecords() {
        grant();
        List<Object> path = new ArrayList<>();
        module.createIat(to(new ArrayList<>()));
        module.voiceToText(to(iat));
        // Answered without pass, so the path is in the list at once; the stub printed its
        // asr_audio_path when listening started, which lets the two be compared.
        module.getIatPath(to(path));
        assertTrue(path.get(0).toString().endsWith("msc/iat.wav"));
        assertTrue(printed.toString(), printed.toString().contains("recording to " + path.get(0) + ","));
    }

    @Test
    public void parseResultGivesEmptyTextForBadOrIncompleteJson() {
        assertEquals("你好", ResultHelper.parseResult("{\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"));
        assertEquals("", ResultHelper.parseResult("not json"));
        // An empty cw array makes the whole result "", not the partial "你".
        assertEquals("", ResultHelper.parseResult("{\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[]}]}"));
    }

    // #endregion
}
