/*
 * Detects whether the app is debuggable or being debugged and, if so, shows a toast and kills its
 * own process. A one-off check reads the debuggable manifest flag and the TracerPid in
 * /proc/<pid>/status. A named background thread repeats checks every 300 ms for an attached Java
 * debugger, a listener on a local port and a nonzero tracer. The port probe tries a TCP
 * connection, so any service accepting on that port counts as a hit.
 */
package com.selnonor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 检测APP是否被调试
 *
 */

public class DebuggerUtils {

    /**
     * 获取当前apk的调试状态
     *
     * @return true 可调试 || false 不可调试
     */
    public static boolean isDebuggable(Context context) {
        // Starts false, so any exception while reading the application info reports not
        // debuggable.
        boolean isDebug = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            isDebug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return isDebug;
    }

    /**
     * 判断动调状态
     * <p>
     * 正常模式防动调
     */
    public static void checkDebuggableInNotDebugModel(final Context context) {
        android.util.Log.d("DebuggerUtils", "checkDebuggableInNotDebugModel");

        //断点调试
        if (isDebuggable(context)) {
            Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
            android.util.Log.d("DebuggerUtils", "checkDebuggableInNotDebugModel-->已被动态调试");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        //动态调试时检测
        new Thread(new Runnable() {
            @Override
            public void run() {
            // Looper.prepare gives this worker thread a looper, which Toast.makeText requires off
            // the main thread; the loop itself only ends when the process is killed.
            Looper.prepare();
            while (true) {
                try {
                    // The 300 ms sleep paces the polling; an interrupt only prints its trace and
                    // the loop continues.
                    Thread.sleep(300);
                    //调试
                    if (Debug.isDebuggerConnected()) {
                        Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    //IDA远程调试23946
                    if (isLocalPortUsing(23946)) {
                        Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    if (isUnderTraced()){
                        Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }


                    if (isUnderTraced()){
                        Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            }
        }, "SafeGuardThread").start();

        if (isUnderTraced()){
            Toast.makeText(context, "当前APP正在被动态调试,存在风险", Toast.LENGTH_SHORT).show();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }



    private static boolean  isUnderTraced(){
        try {
            String tracePid =  "0";
            int pid = android.os.Process.myPid();
            String procStatusFilePath = "/proc/"+pid+"/status";
            BufferedReader bufferedReader= new BufferedReader(new FileReader(procStatusFilePath));
            String line;
            // Each status line is logged until the TracerPid line is found; its value after the
            // colon is trimmed, and any value other than "0" means a tracer is attached.
            while ((line=bufferedReader.readLine())!=null) {
                android.util.Log.d("readProcStatus","readProcStatus--->"+line);
                if (line.contains("TracerPid")) {
                    String tracePidLine = line.substring(line.indexOf(":") + 1, line.length());
                    tracePid = tracePidLine.trim();
                    android.util.Log.d("readProcStatus","readProcStatus--->"+tracePid);
                    break;
                }
            }
            bufferedReader.close();
            if(!"0".equals(tracePid))
                return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断本地端口是否被占用
     *
     * @return true 被动调状态
     */
    public static boolean isLocalPortUsing(int port) {
        // Starts true, so an exception from the address lookup in isPortUsing counts as the port
        // being in use.
        boolean flag = true;
        try {
            flag = isPortUsing("127.0.0.1", port);
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * 依据IP地址+端口来判断端口是否被占用
     */
    public static boolean isPortUsing(String host, int port) throws UnknownHostException {
        boolean flag = false;
        InetAddress theAddress = InetAddress.getByName(host);
        try {
            // A completed connect means something listens on the port; a refused or failed connect
            // raises IOException and leaves the result false.
            Socket socket = new Socket(theAddress, port);
            flag = true;
            socket.close();
        } catch (IOException e) {

        }
        return flag;
    }


}
