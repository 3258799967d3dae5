/*
 * Records from the microphone on a background thread through one shared instance. start claims the
 * recording flag under the instance lock and starts the recorder. record then loops: it reads
 * samples, writes them to the file and sends the level to the Handler as message 1. The loop ends
 * at the byte limit, on a read error or on an IOException, and then record releases the recorder
 * and sends message 2.
 */
package com.pelvelor.qz;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//原生录音：16000Hz 单声道 16 位 PCM，原始数据写入文件，录满 60 秒自动停止
public class MAudioRecord {
    private static final int SAMPLE_RATE = 16000;
    /**
     * 16000 samples × 2 bytes × 60 = 1,920,000 bytes.
     */
    private static final long MAX_BYTES = SAMPLE_RATE * 2L * 60;//60 秒的字节数
    private static MAudioRecord instance;
    /**
     * Guarded by the instance lock. start sets it and record clears it at the end, so a second
     * start in between returns false.
     */
    private boolean recording = false;

    public static synchronized MAudioRecord getInstance() {
        if (instance == null) {
            instance = new MAudioRecord();
        }
        return instance;
    }

    //开始录音，正在录音或 AudioRecord 初始化失败时返回 false
    public synchronized boolean start(final Handler handler, final File file) {
        if (recording) {
            return false;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            return false;
        }
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return false;
        }
        audioRecord.startRecording();
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getMinBufferSize counts bytes, and halving it gives the number of 16-bit
                // samples, e.g. 1280 bytes → 640 shorts.
                record(audioRecord, bufferSize / 2, handler, file);
            }
        }).start();
        return true;
    }

    private void record(AudioRecord audioRecord, int bufferShorts, Handler handler, File file) {
        short[] buffer = new short[bufferShorts];
        byte[] bytes = new byte[bufferShorts * 2];
        long written = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            while (written < MAX_BYTES) {
                int read = audioRecord.read(buffer, 0, bufferShorts);
                if (read < 0) {
                    break;
                }
                // Caps the last chunk at the bytes left. With 1000 bytes left and 640 samples
                // read, n = 500, so the file ends at exactly MAX_BYTES.
                int n = (int) Math.min(read, (MAX_BYTES - written) / 2);
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    // Low byte first: 16384 (0x4000) is written as 0x00, 0x40.
                    bytes[i * 2] = (byte) buffer[i];
                    bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                    sum += (double) buffer[i] * buffer[i];
                }
                fos.write(bytes, 0, n * 2);
                written += n * 2;
                //音量：本段的均方根占满刻度的比例，乘以 10000
                int power = n == 0 ? 0 : (int) Math.min(10000, Math.sqrt(sum / n) / 32768 * 10000);
                handler.sendMessage(handler.obtainMessage(1, power, 0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs however the loop ended, including when the file could not be opened.
            audioRecord.stop();
            audioRecord.release();
            synchronized (this) {
                recording = false;
            }
            // Sent after the flag is cleared, so a handler reacting to message 2 can call start
            // again.
            handler.sendEmptyMessage(2);
        }
    }
}
