/*
 * Hosts the Unity player and bridges native Android features to Unity scripts. Results such as the
 * picked photo and the login or payment outcomes are wrapped by handleMessage and sent as JSON to
 * the AndroidNative object. The setters store a platform id, a device id and a report URL, which
 * ReportOperation reads when it sends an HTTP GET. onCreate installs the activity as the
 * process-wide uncaught-exception handler, so a crash is first reported with reason 105 and then
 * handed to the handler that was installed before, or the process exits.
 */
package com.zenvivel.platformsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformActivity extends UnityPlayerActivity implements Thread.UncaughtExceptionHandler {
    /**
     * REQUEST_CODE_TAKE_PHOTO
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 100;

    /**
     * 处理图片选择
     */
    private static final String HANDLE_TAKE_PHOTO = "takePhoto";

    private static String LOG_TAG = "Unity";

    /**
     * MIME pattern for the gallery pick intent, and the type that share finally sets on its send
     * intent.
     */
    private static final String IMAGE_UNSPECIFIED = "image/*";

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Read the old default handler before replacing it; reading after the set would return
        // this activity and make uncaughtException call itself. A former instance of this activity
        // (after a recreation) is skipped for the handler it held, so it can be freed.
        _defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (_defaultUncaughtExceptionHandler instanceof PlatformActivity) {
            _defaultUncaughtExceptionHandler = ((PlatformActivity) _defaultUncaughtExceptionHandler)._defaultUncaughtExceptionHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Runtime permission requests exist only from API 23, so older devices skip this. Request
        // code 0 is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(NEED_PERMISSIONS, 0);
        }
    }

    /**
     * 回调Unity
     *
     * @param id
     * @param data
     * @throws JSONException
     */
    protected void handleMessage(String id, JSONObject data) throws JSONException {
        // The reply is wrapped as {"Id": id, "Param": data}. With null data, org.json's put
        // removes the key, so "Param" is absent, as in the pay-fail and pay-cancel notices.
        JSONObject object = new JSONObject();
        object.put("Id", id);
        object.put("Param", data);
        UnityPlayer.UnitySendMessage("AndroidNative", "HandleMessage", object.toString());
    }

    /**
     * Both storage permissions are requested together at startup.
     */
    private static String[] NEED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Keys and result codes of the takePhoto reply: Result holds 1, 2 or 3, and Base64StrBytes is
     * present only on success.
     */
    protected static final String ResultKey = "Result";
    protected static final String Base64StrBytesKey = "Base64StrBytes";

    protected static final int SuccessCode = 1;
    protected static final int FailCode = 2;
    protected static final int CancelCode = 3;

    // 渠道信息
    private int _platformId;
    // 设备唯一ID
    private String _appUniqueId;
    // 操作上报地址
    private String _reportOperationUrl;

    /**
     * ReportOperation reads these three values when each report is built, so reports sent before
     * the setters run carry 0, null or nothing at all.
     */
    public void setReportOperationUrl(String reportOperationUrl) {
        this._reportOperationUrl = reportOperationUrl;
    }

    /**
     * 设置渠道
     */
    public void setPlatformId(int platformId) {
        _platformId = platformId;
    }

    /**
     * 设置设备ID
     */
    public void setAppUniqueId(String appUniqueId) {
        _appUniqueId = appUniqueId;
    }

    /**
     * 从相册选择图片
     */
    public void takePhoto() {
        // The picked image comes back in onActivityResult under REQUEST_CODE_TAKE_PHOTO.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(IMAGE_UNSPECIFIED);
        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    @SuppressLint("HardwareIds")
    public String getDeviceInfo() {
        // Builds labelled lines of device data followed by the memory block. A screen size of -1
        // means no window manager was available, and "null" appears when the CPU name could not be
        // read.
        StringBuilder sb = new StringBuilder();
        sb.append("序列号: ").append(Build.SERIAL).append("\n");
        sb.append("品牌: ").append(Build.BRAND).append("\n");
        sb.append("型号: ").append(Build.MODEL).append("\n");
        sb.append("系统版本: ").append("Android ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("SDK:  ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("CPU名称: ").append(getCpuName()).append("\n");
        sb.append("屏幕分辨率: ").append(getScreenWidth(this)).append("*").append(getScreenHeight(this)).append("\n");
        sb.append("DPI: ").append(getScreenDensityDpi()).append("\n\n");
        sb.append(getMemoInfo(this));
        return sb.toString();
    }

    /**
     * 显示文件大小
     *
     * @param fileSize
     * @return String类型的大小
     */
    public static String getFileSizeDescription(long fileSize) {
        StringBuilder sb = new StringBuilder();
        // Thresholds are powers of 1024, and the division is done in double, so fractions are kept
        // instead of being truncated.
        double KB_VALUE = 1024;
        double MB_VALUE = 1024 * KB_VALUE;
        double GB_VALUE = 1024 * MB_VALUE;
        // The pattern always gives one decimal. 1536 becomes 1.5 and "1.5KB", 1024 becomes
        // "1.0KB", and 3·1024³ becomes "3.0GB".
        DecimalFormat decimalFormat = new DecimalFormat("###.0");

        if (fileSize >= GB_VALUE) {//GB
            sb.append(decimalFormat.format(fileSize / GB_VALUE));
            sb.append("GB");
        } else if (fileSize >= MB_VALUE) {//MB
            sb.append(decimalFormat.format(fileSize / MB_VALUE));
            sb.append("MB");
        } else if (fileSize >= KB_VALUE) {//KB
            sb.append(decimalFormat.format(fileSize / KB_VALUE));
            sb.append("KB");
        } else if (fileSize <= 0) {//其余
            sb.append("0B");
        } else {//其余
            sb.append(fileSize);
            sb.append("B");
        }
        return sb.toString();
    }

    /**
     * 获取系统内存信息
     *
     * @return
     */
    public String getMemoInfo(Context context) {
        // availMem and totalMem describe device-wide RAM from ActivityManager. The three Runtime
        // figures describe only this process's Java heap.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo info = new MemoryInfo();
        manager.getMemoryInfo(info);

        //Runtime
        Runtime runtime = Runtime.getRuntime();
        return "MemoryInfo.availMem = " + getFileSizeDescription(info.availMem) + "\n" +
                "MemoryInfo.totalMem = " + getFileSizeDescription(info.totalMem) + "\n\n" +
                "Runtime.maxMemory() = " + getFileSizeDescription(runtime.maxMemory()) + "\n" +
                "Runtime.totalMemory() = " + getFileSizeDescription(runtime.totalMemory()) + "\n" +
                "Runtime.freeMemory() = " + getFileSizeDescription(runtime.freeMemory()) + "\n";
    }

    /**
     * 获取CPU的名称
     *
     * @return
     */
    public static String getCpuName() {
        try {
            // Only the first line of /proc/cpuinfo is read. It is split at the first colon plus
            // whitespace into at most two parts, and the text after it is returned, so "model\t:
            // X" gives "X".
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            String[] array = text.split(":\\s+", 2);
            return array[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the file can't be opened or read.
        return null;
    }

    /**
     * 屏幕密度DPI
     *
     * @return
     */
    public int getScreenDensityDpi() {
        // Uses the system Resources, so the value is the default display's density rather than one
        // tied to this activity's configuration.
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    /**
     * 屏幕宽度（像素，如：480px）
     *
     * @param context
     * @return
     */
    public int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return -1;
        }
        Point point = new Point();
        // getRealSize from API 17 gives the full display size including system bars, and the older
        // getSize gives the app-usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealSize(point);
        } else {
            windowManager.getDefaultDisplay().getSize(point);
        }
        return point.x;
    }

    /**
     * 屏幕高度（像素，如：800px）
     *
     * @param context
     * @return
     */
    private int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return -1;
        }
        Point point = new Point();
        // Same measurement as getScreenWidth, but returns the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealSize(point);
        } else {
            windowManager.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }

    /**
     * 获取运营商名称
     *
     * @return
     */
    public String getNetworkOperatorName() {
        // "unknown" is kept when there is no SIM, when the code matches none of the lists, or when
        // any exception occurs.
        String name = "unknown";
        try {
            if(!hasSim(getApplication().getApplicationContext())){
                return name;
            }
            TelephonyManager tm = (TelephonyManager) getApplication().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            // The SIM operator code is compared against three fixed lists, each of which maps to
            // one name. Calling equals on the literal keeps a null operator from throwing.
            if("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)){
                name = "中国联通";
            }else if("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator) || "46007".equals(operator)){
                name = "中国移动";
            }else if("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)){
                name = "中国电信";
            }
        }catch (Exception e){
        }
        return name;
    }

    /**
     * A null or empty SIM operator string counts as having no SIM.
     */
    private boolean hasSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getSimOperator();
        // 没有SIM卡
        return !TextUtils.isEmpty(operator);
    }

    public boolean isMobileDataEnabled() {
        boolean enabled = false;
        try {
            // getMobileDataEnabled is reached through reflection on ConnectivityManager, so any
            // failure, whatever its type, makes the method return false.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            enabled = (Boolean) method.invoke(connectivityManager);
        } catch (Throwable ex) {
            // 反射失败时视为未开启
        }

        return enabled;
    }

    /**
     * 分享
     *
     * @param path
     */
    public void share(String path, String description) {

        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this.getApplicationContext(), this.getApplicationContext().getPackageName() + ".fileprovider", file);
        } else {
            // Before API 24 a file:// Uri of the path is passed.
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent();
        //根据文件后缀名获得类型
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setType(mimetype);
        }
        // NEW_TASK lets the chooser start as its own task, and the read grant lets the receiving
        // app open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(IMAGE_UNSPECIFIED);
        // The description goes both into a custom extra and into the chooser's title.
        intent.putExtra("Kdescription", description);
        startActivity(Intent.createChooser(intent, description));

    }

    /**
     * 保存图像到本地相册
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void saveImage(String path, String filename) throws FileNotFoundException {
        // path is passed to insertImage with empty title and description.
        MediaStore.Images.Media.insertImage(getContentResolver(), path, "", "");

        // Asks the media scanner to index the source file at path.
        Uri uri = Uri.fromFile(new File(path));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the gallery-pick request is handled here, and any other request code is ignored.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            JSONObject jsonObject = new JSONObject();
            try {
                // A null result Intent means nothing was picked and is reported as CancelCode.
                if (data != null) {
                    Uri originalUri = data.getData();
                    ContentResolver resolver = this.getContentResolver();

                    InputStream inputStream = resolver.openInputStream(originalUri);

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // The image is copied in 255-byte chunks until read returns -1 at end of
                    // stream.
                    byte[] b = new byte[255];
                    int len;
                    while ((len = inputStream.read(b, 0, b.length)) > 0) {
                        bo.write(b, 0, len);
                    }
                    inputStream.close();

                    // Base64.DEFAULT adds a line break every 76 output characters, so the string
                    // in the reply contains newlines.
                    String imageBase64Str = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
                    jsonObject.put(Base64StrBytesKey, imageBase64Str);
                    jsonObject.put(ResultKey, SuccessCode);
                } else {
                    jsonObject.put(ResultKey, CancelCode);
                }
                // Reached only without an exception; an IO error sends FailCode instead, and a JSON
                // error leaves Unity with no takePhoto reply.
                handleMessage(HANDLE_TAKE_PHOTO, jsonObject);
            } catch (IOException e) {
                // An open or read failure is reported as FailCode, and that reply has no image
                // key.
                e.printStackTrace();
                try {
                    handleMessage(HANDLE_TAKE_PHOTO, new JSONObject().put(ResultKey, FailCode));
                } catch (JSONException ignored) {
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录(账号类型)
     *
     * @param success
     * @param accountType
     * @param account
     * @param rawRequest
     */
    protected void notifyLogin(boolean success, int accountType, String account, String rawRequest) {
        // Sends NotifyLogin with Success, AccountType, Account and RawRequest under Param. A JSON
        // error drops the notice after printing its stack trace.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Success", success);
            jsonObject.put("AccountType", accountType);
            jsonObject.put("Account", account);
            jsonObject.put("RawRequest", rawRequest);
            handleMessage("NotifyLogin", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the payment's raw request back to Unity unchanged.
     */
    protected void notifyPaySuccess(String rawRequest) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("RawRequest", rawRequest);
            handleMessage("NotifyPaySuccess", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void notifyPayFail() {
        try {
            // The null payload leaves Param out of the message.
            handleMessage("NotifyPayFail", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void notifyPayCancel() {
        try {
            handleMessage("NotifyPayCancel", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reason code that uncaughtException attaches to its crash reports.
     */
    protected static final int OperationReason_AppCrash = 105;

    // 操作上报
    protected void ReportOperation(int reason, String remark1, String remark2, String remark3, String remark4) {
        // Until setReportOperationUrl has run, reports are dropped silently.
        if(_reportOperationUrl == null){
            return;
        }
        try {
            // Remarks are URL-encoded as UTF-8, but the base URL and device id are inserted as
            // they are. A base of U, platform 3, device abc and reason 105 give
            // "U?platformId=3&os=Android&device=abc&reason=105&remark1=…".
            String strReq = String.format("%s?platformId=%d&os=Android&device=%s&reason=%d&remark1=%s&remark2=%s&remark3=%s&remark4=%s", _reportOperationUrl, _platformId, _appUniqueId, reason,
                    URLEncoder.encode(remark1, "UTF-8"),
                    URLEncoder.encode(remark2, "UTF-8"),
                    URLEncoder.encode(remark3, "UTF-8"),
                    URLEncoder.encode(remark4, "UTF-8")
            );

            // The GET blocks the calling thread and ignores the response, so callers must not be
            // on the main thread. Any exception, including one from encoding a null remark, is
            // only printed.
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(strReq);
            httpClient.execute(request);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The shorter overloads pad the missing remarks with empty strings and chain down to the
     * five-argument form.
     */
    protected void ReportOperation(int reason, String remark1, String remark2, String remark3) {
        ReportOperation(reason, remark1, remark2, remark3, "");
    }

    protected void ReportOperation(int reason, String remark1, String remark2) {
        ReportOperation(reason, remark1, remark2, "");
    }

    protected void ReportOperation(int reason, String remark1) {
        ReportOperation(reason, remark1, "");
    }

    protected void ReportOperation(int reason) {
        ReportOperation(reason, "");
    }

    /**
     * Holds the handler that was the default before this activity, captured in onCreate, or null
     * if there was none.
     */
    private Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StringBuilder sb = new StringBuilder();
        // Only the frames are sent, one per line, without the exception class or any causes.
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            sb.append(stackTraceElement.toString()).append('\n');
        }
        // 异常信息可能为空，URLEncoder 不接受 null
        String message = e.getMessage() != null ? e.getMessage() : "";
        // The report must finish here, since the next step either passes the crash on or exits the
        // process. It runs on its own thread and is awaited, as Android refuses network calls on the
        // main thread.
        Thread reportThread = new Thread(() -> ReportOperation(OperationReason_AppCrash, message, sb.toString()));
        reportThread.start();
        try {
            reportThread.join();
        } catch (InterruptedException ignored) {
        }

        // Passing the crash on keeps the usual crash handling. With no earlier handler, the
        // process exits with status 0.
        if (_defaultUncaughtExceptionHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            _defaultUncaughtExceptionHandler.uncaughtException(t, e);
        } else {
            System.exit(0);
        }
    }
}
