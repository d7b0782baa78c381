/*
 * Builds the home menu from a fixed table of entries, each pairing a string resource with a method
 * reference that launches a screen. onCreate turns the table into a list of titles for a plain
 * ListView. A tap runs the starter at the same position, so titles and launches stay aligned
 * because both come from the same array in the same order. When the launching intent carries a
 * UserProtocol extra, the activity skips the menu, hands that address to whatever app handles
 * ACTION_VIEW, and closes itself.
 */
package org.jaltavia.brtcdemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.jaltavia.advancedaudioprocessing.ui.Audio3aActivity;
import org.jaltavia.advancedstreaming.ui.StreamMonitoring;
import org.jaltavia.advancedvideoprocessing.ui.EncodingAndDecoding;
import org.jaltavia.brtcdemo.R;
import org.jaltavia.commonfeatures.ui.CommonVideoConfigActivity;
import org.jaltavia.commonfeatures.ui.RoomMessageActivity;
import org.jaltavia.others.ui.BeautyWatermarkSnapshotActivity;
import org.jaltavia.others.ui.SEIActivity;
import org.jaltavia.others.ui.ScreenSharingActivity;
import org.jaltavia.others.ui.ZoomTorchActivity;
import org.jaltavia.quickstart.ui.CommonUsage;
import org.jaltavia.quickstart.ui.Playing;
import org.jaltavia.quickstart.ui.Publishing;
import org.jaltavia.scenes.ui.VideoForMultipleUsersLogin;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen after login: one row per demo screen. Opened with the extras UserProtocol /
 * UserProtocolName (the login screen's agreement links) it shows that address instead.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Launch hook with the same shape as the screens' static actionStart(Activity) methods, so
     * each one can be given as a method reference.
     */
    private interface Starter {
        void start(Activity activity);
    }

    /**
     * Pairs a string resource ID for the row text with the starter that runs when that row is
     * tapped; both are fixed when the class loads.
     */
    private static final class Entry {
        final int title;
        final Starter starter;

        Entry(int title, Starter starter) {
            this.title = title;
            this.starter = starter;
        }
    }

    // One line per screen, in menu order.
    private static final Entry[] ENTRIES = {
            new Entry(R.string.config, ConfigActivity::actionStart),
            new Entry(R.string.common_usage, CommonUsage::actionStart),
            new Entry(R.string.publishing, Publishing::actionStart),
            new Entry(R.string.playing, Playing::actionStart),
            new Entry(R.string.common_video_config, CommonVideoConfigActivity::actionStart),
            new Entry(R.string.room_message, RoomMessageActivity::actionStart),
            new Entry(R.string.audo_3a, Audio3aActivity::actionStart),
            new Entry(R.string.stream_monitoring, StreamMonitoring::actionStart),
            new Entry(R.string.video_encode_decode, EncodingAndDecoding::actionStart),
            new Entry(R.string.beautify_watermark_snapshot, BeautyWatermarkSnapshotActivity::actionStart),
            new Entry(R.string.sei, SEIActivity::actionStart),
            new Entry(R.string.screen_share, ScreenSharingActivity::actionStart),
            new Entry(R.string.zoom_torch, ZoomTorchActivity::actionStart),
            new Entry(R.string.video_for_multiple_users, VideoForMultipleUsersLogin::actionStart),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is built only when this extra is absent; any non-null value is parsed as a Uri
        // and opened instead.
        String protocol = getIntent().getStringExtra("UserProtocol");
        if (protocol != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(protocol)));
            // Finishing and returning before setContentView means no layout is inflated, and the
            // viewer opens in place of this screen.
            finish();
            return;
        }
        // The light status bar flag exists only from API 23 (M); on older devices the call is
        // skipped and the default status bar look stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_main);

        // The shared title bar has a back arrow, which is hidden here because the menu is the root
        // screen.
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.app_name);

        // Titles are resolved in ENTRIES order, so adapter positions match array indexes: tapping
        // the third row (position 2) runs Publishing::actionStart.
        List<String> titles = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            titles.add(getString(entry.title));
        }
        ListView list = findViewById(R.id.lv_screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // Each tap runs the starter with this activity as its context; the menu is not finished,
        // so it stays in the back stack under the opened screen.
        list.setOnItemClickListener((parent, view, position, id) -> ENTRIES[position].starter.start(this));
    }
}
