package audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an audio book's streams one after another. Started by AudioViewerActivity with "data", a
 * JSON array of items whose "streamurl" is the stream to play (and "contentData", the viewer
 * page's query parameters, which this player does not need).
 */
public class AudioPlayerActivity extends Activity {
    private static final String TAG = "AudioPlayerActivity";

    private final List<String> streams = new ArrayList<String>();
    private final List<String> titles = new ArrayList<String>();
    private int current = 0;

    private MediaPlayer player;
    private boolean prepared = false;
    private TextView titleText;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            JSONArray items = new JSONArray(getIntent().getStringExtra("data"));
            for (int i = 0; i < items.length(); i++) {
                String url = items.getJSONObject(i).optString("streamurl", "");
                if (!url.equals("")) {
                    streams.add(url);
                    titles.add(items.getJSONObject(i).optString("title", (i + 1) + ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (streams.isEmpty()) {
            Toast.makeText(this, "오류가 발생하여 열람에 실패하였습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        titleText = new TextView(this);
        titleText.setGravity(Gravity.CENTER);
        layout.addView(titleText);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        Button prevButton = new Button(this);
        prevButton.setText("이전");
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current > 0) {
                    play(current - 1);
                }
            }
        });
        playButton = new Button(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
            }
        });
        Button nextButton = new Button(this);
        nextButton.setText("다음");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current < streams.size() - 1) {
                    play(current + 1);
                }
            }
        });
        buttons.addView(prevButton);
        buttons.addView(playButton);
        buttons.addView(nextButton);
        layout.addView(buttons);
        setContentView(layout);

        play(0);
    }

    private void play(int index) {
        current = index;
        titleText.setText(titles.get(index) + " (" + (index + 1) + "/" + streams.size() + ")");
        playButton.setText("일시정지");
        release();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(streams.get(index));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (current < streams.size() - 1) {
                        play(current + 1);
                    } else {
                        playButton.setText("재생");
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play failed : " + streams.get(index), e);
            Toast.makeText(this, "재생에 실패하였습니다.", Toast.LENGTH_LONG).show();
        }
    }

    private void togglePause() {
        if (player == null || !prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            playButton.setText("재생");
        } else {
            player.start();
            playButton.setText("일시정지");
        }
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }
}
