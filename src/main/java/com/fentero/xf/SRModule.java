/*
 * Connects the com.iflytek.cloud speech SDK to script code as a uni-app module, offering
 * text-to-speech and dictation with one stored callback for each. Script code calls init, then
 * createTts or createIat, which build the synthesizer and the recognizer. textToVoice and
 * voiceToText stop the other feature, store the callback and input, and check storage and
 * microphone permissions. If a permission is missing, onRequestPermissionsResult later resumes
 * toVoice or toText; otherwise these run at once. Progress reaches script code as maps with status
 * codes 1001 to 1010, and voiceToTextStatus tracks dictation so that a second start is ignored
 * while listening.
 */
package com.fentero.xf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SRModule extends UniDestroyableModule {
    // 语音听写对象
    private SpeechRecognizer mIat;
    //设置发言人
    private String voicer = "xiaoyan";
    //前端点超时时间
    private int vad_bos = 4000;
    //后端点超时时间
    private int vad_eos = 1000;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    //识别语言
    private String language = "zh_cn";

    //识别结果返回格式，可设置json,plain
    private String resultType = "json";

    // 语音听写结果
    private StringBuffer buffer = new StringBuffer();
    //设置需要转换的文本
    String texts = "";
    // 文件路径
    String localPath = "";

    //转文字状态
    int voiceToTextStatus = 0;
    //语音合成权限key
    public static int REQUEST_CODE1=1001;
    //语音听写权限key
    public static int REQUEST_CODE2=1002;

    // #region 初始化iflytek-sdk

    /**
     * 初始化iflytek-sdk
     */
    @UniJSMethod
    public void init(String appId) {
        // Registers the app id with the SDK as a parameter string, e.g. "appid=" followed by the
        // id.
        SpeechUtility.createUtility(mUniSDKInstance.getContext(), "appid=" + appId);
    }
    // #endregion

    // #region 生命周期
    //提前创建听写对象
    @UniJSMethod
    public void createIat(UniJSCallback callback) {
        SRModuleRecognizerInitListener mInitListener = new SRModuleRecognizerInitListener(callback);
        // toText uses mIat without a null check, so this must run before voiceToText. The init
        // result reaches the callback as a {code} map.
        mIat = SpeechRecognizer.createRecognizer(mUniSDKInstance.getContext(), mInitListener);
    }

    //提前创建合成对象
    @UniJSMethod
    public void createTts(UniJSCallback callback) {
        SRModuleSynthesizerInitListener mInitListener = new SRModuleSynthesizerInitListener(callback);
        // toVoice uses mTts without a null check, so this must run before textToVoice. The init
        // result is forwarded the same way as for the recognizer.
        mTts = SpeechSynthesizer.createSynthesizer(mUniSDKInstance.getContext(), mInitListener);
    }

    // #endregion 生命周期
    //  #region  语音合成（tts）
    // 语音合成对象
    private SpeechSynthesizer mTts;

    /**
     * 停止语音合成
     */
    @UniJSMethod
    public void stopSpeaking() {
        if (null != mTts) {
            mTts.stopSpeaking();
        }
        if (null != jsCallback1) {
            // 1007 is sent even when no synthesizer exists, as long as textToVoice has stored a
            // callback.
            jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1007));
        }
    }

    /**
     * 暂停语音合成
     */
    @UniJSMethod
    public void pauseSpeaking() {
        if (null != mTts) {
            mTts.pauseSpeaking();
        }
    }

    /**
     * 继续语音合成
     */
    @UniJSMethod
    public void resumeSpeaking() {
        if (null != mTts) {
            mTts.resumeSpeaking();
        }
    }

    /**
     * 语音合成参数设置
     *
     */
    private void setTtsParam() {
        // 清空参数
        mTts.setParameter("params", null);

        // 根据合成引擎设置相应参数
        mTts.setParameter("engine_type", "cloud");
        // 设置在线合成发音人
        mTts.setParameter("tts_data_notify", "1");
        // voicer starts as "xiaoyan" and changes through setSpeaker; the new value applies from
        // the next synthesis.
        mTts.setParameter("voice_name", voicer);

        //设置合成语速
        mTts.setParameter("speed", "50");
        //设置合成音调
        mTts.setParameter("pitch", "50");
        //设置合成音量
        mTts.setParameter("volume", "50");
        //设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        //设置播放合成音频打断音乐播放，默认为true
        mTts.setParameter("request_audio_focus", "false");
        // 设置音频保存路径，保存音频格式支持pcm、wav
        mTts.setParameter("audio_format", "pcm");
        mTts.setParameter("tts_audio_path", mUniSDKInstance.getContext()
                .getExternalFilesDir("msc").getAbsolutePath() + "/tts.pcm");
    }

    /**
     * 语音合成回调
     */
    UniJSCallback jsCallback1 = null;

    /**
     * The text and callback go into fields because toVoice may run later, from the permission
     * result, rather than inside this call.
     */
    @UniJSMethod
    public void textToVoice(String text, UniJSCallback callback) {
        //合成前关闭识别
        if (null != mIat) {
            // 停止听写
            mIat.stopListening();
        }
        texts = text;
        jsCallback1 = callback;

        // Both permissions are requested together as soon as one is found missing. REQUEST_CODE1
        // tells onRequestPermissionsResult to continue with toVoice.
        String[] needPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
        //判断权限
        for (String permission : needPermissions) {
            //当某个没有权限就去请求权限
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), needPermissions, REQUEST_CODE1);
                return;
            }
        }
        toVoice();
    }


    /**
     * 权限结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permissions are checked again rather than reading grantResults. The loop body
        // always returns or falls through on its first pass, so it runs at most once. A denial is
        // reported as 1010 to the callback of the request: jsCallback1 or jsCallback2.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String SDErrorMsg = "请开启“存储”和“语音”权限";
        //校验权限
        for (String ignored : permissions) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_CODE1) {
                    if (null != jsCallback1) {
                        jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1010, SDErrorMsg));
                    }
                } else if (null != jsCallback2) {
                    voiceToTextStatus = 1010;
                    jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1010, SDErrorMsg));
                }
                return;
            }
        }
        //执行方法
        if (requestCode == REQUEST_CODE1) {
            toVoice();
        } else {
            // Any request code other than REQUEST_CODE1 resumes dictation with the callback stored
            // by voiceToText.
            toText();
        }
    }


    /**
     * 播放代码
     */
    private void toVoice() {
        //语音合成模块,设置参数
        setTtsParam();
        //开始合成
        int code = mTts.startSpeaking(texts, new SynthesizerListener() {
            //开始播放
            @Override
            public void onSpeakBegin() {
                // Codes sent on jsCallback1 during synthesis are 1001 start, 1002 paused, 1003
                // resumed, 1004 buffering, 1005 playing, 1006 done and 1010 error.
                jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1001));
            }

            @Override
            public void onSpeakPaused() {
                jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1002));
            }

            @Override
            public void onSpeakResumed() {
                jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1003));
            }

            // 合成进度
            @Override
            public void onBufferProgress(int progress, int beginPos, int endPos, String info) {
                // Only the positions are passed on, as "begin,end": beginPos 0 and endPos 12 give
                // "0,12". The progress value is not included.
                jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1004, beginPos + "," + endPos));
            }

            // 播放进度
            @Override
            public void onSpeakProgress(int progress, int beginPos, int endPos) {
                jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1005, beginPos + "," + endPos));
            }

            @Override
            public void onCompleted(SpeechError error) {
                // A null error or error code 0 counts as success (1006). Otherwise the message is
                // the error code and its description joined by a hyphen.
                if (error != null && error.getErrorCode() != 0) {
                    //执行方法
                    jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1010, error.getErrorCode() + "-" + error.getErrorDescription()));
                } else {
                    jsCallback1.invokeAndKeepAlive(ResultHelper.createMessage(1006));
                }
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        });
        // The return value of startSpeaking goes out as a bare int, not as a code map, right after
        // the call.
        jsCallback1.invokeAndKeepAlive(code);
    }
    //  #endregion 语音合成（tts）

    // #region 语音听写
    @UniJSMethod
    public void setSpeaker(String speaker) {
        voicer = speaker;
    }

    @UniJSMethod
    public void setVadBos(int number) {
        // Values outside 1000 to 10000 inclusive are ignored, e.g. 500 leaves vad_bos at 4000.
        // setIatParam applies the value at the next dictation.
        if (number >= 1000 && number <= 10000) {
            vad_bos = number;
        }
    }

    @UniJSMethod
    public void setVadEos(int number) {
        // Uses the same inclusive range as setVadBos; vad_eos keeps 1000 until a valid value
        // arrives.
        if (number >= 1000 && number <= 10000) {
            vad_eos = number;
        }
    }

    /**
     * 获取音频路径以便于判断
     */
    @UniJSMethod
    public void getIatPath(UniJSCallback callback) {
        // This is the same path that setIatParam gives the SDK as asr_audio_path, so script code
        // can find the recorded audio.
        String fileTmp = mUniSDKInstance.getContext()
                .getExternalFilesDir("msc")
                .getAbsolutePath() + "/iat.wav";
        callback.invoke(fileTmp);
    }

    /**
     * 语音听写回调
     */
    UniJSCallback jsCallback2 = null;

    /**
     * 语音转文字
     */

    @UniJSMethod
    public void voiceToText(UniJSCallback callback) {
        // 正在听写时不重复开始
        if (voiceToTextStatus == 1001 | voiceToTextStatus == 1008) {
            // While speech has begun (1001) or volume is being reported (1008), a new call returns
            // without invoking the callback. After 1006, 1009, 1010 or stopListening, a new
            // session can start.
            return;
        }
        localPath = "";
        voiceToTextStatus = 0;
        //听写前关闭合成
        if (null != mTts) {
            // 关闭本地播放
            mTts.stopSpeaking();
        }

        if (null != mIat) {
            // 停止听写
            mIat.stopListening();
        }
        // The callback is stored before the permission check, so a denial in
        // onRequestPermissionsResult can be reported to it.
        jsCallback2 = callback;
        String[] needPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };
        //判断权限
        for (String permission : needPermissions) {
            //当某个没有权限就去请求权限
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), needPermissions, REQUEST_CODE2);
                return;
            }
        }
        toText();
    }

    /**
     * 语音听写
     */
    private void toText() {
        // The text and segments of the previous session are cleared, so results from one session
        // never join the next.
        buffer.setLength(0);
        mIatResults.clear();
        // 设置参数
        setIatParam();

        mIat.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int i, byte[] bytes) {
                // Each volume update marks the session as busy for voiceToText. The message
                // carries the volume level as text.
                voiceToTextStatus = 1008;
                jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1008, String.valueOf(i)));
            }

            @Override
            public void onBeginOfSpeech() {
                // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
                voiceToTextStatus = 1001;
                jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1001));
            }

            @Override
            public void onEndOfSpeech() {
                // 1006 ends the busy state, so voiceToText can start again before the final
                // results arrive.
                voiceToTextStatus = 1006;
                jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1006));
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean b) {
                try {
                    String text = ResultHelper.parseResult(recognizerResult.getResultString());

                    //按sn保存各段识别结果
                    String sn = null;
                    JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
                    sn = resultJson.optString("sn");
                    // Segments are keyed by sn in insertion order, and the full text is rebuilt on
                    // every result. For example, sn 1 "你好" then sn 2 "世界" sends "你好世界", and a
                    // repeated sn replaces its text in place.
                    mIatResults.put(sn, text);
                    StringBuffer resultBuffer = new StringBuffer();
                    for (String key : mIatResults.keySet()) {
                        resultBuffer.append(mIatResults.get(key));
                    }
                    // Each result is reported with the whole text collected so far, not only the
                    // new segment.
                    voiceToTextStatus = 1009;
                    jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(voiceToTextStatus, resultBuffer.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    voiceToTextStatus = 1010;
                    jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1010, e.getMessage()));
                }
            }

            @Override
            public void onError(SpeechError error) {
                // The status is set to 1010 before the callback, which frees voiceToText for a new
                // attempt.
                voiceToTextStatus = 1010;
                if (error != null && error.getErrorCode() != 0) {
                    jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1010, error.getErrorCode() + "-" + error.getErrorDescription()));
                } else {
                    jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1010));
                }

            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {

            }
        });
    } // end of toText

    /**
     * 停止转文字
     */
    @UniJSMethod
    public void stopListening() {
        // The status returns to 0 first, so a later voiceToText is not blocked. 1007 still reaches
        // the callback when no recognizer exists.
        voiceToTextStatus = 0;
        if (null != mIat) {
            // 停止听写
            mIat.stopListening();
        }
        if (null != jsCallback2) {
            jsCallback2.invokeAndKeepAlive(ResultHelper.createMessage(1007));
        }
    }

    /**
     * 销毁
     */
    @Override
    @UniJSMethod
    public void destroy() {
        // Stops and releases both SDK objects and clears the stored text and callbacks. After
        // this, stopSpeaking and stopListening send nothing, and synthesis or dictation need
        // createTts or createIat again.
        if (null != mTts) {
            // 停止播放
            mTts.stopSpeaking();
            // 退出时释放连接
            mTts.destroy();
            mTts = null;
        }
        if (null != mIat) {
            // 退出时释放连接
            mIat.stopListening(); // 停止听写
            mIat.cancel(); // 取消听写
            mIat.destroy(); // 释放听写资源
            mIat = null;
        }
        texts = null;
        jsCallback1 = null;
        jsCallback2 = null;
    }

    /**
     * Clears all recognizer parameters and reapplies the current fields, so changes made by
     * setVadBos and setVadEos take effect at the next toText.
     */
    public void setIatParam() {
        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式，目前支持json,xml以及plain 三种格式，其中plain为纯听写文本内容
        mIat.setParameter("result_type", resultType);

        // 设置语言
        mIat.setParameter("language", language);
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // 设置是否请求音频焦点
        mIat.setParameter("request_audio_focus", "true");

        // 设置语音前端点
        mIat.setParameter("vad_bos", "" + vad_bos);
        // 设置语音后端点
        mIat.setParameter("vad_eos", "" + vad_eos);
        // 设置标点符号
        mIat.setParameter("asr_ptt", "1");
        //设置音频保存路径，保存音频格式支持pcm、wav
        mIat.setParameter("audio_format", "wav");
        mIat.setParameter("asr_audio_path", mUniSDKInstance.getContext().getExternalFilesDir("msc").getAbsolutePath() + "/iat.wav");
    }
}
