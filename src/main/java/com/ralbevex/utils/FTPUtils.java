/*
 * Wraps Apache Commons Net's FTPClient in one static client shared by four synchronized methods,
 * so threads take turns on a single connection. ftpConnect replaces the client on every call,
 * ftpChangeDir and ftpUpload act on the current one and return false when there is none, and
 * ftpDisconnect clears it.
 */
package com.ralbevex.utils;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One FTP connection at a time, kept between calls: connect, change directory, upload, disconnect.
 * Every call blocks, so run them off the main thread. Each returns false on failure.
 */
public class FTPUtils {

    private static final String TAG = "[MERCHANT]FTPUtils";
    /**
     * Ten seconds, in milliseconds, for opening the control connection.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private static FTPClient ftpClient;

    public static synchronized boolean ftpConnect(String host, String user, String password, int port) {
        ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(CONNECT_TIMEOUT);
        try {
            ftpClient.connect(host, port);
            // The socket can open while the server's greeting is a refusal, so the reply code is
            // checked before logging in; either failure closes the socket.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
                    || !ftpClient.login(user, password)) {
                ftpClient.disconnect();
                return false;
            }
            // Binary type keeps uploads byte for byte; passive mode has the device open each data
            // connection to the server.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpClient.enterLocalPassiveMode();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "connect " + host + ":" + port + " failed", e);
            return false;
        }
    }

    public static synchronized boolean ftpDisconnect() {
        if (ftpClient == null) {
            return false;
        }
        try {
            ftpClient.logout();
            ftpClient.disconnect();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "disconnect failed", e);
            return false;
        } finally {
            // Cleared even when logout or disconnect throws, so later calls find no connection
            // instead of a broken one.
            ftpClient = null;
        }
    }

    public static synchronized boolean ftpChangeDir(String remoteDir) {
        try {
            return ftpClient != null && ftpClient.changeWorkingDirectory(remoteDir);
        } catch (IOException e) {
            Log.w(TAG, "change dir " + remoteDir + " failed", e);
            return false;
        }
    }

    /**
     * remoteDir is taken from the directory ftpChangeDir went to; "/" or "" is that directory
     * itself.
     */
    public static synchronized boolean ftpUpload(String localFilePath, String remoteFileName, String remoteDir) {
        if (ftpClient == null) {
            return false;
        }
        // Leading and trailing slashes are stripped: "/photos/2/" with "a.jpg" gives
        // "photos/2/a.jpg", while null or "/" leaves just "a.jpg".
        String dir = remoteDir == null ? "" : remoteDir.replaceAll("^/+|/+$", "");
        String remotePath = dir.isEmpty() ? remoteFileName : dir + "/" + remoteFileName;
        try (InputStream in = new FileInputStream(localFilePath)) {
            return ftpClient.storeFile(remotePath, in);
        } catch (IOException e) {
            Log.w(TAG, "upload " + localFilePath + " failed", e);
            return false;
        }
    }
}
