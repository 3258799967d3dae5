/*
 * Robolectric tests of recording. The first runs a full 60-second native recording against a
 * scripted audio source, checking the file's size and byte order, the level reported, the
 * automatic stop and that recording can start again. The others check that checkCanRecord asks for
 * the recording permission until it is granted, and that the path from preMakeRecord is the file
 * that stopRecord hashes. sha256 and await are shared with the other test classes.
 */
package com.pelvelor.qz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    static String sha256(File file) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte x : hash) {
            // Two lowercase hex digits per byte, 64 characters in all.
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    //处理主线程消息，直到收到这个回答
    static Bundle await(Page page, String name) throws InterruptedException {
        // Polls for up to 1000 × 10 ms ≈ 10 s. Idling the main looper runs the messages posted
        // from the recording thread so that their answers arrive. The result is null on timeout.
        for (int i = 0; i < 1000 && page.last(name) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page.last(name);
    }

    @Test
    public void nativeRecordingWritesSixtySecondsReportsPowerAndStopsByItself() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Every read blocks until the gate opens, which keeps the first recording
                    // running while the second start is sent.
                    gate.await();
                } catch (InterruptedException e) {
                    return -1;
                }
                // Each sample is 16384, half of full scale.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 16384);
                return sizeInShorts;
            }
        });
        Page page = new Page("startRecordTag", "voicePower", "stopRecordTag", "uploadFileInfo");
        page.send("startRecord");
        page.send("startRecord");//正在录音，不再开始
        // Only the first start answered, and no level has been reported yet because reads are
        // still blocked.
        assertEquals(1, page.answers.size());
        assertEquals("startRecordTag", page.answers.get(0).getAction());
        gate.countDown();
        assertNotNull(await(page, "stopRecordTag"));
        // A constant half-scale signal must be reported as a power of 0.5.
        assertEquals(0.5f, page.last("voicePower").getFloat("power"), 0.001f);

        File[] files = new File(page.activity.getFilesDir(), "record").listFiles();
        assertEquals(1, files.length);
        // The recording stops by itself at exactly 16000 × 2 × 60 = 1,920,000 bytes.
        assertEquals(16000 * 2 * 60, files[0].length());
        byte[] head = Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 4);
        assertArrayEquals(new byte[]{0, 0x40, 0, 0x40}, head);//16 位小端
        page.send("stopRecord");
        assertEquals(sha256(files[0]), page.last("uploadFileInfo").getString("fileHash"));

        page.answers.clear();
        Thread.sleep(1000);//下一秒的文件名
        page.send("startRecord");//停止后可以再录
        assertNotNull(page.last("startRecordTag"));
        // Waits for the second recording to finish so that its thread does not outlive the test.
        await(page, "stopRecordTag");
    }

    @Test
    public void checkCanRecordAsksPermissionUntilGranted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Granted before the activity starts so that startup permission requests don't get in the
        // way of the check.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        Page page = new Page("checkCanRecordOk");
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);//设置里收回了录音权限
        page.send("checkCanRecord");
        assertNull(page.last("checkCanRecordOk"));
        // While the permission is denied, the command asks for it and does not answer Ok.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.send("checkCanRecord");
        assertNotNull(page.last("checkCanRecordOk"));
    }

    @Test
    public void preMakeRecordNamesTheFileThatStopRecordReports() throws Exception {
        Page page = new Page("preMakeRecordCb", "uploadFileInfo");
        page.send("preMakeRecord");
        File file = new File(page.last("preMakeRecordCb").getString("filePath"));
        assertEquals(new File(page.activity.getFilesDir(), "record"), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp3"));
        // Stands in for the audio written by the page's own recorder.
        Files.write(file.toPath(), new byte[]{1, 2, 3});//页面的录音写到这里
        page.send("stopRecord");
        assertEquals(sha256(file), page.last("uploadFileInfo").getString("fileHash"));
    }
}
