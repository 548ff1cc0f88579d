/*
 * Drives a MediaRecorder with one button that starts recording into the cache directory and stops
 * on the next press, then sends the recorded bytes as Base64 text. The recorder field is non-null
 * from a successful start until the stop, which is how recClick chooses between starting and
 * stopping and why stopRecording can be called at any time. Send is enabled only after a stop that
 * left a file. A successful send advances DataService.recFName and closes the screen, while a
 * failed one keeps the same file name.
 */
package com.melrevio.mac30driver;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Records a voice message (the rec button starts and stops) and sends the file to the centre with
 * the server's "sendvoice" method. DataService.recFName numbers the recordings.
 */
public class MsgVoiceActivity extends AppCompatActivity {

    MediaRecorder recorder;
    File voiceFile;
    TextView recordingT;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_voice);
        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        recordingT = findViewById(R.id.recordingT);
        recordingT.setVisibility(View.GONE);
        findViewById(R.id.sendB).setEnabled(false);
        progDialog = DataService.getProcessBox(this, true);
    }

    public void backClick(View v) {
        // Leaving mid-recording stops and releases the recorder first; when not recording this
        // call does nothing.
        stopRecording();
        finish();
    }

    public void recClick(View v) {
        if (recorder != null) {
            stopRecording();
            findViewById(R.id.sendB).setEnabled(voiceFile.exists());
            return;
        }
        // The name comes from recFName, which only a successful send advances, so a recording made
        // after a failed send overwrites the same file; with recFName 4 the file is msg4.3gp.
        voiceFile = new File(getCacheDir(), "msg" + DataService.recFName + ".3gp");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare before start. An out-of-order call throws IllegalStateException, which
            // the RuntimeException catch below handles.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Releasing and clearing the recorder on failure makes the next press start a new one
            // instead of trying to stop this one.
            recorder.release();
            recorder = null;
            DataService.showAlert(this, getString(R.string.error), "ضبط صدا ممکن نیست", getString(R.string.ok), "", 0, null);
            return;
        }
        recordingT.setText(R.string.recording);
        recordingT.setVisibility(View.VISIBLE);
        // Send stays disabled while recording, so a file still being written is not read.
        findViewById(R.id.sendB).setEnabled(false);
    }

    void stopRecording() {
        if (recorder == null) return;
        try {
            // stop throws a RuntimeException when no valid audio was captured, as after a very
            // short press; it is ignored so that the recorder is still released.
            recorder.stop();
        } catch (RuntimeException ignored) {
        }
        recorder.release();
        recorder = null;
        recordingT.setVisibility(View.GONE);
    }

    public void sendBClick(View v) {
        final String data;
        try {
            // The whole file is read into memory. NO_WRAP keeps the Base64 on one line, but the
            // URL encoding below is still needed because Base64 can contain '+', '/' and '='. A
            // failed read, or pressing send with no recording made, ends in the not-found alert.
            data = Base64.encodeToString(Files.readAllBytes(voiceFile.toPath()), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            DataService.showAlert(this, getString(R.string.error), "فایل صدا پیدا نشد", getString(R.string.ok), "", 0, null);
            return;
        }
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            try {
                // The name is "msg", digits and ".3gp", so it is sent as it is.
                res = DataService.post("sendvoice", "id=" + DataService.idS + "&name=" + voiceFile.getName() + "&file=" + URLEncoder.encode(data, "UTF-8"));
            } catch (IOException ignored) {
            }
            final String resD = res;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // The reply is parsed from the first '{' to the last '}', and only res 1
                    // counts as sent; anything else, including an empty reply, reaches the alert
                    // below.
                    if (new JSONObject(resD.substring(resD.indexOf("{"), resD.lastIndexOf("}") + 1)).getInt("res") == 1) {
                        // Advancing only on success gives the next recording a new name.
                        DataService.recFName++;
                        Toast.makeText(this, getString(R.string.msg_send_voice), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } catch (Exception ignored) {
                }
                DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });
            executor.shutdown();
        });
    }
}
