/*
 * Drives PlatformActivity through Robolectric and checks each job by what it leaves behind. Unity
 * messages are read back from the log that UnityPlayer writes under its tag, and started intents
 * and permission requests come from the activity's shadow. Operation reports come from an HTTP
 * server that records each request's method and decoded query into a list the assertions read.
 * JUnit makes a new instance for each test, so each test gets its own server on a free port,
 * started before it and stopped after it. Reports go to that server once a test passes its URL to
 * setReportOperationUrl.
 */
package com.zenvivel.platformsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts PlatformActivity as Android does and runs each of its jobs; Unity's stand-in logs the
 * messages, and a server on 127.0.0.1 takes the operation reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlatformActivityTest {
    /**
     * Captured when the test instance is built, before any test starts the activity, so stopServer
     * can put back the handler that was default before the activity made itself the handler.
     */
    private final Thread.UncaughtExceptionHandler _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * One map per request: the HTTP method under the key method plus every decoded query pair.
     * Adds lock the list because they run on the server's own thread.
     */
    private final List<Map<String, String>> _reports = new ArrayList<>();
    private HttpServer _server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which reportUrl reads back. A backlog of 0
        // takes the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/report", exchange -> {
            Map<String, String> query = new HashMap<>();
            query.put("method", exchange.getRequestMethod());
            // Pairs are split on the raw, still encoded query, so an encoded & or = inside a
            // value, as in the remark a b&c, stays within its pair until decoded below.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // A limit of 2 keeps any later = in the value part.
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            synchronized (_reports) {
                _reports.add(query);
            }
            // Length -1 means no response body. Closing the exchange ends the response so the
            // activity's GET returns.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        _server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for exchanges still running.
        _server.stop(0);
        Thread.setDefaultUncaughtExceptionHandler(_previousHandler);
    }

    private static PlatformActivity start() {
        // setup runs create, start, postCreate, resume and visible, so whatever the activity does
        // while starting up has run when this returns.
        return Robolectric.buildActivity(PlatformActivity.class).setup().get();
    }

    private String reportUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/report";
    }

    /** The last message that Unity's stand-in was handed, as JSON. */
    private static JSONObject lastUnityMessage() throws Exception {
        // Takes the newest entry for the tag and throws if nothing was logged. The text must carry
        // the prefix for game object AndroidNative and method HandleMessage; the rest is parsed as
        // the JSON payload.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("AndroidNative.HandleMessage: "));
        return new JSONObject(msg.substring("AndroidNative.HandleMessage: ".length()));
    }

    @Test
    public void startInstallsCrashHandlerAndAsksForStorage() {
        PlatformActivity activity = start();
        // Starting the activity makes it the process-wide default handler, which is why stopServer
        // restores the old one.
        assertSame(activity, Thread.getDefaultUncaughtExceptionHandler());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage is requested with request code 0, read before write.
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void reportOperationSendsOneGetWithEncodedRemarks() {
        PlatformActivity activity = start();
        // No report URL is set yet, so nothing reaches the server.
        activity.ReportOperation(7, "unsent");
        assertTrue(_reports.isEmpty());

        activity.setReportOperationUrl(reportUrl());
        activity.setPlatformId(12);
        activity.setAppUniqueId("device-1");
        // The count is checked right after the call with no wait. Remarks that are not passed
        // arrive as empty strings up to remark4, and reserved characters and non-ASCII text
        // survive URL encoding.
        activity.ReportOperation(7, "a b&c", "ü=1");
        assertEquals(1, _reports.size());
        Map<String, String> report = _reports.get(0);
        assertEquals("GET", report.get("method"));
        assertEquals("12", report.get("platformId"));
        assertEquals("Android", report.get("os"));
        assertEquals("device-1", report.get("device"));
        assertEquals("7", report.get("reason"));
        assertEquals("a b&c", report.get("remark1"));
        assertEquals("ü=1", report.get("remark2"));
        assertEquals("", report.get("remark3"));
        assertEquals("", report.get("remark4"));
    }

    @Test
    public void crashIsReportedThenHandedToPreviousHandler() {
        List<Throwable> handed = new ArrayList<>();
        // Set before start so it is the handler in place when the activity installs itself. The
        // assertion checks the crashing thread is passed on unchanged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            assertSame(Thread.currentThread(), t);
            handed.add(e);
        });
        PlatformActivity activity = start();
        activity.setReportOperationUrl(reportUrl());

        RuntimeException crash = new RuntimeException("boom");
        // Called directly instead of throwing, so the test thread keeps running. The second
        // exception has no message.
        activity.uncaughtException(Thread.currentThread(), crash);
        activity.uncaughtException(Thread.currentThread(), new IllegalStateException());

        assertEquals(2, handed.size());
        assertSame(crash, handed.get(0));
        assertEquals(2, _reports.size());
        // Crash reports use reason 105, with the exception message as remark1 and the stack trace
        // as remark2, starting with the top frame and a newline after it.
        assertEquals("105", _reports.get(0).get("reason"));
        assertEquals("boom", _reports.get(0).get("remark1"));
        assertTrue(_reports.get(0).get("remark2").startsWith(crash.getStackTrace()[0].toString() + "\n"));
        // A null message is sent as an empty remark, not the text null.
        assertEquals("", _reports.get(1).get("remark1"));
    }

    @Test
    public void takePhotoSendsPickedImageOrCancel() throws Exception {
        PlatformActivity activity = start();
        // Starts a pick intent for any image type. Its results are fed back through the shadow
        // below.
        activity.takePhoto();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // 600 bytes whose values wrap around every 256. They need not form a real image, because
        // only the bytes are compared after the Base64 round trip.
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = new File(activity.getFilesDir(), "picked.png");
        Files.write(file.toPath(), image);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject message = lastUnityMessage();
        assertEquals("takePhoto", message.getString("Id"));
        assertEquals(1, message.getJSONObject("Param").getInt("Result"));
        // The MIME decoder accepts Base64 text with or without line breaks.
        assertArrayEquals(image, java.util.Base64.getMimeDecoder().decode(
                message.getJSONObject("Param").getString("Base64StrBytes")));

        // Result codes: 1 for a picked and read image, 3 for a cancel with no image data, and 2
        // when the returned file cannot be read.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        message = lastUnityMessage();
        assertEquals(3, message.getJSONObject("Param").getInt("Result"));
        assertFalse(message.getJSONObject("Param").has("Base64StrBytes"));

        // This file is never written, so reading it fails.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "gone.png"))));
        assertEquals(2, lastUnityMessage().getJSONObject("Param").getInt("Result"));
    }

    @Test
    public void loginAndPaymentNoticesReachUnity() throws Exception {
        PlatformActivity activity = start();
        // AccountType.Facebook goes to Unity as its number, 3.
        activity.notifyLogin(true, AccountType.Facebook, "player", "raw-login");
        JSONObject message = lastUnityMessage();
        assertEquals("NotifyLogin", message.getString("Id"));
        JSONObject param = message.getJSONObject("Param");
        assertTrue(param.getBoolean("Success"));
        assertEquals(3, param.getInt("AccountType"));
        assertEquals("player", param.getString("Account"));
        assertEquals("raw-login", param.getString("RawRequest"));

        activity.notifyPaySuccess("receipt");
        message = lastUnityMessage();
        assertEquals("NotifyPaySuccess", message.getString("Id"));
        assertEquals("receipt", message.getJSONObject("Param").getString("RawRequest"));

        // Fail and cancel notices carry only an Id, with no Param object.
        activity.notifyPayFail();
        message = lastUnityMessage();
        assertEquals("NotifyPayFail", message.getString("Id"));
        assertFalse(message.has("Param"));

        activity.notifyPayCancel();
        message = lastUnityMessage();
        assertEquals("NotifyPayCancel", message.getString("Id"));
        assertFalse(message.has("Param"));
    }

    @Test
    public void deviceInfoGivesScreenAndMemory() {
        // The class qualifiers give 360x640dp at xhdpi, a density of 2.0, so the resolution is
        // 360*2 by 640*2 = 720*1280 and the DPI is 320.
        String info = start().getDeviceInfo();
        assertTrue(info, info.contains("屏幕分辨率: 720*1280\n"));
        assertTrue(info, info.contains("DPI: 320\n"));
        assertTrue(info, info.contains("MemoryInfo.totalMem = "));
        assertTrue(info, info.contains("Runtime.maxMemory() = "));
    }

    @Test
    public void fileSizeDescriptionUsesBinaryUnits() {
        // Units step by 1024. 1536 / 1024 = 1.5 gives 1.5KB, 1048576 = 1024² gives 1.0MB and 2L <<
        // 30 = 2·1024³ gives 2.0GB. Below 1024 the count is shown whole with B, including 0.
        assertEquals("500B", PlatformActivity.getFileSizeDescription(500));
        assertEquals("1.5KB", PlatformActivity.getFileSizeDescription(1536));
        assertEquals("1.0MB", PlatformActivity.getFileSizeDescription(1048576));
        assertEquals("2.0GB", PlatformActivity.getFileSizeDescription(2L << 30));
        assertEquals("0B", PlatformActivity.getFileSizeDescription(0));
    }

    @Test
    public void networkOperatorNameByCarrier() {
        PlatformActivity activity = start();
        TelephonyManager tm = activity.getApplicationContext().getSystemService(TelephonyManager.class);
        // With no SIM operator set the name is unknown. The table pairs MCC-MNC codes with carrier
        // names, and a code outside the mapped ones, like 31026, gives unknown again.
        assertEquals("unknown", activity.getNetworkOperatorName());
        String[][] carriers = {{"46001", "中国联通"}, {"46000", "中国移动"}, {"46011", "中国电信"}, {"31026", "unknown"}};
        for (String[] carrier : carriers) {
            shadowOf(tm).setSimOperator(carrier[0]);
            assertEquals(carrier[0], carrier[1], activity.getNetworkOperatorName());
        }
    }

    @Test
    public void mobileDataFollowsTelephony() {
        PlatformActivity activity = start();
        TelephonyManager tm = activity.getApplicationContext().getSystemService(TelephonyManager.class);
        // Maps the default data subscription id to this same manager, so a lookup through that id
        // sees the data flag toggled below.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        shadowOf(tm).setDataEnabled(true);
        assertTrue(activity.isMobileDataEnabled());
        shadowOf(tm).setDataEnabled(false);
        assertFalse(activity.isMobileDataEnabled());
    }

    @Test
    public void shareStartsChooserWithFileProviderUri() throws Exception {
        PlatformActivity activity = start();
        // The file sits under files/shots, so the provider URI checked below ends in
        // files/shots/shot.png.
        File file = new File(activity.getFilesDir(), "shots/shot.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1]);
        activity.share(file.getPath(), "look at this");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("look at this", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The getParcelableExtra form that takes a class needs API 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // On the current SDK the stream is a content URI under the FileProvider authority, not a
        // file URI.
        assertEquals(Uri.parse("content://com.zenvivel.kxllx.fileprovider/files/shots/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced down to M and restored in finally so later tests see the real level.
        // At that level the shared stream is a plain file URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            activity.share(file.getPath(), "look at this");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /**
     * Robolectric's ImageDecoder shadow lacks the native file decoder that SDK 34 and later call
     * (the one with a length), and has none for a file at all; this reads the file as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Used on SDK 34 and up, where decoding a file calls the variant that takes a length. It
         * reopens the descriptor as a stream and uses the shadow's stream decoder with a 4096-byte
         * buffer, leaving the length unused.
         */
        @Implementation(minSdk = 34)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    /**
     * The file decoder shadow above applies only to this test.
     */
    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void saveImageInsertsIntoMediaStoreAndScans() throws Exception {
        PlatformActivity activity = start();
        File file = new File(activity.getFilesDir(), "saved.png");
        // A real 4x4 PNG, since saving goes through ImageDecoder, unlike the photo test, which
        // never decodes its bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        activity.saveImage(file.getPath(), "saved.png");

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one row goes into the external images table, followed by a media-scan broadcast
        // for the original file.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }
}
