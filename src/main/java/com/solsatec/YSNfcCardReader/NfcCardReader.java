/*
 * Reads an identity card over NFC type B by connecting to the tag, running a chain of native calls
 * against a server whose IP and port are kept through SPUtil, and posting the outcome to a
 * Handler. enabledNFCMessage checks the adapter, builds the pending intent and filters in
 * init_NFC, then turns on foreground dispatch. The activity hands a discovered intent to
 * CreateCard, which runs readCardWithNewIntent on a new thread: buildNFConnection connects the
 * tag, NfcReadCardAct calls the native connect step, and NfcReadCard runs the first and second
 * native steps and parses the reply with DataUtil.getData. The transceive helpers share nfcB,
 * errorFlag, writeCount and dnCode with that read path, and dnCode captured during the exchanges
 * is passed to DataUtil.getData. The handler gets 10000001 when a read starts, then 30000003 with
 * the IdentityCard on success or 90000009 with an arg1 code and a text on failure.
 */
package com.solsatec.YSNfcCardReader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.util.ByteUtil;
import com.solsatec.util.DataUtil;
import com.solsatec.util.LOGUtil;
import com.solsatec.util.SPUtil;

import java.io.IOException;

/**
 * 类功能：nfc读卡
 */
public class NfcCardReader {

    /**
     * Outcome codes of NfcReadCardAct and NfcReadCard, mapped to handler messages in
     * readCardWithNewIntent; 41 has no branch of its own there, so it falls to the generic retry
     * message with arg1 -7.
     */
    private static final int READ_NFC_AUTHENTICATION_FAILED = 41;// 认证失败
    private static final int READ_NFC_SERVER_CONN_FAILED = 42;// 服务器连接失败
    private static final int READ_NFC_SERVER_BUSY = 43;// 服务器繁忙
    private static final int READ_NFC_OK = 90;// 正常

    /**
     * Returned for the native connect results -1000 and -6000, and the only code that yields the
     * 认证失败 message.
     */
    private static final int READ_NFC_AUTH_FAILED = 47;// 认证失败
    /**
     * Receives every progress and result message; the messages are sent from the worker thread
     * started in CreateCard.
     */
    private Handler mHandler;
    /**
     * Null until enabledNFCMessage finds an adapter; startNFCListener and endNFCListener do
     * nothing while it is null.
     */
    private NfcAdapter mAdapter;
    private PendingIntent pendingIntent;
    /**
     * The worker thread reads this field when it runs rather than a copy taken in CreateCard.
     */
    private Intent thisIntent;



    /**
     * Holds the server IP and port; getIp and getPort read them again at each native step, so a
     * change applies to the next step.
     */
    private SPUtil spUtil;
    /**
     * Application files directory with a trailing slash; stays null when the context is null, and
     * is used for DataUtil image paths.
     */
    private String rootPath;

    /**
     * Built by init_NFC together with mTechLists and pendingIntent; all three stay null until
     * enabledNFCMessage succeeds.
     */
    private IntentFilter tagDetected = null;
    private String[][] mTechLists;
    /**
     * Must be an Activity: the listener methods cast it, and init_NFC uses its class as the target
     * of the dispatch intent.
     */
    private Context thisContext;

    public NfcCardReader(Handler mhandler, Context thisContext) {
        this.mHandler = mhandler;
        this.thisContext = thisContext;
        if (thisContext != null) {
            rootPath = thisContext.getApplicationContext().getFilesDir().getAbsolutePath() +"/";
        }
        spUtil = new SPUtil(thisContext);
        // The default server is stored only when the saved IP is the empty string, so a server set
        // earlier with setTheServer is kept by later instances.
        if ("".equals(getIp())) {
            setTheServer("203.0.113.10", 17278);
        }
        DataUtil.initImagePath(rootPath);
    }

    /**
     * 前提判断手机是否支持nfc功能
     * @return true 支持nfc功能  false 不支持nfc功能
     */
    public boolean enabledNFCMessage() {
        LOGUtil.writeLOG("enter device nfc judge");
        // The adapter is fetched again on each call; init_NFC and dispatch run only when it exists
        // and is enabled, otherwise false is returned and nothing is registered.
        mAdapter = NfcAdapter.getDefaultAdapter(thisContext);
        if (mAdapter == null) {// 如果取得的NfcAdapter为空值，表示该设备不支持NFC
            LOGUtil.writeLOG("device has no nfc function");
            Log.i("NFC","该设备无NFC功能");
            return false;
        }
        if (!mAdapter.isEnabled()) {// 判断该设备是否开启NFC
            LOGUtil.writeLOG("device nfc function is closed");
            Log.i("NFC","该设备未开启NFC功能");
            return false;
        }
        this.init_NFC();
        startNFCListener();
        return true;
    }

    /**
     * 开始监听NFC
     */
    public void startNFCListener() {
        if (mAdapter != null) {
            LOGUtil.writeLOG("start nfc listener");
            // Matching tags are delivered to the activity as new intents through pendingIntent;
            // the filter array holds the tag-discovered filter and the tech list names only NfcB.
            mAdapter.enableForegroundDispatch((Activity)thisContext, pendingIntent, new IntentFilter[] { tagDetected },mTechLists);
        }
    }
    /**
     * 关闭NFC监听
     */
    public void endNFCListener() {
        if (mAdapter != null) {
            LOGUtil.writeLOG("close nfc listener");
            // Turns off the dispatch registered by startNFCListener on the same activity.
            mAdapter.disableForegroundDispatch((Activity)thisContext);
        }
    }

    /**
     * 设置要连接的服务
     * @param ip
     * @param port
     */
    public void setTheServer(String ip,int port) {
        // Persisted through SPUtil, so it outlives this instance and is picked up by the next
        // read.
        spUtil.putRemoteServer(ip,port);
    }

    /**
     * 获取服务器IP
     * @return
     */
    public String getIp() {
        return spUtil.getRemoteIp();
    }

    /**
     * 获取服务器端口
     * @return
     */
    public int getPort() {
        return spUtil.getRemotePort();
    }

    /**
     * 设置日志是否打印
     * @param flag
     */
    public static void LOGOperation(int flag) {
        LOGUtil.receiveDictate(flag);
    }
    /**
     * 判断卡片是否是nfc
     * @param intent
     * @return
     */
    public Boolean isNFC(Intent intent) {
        LOGUtil.writeLOG("enter read card isOK method");
        String action = intent.getAction();
        // Only ACTION_TECH_DISCOVERED counts; any other action, including ACTION_TAG_DISCOVERED,
        // gives false.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            LOGUtil.writeLOG("read nfc card is successful");
            return true;
        }else
            LOGUtil.writeLOG("read nfc card is failure");
        return false;

    }
    /**
     * time is written by the worker after each read as elapsed milliseconds plus "ms", for example
     * 850 ms gives "850ms"; startTime is also read by NfcReadCard for its log.
     */
    String time = "";
    long startTime = 0;
    /**
     * 获取身份证照片和文字部分，返回格式IdentityCard
     * @param intent
     */
    public void CreateCard(Intent intent) {
        // A fresh IdentityCard replaces the previous result before the worker starts, and the
        // blocking tag I/O and native calls run off the caller's thread.
        this.identityCard = new IdentityCard();
        this.thisIntent = intent;
        new Thread(){
            public void run() {
                readCardWithNewIntent(thisIntent);
            }
        }.start();
    }
    /**
     * 获取读卡耗时
     * @return
     */
    public String getTime() {
        return time;
    }

    /**
     * 获取错误状态
     * @return
     */
    public int getErrorFlag() {
        // Set only by the transceive helpers, so it reflects the last tag exchange, not the
        // outcome code sent to the handler.
        return errorFlag;
    }
    /**
     * 获取错误状态对应的说明
     * @return
     */
    public String getMessage() {
        String message = "";
        // Any value outside the six cases, including the initial 0, gives an empty string.
        switch (errorFlag) {
            case ERROR_OK:
                message = "读取成功";
                break;
            case ERROR_6986:
                message = "69 86：读取卡片错误";
                break;
            case ERROR_6982:
                message = "69 82：读取卡片错误";
                break;
            case ERROR_TAGLOST:
                message = "卡片丢失请重试";
                break;
            case ERROR_NULL:
                message = "未读取到卡片数据";
                break;
            case ERROR_IO:
                message = "读写卡片错误";
                break;
        }
        return message;
    }

    /**
     * The six error states use the consecutive values 0x4e to 0x53 (78 to 83).
     */
    private static final int ERROR_OK = 0x4e;

    private static final int ERROR_6986 = 0x4f;

    private static final int ERROR_6982 = 0x50;

    private static final int ERROR_TAGLOST = 0x51;

    private static final int ERROR_NULL = 0x52;

    private static final int ERROR_IO = 0x53;

    private int errorFlag;

    /**
     * Both values are passed unchanged to the native connect step; filename is also the modelname
     * of the first step.
     */
    private String userid ="000000";
    private String filename=Environment.getExternalStorageDirectory().getPath()+"/solsatec";
    private int NfcReadCardAct(NfcB nfcB){
        String remoteIP = getIp();
        int remotePort = getPort();
        LOGUtil.writeLOG("enter nfcReadCardAct");
        LOGUtil.writeLOG("remoteIP:"+remoteIP);
        LOGUtil.writeLOG("remotePort:"+remotePort);
        int result=0;
        // May be null; the length log treats null as 0.
        byte[] tempInput= DataUtil.getTempInput();
        LOGUtil.writeLOG("LicenseData tempInput length="+(tempInput == null ? 0 : tempInput.length));
        TelephonyManager tm = (TelephonyManager) thisContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null device ID is replaced by "" before it reaches the native calls.
        String Imei = tm.getDeviceId();
        LOGUtil.writeLOG("device imei="+Imei);
        if (Imei == null) {
            Imei = "";
        }
        // Results 0, -1000, -6000 and -8 end the read; any other value, positive or negative, goes
        // on to NfcReadCard as its result argument, for example 5 is passed into
        // NfcPROfirstprocess.
        result=NfccallJNIconnectprocess(remoteIP, remotePort,
                tempInput,filename, Imei, userid);
        LOGUtil.writeLOG("NfccallJNIconnectprocess result="+result);
        switch (result) {
            // 连接服务器失败！
            case 0:
                result = READ_NFC_SERVER_CONN_FAILED;
                break;
            case -1000:
                result = READ_NFC_AUTH_FAILED;
                break;
            case -6000:
                result = READ_NFC_AUTH_FAILED;
                break;
            // 服务器繁忙，稍后再试！
            case -8:
                result = READ_NFC_SERVER_BUSY;
                break;
            default:
                // 成功连接服务器
                result = NfcReadCard(tempInput,Imei,result);
                break;

        }
        return result;
    }

    /**
     * 读取卡上的信息传递给so中处理
     * @param tempInput
     * @param Imei
     * @param result so包中第一步返回的结果
     * @return 读卡结果状态码
     */
    private int NfcReadCard(byte[] tempInput, String Imei, int result) {
        int result_so;
        String remoteIP = getIp();
        int remotePort = getPort();
        // The first step gets the connect result, card type 0, fixed licence strings and a timeout
        // of 5, and its return value becomes the handle for the second step.
        LOGUtil.writeLOG("enter nfc read card info from so");
        /**第一步*/
        result_so = NfcPROfirstprocess(remoteIP, remotePort, tempInput,filename, result, 0, Imei,
                "11","1111", "1111","1111", "1111", "1111", 5);
        LOGUtil.writeLOG("NfcPROfirstprocess result="+result_so);
        // A first-step result of zero or less ends the read here as a failure.
        if (result_so <= 0) {
            return READ_NFC_AUTHENTICATION_FAILED;
        }
        /**第二步*/
        byte[] recvResult = NfcPROsecondprocess(result_so, 1);
        // Second step with card type 1; a null reply throws here, and buildNFConnection catches it
        // and returns 0.
        LOGUtil.writeLOG("NfcPROsecondprocess result length="+recvResult.length);
        LOGUtil.writeLOG("NfcPROsecondprocess result="+ByteUtil.printHexString(recvResult));
        // Measured from startTime, set in readCardWithNewIntent before the tag is connected.
        long endtime = System.currentTimeMillis();
        LOGUtil.writeResultLog("交互耗时："+(endtime-startTime)+"ms");
        // A first byte of 1 marks a good reply; anything else is reported as 41.
        if (recvResult[0] != 1){
            return READ_NFC_AUTHENTICATION_FAILED;
        }else {
            // dnCode was captured by NfccallbacksousbWrite during the exchanges; a null parse
            // result is reported as 41.
            identityCard = DataUtil.getData(recvResult,rootPath,dnCode);
            if (identityCard == null) {
                return READ_NFC_AUTHENTICATION_FAILED;
            }
            // Runs only after a successful parse; its return value is not checked, so the outcome
            // stays READ_NFC_OK.
            callCDROut(remoteIP, 3, Imei, Imei);
        }
        return READ_NFC_OK;
    }
    /**原生调用so包**/
    private native int NfccallJNIconnectprocess(String loadfilesip, int loadfilesport,
                                                byte[] tempInput, String modelName, String imeiCode, String UserID);

    /**
     * Its return value is the handle that NfcReadCard passes to NfcPROsecondprocess as
     * nfilehandler.
     */
    private native int NfcPROfirstprocess(String loadfilesip, int loadfilesport,
                                         byte[] tempInput, String modelname,int result, int cardtype,
                                         String imeiCode, String strLicense1, String strLicense2,
                                         String strLicense3, String strOrg, String strUserInfo,
                                         String strPlateType, int timeout);

    /**
     * The first byte of the returned array is the success marker tested by NfcReadCard.
     */
    private native byte[] NfcPROsecondprocess(int nfilehandler, int cardtype);

    private native int callCDROut(String loadfilesip, int loadfilesport,
                                 String imeiCode, String deviceCode);

    static {
        // Loaded once when the class initializes; if the library cannot be loaded the
        // UnsatisfiedLinkError surfaces on first use of this class.
        System.loadLibrary("newnfcjni");
    }

    /**
     * Runs on the worker thread from CreateCard and always sends exactly one result message after
     * the start message.
     */
    private void readCardWithNewIntent(Intent intent) {
        LOGUtil.writeLOG("enter readCardWithNewIntent");
        int rnt = 0;
        // Start message, sent before the tag is touched.
        Message message = new Message();
        message.what = 10000001;
        mHandler.sendMessage(message);
        /**第一步连接卡片**/
        startTime = System.currentTimeMillis();
        rnt = buildNFConnection(intent);
        long end = System.currentTimeMillis();
        time = (end - startTime) + "ms";
        // writeCount and dnCode must be reset after every read so the dnCode capture counts from
        // the first exchange of the next card. startTime is cleared after the time value has been
        // computed from it.
        writeCount =0;
        dnCode = "";
        startTime = 0;
        LOGUtil.writeLOG("readCardWithNewIntent rnt="+rnt);
        // Only 90, 42, 43 and 47 get their own branch; 41 and 0 reach the last branch with arg1
        // -7, the same as an authentication failure, and differ only in the text.
        if (rnt == READ_NFC_OK) {
            message = new Message();
            message.what = 30000003;
            message.obj = identityCard;
            mHandler.sendMessage(message);
            // getMessage reflects errorFlag from the last tag exchange.
            LOGUtil.writeResultLog("NFC读取 "+"； "+time+" ；"+getMessage()+" ；");
        } else if (rnt == READ_NFC_SERVER_CONN_FAILED) {
            String Errorcode = "服务器连接失败！";
            message = new Message();
            message.what = 90000009;
            message.arg1 = -11;
            message.obj = Errorcode;
            mHandler.sendMessage(message);
            LOGUtil.writeResultLog("NFC读取 "+"； "+time+" ；"+"服务器连接失败！"+" ；");
        } else if (rnt == READ_NFC_SERVER_BUSY) {
            String Errorcode = "服务器忙！";
            message = new Message();
            message.what = 90000009;
            message.arg1 = -12;
            message.obj = Errorcode;
            mHandler.sendMessage(message);
            LOGUtil.writeResultLog("NFC读取 "+"； "+time+" ；"+"服务器忙！"+" ；");
        } else if (rnt == READ_NFC_AUTH_FAILED) {
            String Errorcode = "认证失败";
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = Errorcode;
            mHandler.sendMessage(message);
            LOGUtil.writeResultLog("NFC读取 "+"； "+time+" ；"+"认证失败！"+" ；");
        } else {
            String Errorcode = "出现错误需要重试！";
            message = new Message();
            message.what = 90000009;
            message.arg1 = -7;
            message.obj = Errorcode;
            mHandler.sendMessage(message);
            LOGUtil.writeResultLog("NFC读取 "+"； "+time+" ；"+"出现错误需要重试！"+" ；");
        }

    }

    /**
     * Any exception, including a missing tag, leaves rnt at 0, and 0 is none of the READ_NFC_*
     * codes. The tag is closed after every read.
     */
    private int buildNFConnection(Intent intent){
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Kept in a field so the transceive helpers talk to this same connected tag; NfcB.get
        // returns null for a tag without NfcB, which then fails at connect and gives 0.
        nfcB = NfcB.get(tagFromIntent);
        int rnt = 0;
        try {
            nfcB.connect();
            rnt= NfcReadCardAct(nfcB);
        } catch (Exception e) {
            Log.e("ConnException", "connection fialed");
            e.printStackTrace();
        } finally {
            try {
                nfcB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rnt;
    }
    /**
     * Replaced on every read and closed in buildNFConnection's finally block.
     */
    private NfcB nfcB = null;
    /**
     * Replaced by CreateCard and by NfcReadCard, and handed out as the obj of the success message.
     */
    IdentityCard identityCard = null;
    private void init_NFC() {
        LOGUtil.writeLOG("enter nfc init");
        // Targets the context's own activity class with SINGLE_TOP, so a tag reaches the running
        // instance rather than starting a new one.
        this.pendingIntent = PendingIntent.getActivity(thisContext, 0,
                new Intent(thisContext, thisContext.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);

        // One tech entry, NfcB only.
        mTechLists = new String[][] { { NfcB.class.getName() } };
    }

    // 存储读卡返回的DN号
    private String dnCode = "";

    /**
     * Counts only calls to NfccallbacksousbWrite; NfccallbacksousbWrite11 leaves it unchanged.
     */
    private int writeCount = 0;// 写的次数
    /**
     * 写命令
     *
     * @param Check
     * @return
     */
    private byte[] NfccallbacksousbWrite(byte[] Check) {
        LOGUtil.writeLOG("enter NfccallbacksousbWrite");
        byte InputReport[] = new byte[65];
        byte InputReportback[] = new byte[65];
        int ret = 0;
        // Check holds the payload length in byte 3 (0 to 255 after masking) and the payload from
        // byte 4; for Check[3] = 5, bytes 4 to 8 are sent. A Check shorter than 4 + len throws
        // here, outside the try.
        int len = Check[3] & 255;
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        try {
            InputReport = nfcB.transceive(inpara);
            byte[] buffer = null;
            int length = InputReport.length;
            if (length >= 2) {
                // A reply ending in 90 00 gets an extra 0x00 appended, so a 34-byte reply becomes
                // 35 bytes.
                if (InputReport[length - 1] == 0x00
                        && InputReport[length - 2] == (byte) 0x90) {
                    buffer = new byte[length + 1];
                    for (int i = 0; i < length; i++) {
                        buffer[i] = InputReport[i];
                    }
                    buffer[length] = 0x00;
                    InputReport = buffer;
                }
                // Set for any reply of at least 2 bytes, before the 69 xx checks that may
                // overwrite it.
                errorFlag = ERROR_OK;
            }
            LOGUtil.writeLOG("NfccallbacksousbWrite InputReport="+ByteUtil.printHexString(InputReport));
            writeCount++;
            // The fourth exchange after a reset of writeCount, if its padded reply is 35 bytes (32
            // data bytes plus 90 00 plus the added 0x00), gives dnCode: the hex form of the 32
            // data bytes.
            if (writeCount == 4 && InputReport.length == 35) {
                byte[] dnByte = new byte[32];
                System.arraycopy(InputReport, 0, dnByte, 0, dnByte.length);
                dnCode = ByteUtil.printHexString(dnByte);
            }
            // -122 is 0x86 and -126 is 0x82; on either status the reply is replaced by a fresh
            // 65-byte buffer passed through ByteUtil.setByteValue.
            if ((InputReport[0] == 0x69) && (InputReport[1] == -122)) {// 0x69,0x86
                LOGUtil.writeLOG("NfccallbacksousbWrite error with 69 86");
                ByteUtil.setByteValue(InputReportback);
                ret = 1;
                errorFlag = ERROR_6986;
            }
            if ((InputReport[0] == 0x69) && (InputReport[1] == -126)) {// 0x69,0x82
                LOGUtil.writeLOG("NfccallbacksousbWrite error with 69 82");
                ByteUtil.setByteValue(InputReportback);
                ret = 1;
                errorFlag = ERROR_6982;
            }
        } catch (TagLostException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite error with TagLostException");
            e.printStackTrace();
            // transceive threw before assigning InputReport, so the initial 65-byte array goes
            // through setByteValue and is returned.
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_TAGLOST;
        } catch (NullPointerException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite error with NullPointerException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_NULL;
        } catch (IOException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite error with IOException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_IO;
        }
        // ret is 1 only after a 69 86 or 69 82 status.
        if (ret == 1) {
            return InputReportback;
        } else {
            return InputReport;
        }
    }
    /**
     * 写命令
     *
     * @param Check
     * @return
     */
    private byte[] NfccallbacksousbWrite11(byte[] Check) {
        // Same exchange as NfccallbacksousbWrite, but it neither counts the exchange nor captures
        // dnCode.
        LOGUtil.writeLOG("enter NfccallbacksousbWrite11");
        byte InputReport[] = new byte[65];
        byte InputReportback[] = new byte[65];
        int ret = 0;
        int len = Check[3] & 255;
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        try {
            InputReport = nfcB.transceive(inpara);
            byte[] buffer = null;
            int length = InputReport.length;
            if (length >= 2) {
                if (InputReport[length - 1] == 0x00
                        && InputReport[length - 2] == (byte) 0x90) {
                    buffer = new byte[length + 1];
                    for (int i = 0; i < length; i++) {
                        buffer[i] = InputReport[i];
                    }
                    buffer[length] = 0x00;
                    InputReport = buffer;
                }
                errorFlag = ERROR_OK;
            }
            LOGUtil.writeLOG("NfccallbacksousbWrite11 InputReport="+ByteUtil.printHexString(InputReport));
            if ((InputReport[0] == 0x69) && (InputReport[1] == -122)) {// 0x69,0x86
                LOGUtil.writeLOG("NfccallbacksousbWrite11 error with 69 86");
                ByteUtil.setByteValue(InputReportback);
                ret = 1;
                errorFlag = ERROR_6986;
            }
            if ((InputReport[0] == 0x69) && (InputReport[1] == -126)) {// 0x69,0x82
                LOGUtil.writeLOG("NfccallbacksousbWrite11 error with 69 82");
                ByteUtil.setByteValue(InputReportback);
                ret = 1;
                errorFlag = ERROR_6982;
            }
        } catch (TagLostException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite11 error with TagLostException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_TAGLOST;
        } catch (NullPointerException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite11 error with NullPointerException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_NULL;
        } catch (IOException e) {
            LOGUtil.writeLOG("NfccallbacksousbWrite11 error with IOException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
            errorFlag = ERROR_IO;
        }
        if (ret == 1) {
            return InputReportback;
        } else {
            return InputReport;
        }
    }
    /**
     * 读命令
     *
     * @param Check
     * @return
     */
    private byte[] NfccallbacksousbRead(byte[] Check) {
        LOGUtil.writeLOG("enter NfccallbacksousbRead");
        byte InputReport[] = new byte[65];
        // Check is sliced as in the write helpers and needs at least 4 + len bytes.
        int len = Check[3] & 255;
        byte[] inpara = new byte[len];
        for (int i = 0; i < len; i++) {
            inpara[i] = Check[4 + i];
        }
        try {
            // The reply does not depend on the tag: four fixed leading bytes and 61 zero bytes
            // from array initialization.
            InputReport[0] = (byte) 0xD1;
            InputReport[1] = 0x03;
            InputReport[2] = (byte) 0x86;
            InputReport[3] = 0x0C;
        } catch (NullPointerException e) {
            LOGUtil.writeLOG("NfccallbacksousbRead error with NullPointerException");
            e.printStackTrace();
            ByteUtil.setByteValue(InputReport);
        }
        LOGUtil.writeLOG("NfccallbacksousbRead InputReport="+ByteUtil.printHexString(InputReport));
        return InputReport;
    }

    /**
     * Returns wall-clock milliseconds; Check is ignored.
     */
    private long Nfccallbackgetcurrentmtime(byte[] Check) {
        return System.currentTimeMillis();
    }

    /**
     * Forwards the text to LOGUtil.writeLOG; nothing is written to a file here.
     */
    private void writeFile(String message) {
        LOGUtil.writeLOG(message);
    }
}
