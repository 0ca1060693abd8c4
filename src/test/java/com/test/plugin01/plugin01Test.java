/*
 * Tests the Cordova plugin registered as "plugin01" end to end under Robolectric. Each test starts
 * a local Apache FtpServer on a loopback port with one user whose home holds a seeded random file.
 * It then builds a PluginManager from plugin.xml the way a host does, drives actions through
 * PluginManager.exec, and reads the results back off the mocked CordovaWebView. The download tests
 * call connect before downLoadPackage.
 */
package com.test.plugin01;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.*;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class plugin01Test {
    /** 设备的外部存储在进程内不变：插件在类加载时读取它一次 */
    private static File externalStorage;
    private final CordovaWebView webView = mock(CordovaWebView.class);
    /**
     * 18,532 bytes, refilled in setUp with the same seeded content before each test.
     */
    private final byte[] data = new byte[6 * 1024 * 3 + 100];
    private FtpServer server;
    /**
     * Read back from the listener after start, because the listener is created with port 0.
     */
    private int port;
    private PluginManager pluginManager;

    /** 宿主的 CordovaInterface：插件只用到它的线程池 */
    static class Host implements CordovaInterface {
        private final ExecutorService threadPool = Executors.newCachedThreadPool();
        public ExecutorService getThreadPool() { return threadPool; }
        public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) { }
        public void setActivityResultCallback(CordovaPlugin plugin) { }
        public AppCompatActivity getActivity() { return null; }
        public Context getContext() { return null; }
        public Object onMessage(String id, Object data) { return null; }
        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) { }
        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) { }
        public boolean hasPermission(String permission) { return true; }
    }

    @Before
    public void setUp() throws Exception {
        // Reuses the first directory for later tests, so the path the plugin captured once still
        // points at the storage that assertions read.
        if (externalStorage == null) {
            externalStorage = Files.createTempDirectory("sdcard").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        File home = Files.createTempDirectory("ftp").toFile();
        // Seed 1 makes the file content identical in every test.
        new Random(1).nextBytes(data);
        Files.write(new File(home, "app.apk").toPath(), data);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not collide.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getPath());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Must follow start, since the real port is only bound then.
        port = factory.getListener("default").getPort();

        // 宿主的做法：plugin.xml -> ConfigXmlParser -> PluginManager
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Host hands over its thread pool; getActivity and getContext return null.
        pluginManager = new PluginManager(webView, new Host(), parser.getPluginEntries());
        pluginManager.init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The action name doubles as callback id, so eq(action) picks out this call's results. With
     * last set, it waits up to 10 seconds for a result with that message. With null, a result must
     * already have been sent when exec returns, or the atLeastOnce check fails. Returns every
     * result for that id, in send order.
     */
    private List<PluginResult> exec(String action, String args, String last) {
        pluginManager.exec("plugin01", action, action, args);
        if (last != null) {
            verify(webView, timeout(10000)).sendPluginResult(argThat(r -> last.equals(r.getStrMessage())), eq(action));
        }
        ArgumentCaptor<PluginResult> results = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, atLeastOnce()).sendPluginResult(results.capture(), eq(action));
        return results.getAllValues();
    }

    private PluginResult connect(String password) {
        // Args are the JSON array [host, port, user, password]; only the first result is used.
        return exec("connect", "[\"127.0.0.1\"," + port + ",\"user\",\"" + password + "\"]", null).get(0);
    }

    @Test
    public void connectLogsIn() {
        PluginResult result = connect("pass");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("连接成功", result.getStrMessage());
    }

    @Test
    public void connectWithWrongPasswordFails() {
        PluginResult result = connect("wrong");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("连接失败", result.getStrMessage());
    }

    @Test
    public void downLoadPackageCopiesFileAndReportsProgress() throws Exception {
        connect("pass");
        List<PluginResult> results = exec("downLoadPackage", "[\"/app.apk\"]", "传输成功");
        // More than four results means at least four progress messages before the final one.
        assertTrue(results.size() > 4);
        long before = 0;
        // Each message except the last is a kept-callback progress count that must strictly
        // increase. The last one must equal the full 18,532 bytes.
        for (PluginResult progress : results.subList(0, results.size() - 1)) {
            assertTrue(progress.getKeepCallback());
            long count = Long.parseLong(progress.getStrMessage());
            assertTrue(count > before);
            before = count;
        }
        assertEquals(data.length, before);
        // The download is saved as app/stackreading.apk under external storage, byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(externalStorage, "app/stackreading.apk").toPath()));
    }

    @Test
    public void downLoadPackageOfMissingFileFails() {
        connect("pass");
        // No message to wait for, so the error must be the first result sent.
        PluginResult result = exec("downLoadPackage", "[\"/missing.apk\"]", null).get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }
}
