/*
 * Reads an ID card over a Bluetooth serial-port link and reports progress to the caller's Handler
 * as message codes. readCard closes any old link and connects to the saved device address. It then
 * starts a worker thread that makes up to three read attempts. Each attempt passes the server
 * address, license bytes and phone identifier to the native library and parses the returned buffer
 * into an IdentityCard. The stream-based BTcallbacksoWrite and BTcallbacksoRead share state with
 * the attempt: dnCode, writeCount and isDiscoverCard. checkBltDevice must run before any connect,
 * since it alone sets the static adapter.
 */
package com.solsatec.YSBluetoothCardReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothReader {
	/**
	 * Receives all status codes, from whichever thread is running: 45/44 for connect, 10000001
	 * when a read starts, 101 when it ends, 30000003 with the card, 90000009 on failure or timer
	 * expiry.
	 */
	private Handler mHandler;
	private static Context thisContext;
	private String rootPath;
	/**
	 * Milliseconds Btread waits for one reply before returning -1; static, so shared by all
	 * instances.
	 */
	private static int timeout = 900; //900毫秒超时
	/**
	 * Passed unchanged as the last argument of BTPROfirstprocess.
	 */
	private int jnitimeout = 3; //JNI超时参数
	/**
	 * readCard replaces this with an empty card, then readCardAct replaces it with
	 * DataUtil.getData's result. The 30000003 message carries it.
	 */
	private IdentityCard identityCard = null;
	private SPUtil spUtil;
	private static int resultRnt;
	/**
	 * Standard Serial Port Profile UUID; both connect paths open an insecure RFCOMM socket to it.
	 */
	private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private String addressmac = "";
	private static BluetoothAdapter bltAdapter;
	private BluetoothSocket btSocket;
	private InputStream btInput;
	private OutputStream btOutput;
	private final int VendorID = 0x9573;
	private final int ProductID = 0x4836;
	/**
	 * Passed as the filename argument of BTPROfirstprocess.
	 */
	private String filename = Environment.getExternalStorageDirectory().getPath() + "/solsatec";
	
	public static final int BLUETOOTH_CONNECTION_SUCCESS = 45;
	public static final int BLUETOOTH_CONNECTION_FAILED = 44;
	
	/**
	 * Stores the context statically, so openSystemBlt uses the one from the most recent
	 * construction. rootPath stays null when context is null. A default server is stored only when
	 * getIp returns empty text.
	 */
	public BluetoothReader(Context context, Handler mhandler) {
		thisContext = context;
		this.mHandler = mhandler;
		if(thisContext != null) {
			this.rootPath = thisContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		}
		this.spUtil = new SPUtil(context);
		if("".equals(getIp())) {
			setTheServer("203.0.113.78", 17278);
		}
		DataUtil.initImagePath(this.rootPath);
	}
	
	/**
	 * 检查蓝牙设备
	 * @param context
	 * @return
	 */
	public boolean checkBltDevice(Context context){
    	// Also caches the default adapter in the static bltAdapter, which getBluetoothDevice and
    	// both blueToothConnection overloads use, so this must run first.
    	bltAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(bltAdapter!=null){
    		if(bltAdapter.isEnabled()){ //该手机支持蓝牙，并且功能已开启。
    			return true;
    		}else{
    			Log.e("Bluetooth","该手机蓝牙功能未开启");
    			return false;
    		}
    	}else{//该android 设备 不支持蓝牙
    		Log.e("Bluetooth","该手机不支持蓝牙");
    		return false;
    	}
    }
	
	/**
	 * 跳转到安卓蓝牙设置界面
	 */
	public static void openSystemBlt(){
        // Any failure to start the settings screen is only printed.
        Intent intent = new Intent();
        //系统配置action
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        //从非Activity的上下文启动需要新任务标志
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
        	thisContext.startActivity(intent);
        }catch(ActivityNotFoundException ex){
        	ex.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	
	/**
	 * 获取已绑定设备数据
	 */
	public static Set<BluetoothDevice> getBluetoothDevice(){
		return bltAdapter.getBondedDevices();
	}
	
	/**
	 * Elapsed text of the last read, such as "850ms", returned by getTime; written on the read
	 * thread.
	 */
	String time ="";
	/**
	 * Connects on the caller's thread and blocks until connect returns or fails. An address
	 * shorter than eight characters leaves the previously closed socket in btSocket, so this sends
	 * 44. If btSocket was never set, nothing is sent from here.
	 */
	public void readCard() {
		// Releases the previous streams and socket before a new socket replaces them.
		closeBlueTooth();
		blueToothConnection(getDeviceAddress());
		if(btSocket!=null){
			if(btSocket.isConnected()){
				identityCard = new IdentityCard();
				isDiscoverCard = true;
				Message message = new Message();
				message.what = 10000001;
				mHandler.sendMessage(message);
				readCardThread();
			}else{
				mHandler.sendEmptyMessage(BLUETOOTH_CONNECTION_FAILED);
			}
		}
	}
	
	public String getTime(){
		return time;
	}
	
	/*
	 * 
	 * Name: setTheServer
	 * argument: String ip,
			 	 int port
	 * return: none
	 * Description: 
	 * 1.该函数主要设置系统设置连接的服务器 
	 *   ip:服务器的ip
	 *　 port：服务器的端口
	 */

	public void setTheServer(String ip, int port) {
		// Stored through SPUtil and read back by getIp and getPort at the start of each attempt,
		// so a change applies to the next readCardAct.
		spUtil.putRemoteServer(ip, port);
	}
	
	public String getIp(){
		return spUtil.getRemoteIp();
	}
	
	public int getPort(){
		return spUtil.getRemotePort();
	}
	
	/*
	 * 
	 * Name: setBlutoothDevice
	 * argument: String device
	 * return: none
	 * Description: 
	 * 1.该函数主要保存蓝牙设备的ｍａｃ地址 
	 *   device：蓝牙设备地址　
	 */
	private void setBlutoothDevice(String device){
		// Called only after a successful connect, so getDeviceAddress returns the last device that
		// connected.
		spUtil.putConnBtDevice(device);
	}
	
	public String getDeviceAddress(){
		return spUtil.getBtDeviceAddress();
	}
	
	/*
	 * 
	 * Name: blueToothConnection
	 * argument: String address
	 * return: none
	 * Description: 
	 * 1.该函数主要进行蓝牙连接 
	 *   address：蓝牙设备地址　
	 */
	public void blueToothConnection(String address){
		// Returns without any message when the address is shorter than eight characters. For an
		// unbonded device, createBond is called by reflection. A failure there sends 44 but still
		// goes on to the connect attempt. A successful connect posts 45 with the BluetoothDevice
		// as obj and saves the address; an IOException posts 44.
		UUID uuid = UUID.fromString(SPP_UUID);
		if(address.length()<8)return;
		BluetoothDevice btDev = bltAdapter.getRemoteDevice(address);
	   //如果没有配对,进行配对
	   if(btDev.getBondState()!= BluetoothDevice.BOND_BONDED){
	   	  try {
	   		Method createBondMethod = btDev.getClass().getMethod("createBond");
	   		createBondMethod.invoke(btDev);
	   		uuid =UUID.fromString(SPP_UUID);
	   		btDev	= bltAdapter.getRemoteDevice(address);
	   	  } catch (Exception e) {
	   		// 进行异常处理
	   		  writeFile("createBond failure");
	   		  mHandler.sendEmptyMessage(BLUETOOTH_CONNECTION_FAILED);
	   		  e.printStackTrace();
	   	  }
	   }
	  	try {
	  	   btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
	  	   btSocket.connect();
	  	   Message message = new Message();
	  	   message.what = BLUETOOTH_CONNECTION_SUCCESS;
	  	   message.obj = btDev;
	  	   mHandler.sendMessage(message);
	  	   setBlutoothDevice(address); //保存蓝牙设备地址
	  	} catch (IOException e) {
	  		e.printStackTrace();
	  		mHandler.sendEmptyMessage(BLUETOOTH_CONNECTION_FAILED);
	  	}
	}
	
	/**
	 * 开启线程连接蓝牙并读取身份证
	 * @param address
	 */
	public void blueToothConnection(final String address, int i){
		// Same steps on a new thread, with the int argument only picking this overload. Success
		// posts no 45 and calls readCard, which closes this socket and connects again to the
		// address just saved.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UUID uuid = UUID.fromString(SPP_UUID);
				if(address.length()<8)return;
				BluetoothDevice btDev = bltAdapter.getRemoteDevice(address);
			   //如果没有配对,进行配对
			   if(btDev.getBondState()!= BluetoothDevice.BOND_BONDED){
			   	  try {
			   		Method createBondMethod = btDev.getClass().getMethod("createBond");
			   		createBondMethod.invoke(btDev);
			   		uuid =UUID.fromString(SPP_UUID);
			   		btDev	= bltAdapter.getRemoteDevice(address);
			   	  } catch (Exception e) {
			   		// 进行异常处理
			   		  writeFile("createBond failure");
			   		  mHandler.sendEmptyMessage(BLUETOOTH_CONNECTION_FAILED);
			   		  e.printStackTrace();
			   	  }
			   }
			  	try {
			  	   btSocket = btDev.createInsecureRfcommSocketToServiceRecord(uuid);
			  	   btSocket.connect();
			  	   setBlutoothDevice(address); //保存蓝牙设备地址
			  	   readCard();
			  	} catch (IOException e) {
			  		e.printStackTrace();
			  		mHandler.sendEmptyMessage(BLUETOOTH_CONNECTION_FAILED);
			  	}
			}
		}).start();
	}
	
	/**
	 * 关闭蓝牙连接
	 */
	public void closeBlueTooth(){
		// Closes input, output, then socket; an IOException from an earlier close skips the later
		// ones. The fields keep the closed objects afterwards.
		try {
			if(btInput != null){
				btInput.close();
			}
			if(btOutput != null){
				btOutput.close();
			}
			if(btSocket != null){
				btSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void readCardThread(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				readCardWithBt();
			}
		}).start();
	}
	
	/**
	 * Set at the start of each read and used by readCardAct's elapsed-time log; reset to 0 when
	 * the read ends.
	 */
	long startTime = 0;
	boolean readEnd = false;
	int timerCount = 1;
	/**
	 * Set by BTcallbacksoWrite and BTcallbacksoRead to log the round trip of each exchange.
	 */
	public long start;
	public long end;
	/**
	 * 通过蓝牙连接读取身份证信息
	 */
	private void readCardWithBt(){
		// The timer ticks once per second starting immediately. On the 10th tick of this read it
		// sends 90000009 unless the read has ended first; the read's end cancels it.
		readEnd = false;
		timerCount = 1;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(readEnd){
					readEnd = false;
					timer.cancel();
					return;
				}
				// With ticks at 0 s, 1 s, and so on, timerCount reaches 10 on the tick about 9 s
				// after the read starts.
				if(timerCount == 10){
					timerCount = 1;
					mHandler.sendEmptyMessage(90000009);
					timer.cancel();
					return;
				}
				timerCount++;
			}
		}, 0, 1000); //0毫秒后开始,1秒间隔
		startTime = System.currentTimeMillis();
		// Stops at the first attempt that returns 0x5A; at most three attempts run.
		int rnt = readCardAct();
		if(rnt != 0x5A){
			rnt = readCardAct();
			if(rnt != 0x5A){
				rnt = readCardAct();
			}
		}
		long end = System.currentTimeMillis();
		time = (end-startTime)+"ms";
		startTime = 0;
		// Lets a timer tick that is already running cancel itself; the explicit cancel stops any
		// later ticks.
		this.readEnd = true;
		timer.cancel();
		writeCount = 0;
		LOGUtil.writeLOG("rnt = "+rnt+";time = "+time);
		// 101 is sent before the result message, whatever the outcome.
		mHandler.sendEmptyMessage(101);
		Message message;
		if(rnt == 0x5A){
			// Code 2 on success and 3 on each failure below; each call also closes the connection.
			sendBuzz(2);
			System.out.println("readcard =30000003");
			message = new Message();
			message.what = 30000003;
			message.obj = identityCard;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取 "+"； "+time+" "+"； 读卡成功！ "+"；");
		}else if(rnt == 0x2A){
			sendBuzz(3);
			System.out.println("readcard 1=90000009");
			String Errorcode="服务器连接失败！";
			message = new Message();
			message.what = 90000009;
			message.arg1 = -11;
			message.obj = Errorcode;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取； "+time+" ；"+"服务器连接失败！"+" ；");
		}else if(rnt == 0x2B){
			sendBuzz(3);
			System.out.println("readcard 2=90000009");
			String Errorcode="服务器忙！";
			message = new Message();
			message.what = 90000009;
			message.arg1 = -12;
			message.obj = Errorcode;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取 "+"； "+time+" "+"； "+"服务器忙！"+" ；");
		}else if(rnt == 0x2C){// 未找到身份证
			sendBuzz(3);
			System.out.println("readcard 3=90000009");
			String Errorcode="未找到身份证！";
			message = new Message();
			message.what = 90000009;
			message.arg1 = -14;
			message.obj = Errorcode;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取 "+"； "+time+" "+"；"+"未找到身份证！"+" ；");
		}else if(rnt == 0x31){//JNI连接超时
			sendBuzz(3);
			System.out.println("readcard 4=90000009");
			String Errorcode="连接超时,请重新连接";
			message = new Message();
			message.what = 90000009;
			message.obj = Errorcode;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取 "+"； "+time+" "+"；"+"连接超时！"+" ；");
		}else{
			sendBuzz(3);
			System.out.println("readcard 5=90000009");
			String Errorcode = "出现错误需要重试！";
			message = new Message();
			message.what = 90000009;
			message.arg1 = -7;
			message.obj = Errorcode;
			mHandler.sendMessage(message);
			LOGUtil.writeResultLog("蓝牙读取 "+"； "+time+" "+"；"+" 出现错误需要重试！"+" ；");
		}
	}
	
	private int readCardAct(){
		String remoteIP = getIp();
		int remotePort = getPort();
		LOGUtil.writeLOG("remoteIP:"+remoteIP+";remotePort:"+remotePort);
		// Each attempt captures its own dnCode and card status.
		writeCount = 0;
		dnCode = "";
		isDiscoverCard = true;
		int offset = 0;
		int sockid = 0;
		byte[] licenseDat = DataUtil.getTempInput();
		byte[] newbufback = new byte[3000];
		// A null identifier becomes "". The value is the strseed argument and both identifier
		// arguments of callCDROut.
		String Imei = ((TelephonyManager) thisContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (Imei == null)
			Imei = "";
		Log.i("Imei", Imei);
		LOGUtil.writeLOG("Imei"+Imei);
		// 0 gives 42 and -8 gives 43. Another negative value calls the service step with port +
		// 100 + offset, so port 9000 and offset -3 give 9097. A positive value becomes sockid, and
		// offset is set to 99.
		offset = BTcallJNIBeginconnectprocess(remoteIP, remotePort);
		LOGUtil.writeLOG("BTcallJNIBeginconnectprocess offset:"+offset);
		if (offset == 0) {
			Log.e("Error","42");
			return 42;
		}
		if (offset == -8) {
			Log.e("Error","43");
			return 43;
		}
		if (offset < 0) {
			sockid = BTcallJNIserviceprocess(remoteIP, remotePort
					+ 100 + offset);
			// sockid only gates this 42 return. BTPROfirstprocess receives offset in its sockid
			// position: 99 after a positive start, or the negative start value.
			if (sockid <= 0) {
				return 42;
			}
		} else {
			sockid = offset;
			offset = 99;
		}
		try {
			// The streams are opened just before the native exchange, so BTcallbacksoWrite and
			// BTcallbacksoRead have live streams for the rest of the attempt.
			btInput = btSocket.getInputStream();
			btOutput = btSocket.getOutputStream();
			newbufback = BTPROfirstprocess(remoteIP, remotePort,licenseDat, filename,
					offset, 0, Imei, "11", "1111", "1111", "1111", "1111","1111",jnitimeout);
			LOGUtil.writeLOG("BTPROfirstprocess result length="+newbufback.length);
			LOGUtil.writeLOG("BTPROfirstprocess result content="+ByteUtil.printHexString(newbufback));
		} catch (IOException e) {
			e.printStackTrace();
		}
		long endtime = System.currentTimeMillis();
		LOGUtil.writeResultLog("交互耗时："+(endtime-startTime)+"ms");
		// BTcallbacksoRead clears this when the reader reports no card.
		if(!isDiscoverCard){
			return 44;
		}
		if(newbufback[0] == 0x04 && newbufback[1] ==0x00){
			return 44;
		}else if(newbufback.length<100){
			return 41;
		}
		// dnCode is the value captured on this attempt's first read.
		identityCard = DataUtil.getData(newbufback, rootPath, dnCode);
		if(identityCard == null) return 44;
		// Runs only after a card parsed, with type 9; its result is not checked.
		callCDROut(remoteIP, 9, Imei, Imei);
		return 0x5A;
	}
	
	static{
		// Loads libnewbtjni when the class initializes; the native methods below cannot link
		// without it.
		System.loadLibrary("newbtjni");
	}
	
	private native int BTcallJNIBeginconnectprocess(String remoteip1, int port);
	private native int BTcallJNIserviceprocess(String remoteip2, int port);
	private native byte[] BTPROfirstprocess(String remoteip, int port, byte[] lpvRegTable,
			String filename, int sockid, int type, String strseed,
			String szIp1, String szIp2, String szIp3, String szIp4,
			String szIp5, String szIp6, int jnitimeout);
	private native int callCDROut(String remoteip, int type, String imei, String imei2);
	
	/**
	 * Counts reads in BTcallbacksoRead. It is reset to 0 at each attempt and after the read, and
	 * only the value 1 is checked.
	 */
	private int writeCount= 0;
	/**
	 * Writes the bytes to btOutput and records start for the timing log. With no output stream it
	 * writes nothing, and write errors are only printed. The returned 10-byte array is new on
	 * every call and does not depend on what was written.
	 */
	private byte[] BTcallbacksoWrite(byte[] Check) {
		LOGUtil.writeLOG("enter BTcallbacksoWrite");
		byte[] InputReport = new byte[10];
		try {
			start = System.currentTimeMillis();
			if(btOutput!=null){
				btOutput.write(Check);		
				writeFile("pass BTcallbacksoWrite Check="+ByteUtil.printHexString(Check));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return InputReport;
	}
	
	/**
	 * Reads one reply of at most 1200 bytes via Btread and returns only the bytes read. When
	 * readLen is -1 (timeout or error) or 0, the whole 1200-byte buffer is returned instead.
	 */
	private byte[] BTcallbacksoRead(byte[] Check) {
		LOGUtil.writeLOG("enter BTcallbacksoRead");
		byte[] InputReport = new byte[1200];
		byte[] result = null;
		int readLen = Btread(btInput, InputReport);
		end = System.currentTimeMillis();
		writeFile("交互耗时： "+(end-start)+"ms");
		writeFile("pass BTcallbacksoRead a1="+readLen);
		writeFile("pass BTcallbacksoRead InputReport="+ByteUtil.printHexString(InputReport));
		writeCount++;
		// On the first read of an attempt, a 56-byte reply has bytes 21 through 52 (21 + 32 = 53)
		// hex-printed into dnCode.
		if(writeCount == 1 && readLen == 56){
			byte[] dnByte = new byte[32];
			System.arraycopy(InputReport, 21, dnByte, 0, dnByte.length);
			dnCode = ByteUtil.printHexString(dnByte);
		}
		if(readLen > 0){
			result = new byte[readLen];
			System.arraycopy(InputReport, 0, result, 0, readLen);
		}else{
			result = InputReport;
		}
		// A reply starting 22 01 00 02 00 carries a status byte: 4 clears isDiscoverCard, while 1
		// to 3 change nothing.
		if (result.length > 5 && result[0] == 0x22 && result[1] == 0x01 && result[2] == 0x00 && result[3] == 0x02 && result[4] == 0x00) {
			switch (result[5]) {  
	        case 1:
	        	break;  
	        case 2:
	        	break;
	        case 3:
	        	break;
	        case 4: // 读卡器未发现身份证
	        	isDiscoverCard = false;
	        	break;
	        }
		}
		return result;
	}
	
	/**
	 * Runs the read on its own two-thread pool, created for this call and shut down at the end,
	 * and waits at most timeout milliseconds. Timeout, interruption or an exception from the read
	 * gives -1. Otherwise the result is the number of bytes read, or -1 when inputStream is null
	 * or read hits end of stream.
	 */
	public static int Btread(final InputStream inputStream, final byte[] b) {
		int readLen = 1;
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<Integer> readTask = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				if (inputStream != null) {
					// A socket read goes on through an interrupt, so the task waits for data in
					// sleeps, which cancel does end, and reads only once data has come.
					while (inputStream.available() == 0) {
						Thread.sleep(1);
					}
					return inputStream.read(b, 0, b.length);
				}
				return -1;
			}
		};
		Future<Integer> future = executor.submit(readTask);		
		try {
			readLen = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			readLen = -1;
			e.printStackTrace();
		} catch (ExecutionException e) {
			readLen = -1;
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
			readLen = -1;
		}
		// A successful first get already holds the result, so this second get returns it without
		// waiting.
		if(readLen != -1){
			try {
				readLen = future.get();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			}
		}
		// Interrupting cancel ends a task still sleeping in its wait loop after a timeout.
		future.cancel(true);		
		System.out.println("End!!!");
		executor.shutdown();
		return readLen;
	}

	private void writeFile(String sb) {
		LOGUtil.writeLOG(sb);
	}
	
	/*
	 * 
	 * Name: sendBuzz
	 * argument: int cmd
	 * return: none
	 * Description: 
	 * 1.该函数发送蓝牙震动指令，之后关闭蓝牙连接 
	 *   cmd：指令　
	 * send指令：AA 96 69 03 E8 49 MC
	 * 		  MC:02 读卡成功  03读卡失败
	 */
	private void sendBuzz(int cmd){
		// A seven-byte frame whose last byte is cmd. The connection is closed afterwards even when
		// no output stream exists, but an IOException from the write skips the close.
		byte[] send={(byte)0xAA,(byte)0x96,(byte)0x69,(byte)0x03,(byte)0xE8,
				(byte)0x49,(byte) cmd};
		
		try {
			if(btOutput!=null){

				writeFile(ByteUtil.printHexString(send));
				btOutput.write(send);
				btOutput.flush();
				
			}
			closeBlueTooth();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * 
	 * Name: sendBuzz
	 * argument: int cmd
			 	 int time
	 * return: none
	 * Description: 
	 * 1.该函数发送蓝牙震动指令 
	 *   cmd：指令　
	 *   time:时间
	 * send指令：AA 96 69 03 E8 49 MC t1 t2
	 * 		  t1,t2:震动的时间
	 */

	private void sendBuzz(int cmd,int time){
		byte[] send={(byte)0xAA,(byte)0x96,(byte)0x69,(byte)0x03,(byte)0xE8,
				(byte)0x49,(byte) cmd,
				(byte) (time >>8), (byte) time};
		
		try {
				btOutput.write(send);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private void closeall(){
		try {
			if(btInput != null){
				btInput.close();
			}
			if(btOutput != null){
				btOutput.close();
			}
			if(btSocket != null){
				btSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by readCard, readCardAct and BTcallbacksoRead. Each attempt sets it to true, and only
	 * a no-card status frame clears it.
	 */
	public boolean isDiscoverCard = true;
	/**
	 * Hex text of 32 reply bytes from an attempt's first read, passed to DataUtil.getData. It
	 * stays empty when that read is not 56 bytes long.
	 */
	private String dnCode = "";
}
