/*
 * Exposes the methods MRAID creatives call from JavaScript and turns them into MraidView actions.
 * close, expand and resize are posted to the main looper, while open and the landing requests rely
 * on MraidView's own posting. Video and calendar requests become AdActivity intents, and
 * ReflectedParcelable and PlayerProperties carry the player settings inside that intent.
 * Subclasses supply stopAllListeners, which MraidView calls when it is destroyed.
 */
package com.skplanet.tad.mraid.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.JavascriptInterface;

import com.skplanet.tad.AdActivity;
import com.skplanet.tad.common.AdLog;
import com.skplanet.tad.mraid.view.MraidView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * MRAID 크리에이티브가 tad_mraid.js를 통해 부르는 브리지. MraidView가 자바스크립트 인터페이스로 등록한다.
 * 자바스크립트 호출은 UI 스레드가 아닌 곳에서 오므로 뷰 작업은 메인 스레드로 넘긴다.
 */
public abstract class MraidController {

    protected MraidView view;
    protected Context context;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls the
     * bridge.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public MraidController(MraidView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public abstract void stopAllListeners();

    /** A new instance of klass whose public String fields take the same-named keys of json. */
    protected Object getFromJSON(JSONObject json, Class<?> klass) throws Exception {
        // klass needs an accessible no-argument constructor. Only public non-static String fields
        // are filled. Keys absent from json leave the field as the constructor set it, and fields
        // of other types are ignored.
        Object obj = klass.newInstance();
        for (Field field : klass.getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
                field.set(obj, json.getString(field.getName()));
            }
        }
        return obj;
    }

    @JavascriptInterface
    public void open(final String url) {
        // Not posted here, because openLanding posts to the main thread itself.
        view.openLanding(url);
    }

    @JavascriptInterface
    public void close() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                view.close();
            }
        });
    }

    /** url may be empty: the expanded view then shows the creative's own page. */
    @JavascriptInterface
    public void expand(final String url) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                view.expand(url);
            }
        });
    }

    /** Width and height in dp. */
    @JavascriptInterface
    public void resize(final int width, final int height) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                view.resize(width, height);
            }
        });
    }

    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose) {
        // This only stores a flag that expand later passes to its dialog, so it needs no
        // main-thread hop.
        view.setUseCustomClose(useCustomClose);
    }

    @JavascriptInterface
    public void playVideo(String url) {
        PlayerProperties properties = new PlayerProperties();
        // Sets autoplay, controls and sound on, no looping, and a "fullscreen" start style, so
        // isFullScreen is true for every video opened here.
        properties.setProperties(true, true, true, false, "fullscreen", "normal");
        Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(AdActivity.LANDING_TYPE, AdActivity.PLAY_VIDEO);
        intent.putExtra("player_url", url);
        intent.putExtra("player_properties", properties);
        view.startLanding(intent);
    }

    /** start and end are epoch milliseconds as text. */
    @JavascriptInterface
    public void createCalendarEvent(String summary, String description, String location, String start, String end) {
        AdLog.debug("MraidController.createCalendarEvent() : " + summary);
        Intent intent = new Intent(context, AdActivity.class);
        // Start and end travel as the creative's text; this method does not parse them.
        intent.putExtra(AdActivity.LANDING_TYPE, AdActivity.CREATE_CALENDAR);
        intent.putExtra(AdActivity.LANDING_CALENDAR_STA, start);
        intent.putExtra(AdActivity.LANDING_CALENDAR_END, end);
        intent.putExtra(AdActivity.LANDING_CALENDAR_SUM, summary);
        intent.putExtra(AdActivity.LANDING_CALENDAR_DES, description);
        intent.putExtra(AdActivity.LANDING_CALENDAR_LOC, location);
        view.startLanding(intent);
    }

    /**
     * A Parcelable that writes and reads its public instance fields, in name order. Subclasses
     * declare a CREATOR and the two constructors, and give their fields no initialisers.
     */
    public abstract static class ReflectedParcelable implements Parcelable {

        public ReflectedParcelable() {
        }

        /**
         * This runs inside a subclass's super(in) call, before the subclass's own field
         * initialisers. Those initialisers would overwrite the values just read, which is why
         * subclasses must not have any.
         */
        protected ReflectedParcelable(Parcel in) {
            try {
                for (Field field : fields()) {
                    // Values are read in the same name order that writeToParcel used, so each
                    // lands in the field it came from. A boolean field gets a Boolean from
                    // readValue, which Field.set unboxes.
                    field.set(this, in.readValue(getClass().getClassLoader()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private Field[] fields() {
            // getFields includes inherited public fields and returns them in no fixed order, so
            // they are sorted by name to give writer and reader the same order. For
            // PlayerProperties the order is audioOn, autoPlay, doLoop, showControl, startStyle,
            // stopStyle.
            Field[] all = getClass().getFields();
            Arrays.sort(all, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            int n = 0;
            for (Field field : all) {
                // Static fields such as CREATOR are compacted out in place. copyOf then trims the
                // array to the n instance fields that were kept.
                if (!Modifier.isStatic(field.getModifiers())) {
                    all[n++] = field;
                }
            }
            return Arrays.copyOf(all, n);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            try {
                for (Field field : fields()) {
                    // writeValue records each value's type with it, which readValue needs to
                    // rebuild the value.
                    dest.writeValue(field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** How AdActivity plays a video. */
    public static class PlayerProperties extends ReflectedParcelable {

        public boolean autoPlay;
        public boolean showControl;
        public boolean audioOn;
        public boolean doLoop;
        public String startStyle;
        public String stopStyle;

        public PlayerProperties() {
        }

        protected PlayerProperties(Parcel in) {
            super(in);
        }

        public void setProperties(boolean autoPlay, boolean showControl, boolean audioOn, boolean doLoop, String startStyle, String stopStyle) {
            this.autoPlay = autoPlay;
            this.showControl = showControl;
            this.audioOn = audioOn;
            this.doLoop = doLoop;
            this.startStyle = startStyle;
            this.stopStyle = stopStyle;
        }

        public boolean isFullScreen() {
            // Only the exact text "fullscreen" counts; a null startStyle gives false.
            return "fullscreen".equals(startStyle);
        }

        /**
         * Required by Parcelable. Because it is static, fields() leaves it out of the parcel.
         */
        public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
            @Override
            public PlayerProperties createFromParcel(Parcel in) {
                return new PlayerProperties(in);
            }

            @Override
            public PlayerProperties[] newArray(int size) {
                return new PlayerProperties[size];
            }
        };
    }
}
