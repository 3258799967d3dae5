/*
 * Robolectric tests of MainActivity's file commands, each driven through Page. They cover the
 * folder listings, previews, audio and video playback, camera and video capture, saving a web
 * picture, renaming, removing and path lookups, and the clipboard. The static helpers create files
 * in the app folders, and takePhoto plays the camera app's side of a capture.
 */
package com.pelvelor.qz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Writes the content as UTF-8, replacing any existing file, and returns the file.
     */
    static File put(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    static void jpeg(OutputStream out) throws Exception {
        // Encodes an empty 8×8 bitmap as JPEG at quality 90. Closing the stream makes the bytes
        // complete before the caller delivers a result.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    static File jpeg(File file) throws Exception {
        jpeg(new FileOutputStream(file));
        return file;
    }

    static File dir(Page page, String name) {
        return new File(page.activity.getFilesDir(), name);
    }

    /**
     * Fails unless the folder holds exactly one entry, and returns that entry.
     */
    static File only(File dir) {
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    //相机应用：取出 MainActivity 启动的 Intent，把照片写进 EXTRA_OUTPUT，交回结果
    static Uri takePhoto(Page page) throws Exception {
        ShadowActivity shadow = shadowOf(page.activity);
        // MainActivity launches a chooser. The capture intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(page.activity.getContentResolver().openOutputStream(output));
        // The result is delivered to the chooser with an empty intent, because the photo is
        // already at the output Uri.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        // Returned so the caller can check what happened to the camera's original file.
        return output;
    }

    @Test
    public void fileListsAnswerNamesSizesHashesAndDurations() throws Exception {
        Page page = new Page("getAllRecordFileCb", "getAllImageFileCb", "getAllVideoFileCb", "getAllNetPicFilesCb",
                "getAllOtherFileCb");
        File record = put(dir(page, "record"), "r.mp3", "record");
        File video = put(dir(page, "video"), "v.mp4", "video!");
        // Registered durations let the shadow player open these files. 3000 ms is expected to be
        // answered as "3.0" and 7000 ms as "7.0".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        String[][] lists = {{"getAllRecordFile", "record", "3.0"}, {"getAllVideoFile", "video", "7.0"},
                {"getAllImageFile", "image", null}, {"getAllNetPicFiles", "netImage", null}, {"getAllOtherFile", "other/pj", null}};
        put(dir(page, "image"), "i.jpg", "image");
        put(dir(page, "netImage"), "n.jpg", "net image");
        put(dir(page, "other/pj"), "o.jpg", "other image");
        for (String[] list : lists) {
            // "type" matters only to the other-files list, which reads other/pj; the remaining
            // lists ignore the extra key.
            page.send(list[0], "type", "pj");
            Bundle b = page.last(list[0] + "Cb");
            File file = only(dir(page, list[1]));
            assertArrayEquals(new String[]{file.getName()}, b.getStringArray("files"));
            // Sizes are in megabytes: the 6-byte record file gives 6 / 1048576.
            assertEquals(file.length() / 1024.0 / 1024, b.getDoubleArray("sizes")[0], 1e-12);
            assertEquals(RecordTest.sha256(file), b.getStringArray("hashs")[0]);
            // Only the count of times is checked, since they depend on when the files were
            // written.
            assertEquals(1, b.getStringArray("times").length);
            if (list[2] != null) {
                assertArrayEquals(new String[]{list[2]}, b.getStringArray("durations"));
            }
        }
        // The other-files list also answers absolute paths under scaImages.
        assertArrayEquals(new String[]{only(dir(page, "other/pj")).getAbsolutePath()},
                page.last("getAllOtherFileCb").getStringArray("scaImages"));
    }

    @Test
    public void previewListsAnswerPathsAndSmallVideoThumbnails() throws Exception {
        Page page = new Page("getAllImageScaleImagesCb", "getAllNetPicScaleImagesCb", "getAllVideoScaleImagesCb");
        File image = jpeg(new File(dir(page, "image"), "i.jpg"));
        File net = jpeg(new File(dir(page, "netImage"), "n.jpg"));
        File video = put(dir(page, "video"), "v.mp4", "video");
        // A 1024×600 frame stands for the video's thumbnail source.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), -1, Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888));
        page.send("getAllImageScaleImages");
        page.send("getAllNetPicScaleImages");
        page.send("getAllVideoScaleImages");
        // Image lists answer file paths, not encoded thumbnails.
        assertArrayEquals(new String[]{image.getAbsolutePath()}, page.last("getAllImageScaleImagesCb").getStringArray("scaImgs"));
        assertArrayEquals(new String[]{net.getAbsolutePath()}, page.last("getAllNetPicScaleImagesCb").getStringArray("scaImgs"));
        Bundle b = page.last("getAllVideoScaleImagesCb");
        assertArrayEquals(new String[]{"v.mp4"}, b.getStringArray("files"));
        // Video previews come back as Base64 JPEG, expected at half the frame in each dimension:
        // 1024×600 → 512×300.
        byte[] jpeg = Base64.decode(b.getStringArray("scaImgs")[0], Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(512, thumbnail.getWidth());
        assertEquals(300, thumbnail.getHeight());
    }

    @Test
    public void audioPlaybackPlaysPausesResumesAndStops() throws Exception {
        Page page = new Page();
        File record = put(dir(page, "record"), "r.mp3", "record");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        page.send("playRecord", "fileName", "r.mp3");
        ShadowMediaPlayer player = shadowOf(page.activity.mPlayer);
        assertEquals(DataSource.toDataSource(record.getAbsolutePath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        page.send("pauseRecord");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        page.send("resumeRecord");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Stopping releases the player (END) and clears mPlayer.
        page.send("stopPlayerRecord");
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(page.activity.mPlayer);
        page.send("stopPlayerRecord");//没有在播放时再按停止、暂停、继续：不崩溃
        page.send("pauseRecord");
        page.send("resumeRecord");

        String url = "http://localhost/r.mp3";
        // A remote URL also needs registered media info before the shadow player will start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        page.send("playerRecordRemote", "url", url);
        assertEquals(DataSource.toDataSource(url), shadowOf(page.activity.mPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(page.activity.mPlayer).getState());
    }

    @Test
    public void videoPlaybackOpensTheViewer() throws Exception {
        // Storage is marked mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Page page = new Page();
        put(dir(page, "video"), "v.mp4", "video bytes");
        page.send("playerVideo", "fileName", "v.mp4");
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The viewer's data Uri must point to a file holding the stored video's bytes.
        assertEquals("video bytes", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));

        page.send("playerVideoRemote", "url", "http://localhost/v.mp4", "isScale", "1");
        view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A remote video is handed to the viewer as its URL unchanged.
        assertEquals(Uri.parse("http://localhost/v.mp4"), view.getData());
    }

    @Test
    public void cameraPhotosAreSavedAsJpegAndTheOriginalsDeleted() throws Exception {
        // Registers the test provider under the media authority; per its own comment, it answers
        // the scan of the camera's file output.
        Robolectric.setupContentProvider(PickTest.DataProvider.class, "media");
        Page page = new Page("uploadFileInfo", "selectImageOk", "startTakeOtherPicOk");
        page.send("startTakeImage");//相机交回结果却没留下照片：不崩溃，不报成功
        Intent chooser = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Deleting the target file makes the camera report success without a photo.
        new File(page.activity.imageUri.getPath()).delete();
        shadowOf(page.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(0, dir(page, "image").list().length);
        assertNull(page.last("selectImageOk"));

        page.send("startTakeImage");
        File original = new File(takePhoto(page).getPath());
        File saved = only(dir(page, "image"));
        assertTrue(saved.getName().endsWith(".jpg"));
        // The camera's own output file is removed once the copy is saved as .jpg.
        assertFalse(original.exists());
        assertEquals(RecordTest.sha256(saved), page.last("uploadFileInfo").getString("fileHash"));
        assertNotNull(page.last("selectImageOk"));

        page.send("startTakeOtherPic", "type", "ydm");
        // A categorised photo is captured through a content Uri, not a file Uri, and saved under
        // other/<type>.
        assertEquals("com.example.camera.fileprovider", takePhoto(page).getAuthority());
        saved = only(dir(page, "other/ydm"));
        assertTrue(saved.getName().endsWith(".jpg"));
        assertEquals(RecordTest.sha256(saved), page.last("uploadFileInfo").getString("fileHash"));
        assertNotNull(page.last("startTakeOtherPicOk"));
    }

    @Test
    public void videoCaptureMovesTheFileIntoVideos() throws Exception {
        Page page = new Page("uploadFileInfo", "selectVideoOk");
        File captured = put(page.activity.getCacheDir(), "cap.mp4", "captured video");
        page.send("startTakeVideo", "path", Uri.fromFile(captured).toString());
        File saved = only(dir(page, "video"));
        assertEquals("captured video", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // The capture is moved, not copied: the original is gone and the video folder holds its
        // bytes.
        assertFalse(captured.exists());
        assertEquals(RecordTest.sha256(saved), page.last("uploadFileInfo").getString("fileHash"));
        assertNotNull(page.last("selectVideoOk"));
    }

    @Test
    public void webPictureIsSavedOrCancelledAndTheScreenshotDeleted() throws Exception {
        Page page = new Page("startTakeNetPictureOk", "uploadFileInfo", "saveNetPictureOk", "getNetPickTureDataCb");
        File shot = jpeg(new File(page.activity.getCacheDir(), "shot.jpg"));
        page.send("startTakeNetPicture", "path", shot.getAbsolutePath());
        assertNotNull(page.last("startTakeNetPictureOk"));
        page.send("saveNetPicture");
        File saved = only(dir(page, "netImage"));
        // Saving moves the screenshot into netImage and removes it from the cache folder.
        assertFalse(shot.exists());
        assertEquals(RecordTest.sha256(saved), page.last("uploadFileInfo").getString("fileHash"));
        assertNotNull(page.last("saveNetPictureOk"));
        page.send("getNetPickTureData", "fileName", saved.getName());
        // This answer carries the saved file's absolute path under the base64Data key.
        assertEquals(saved.getAbsolutePath(), page.last("getNetPickTureDataCb").getString("base64Data"));

        jpeg(shot);
        page.send("startTakeNetPicture", "path", shot.getAbsolutePath());
        page.send("canceSaveNetPicture");
        // Cancelling deletes the screenshot without adding a file to netImage.
        assertFalse(shot.exists());
        assertEquals(1, dir(page, "netImage").list().length);

        page.send("startTakeNetPicture", "path", shot.getAbsolutePath());//截图文件不在：不崩溃，不报成功
        // Clears earlier answers so that last("saveNetPictureOk") can only come from this round.
        page.answers.clear();
        page.send("saveNetPicture");
        assertNull(page.last("saveNetPictureOk"));
        assertEquals(1, dir(page, "netImage").list().length);
    }

    @Test
    public void fileManagementRenamesRemovesAndAnswersPaths() throws Exception {
        Page page = new Page("updateFileNameCb", "removeFileCb", "getLocalFilePathCb", "getLocalFilePathDLCb", "getImageDataCb");
        File images = dir(page, "image");
        put(images, "a.jpg", "a");
        File outside = put(dir(page, "record"), "x.jpg", "x");
        page.send("updateFileName", "fileName", "a.jpg", "fileType", "image", "newName", "b");
        // Renaming keeps the extension: "b" becomes b.jpg.
        assertArrayEquals(new String[]{"b.jpg"}, images.list());
        assertNotNull(page.last("updateFileNameCb"));
        page.send("updateFileName", "fileName", "b.jpg", "fileType", "image", "newName", "../b");
        page.send("removeFile", "fileName", "../record/x.jpg", "fileType", "image");
        // Names that climb out of the folder with ".." are refused for both rename and remove, so
        // neither folder changes.
        assertArrayEquals(new String[]{"b.jpg"}, images.list());
        assertTrue(outside.exists());

        page.send("getLocalFilePath", "fileName", "b.jpg", "fileType", "image");
        assertEquals(new File(images, "b.jpg").getAbsolutePath(), page.last("getLocalFilePathCb").getString("filePath"));
        page.send("getLocalFilePathDL", "fileName", "c.jpg", "fileType", "other", "otherType", "pj");
        // For the "other" type, otherType picks the subfolder, and the path is answered even
        // though the file does not exist yet.
        assertEquals(new File(dir(page, "other/pj"), "c.jpg").getAbsolutePath(),
                page.last("getLocalFilePathDLCb").getString("filePath"));
        page.send("getLocalFilePathDL", "fileName", "b.jpg", "fileType", "image");
        // When the named file already exists, an error string is answered instead of a path.
        assertEquals("文件已存在", page.last("getLocalFilePathDLCb").getString("error"));
        page.send("getImageData", "fileName", "b.jpg");
        assertEquals(new File(images, "b.jpg").getAbsolutePath(), page.last("getImageDataCb").getString("base64Data"));

        page.send("removeFile", "fileName", "b.jpg", "fileType", "image");
        assertEquals(0, images.list().length);
        assertNotNull(page.last("removeFileCb"));
    }

    @Test
    public void copyStrPutsTheStringOnTheClipboard() {
        Page page = new Page("copyStrOk");
        page.send("copyStr", "str", "案件编号 42");
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("案件编号 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(page.last("copyStrOk"));
    }
}
