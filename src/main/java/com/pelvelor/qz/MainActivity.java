/*
 * Turns a Cordova web page into a front end for native location, audio recording, camera,
 * media-picker, clipboard and file-management features. The page sends a local broadcast named
 * "callNativeFun" whose extras carry a cmd string and a params bundle; the receiver maps cmd to a
 * handler, and each handler answers with its own local broadcast, usually the command name plus
 * "Cb" or "Ok". Captured or picked files are written into subfolders of the app's private files
 * directory, and their path is left in curFilePath. tipUploadFileInfo then reads that path and
 * sends out the file's SHA-256 hash and modified time. Camera and picker flows are finished in
 * onActivityResult, matched by request codes 1 to 6, so fields such as imageUri and curOtherType
 * must be set before each launch.
 */
package com.pelvelor.qz;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.cordova.CordovaActivity;

/**
 * A single activity both hosts the web view and carries out every native command. Its mutable
 * fields are shared between the command receiver, the handler and the activity-result callback.
 */
public class MainActivity extends CordovaActivity{
    /**
     * Assigned in onCreate. The handler, the location listener and every reply broadcast look up
     * LocalBroadcastManager through this static reference.
     */
    public static MainActivity instance;
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    /**
     * Created and configured in onCreate. It is started by the getlocationInfo command and again
     * by each tipUploadFileInfo call, and its fixes arrive in myListener.
     */
    public LocationClient mLocationClient = null;
    /**
     * The six fields below are folders under getFilesDir(), created in onCreate. Each file-type
     * string used by removeFile, updateFileName and getLocalFilePath selects one of them.
     */
    File recordPath;
    File imagePath;
    File videoPath;
    File netImgPath;
    File tempPath;
    File otherPath;
    /**
     * Holds the file that the next tipUploadFileInfo call reports. It is written by startRecord,
     * preMakeRecord, startTakeVideo, saveNetPicture and most onActivityResult branches.
     */
    String curFilePath = null;//当前文件路径
    /**
     * Set by startTakeNetPicture. saveNetPicture and canceSaveNetPicture consume it and reset it
     * to null, so only one pending capture is tracked at a time.
     */
    String curScreeShut = null;//当前截屏文件路径
    /**
     * Names the subfolder of otherPath that receives the photo handled by request code 5. It must
     * be set before the camera is launched.
     */
    String curOtherType = null;//当前其他文件所在的类型，上传照片的时候会用
    /**
     * One player is shared by local and remote audio playback. stopPlayerRecord releases it and
     * nulls it, so later play calls build a fresh instance.
     */
    MediaPlayer mPlayer;
    /**
     * Holds the camera output target between the capture launch and onActivityResult. Codes 3 and
     * 5 read it back there.
     */
    Uri imageUri;//当前相机拍摄照片uri
    ClipData myClip;
    ClipboardManager myClipboard;
    private MyLocationListener myListener = new MyLocationListener();
    /**
     * Built while the activity is constructed, so its messages run on that thread's looper. The
     * handler is handed to MAudioRecord.start in startRecord.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
             // what 1 carries a volume level in arg1, and what 2 reports that recording stopped by
             // itself. Any other value is ignored.
             switch (msg.what) {
                 case 1://获取录音音量
                     Intent intent = new Intent("voicePower");
                     Bundle b = new Bundle();
                     // Scales the integer level down by 10000, so an arg1 of 5000 reaches the page
                     // as a power of 0.5.
                     b.putFloat("power", msg.arg1 / 10000f);
                     intent.putExtras(b);
                     // sendBroadcastSync delivers the intent to the registered receivers before it
                     // returns, so the update is handled inside this message.
                     LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
                     break;
                 case 2://录音自动停止
                     Intent stopIntent = new Intent("stopRecordTag");
                     LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(stopIntent);
                     break;
                 default: break;
             }
            // Returning true marks every message as handled, including unknown what values.
            return true;
        }
    });
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent setup runs first. instance is assigned immediately after, so broadcasts sent
        // by later steps can find LocalBroadcastManager.
        super.onCreate(savedInstanceState);
        instance = this;
        // getFilesDir() always exists, so a single-level mkdir is enough for each subfolder below.
        // The boolean results of those mkdir calls are not checked.
        File f = getFilesDir();
        recordPath = new File(f, "record");
        imagePath = new File(f, "image");
        videoPath = new File(f, "video");
        netImgPath = new File(f, "netImage");
        tempPath = new File(f, "temp");
        otherPath = new File(f, "other");
        if(!recordPath.exists()){
            recordPath.mkdir();
        }
        if(!imagePath.exists()){
            imagePath.mkdir();
        }
        if(!videoPath.exists()){
            videoPath.mkdir();
        }
        if(!netImgPath.exists()){
            netImgPath.mkdir();
        }
        if(!tempPath.exists()){
            tempPath.mkdir();
        }
        if(!otherPath.exists()){
            otherPath.mkdir();
        }
        // Each code gets its own folder under other. getAllOtherFile, startTakeOtherPic and
        // request code 5 address those folders by the same code passed in params "type".
        String[] otherTypeAry = { "ycbh", "jssj", "cxsj", "ydm", "sjtz", "gylc", "cpmx", "gjsj", "bgs", "rzjhs", "dzht",
                "pj", "zfgw", "flws", "ylbl", "xlxw" };
        for(int i = 0; i < otherTypeAry.length; i++){
            // Concatenating otherPath uses File.toString(), which is its path, so the result is
            // otherPath/<code>.
            File temp = new File(otherPath + "/" + otherTypeAry[i]);
            if(!temp.exists()){
                temp.mkdir();
            }
        }
        mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        mLocationClient.registerLocationListener( myListener );    //注册监听函数
        LocationClientOption option = new LocationClientOption();
        // Asks for a fix every 20000 ms, that is every 20 seconds, while the client is running.
        option.setScanSpan(20000);
        // Address and location description are requested because MyLocationListener only
        // broadcasts a fix whose address string is present.
        option.setIsNeedAddress(true);
        option.setIsNeedLocationDescribe(true);
        mLocationClient.setLocOption(option);
        Bundle extras = getIntent().getExtras();
        // When the launch intent sets cdvStartInBackground, the task is sent behind other apps
        // while the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Only the first missing permission among storage, audio and camera is requested here.
        // onRequestPermissionsResult asks for the next one after each grant, using request codes
        // 1, 2 and 3 in that order.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} , 1);
        }else{
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO} , 2);
            }else{
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA} , 3);
                }
            }
        }
        // The page load starts before the command receiver is registered in initNativeCallfun.
        loadUrl(launchUrl);
        initNativeCallfun();
    }

    /**
     * Reports whether the GPS provider is enabled in the system location settings, and prints the
     * result to stdout.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        System.out.println("asdasdasdas:::::::" + isOpen);
        return isOpen;
    }

    /**
     * Continues the permission chain. A denial, or an empty result array (which arrives when the
     * request was interrupted), shows a toast and ends the process. checkCanRecord also uses code
     * 1: if audio was granted there, the audio check in the code 1 branch passes and no camera
     * request follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 1){
            if(grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                Toast.makeText(this, "由于权限未允许，软件自动退出", Toast.LENGTH_SHORT).show();
                // The process is killed at once, and System.exit follows as a second way out.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }else{
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO} , 2);
                }
            }
        }else if(requestCode == 2){
            if(grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                Toast.makeText(this, "由于权限未允许，软件自动退出", Toast.LENGTH_SHORT).show();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }else{
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA} , 3);
                }
            }
        }else if(requestCode == 3){
            if(grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                Toast.makeText(this, "由于权限未允许，软件自动退出", Toast.LENGTH_SHORT).show();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
    }

    /**
     * Forwards each fix that has an address to the page as a "locationInfoCb" broadcast. Fixes
     * without an address string are dropped without any reply.
     */
    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            System.out.println("==============================================================================");
            String addr = bdLocation.getAddrStr();
            if(addr != null){
                String country = bdLocation.getCountry();
                String province = bdLocation.getProvince();
                String city = bdLocation.getCity();
                String district = bdLocation.getDistrict();
                String street = bdLocation.getStreet();
                Intent intent = new Intent("locationInfoCb");
                Bundle b = new Bundle();
                // The individual parts can still be null even when the address string is present,
                // and they are passed on as they are.
                b.putString("country", country);
                b.putString("province", province);
                b.putString("city", city);
                b.putString("district", district);
                b.putString("street", street);
                b.putString("locationDescribe", addr);
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
        }
    }
    private void startPoll(){
    }
    /**
     * Makes an empty .pcm file whose name follows the pattern yyyy-MM-dd_HH-mm-ss, with hyphens in
     * the time, unlike getNowTimeStr. curFilePath is set before recording starts, so stopRecord
     * can report this file.
     */
    private void startRecord() throws IOException {
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File file = new File(recordPath, time + ".pcm");
        file.createNewFile();
        curFilePath = file.getAbsolutePath();
        // The handler passed here is the one that relays volume levels and automatic stops to the
        // page.
        boolean res = MAudioRecord.getInstance().start(handler, file.getAbsoluteFile());
        System.out.println("res--------------------" + res);
        // startRecordTag is sent only when start reports success; a false result sends nothing
        // back to the page.
        if(res){
            Intent intent = new Intent("startRecordTag");
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }
    /**
     * Sends the upload information for curFilePath, which is the file set by startRecord or
     * preMakeRecord.
     */
    private void stopRecord() {
        tipUploadFileInfo();
    }

    /**
     * Registers one receiver that carries out every page command. Commands that read params expect
     * that bundle to be present in the extras.
     */
    private void initNativeCallfun() {
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle data = intent.getExtras();
                String cmd = data.getString("cmd");//调用那个原生进行的标识
                final Bundle params  = data.getBundle("params");
                // The position of each name in this list is its case number below, for example
                // "copyStr" is at index 37. A new command must be appended, or the case numbers
                // renumbered to match.
                ArrayList<String> array = new ArrayList<String>(Arrays.asList("getlocationInfo",
                        "startRecord",
                        "stopRecord",
                        "getAllRecordFile",
                        "getAllImageFile",
                        "getAllVideoFile",
                        "playRecord",
                        "startTakeImage",
                        "startTakeVideo",
                        "startTakeNetPicture",
                        "playerVideo",
                        "getImageData",
                        "removeFile",
                        "updateFileName",
                        "stopPlayerRecord",
                        "getAllImageScaleImages",
                        "getAllVideoScaleImages",
                        "onVideoCloseBtClick",
                        "pauseRecord",
                        "resumeRecord",
                        "pauseVideo",
                        "resumeVideo",
                        "getAllNetPicScaleImages",
                        "getAllNetPicFiles",
                        "saveNetPicture",
                        "canceSaveNetPicture",
                        "getNetPickTureData",
                        "selectImgFromPhotoLibrary",
                        "selectVideoFromPhotoLibrary",
                        "getLocalFilePath",
                        "getLocalFilePathDL",
                        "playerVideoRemote",
                        "playerRecordRemote",
                        "preMakeRecord",
                        "getAllOtherFile",
                        "startTakeOtherPic",
                        "startSelectOtherPic",
                        "copyStr",
                        "checkCanRecord"
                ));
                // An unknown cmd yields -1, matches no case and is ignored without any reply.
                int cmdIndex = array.indexOf(cmd);
                System.out.println("=====================================" + cmdIndex);
                switch (cmdIndex) {
                    case 0:
                        // Starting the client leads to a "locationInfoCb" broadcast from
                        // MyLocationListener once a fix with an address arrives.
                        mLocationClient.start();
                        break;
                    case 1:
                        // An IO failure while creating the file is only printed, and the page
                        // receives no reply.
                        try {
                            startRecord();
                        } catch (IOException ex) {
                            System.out.println("IO异常");
                        }
                        break;
                    case 2:
                        stopRecord();
                        break;
                    case 3:
                        try {
                            getAllRecordFile();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            getAllImageFile();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            getAllVideoFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            playRecord(params.getString("fileName"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        startTakeImage();
                        break;
                    case 8:
                        // "path" is read as a URI string whose path part is a readable file; see
                        // startTakeVideo.
                        startTakeVideo(params.getString("path"));
                        break;
                    case 9:
                        startTakeNetPicture(params.getString("path"));
                        break;
                    case 10:
                        playerVideo(params.getString("fileName"));
                        break;
                    case 11:
                        getImageData(params.getString("fileName"));
                        break;
                    case 12:
                        // "otherType" is only read when fileType is "other".
                        removeFile(params.getString("fileName"), params.getString("fileType"), params.getString("otherType"));
                        break;
                    case 13:
                        updateFileName(params.getString("fileName"), params.getString("fileType"), params.getString("newName"), params.getString("otherType"));
                        break;
                    case 14:
                        stopPlayerRecord();
                        break;
                    case 15:
                        getAllImageScaleImages();
                        break;
                    case 16:
                        getAllVideoScaleImages();
                        break;
                    case 17:
                        onVideoCloseBtClick();
                        break;
                    case 18:
                        pauseRecord();
                        break;
                    case 19:
                        try {
                            resumeRecord();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 20:
                        pauseVideo();
                        break;
                    case 21:
                        resumeVideo();
                        break;
                    case 22:
                        getAllNetPicScaleImages();
                        break;
                    case 23:
                        try {
                            getAllNetPicFiles();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 24:
                        saveNetPicture();
                        break;
                    case 25:
                        canceSaveNetPicture();
                        break;
                    case 26:
                        getNetPickTureData(params.getString("fileName"));
                        break;
                    case 27:
                        selectImgFromPhotoLibrary();
                        break;
                    case 28:
                        selectVideoFromPhotoLibrary();
                        break;
                    case 29:
                        getLocalFilePath(params.getString("fileName"), params.getString("fileType"), params.getString("otherType"));
                        break;
                    case 30:
                        getLocalFilePathDL(params.getString("fileName"), params.getString("fileType"), params.getString("otherType"));
                        break;
                    case 31:
                        try {
                            playerVideoRemote(params.getString("url"), params.getString("isScale"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 32:
                        try {
                            playerRecordRemote(params.getString("url"));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 33:
                        preMakeRecord();
                        break;
                    case 34:
                        try {
                            getAllOtherFile(params.getString("type"));
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 35:
                        startTakeOtherPic(params.getString("type"));
                        break;
                    case 36:
                        startSelectOtherPic(params.getString("type"));
                        break;
                    case 37:
                        // Copies params "str" into the system clipboard as plain text under the
                        // label "simple text", then confirms with copyStrOk.
                        myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        myClip = ClipData.newPlainText("simple text", params.getString("str"));
                        myClipboard.setPrimaryClip(myClip);
                        Intent copyIntent = new Intent("copyStrOk");
                        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(copyIntent);
                        break;
                    case 38:
                        checkCanRecord();
                        break;
                }
            }
        };
        // The receiver is bound to this activity's LocalBroadcastManager, so only broadcasts sent
        // inside this process reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("callNativeFun"));
    }

    /**
     * When audio permission is missing, it is requested with code 1, and the result goes through
     * the code 1 branch of onRequestPermissionsResult. Only an existing grant sends
     * checkCanRecordOk straight away.
     */
    private void checkCanRecord() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO} , 1);
        }else{
            Intent intent = new Intent("checkCanRecordOk");
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }

    //parent页面关闭视频播放窗口时会触发的方法
    private void onVideoCloseBtClick() {
    }

    //开始拍摄其他类别图片
    private void startTakeOtherPic(String type) {
        // Stored for onActivityResult code 5, which saves the photo into otherPath/type.
        this.curOtherType = type;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //将uri访问权限授予启动的应用
        // The camera writes into DCIM/Camera on external storage under a time-stamped name; the
        // parent folders are created when missing.
        File file = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/" + getNowTimeStr() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){ //7.0 调用系统相机需要配置FileProvider Uri是content
            //*****需要在AndroidManifest里配置FileProvider *************
            imageUri = FileProvider.getUriForFile(this, "com.example.camera.fileprovider", file);
        }else{
            imageUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The chooser wraps the capture intent, and the result returns with request code 5.
        startActivityForResult(Intent.createChooser(intent, "选择照片"), 5);
    }

    //开始获取其他类别图片
    private void startSelectOtherPic(String type) {
        // Kept for symmetry with the capture path. Request code 6 reports the picked file's own
        // path and does not copy it into the type folder.
        this.curOtherType = type;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, "选择要上传的图片");
        startActivityForResult(wrapperIntent, 6);
    }

    //得到指定类型的文件，内部
    private void getAllOtherFile(String type) throws NoSuchAlgorithmException {
        String path = otherPath + "/" + type;
        File file = new File(path);
        File[] files = file.listFiles();
        String[] names = new String[files.length];
        String[] times = new String[files.length];
        double[] sizes = new double[files.length];
        String[] positionList = new String[files.length];
        String[] hashList = new String[files.length];
        String[] scaImages = new String[files.length];
        for (int a = 0; a < files.length; a++) {
            names[a] = files[a].getName();
            times[a] = getFileCreateTime(files[a]);
            sizes[a] = files[a].length() / 1024.0 / 1024;
            positionList[a] = "未获取地理信息";
            // The hash is null for a file that cannot be opened or read; see getFileSignature.
            hashList[a] = getFileSignature(files[a]);
            // scaImages carries absolute paths, not encoded image data.
            scaImages[a] = files[a].getAbsolutePath();
        }
        Intent intent = new Intent("getAllOtherFileCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("times", times);
        b.putDoubleArray("sizes", sizes);
        b.putStringArray("hashs", hashList);
        b.putStringArray("scaImages", scaImages);
        b.putStringArray("positions", positionList);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }

    //parent页面停止播放录音
    private void stopPlayerRecord(){
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }
    //parent页面暂停播放录音
    private void pauseRecord(){
        if(mPlayer != null){
            // The player keeps its position, so resumeRecord continues from there.
            mPlayer.pause();
        }
    }
    //parent页面恢复播放录音
    private void resumeRecord() throws IOException {
        if(mPlayer != null){
            // start() on a paused player resumes at the paused position.
            mPlayer.start();
        }
    }
    //parent页面暂停播放视频
    private void pauseVideo(){
    }
    //parent页面恢复播放视频
    private void resumeVideo(){
    }
    //点击取消保存网络图片
    private void canceSaveNetPicture() {
        // Uri.fromFile followed by getPath gives back the same filesystem path.
        Uri uri = Uri.fromFile(new File(curScreeShut));
        File tempFile = new File(uri.getPath());
        tempFile.delete();
        curScreeShut = null;
    }

    //保存网络图片
    private void saveNetPicture() {
        if(curScreeShut != null){
            Bitmap bitmap = null;
            Uri uri = Uri.fromFile(new File(curScreeShut));
            try {
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(bitmap == null){
                // On a decode failure the method returns with curScreeShut still set and sends no
                // reply.
                return;
            }
            FileOutputStream fos = null;
            try {
                String tempStr = netImgPath.getAbsolutePath() + "/" + getNowTimeStr() + ".jpg";
                fos = new FileOutputStream(tempStr);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , fos);
                File tempFile = new File(uri.getPath());
                tempFile.delete();
                // curFilePath points at the new JPEG, so tipUploadFileInfo hashes the saved copy
                // rather than the source.
                this.curFilePath = tempStr;
                tipUploadFileInfo();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached also when the output file could not be opened, because that exception is
            // only logged.
            curScreeShut = null;
            Intent intent = new Intent("saveNetPictureOk");
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }

    /**
     * Reports curFilePath to the page as an "uploadFileInfo" broadcast carrying its SHA-256 hash
     * and modified time. The location client is restarted, so a fresh "locationInfoCb" can follow
     * for the same file.
     */
    private void tipUploadFileInfo(){
        //再次启动定位
        mLocationClient.start();
        Intent intent = new Intent("uploadFileInfo");
        Bundle b = new Bundle();
        String hash = null;
        try {
            // A missing SHA-256 provider ends the method with no broadcast. A file that cannot be
            // read still gets a broadcast, with a null hash.
            hash = getFileSignature(new File(curFilePath));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }
        String createTime = getFileCreateTime(new File(curFilePath));
        b.putString("fileHash", hash);
        b.putString("createTime", createTime);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }

    /**
     * Draws a view into a new ARGB_8888 bitmap of the view's size and returns null for a null
     * view. A view with zero width or height makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap loadBitmapFromView(View v, boolean isParemt) {
        if (v == null) {
            return null;
        }
        Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        //按滚动偏移平移画布，使滚动后的内容完整绘制
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);
        return screenshot;
    }
    private Bitmap activityShot(Activity activity){
        return null;
    }

    //获取所有视频的缩略图
    private void getAllVideoScaleImages() {
        File[] files = videoPath.listFiles();
        String[] names = new String[files.length];
        String[] scaImgs = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
            Bitmap bitmap = createVideoThumbnail(files[i].getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
            scaImgs[i] = bitmapToBase64(bitmap);
        }
        Intent intent = new Intent("getAllVideoScaleImagesCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("scaImgs", scaImgs);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * bitmap 转 base64
     */
    private String bitmapToBase64(Bitmap b) {
        String result = null;
        if(b != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    //取视频帧生成缩略图，最长边不超过512
    private Bitmap createVideoThumbnail(String filePath, int kind) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        // A negative time asks the retriever for a frame it picks as representative, rather than
        // one at a fixed timestamp.
        Bitmap bitmap = retriever.getFrameAtTime(-1);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(bitmap == null){
            return null;
        }
        if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int maxB = Math.max(width, height);
            // For a 1920x1080 frame, ratio is 512/1920 ≈ 0.2667, giving 512x288. Frames already
            // within 512 are kept at their size.
            if(maxB > 512) {
                float ratio = 1.0f * 512 / maxB;
                int w = Math.round(width * ratio);
                int h = Math.round(height * ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        }
        return bitmap;
    }
    //获取所有网络图片文件
    private void getAllNetPicFiles() throws NoSuchAlgorithmException {
        File[] files = this.netImgPath.listFiles();
        String[] names = new String[files.length];
        String[] times = new String[files.length];
        double[] sizes = new double[files.length];
        String[] positionList = new String[files.length];
        String[] hashList = new String[files.length];
        for (int a = 0; a < files.length; a++) {
            names[a] = files[a].getName();
            times[a] = getFileCreateTime(files[a]);
            sizes[a] = files[a].length() / 1024.0 / 1024;
            positionList[a] = "未获取地理信息";
            hashList[a] = getFileSignature(files[a]);
        }
        Intent intent = new Intent("getAllNetPicFilesCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("times", times);
        b.putDoubleArray("sizes", sizes);
        b.putStringArray("hashs", hashList);
        b.putStringArray("positions", positionList);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    //获取所有网络图片的路径
    private void getAllNetPicScaleImages() {
        File[] files = this.netImgPath.listFiles();
        String[] names = new String[files.length];
        String[] scaImgs = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
            scaImgs[i] = files[i].getAbsolutePath();
        }
        Intent intent = new Intent("getAllNetPicScaleImagesCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("scaImgs", scaImgs);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    //开始拍摄常规照片
    private void startTakeImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //将uri访问权限授予启动的应用
        File file = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/" + getNowTimeStr() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // imageUri is kept because onActivityResult code 3 decodes the photo from it and then
        // deletes that file.
        imageUri = Uri.fromFile(file);//获得uri地址，在activityResult的回调中要到的
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(Intent.createChooser(intent, "选择照片"), 3);
    }
    //开始拍摄视频，把录好的视频复制到视频目录并删除原文件
    private void startTakeVideo(String path) {
        String newPath = this.videoPath.getAbsolutePath() + "/" + getNowTimeStr() +".mp4";
        Uri uri = Uri.parse(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(newPath));
            FileInputStream fis = null;
            File inputFile = null;
            try {
                inputFile = new File(uri.getPath());
                fis = new FileInputStream(inputFile);
                copy(fis, fos, false);
                inputFile.delete();
            } catch (Exception e) {
                System.out.println(e);
                new File(newPath).delete();
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        // The copy, not the source, becomes the file whose hash and time are reported.
        curFilePath = newPath;
        tipUploadFileInfo();
        Intent intent = new Intent("selectVideoOk");
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    //开始拍摄网络图片
    private void startTakeNetPicture(String path) {
        // Only remembers the path; saveNetPicture or canceSaveNetPicture later finish the capture.
        this.curScreeShut = path;
        Intent intent = new Intent("startTakeNetPictureOk");
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    //根据图片文件名获取网络图片路径
    private void getNetPickTureData(String fileName) {
        String filePath = this.netImgPath.getAbsolutePath() + "/" + fileName;
        Intent intent = new Intent("getNetPickTureDataCb");
        Bundle b = new Bundle();
        b.putString("fileName", fileName);
        b.putString("base64Data", filePath);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Same as getNetPickTureData, but resolved in the image folder.
     */
    private void getImageData(String fileName) {
        String filePath = this.imagePath.getAbsolutePath() + "/" + fileName;
        Intent intent = new Intent("getImageDataCb");
        Bundle b = new Bundle();
        b.putString("fileName", fileName);
        b.putString("base64Data", filePath);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Lists the image folder and sends names, modified times, sizes in MB, SHA-256 hashes and a
     * fixed position text as parallel arrays.
     */
    void getAllImageFile() throws NoSuchAlgorithmException {
        File[] files = this.imagePath.listFiles();
        String[] names = new String[files.length];
        String[] times = new String[files.length];
        double[] sizes = new double[files.length];
        String[] positionList = new String[files.length];
        String[] hashList = new String[files.length];
        for (int a = 0; a < files.length; a++) {
            names[a] = files[a].getName();
            times[a] = getFileCreateTime(files[a]);
            sizes[a] = files[a].length() / 1024.0 / 1024;
            positionList[a] = "未获取地理信息";
            hashList[a] = getFileSignature(files[a]);
        }
        Intent intent = new Intent("getAllImageFileCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("times", times);
        b.putDoubleArray("sizes", sizes);
        b.putStringArray("hashs", hashList);
        b.putStringArray("positions", positionList);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Pairs each image name with its absolute path, so the page can load the files itself.
     */
    void getAllImageScaleImages() {
        File[] files = this.imagePath.listFiles();
        String[] names = new String[files.length];
        String[] scaImgs = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
            scaImgs[i] = files[i].getAbsolutePath();
        }
        Intent intent = new Intent("getAllImageScaleImagesCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("scaImgs", scaImgs);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Like getAllImageFile, with an added durations array. A file whose duration cannot be read
     * reports "0".
     */
    void getAllVideoFile() throws IOException, NoSuchAlgorithmException {
        File[] files = this.videoPath.listFiles();
        String[] names = new String[files.length];
        String[] times = new String[files.length];
        double[] sizes = new double[files.length];
        String[] positionList = new String[files.length];
        String[] hashList = new String[files.length];
        String[] durationList = new String[files.length];
        for (int a = 0; a < files.length; a++) {
            names[a] = files[a].getName();
            times[a] = getFileCreateTime(files[a]);
            sizes[a] = files[a].length() / 1024.0 / 1024;
            positionList[a] = "未获取地理信息";
            try {
                // getReocrdOrVideoDurtion returns whole seconds as a float, so a 2500 ms video is
                // sent as "2.0".
                durationList[a] = String.valueOf(getReocrdOrVideoDurtion(files[a]));
            } catch (IOException e) {
                durationList[a] = "0";
            }
            hashList[a] = getFileSignature(files[a]);
        }
        Intent intent = new Intent("getAllVideoFileCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("times", times);
        b.putDoubleArray("sizes", sizes);
        b.putStringArray("hashs", hashList);
        b.putStringArray("positions", positionList);
        b.putStringArray("durations", durationList);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Releases any playing audio, then plays a file from the record folder at full volume.
     * prepare() is synchronous, so the call blocks until the file is ready.
     */
    void playRecord(String fileName) throws IOException {
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        // After the release above the field is always null, so a new player is created for every
        // call.
        if(mPlayer == null){
            mPlayer = new MediaPlayer();
        }
        String filePath = recordPath.getAbsolutePath() + "/" + fileName;
        mPlayer.setDataSource(filePath);
        mPlayer.setVolume(1.0f, 1.0f);
        mPlayer.prepare();
        mPlayer.start();
    }
    //把视频复制到临时文件后用系统播放器打开
    void playerVideo(String fileName){
        String tempStr = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            tempStr = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mvmMyTemp" + ".mp4";
        }else{
            tempStr = "/data/data/" + getPackageName()+ "/cache/mvmMyTemp.mp4";
        }
        File tempfile = new File(tempStr);
        if(tempfile.exists()){
            tempfile.delete();
        }
        String filePath = this.videoPath.getAbsolutePath() + "/" + fileName;
        // Rejects names that resolve outside the video folder, such as "../x.mp4". The old temp
        // file has already been deleted by then.
        if(!isInsideDir(this.videoPath, new File(filePath))){
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(tempStr));
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(filePath));
                copy(fis, fos, false);
            } catch (Exception e) {
                System.out.println(e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        Intent intent=new Intent(Intent.ACTION_VIEW);
        Uri uri=Uri.fromFile(new File(tempStr));
        intent.setDataAndType(uri,"video/*");
        startActivity(intent);
    }
    /**
     * Copies the whole stream in 8096-byte chunks and returns the number of bytes written. With
     * limit set, the first 6 bytes are skipped before copying; both callers here pass false.
     */
    private static long copy(InputStream from, OutputStream to, boolean limit) throws IOException {
        byte[] buf = new byte[8096];
        long total = 0;
        if (limit) {
            // Skip the 6-byte header
            from.skip(6);
        }
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }
    /**
     * Opens a picker for any image, and the result returns as request code 2.
     */
    void selectImgFromPhotoLibrary(){
        Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(intent, "选择要上传的图片");
        startActivityForResult(wrapperIntent, 2);
    }
    /**
     * Picks a video through ACTION_GET_CONTENT before KitKat and through ACTION_OPEN_DOCUMENT with
     * CATEGORY_OPENABLE from KitKat on. The result returns as request code 1.
     */
    void selectVideoFromPhotoLibrary(){
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/*");
        }
        startActivityForResult(Intent.createChooser(intent, "选择要上传的视频"), 1);
    }
    /**
     * Finishes the flows launched above, keyed by request code; only RESULT_OK results are
     * processed. Any non-OK result with code 100 just shows a toast asking the user to enable
     * location in settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("onActivityResult" + requestCode);
        if(resultCode==Activity.RESULT_OK){
            if(requestCode==1){
                // The picked content URI is turned into a filesystem path, so the hash and later
                // uploads read the original file in place, without copying it.
                String videoPath = GetPathFromUri.getPath(this, data.getData());
                Intent intent = new Intent("selectVideoFromPhotoLibraryCb");
                Bundle b = new Bundle();
                b.putString("filePath", videoPath);
                try {
                    b.putString("fileHash", getFileSignature(new File(videoPath)));
                } catch (NoSuchAlgorithmException e) {
                    // A fixed string replaces the hash when SHA-256 is unavailable, so the reply
                    // still carries the key.
                    b.putString("fileHash", "aaaaaaaaaaa");
                    e.printStackTrace();
                }
                this.curFilePath = videoPath;
                // curFilePath is set before tipUploadFileInfo, so the upload info refers to the
                // picked video.
                tipUploadFileInfo();
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
            else if(requestCode==2){
                String imagePath =GetPathFromUri.getPath(this, data.getData());
                Intent intent = new Intent("selectImgFromPhotoLibraryCb");
                Bundle b = new Bundle();
                b.putString("filePath", imagePath);
                try {
                    b.putString("fileHash", getFileSignature(new File(imagePath)));
                } catch (NoSuchAlgorithmException e) {
                    b.putString("fileHash", "aaaaaaaaaaa");
                    e.printStackTrace();
                }
                intent.putExtras(b);
                this.curFilePath = imagePath;
                tipUploadFileInfo();
                try {
                    // Prints the path and the hash, computing the hash a second time.
                    System.out.println("aaaaaaaaaa:" + imagePath + "====ssssssss:" + getFileSignature(new File(imagePath)));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
            else if(requestCode==3){
                // Saves the camera photo into the image folder as a JPEG at quality 70 and deletes
                // the camera's own file. A decode failure returns with no reply.
                String path = this.imagePath.getAbsolutePath() + "/" + getNowTimeStr() +".jpg";
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if(bitmap == null){
                    return;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , fos);
                    // imageUri was built with Uri.fromFile in startTakeImage, so its path is the
                    // camera file's location.
                    File tempFile = new File(imageUri.getPath());
                    tempFile.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.curFilePath = path;
                tipUploadFileInfo();
                Intent intent = new Intent("selectImageOk");
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
            else if(requestCode==4){
                try {
                    // Copies whatever the returned content URI points to into the video folder
                    // under a time-stamped .mp4 name, using a 1 KB buffer.
                    AssetFileDescriptor sourceFd = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                    FileInputStream fis = sourceFd.createInputStream();
                    String path = this.videoPath.getAbsolutePath() + "/" + getNowTimeStr() + ".mp4";
                    File tempFile = new File(path);
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = fis.read(buf)) > 0)
                    {
                        fos.write(buf, 0, len);
                    }
                    fis.close();
                    fos.close();
                    this.curFilePath = path;
                    tipUploadFileInfo();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent after the copy attempt whether or not it succeeded, since IO errors are
                // only logged.
                Intent intent = new Intent("selectVideoOk");
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
            else if(requestCode == 5){
                // The destination is otherPath/curOtherType, so curOtherType from
                // startTakeOtherPic decides the folder.
                String path = this.otherPath.getAbsolutePath() + "/" + this.curOtherType + "/" +  getNowTimeStr() +".jpg";
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if(bitmap == null){
                    return;
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70 , fos);
                    File tempFile = new File(imageUri.getPath());
                    tempFile.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.curFilePath = path;
                tipUploadFileInfo();
                Intent intent = new Intent("startTakeOtherPicOk");
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
            else if(requestCode==6){
                // Reports the picked image at its original path with its hash, and does not copy
                // it into an other subfolder.
                String imagePath =GetPathFromUri.getPath(this, data.getData());
                Intent intent = new Intent("startSelectOtherPicOk");
                Bundle b = new Bundle();
                b.putString("filePath", imagePath);
                try {
                    b.putString("fileHash", getFileSignature(new File(imagePath)));
                } catch (NoSuchAlgorithmException e) {
                    b.putString("fileHash", "aaaaaaaaaaa");
                    e.printStackTrace();
                }
                intent.putExtras(b);
                this.curFilePath = imagePath;
                tipUploadFileInfo();
                try {
                    System.out.println("aaaaaaaaaa:" + imagePath + "====ssssssss:" + getFileSignature(new File(imagePath)));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
        }else if(requestCode == 100){
            Toast.makeText(this, "请在设置中手动打开定位服务", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Lists the record folder and sends the same parallel arrays as getAllVideoFile, including
     * durations in whole seconds.
     */
    void getAllRecordFile() throws NoSuchAlgorithmException, IOException {
        File[] files = this.recordPath.listFiles();
        String[] names = new String[files.length];
        String[] times = new String[files.length];
        double[] sizes = new double[files.length];
        String[] positionList = new String[files.length];
        String[] hashList = new String[files.length];
        String[] durationList = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
            times[i] = getFileCreateTime(files[i]);
            sizes[i] = files[i].length() / 1024.0 / 1024;
            positionList[i] = "未获取地理信息";
            try {
                durationList[i] = String.valueOf(getReocrdOrVideoDurtion(files[i]));
            } catch (IOException e) {
                durationList[i] = "0";
            }
            hashList[i] = getFileSignature(files[i]);
        }
        Intent intent = new Intent("getAllRecordFileCb");
        Bundle b = new Bundle();
        b.putStringArray("files", names);
        b.putStringArray("times", times);
        b.putDoubleArray("sizes", sizes);
        b.putStringArray("hashs", hashList);
        b.putStringArray("positions", positionList);
        b.putStringArray("durations", durationList);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Reuses the shared player: reset returns it to the idle state, where setDataSource is allowed
     * again. The url can point to a remote stream, and prepare() blocks until it is ready.
     */
    void playerRecordRemote(String url) throws IOException {
        if(mPlayer == null){
            mPlayer = new MediaPlayer();
        }
        mPlayer.reset();
        mPlayer.setDataSource(url);
        mPlayer.prepare();
        mPlayer.start();
    }
    /**
     * Hands the URL to whichever installed app handles video viewing.
     */
    void playerVideoRemote(String url, String isScale)throws IOException {
        MimeTypeMap.getFileExtensionFromUrl(url);
        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
        mediaIntent.setDataAndType(Uri.parse(url),"video/*");
        startActivity(mediaIntent);
    }
    //根据文件名称和文件类属性进行文件名称的修改操作
    void updateFileName(String fileName, String fileType, String newName, String otherType) {
        String oldPath = "";
        String newPath = "";
        File baseDir = null;
        if(fileType.equals("image")){
            oldPath = imagePath.getAbsolutePath() + "/" + fileName;
            newPath = imagePath.getAbsolutePath() + "/" + newName;
            baseDir = imagePath;
        }else if(fileType.equals("video")){
            oldPath = videoPath.getAbsolutePath() + "/" + fileName;
            newPath = videoPath.getAbsolutePath() + "/" + newName;
            baseDir = videoPath;
        }else if(fileType.equals("record")){
            oldPath = recordPath.getAbsolutePath() + "/" + fileName;
            newPath = recordPath.getAbsolutePath() + "/" + newName;
            baseDir = recordPath;
        }else if(fileType.equals("netImage")){
            oldPath = netImgPath.getAbsolutePath() + "/" + fileName;
            newPath = netImgPath.getAbsolutePath() + "/" + newName;
            baseDir = netImgPath;
        }else if(fileType.equals("other")){
            oldPath = otherPath.getAbsolutePath() + "/" + otherType + "/" + fileName;
            newPath = otherPath.getAbsolutePath() + "/" + otherType + "/" + newName;
            // For "other" the containment check uses otherPath itself, so a target in any type
            // subfolder is accepted.
            baseDir = otherPath;
        }
        System.out.println(oldPath);
        // The paths are still the same "" literal only when no branch matched, so this reference
        // comparison detects an unknown type.
        if(oldPath != "" && newPath != ""){
            File oldFile = new File(oldPath);
            // The extension is the text between the first and second dot: "a.b.mp4" gives "b". A
            // name with no dot has no index 1 and throws ArrayIndexOutOfBoundsException.
            String extend = fileName.split("\\.")[1];
            File newFile = new File(newPath + "." + extend);
            // Both paths must resolve inside baseDir, otherwise the rename is skipped.
            // updateFileNameCb is sent either way and does not report whether renameTo succeeded.
            if(isInsideDir(baseDir, oldFile) && isInsideDir(baseDir, newFile)){
                oldFile.renameTo(newFile);//把文件重命名为newFile
            }
            Intent intent = new Intent("updateFileNameCb");
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }
    //根据文件名称和文件类型删除文件
    private void removeFile(String fileName, String fileType, String otherType) {
        String filePath = "";
        File baseDir = null;
        if(fileType.equals("image")){
            filePath = imagePath.getAbsolutePath() + "/" + fileName;
            baseDir = imagePath;
        }else if(fileType.equals("video")){
            filePath = videoPath.getAbsolutePath() + "/" + fileName;
            baseDir = videoPath;
        }else if(fileType.equals("record")){
            filePath = recordPath.getAbsolutePath() + "/" + fileName;
            baseDir = recordPath;
        }else if(fileType.equals("netImage")){
            filePath = netImgPath.getAbsolutePath() + "/" + fileName;
            baseDir = netImgPath;
        }else if(fileType.equals("other")){
            filePath = otherPath.getAbsolutePath() + "/" + otherType + "/" + fileName;
            baseDir = otherPath;
        }
        if(filePath != ""){
            File file = new File(filePath);
            if(isInsideDir(baseDir, file)){
                file.delete();
            }
            Intent intent = new Intent("removeFileCb");
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps a sibling such as image2 from matching the image folder, and it also means
     * baseDir itself does not count as inside. A resolution error counts as outside.
     */
    private boolean isInsideDir(File baseDir, File file) {
        if(baseDir == null || file == null){
            return false;
        }
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the file through SHA-256 in 8192-byte chunks and returns 64 lowercase hex
     * characters. It returns null when the file cannot be opened or read.
     */
    private String getFileSignature(File file) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("Exception while getting FileInputStream");
            return null;
        }
        byte[] buffer = new byte[8192];
        int count;
        try {
            while ((count = fis.read(buffer)) > 0) {
                md.update(buffer, 0, count);
            }
            byte[] hash = md.digest();
            // The signum of 1 keeps the number positive, whatever the top bit of the digest is.
            BigInteger bi = new BigInteger(1, hash);
            // toString(16) drops leading zeros, so %64s pads with spaces on the left and those
            // spaces become '0'. A digest starting with byte 0x0a therefore begins "0a" rather
            // than "a".
            return String.format("%64s", bi.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Unable to process file for ");
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("Exception on closing inputstream:");
            }
        }
        return null;
    }
    /**
     * Reads the media duration in milliseconds. The integer division by 1000 truncates before the
     * float conversion, so 2999 ms gives 2.0. The player is released in every case, including when
     * setDataSource or prepare throws.
     */
    private float getReocrdOrVideoDurtion(File file) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.prepare();
            return mediaPlayer.getDuration() / 1000;
        } finally {
            mediaPlayer.release();
        }
    }
    private String getFileCreateTime(File file){
        // Uses the last-modified time, not the creation time, formatted as yyyy-MM-dd_HH_mm_ss. A
        // missing file has a lastModified of 0, which formats as the epoch.
        return new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date(file.lastModified()));
    }
    /**
     * Builds the path a file of the given type would have, without checking that it exists, and
     * replies only when fileType is known.
     */
    private void getLocalFilePath(String fileName, String fileType, String otherType){
        String path = null;
        if(fileType.equals("image")){
            path =  imagePath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("video")){
            path = videoPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("record")){
            path = recordPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("netImage")){
            path = netImgPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("other")){
            path = otherPath.getAbsolutePath() + "/" + otherType + "/" + fileName;
        }
        if(path != null){
            Intent intent = new Intent("getLocalFilePathCb");
            Bundle b = new Bundle();
            b.putString("fileName",fileName);
            b.putString("filePath", path);
            intent.putExtras(b);
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }
    }
    /**
     * Checks a download target: an existing regular file produces a reply carrying only an error
     * text. Otherwise the reply carries the name and the path to write to.
     */
    private void getLocalFilePathDL(String fileName, String fileType, String otherType){
        String path = null;
        if(fileType.equals("image")){
            path =  imagePath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("video")){
            path = videoPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("record")){
            path = recordPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("netImage")){
            path = netImgPath.getAbsolutePath() + "/" + fileName;
        }else
        if(fileType.equals("other")){
            path = otherPath.getAbsolutePath() + "/" + otherType + "/" + fileName;
        }
        File file = new File(path);
        if(file.isFile()){
            Intent intent = new Intent("getLocalFilePathDLCb");
            Bundle b = new Bundle();
            b.putString("error","文件已存在");
            intent.putExtras(b);
            LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
        }else{
            if(path != null){
                Intent intent = new Intent("getLocalFilePathDLCb");
                Bundle b = new Bundle();
                b.putString("fileName",fileName);
                b.putString("filePath", path);
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
            }
        }
    }
    //预先生成以当前时间命名的录音文件路径
    private void preMakeRecord() {
        String path = recordPath.getAbsolutePath() + "/" + getNowTimeStr() + ".mp3";
        this.curFilePath = path;
        Intent intent = new Intent("preMakeRecordCb");
        Bundle b = new Bundle();
        b.putString("filePath",path);
        intent.putExtras(b);
        LocalBroadcastManager.getInstance(MainActivity.instance).sendBroadcastSync(intent);
    }
    /**
     * Names have one-second resolution, so two files of the same kind made within one second get
     * the same name, and opening a FileOutputStream on that name overwrites the earlier file.
     */
    private String getNowTimeStr(){
        return new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date());
    }
}
