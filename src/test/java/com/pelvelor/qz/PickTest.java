/*
 * Robolectric tests of picking images and videos from a library or the file system, and of
 * GetPathFromUri on its own. DataProvider stands in for the providers behind the picked Uris and
 * answers _data from a shared map. documentsProvider makes an authority count as a document
 * provider. pick plays the picker: it answers MainActivity's chooser with a Uri and returns the
 * inner request so its action and type can be checked.
 */
package com.pelvelor.qz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PickTest {
    //选择器背后的内容提供者：按 id（选择参数）或 uri 的最后一段回答 _data
    public static class DataProvider extends ContentProvider {
        /**
         * Static, so every registered authority ("picks", "media") and every test share one map,
         * which is never cleared.
         */
        static final Map<String, String> rows = new HashMap<String, String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            String path = rows.get(selectionArgs == null ? uri.getLastPathSegment() : selectionArgs[0]);
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        //媒体扫描（相机的 file:// 输出 uri 会先交给它）：交回文件本身的 uri
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    static File made(Page page, String name) throws Exception {
        File file = new File(page.activity.getCacheDir(), name);
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file;
    }

    //让这个 authority 成为文档提供者，DocumentsContract.isDocumentUri 才认它
    static void documentsProvider(Context context, String authority) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        // isDocumentUri checks that the Uri's authority belongs to a provider resolving
        // PROVIDER_INTERFACE, so this resolve entry is what makes it true.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }

    //像选择器一样：取出 MainActivity 启动的 Intent，交回 uri
    static Intent pick(Page page, Uri uri) {
        ShadowActivity shadow = shadowOf(page.activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // Returns the intent that the chooser wrapped.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void libraryPicksAnswerPathAndHash() throws Exception {
        // The same provider class backs the picked content Uri ("picks") and the media collections
        // ("media").
        Robolectric.setupContentProvider(DataProvider.class, "picks");
        Robolectric.setupContentProvider(DataProvider.class, "media");
        Page page = new Page("selectImgFromPhotoLibraryCb", "selectVideoFromPhotoLibraryCb", "uploadFileInfo");
        documentsProvider(page.activity, "com.android.providers.media.documents");

        File image = made(page, "a.jpg");
        DataProvider.rows.put("7", image.getAbsolutePath());
        page.send("selectImgFromPhotoLibrary");
        // A plain content Uri goes through the _data query on the Uri itself, keyed by its last
        // segment "7".
        Intent asked = pick(page, Uri.parse("content://picks/images/7"));
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        Bundle b = page.last("selectImgFromPhotoLibraryCb");
        assertEquals(image.getAbsolutePath(), b.getString("filePath"));
        assertEquals(RecordTest.sha256(image), b.getString("fileHash"));
        assertEquals(RecordTest.sha256(image), page.last("uploadFileInfo").getString("fileHash"));

        File video = made(page, "b.mp4");
        DataProvider.rows.put("42", video.getAbsolutePath());
        page.send("selectVideoFromPhotoLibrary");
        // A media document "video:42" is resolved through the video collection with _id=42, which
        // lands on the provider registered as "media".
        asked = pick(page, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:42"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        b = page.last("selectVideoFromPhotoLibraryCb");
        assertEquals(video.getAbsolutePath(), b.getString("filePath"));
        assertEquals(RecordTest.sha256(video), b.getString("fileHash"));
        assertEquals(RecordTest.sha256(video), page.last("uploadFileInfo").getString("fileHash"));
    }

    @Test
    public void otherCategoryPickAnswersPathAndHash() throws Exception {
        Page page = new Page("startSelectOtherPicOk");
        File image = made(page, "c.jpg");
        page.send("startSelectOtherPic", "type", "pj");
        // A file Uri resolves to its own path with no provider.
        pick(page, Uri.fromFile(image));
        Bundle b = page.last("startSelectOtherPicOk");
        assertEquals(image.getAbsolutePath(), b.getString("filePath"));
        assertEquals(RecordTest.sha256(image), b.getString("fileHash"));
    }

    @Test
    public void getPathFromUriResolvesExternalStorageDocumentsAndNothingElse() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        String storage = "com.android.externalstorage.documents";
        documentsProvider(activity, storage);
        Uri document = DocumentsContract.buildDocumentUri(storage, "primary:Download/d.jpg");
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/d.jpg", GetPathFromUri.getPath(activity, document));
        // A document on any volume other than primary resolves to null.
        assertNull(GetPathFromUri.getPath(activity, DocumentsContract.buildDocumentUri(storage, "1234-5678:d.jpg")));
        // An http Uri is neither a file Uri, a document Uri nor a content Uri, so the result is
        // null.
        assertNull(GetPathFromUri.getPath(activity, Uri.parse("http://example.com/d.jpg")));
    }
}
