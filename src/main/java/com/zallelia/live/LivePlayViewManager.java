/*
 * Registers LivePlayView as the "LivePlayView" native component and turns JS props into calls on
 * it. The url prop starts or stops playback, while rotation, fullScreen, fillMode, pause and
 * volume map onto the view's render and playback setters. It also exports each LivePlayView.Events
 * name as a direct event and stops playback when React drops the view.
 */
package com.zallelia.live;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.live2.V2TXLiveDef;

import java.util.Map;

import javax.annotation.Nullable;

public class LivePlayViewManager  extends ViewGroupManager<FrameLayout> {
    public static final String REACT_CLASS = "LivePlayView";
    ReactApplicationContext reactContext;


    public LivePlayViewManager(ReactApplicationContext reactContext) {
        super();
        this.reactContext = reactContext;

    }

    @Nullable
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event maps to itself as its registrationName, for example "onError" to
        // {registrationName: "onError"}. This lets the JS onError prop receive what LivePlayView
        // sends under that name.
        MapBuilder.Builder builder = MapBuilder.builder();
        for (LivePlayView.Events event : LivePlayView.Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        return new LivePlayView(reactContext);
    }

    @Override
    public void onDropViewInstance(FrameLayout view) {
        // A view JS unmounts, or whose screen closes, stops its stream.
        ((LivePlayView) view).stopPlay();
        super.onDropViewInstance(view);
    }

    @ReactProp(name = "url")
    public void setUrl(LivePlayView view, final String url) {
        // A null or empty url is ignored and "-1" means stop; any other string rebuilds the player
        // through startPlay.
        if (!TextUtils.isEmpty(url)) {
            if (url.equals("-1")) {
                view.stopPlay();
            } else {
                // 开始拉流
                view.startPlay(url);
            }
        }
    }

    @ReactProp(name = "rotation")
    public void setRotation(LivePlayView view, int rotation) {
        // Only 90, 180 and 270 pick a rotation; any other value, such as 45 or -90, falls back to
        // 0 degrees.
        V2TXLiveDef.V2TXLiveRotation renderRotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0;
        switch (rotation) {
            case 90:
                renderRotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation90;
                break;

            case 180:
                renderRotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation180;
                break;

            case 270:
                renderRotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation270;
                break;

            default:
                break;
        }
        view.setRenderRotation(renderRotation);
    }

    @ReactProp(name = "fullScreen")
    public void setFullScreen(LivePlayView view, boolean fullScreen) {
        // A false value does nothing, so turning fullScreen off leaves the 90 degree rotation in
        // place until the rotation prop sets another.
        if (fullScreen) {
            view.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation90);
        }
    }

    @ReactProp(name = "fillMode")
    public void setFillMode(LivePlayView view, String fillMode) {
        // Only the exact string "fill" selects fill mode; null or any other value gives fit.
        V2TXLiveDef.V2TXLiveFillMode renderFillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit;
        if ("fill".equals(fillMode)) {
            renderFillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
        }
        view.setRenderFillMode(renderFillMode);
    }

    @ReactProp(name = "pause")
    public void setPause(LivePlayView view, boolean pause) {
        // Only the view's video pause and resume are used here; the audio methods are not touched
        // by this prop.
        if (pause) {
            view.pauseVideo();
        } else {
            view.resumeVideo();
        }
    }

    @ReactProp(name = "volume")
    public void setVolume(LivePlayView view, int volume) {
        // The view clamps the value to 0..100, so none is done here.
        view.setPlayoutVolume(volume);
    }
}
