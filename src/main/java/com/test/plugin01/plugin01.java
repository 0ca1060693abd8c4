/*
 * Lets the Cordova JavaScript layer use an FTP client through two actions: "connect" logs in and
 * keeps the session in the shared ftpClient field, and "downLoadPackage" streams one remote file
 * into a fixed local APK path. A connect must succeed first, because the download uses that same
 * client and logs it out when the transfer ends, so each download needs a fresh connect. The
 * transfer runs on the Cordova thread pool and sends the running byte count through a kept-open
 * callback, then a final success or error result.
 */
package com.test.plugin01;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class plugin01 extends CordovaPlugin {
    /**
     * Computed once when the class loads; downloads are written into this folder on external
     * storage.
     */
    private static String localpath = Environment.getExternalStorageDirectory().toString() + "/app/";
    public FTPClient ftpClient;
    /**
     * Bytes written so far in the current transfer; it is reset to zero at both the start and the
     * end of each download.
     */
    private long count = 0;

    /**
     * Replaced by the error and completion results; the progress loop builds its own local results
     * instead.
     */
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, count + "");

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Arguments are read by position, so a missing or mistyped one throws JSONException before
        // any connection is attempted.
        if (action.equals("connect")) {
            String ipAddress = args.getString(0);
            int port = args.getInt(1);
            String username = args.getString(2);
            String password = args.getString(3);
            this.connectFTP(username, password, ipAddress, port, callbackContext);
            return true;
        } else if (action.equals("downLoadPackage")) {
            String serverPath = args.getString(0);
            this.downLoadPackage(serverPath, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    /**
     * Replaces any earlier client with a new one. The boolean from login is ignored; success
     * depends only on the reply code of the last command sent, the binary file type request.
     */
    public void connectFTP(String username, String password, String address, int port, CallbackContext callbackContext) {
        try {
            //建立ftp连接
            ftpClient = new FTPClient();
            //设置ftp连接地址
            ftpClient.connect(address, port);
            //登陆用户
            ftpClient.login(username, password);
            //发送文件为二进制类型
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            //声明status为连接ftp服务器的返回码
            int status = ftpClient.getReplyCode();
            //如果不是可以正常连接则输出连接失败
            if (!FTPReply.isPositiveCompletion(status)) {
                //断开连接并将ftp对象设为空
                ftpClient.disconnect();
                ftpClient = null;
                Log.e("error", "连接失败");
                callbackContext.error("连接失败");
                return;
            }
            callbackContext.success("连接成功");
        } catch (Exception e) {
            Log.e("error", e + "");
            // The disconnect is best effort, and its own failure is swallowed so the caller still
            // gets the error callback.
            try {
                //断开已建立的连接
                ftpClient.disconnect();
            } catch (Exception ignored) {
            }
            callbackContext.error("连接失败");
        }
    }


    /**
     * The setup steps run on the calling thread. Their failures, such as a null ftpClient when no
     * connect has succeeded or an empty listing, go to the outer catch as an error result. The
     * byte transfer itself runs later on the thread pool.
     */
    public void downLoadPackage(String serverPath, CallbackContext callbackContext) {
        try {
            //列出服务器上的指定文件
            FTPFile[] files = ftpClient.listFiles(serverPath);
            File file = new File(localpath);
            // mkdir creates only the last folder level, so its parent directory must already
            // exist.
            if (!file.exists()) {
                file.mkdir();
            }

            // Every download goes to this same file name whatever serverPath is, and
            // FileOutputStream truncates it, overwriting earlier content.
            String localFilePath = localpath + "stackreading.apk";

            file = new File(localFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }


            //获取远程文件大小
            long length = files[0].getSize();
            // The length is only logged; reading files[0] throws when the listing is empty.
            Log.i("远程文件", "远程文件的长度为" + length);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try (//打开本地文件
                         OutputStream outputStream = new FileOutputStream(localFilePath);

                         //从服务器上读取指定的文件
                         InputStream input = ftpClient.retrieveFileStream(serverPath)) {
                        // Reset here so a count left over from an aborted transfer does not carry
                        // into the new progress values.
                        count = 0;
                        byte[] buffer = new byte[1024 * 6];
                        int bytesRead = 0;
                        if (input != null) {
                            // read returns -1 at end of stream, which ends the loop, and a 0
                            // return writes nothing. For a 10000-byte file read in full 6144-byte
                            // buffers, progress reports 6144 and then 10000 before -1 stops the
                            // loop.
                            do {
                                //通过流的方式读取远程文件
                                bytesRead = input.read(buffer, 0, buffer.length);
                                Log.e("eeeee", "read:" + bytesRead);
                                if (bytesRead > 0) {
                                    //将远程文件写入本地文件中
                                    outputStream.write(buffer, 0, bytesRead);
                                    //已经被下载的文件的大小
                                    count += bytesRead;
                                    //将已下载的字节数回传给调用方
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, count + "");
                                    // Keeping the callback open lets the JavaScript side receive
                                    // every progress value on one callback.
                                    pluginResult.setKeepCallback(true);
                                    callbackContext.sendPluginResult(pluginResult);
                                    Log.e("eeeee", "count:" + count);
                                }
                                outputStream.flush();
                            }
                            while (bytesRead >= 0);
                        } else {
                            //服务器拒绝传输，回传服务器的应答
                            throw new IOException(ftpClient.getReplyString().trim());
                        }
                        //关闭流
                        outputStream.close();
                        input.close();
                        //注销ftp连接
                        logout();

                        count = 0;

                        // This result does not keep the callback, so it closes the JavaScript
                        // callback after the last progress value.
                        pluginResult = new PluginResult(PluginResult.Status.OK, "传输成功");
                        callbackContext.sendPluginResult(pluginResult);
                    } catch (Exception e) {
                        // Any failure here, including one from logout, becomes an error result
                        // carrying the exception message, even when the file was already fully
                        // written.
                        String errorStr = e.getMessage();
                        pluginResult = new PluginResult(PluginResult.Status.ERROR, errorStr);
                        callbackContext.sendPluginResult(pluginResult);
                    }

                }
            });

        } catch (Exception e) {
            Log.e("error", e + "");
            e.printStackTrace();
            String errorStr = e.getMessage();
            pluginResult = new PluginResult(PluginResult.Status.ERROR, errorStr);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Ends the session and closes the socket, so ftpClient must connect again before another
     * download.
     */
    public void logout() throws Exception {
        ftpClient.logout();
        ftpClient.disconnect();
        Log.e("关闭连接成功", "e");

    }
}
