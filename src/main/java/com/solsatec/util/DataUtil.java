/*
 * Turns a raw identity-card record into an IdentityCard object. getData drops two leading bytes,
 * then slices fixed-offset UTF-16LE text fields out of the first 256 bytes, mapping the sex and
 * nation codes to labels through getSex and getNation. The 1024-byte photo block goes to
 * ImageAnalysis, which calls IDCReaderSDK with rootPath, reads back the zp.bmp the SDK leaves
 * there and returns those bytes. initImagePath works on the same rootPath files: it deletes a
 * leftover zp.bmp and writes base.dat and license.lic from the hex fields when they are absent.
 * Every path is built as rootPath plus a file name, so rootPath must end with a separator.
 */
package com.solsatec.util;

import android.util.Log;

import com.renrazo.android.IDCReader.IDCReaderSDK;
import com.renrazo.android.IDCReader.IdentityCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stateless holder of static helpers; its only state is the three constant hex strings below.
 */
public class DataUtil {
	/**
	 * Kept as hex text. initImagePath writes baseDat and licenseLic to files, and getTempInput
	 * turns licenseDat into bytes.
	 */
	private static String licenseDat = "294E3B76DBB99D3C6A784488A9B923CC96BC05E0D2D807B5F133D1ABAF2EFD7DFA635F8C83D776A0D0CFB75190EA9FA9635CC150AE15E74004AE30AF92E57BB0";
	private static String licenseLic = "76BBDE3633F5AE47359E2B3C7EFBBC3AA1AF4D712E7C61D3DBA003C69040C0AB";
	private static String baseDat = "1D5A0000010000000100000001000000862500000E0000000200000000000000141100001000000003000000000000000B080000120000000400000000000000D8030000140000000500000000000000DA010000170000000600000000000000E50000001900000007000000000000006F0000001C0000000800000000000000360000001E00000009000000000000001A000000210000000A000000000000000D000000230000000B0000000000000006000000090000000C00000000000000030000000A0000000D00000000000000010000000C0000000D000000000000007F5A00000F0000000F00000001000000253F0000240000001000000000000000F22C00002600000011000000000000007C200000270000001200000000000000B9170000280000001300000000000000821100002A0000001400000000000000EF0C00002B0000001500000000000000A10900002D00000016000000000000002F0700002E00000017000000000000005C0500003000000018000000000000000604000031000000190000000000000003030000330000001A0000000000000040020000340000001B00000000000000B1010000360000001C0000000000000044010000380000001D00000000000000F5000000390000001E00000000000000B70000003B0000001F000000000000008A0000003C0000002000000000000000680000003E00000021000000000000004E0000003F00000022000000000000003B0000002000000023000000000000002C000000210000000900000000000000E15A00002500000025000000010000004C4800004000000026000000000000000D3A0000410000002700000000000000F12E00004300000028000000000000001F260000440000002900000000000000331F0000450000002A00000000000000A8190000460000002B0000000000000018150000480000002C0000000000000077110000490000002D00000000000000740E00004A0000002E00000000000000FB0B00004B0000002F00000000000000F80900004D0000003000000000000000610800004E0000003100000000000000060700004F0000003200000000000000CD050000300000003300000000000000DE0400003200000034000000000000000F04000032000000350000000000000063030000330000003600000000000000D40200003400000037000000000000005C020000350000003800000000000000F8010000360000003900000000000000A4010000370000003A0000000000000060010000380000003B0000000000000025010000390000003C00000000000000F60000003A0000003D00000000000000CB0000003B0000003E00000000000000AB0000003D0000003F000000000000008F0000003D0000002000000000000000125B0000410000004100000001000000044D00005000000042000000000000002C410000510000004300000000000000D8370000520000004400000000000000E82F00005300000045000000000000003C29000054000000460000000000000079230000560000004700000000000000DF1E0000570000004800000000000000A91A00005700000049000000000000004E170000480000004A0000000000000024140000480000004B000000000000009C1100004A0000004C000000000000006B0F00004A0000004D00000000000000510D00004B0000004E00000000000000B60B00004D0000004F00000000000000400A00004D0000003000000000000000325800005000000051000000010000001C4D00005800000052000000000000008E430000590000005300000000000000DD3B00005A0000005400000000000000EE3400005B0000005500000000000000AE2E00005C00000056000000000000009A2900005D00000057000000000000001625000056000000470000000000000070550000580000005900000001000000A94C00005F0000005A00000000000000D9440000600000005B00000000000000223E0000610000005C0000000000000024380000630000005D00000000000000B4320000630000005E00000000000000172E00005D0000005600000000000000A85600005F0000006000000001000000464F0000650000006100000000000000E5470000660000006200000000000000CF4100006700000063000000000000003D3C00006800000064000000000000005E370000630000005D00000000000000315200006900000066000000000000000F4C00006A0000006700000000000000394600006B00000068000000000000005E41000067000000630000000000000027560000690000006A00000001000000E75000006C0000006B00000000000000854B00006D0000006700000000000000975500006E0000006D000000000000004F5000006F0000006B00000000000000105A00006E0000006F0000000100000022550000700000006D00000000000000EB590000700000006F0000000100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

	/**
	 * Returns null for a null or too-short buffer. Otherwise it returns a filled IdentityCard
	 * whose photo is an empty array, not null, when decoding fails. dnCode is stored unchanged as
	 * the card's decode text.
	 */
	public static IdentityCard getData(byte[] cardBytes,String rootPath,String dnCode) {
		IdentityCard card = null;
        // 2 header bytes + 256 text bytes + 1024 photo bytes = 1282. The photo copy reads cardInfo
        // up to index 1279, so any shorter buffer is rejected before slicing.
        if (cardBytes == null || cardBytes.length < 2 + 256 + 1024) {
            return card;
        }
        // Dropping the first two bytes makes every offset below relative to cardInfo. The name,
        // for example, is cardBytes[2..31].
        byte[] cardInfo = new byte[cardBytes.length - 2];
        System.arraycopy(cardBytes, 2, cardInfo, 0, cardInfo.length);

        // Each field is twice its character length because the text is UTF-16. Here 30 bytes give
        // 15 characters, sex gives 1, nation 2, birthday 8, address 35 and the number 18.
        byte[] nameByteArray = new byte[30];
        System.arraycopy(cardInfo, 0, nameByteArray, 0, nameByteArray.length);

        byte[] sexByteArray = new byte[2];
        System.arraycopy(cardInfo, 30, sexByteArray, 0, sexByteArray.length);
        
        byte[] nationByteArray = new byte[4];
        System.arraycopy(cardInfo, 32, nationByteArray, 0, nationByteArray.length);

        byte[] birthdayByteArray = new byte[16];
        System.arraycopy(cardInfo, 36, birthdayByteArray, 0, birthdayByteArray.length);

        byte[] addressByteArray = new byte[70];
        System.arraycopy(cardInfo, 52, addressByteArray, 0, addressByteArray.length);

        byte[] cardNumberByteArray = new byte[36];
        System.arraycopy(cardInfo, 122, cardNumberByteArray, 0, cardNumberByteArray.length);
        
        byte[] instituteByteArray = new byte[30];
        System.arraycopy(cardInfo, 158, instituteByteArray, 0, instituteByteArray.length);
        
        byte[] startTimeByteArray = new byte[16];
        System.arraycopy(cardInfo, 188, startTimeByteArray, 0, startTimeByteArray.length);
        
        byte[] endTimeByteArray = new byte[16];
        System.arraycopy(cardInfo, 204, endTimeByteArray, 0, endTimeByteArray.length);

        String name = "";
        String sex = "";
        String nation = "";
        String birthday = "";
        String address = "";
        String cardNumber = "";
        String institute = "";
        String startTime = "";
        String endTime = "";
        // "UnicodeLittleUnmarked" is Java's name for UTF-16 little-endian without a byte-order
        // mark. trim() strips the padding, since it removes leading and trailing characters up to
        // U+0020, NUL included.
        try {
            name = new String(nameByteArray, "UnicodeLittleUnmarked").trim();
            // getSex and getNation give their default names for a non-numeric code.
            sex = getSex(new String(sexByteArray, "UnicodeLittleUnmarked").trim());
            // Example: bytes '0',0,'1',0 decode to "01", and getNation parses that as 1, giving
            // "汉". Because this field holds two characters, the code reaching getNation is at most
            // 99.
            nation = getNation(new String(nationByteArray, "UnicodeLittleUnmarked").trim());
            birthday = new String(birthdayByteArray, "UnicodeLittleUnmarked").trim();
            address = new String(addressByteArray, "UnicodeLittleUnmarked").trim();
            cardNumber = new String(cardNumberByteArray, "UnicodeLittleUnmarked").trim();
            institute = new String(instituteByteArray, "UnicodeLittleUnmarked").trim();
            startTime = new String(startTimeByteArray, "UnicodeLittleUnmarked").trim();
            endTime = new String(endTimeByteArray, "UnicodeLittleUnmarked").trim();
            card = new IdentityCard();
            card.setNameText(name);
            card.setSexText(sex);
            card.setMingZuText(nation);
            card.setBirthdayText(birthday);
            card.setNumberText(cardNumber);
            card.setAddressText(address);
            card.setQianfaText(institute);
            card.setStartText(startTime);
            card.setEndText(endTime);
            card.setDecodeText(dnCode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

		// The photo block is cardInfo[256..1279], which is cardBytes[258..1281]. It starts right
		// after the 256-byte text area checked above.
		byte[] imageInfo = new byte[1024];
		System.arraycopy(cardInfo, 256, imageInfo, 0, imageInfo.length);
		byte[] image = ImageAnalysis(rootPath, imageInfo);
		card.setRecvImgByByte(image);

		// The fields read here sit in the text area at offsets 220 to 249, after the validity
		// dates.
		String cardFlag = "";
		String passPortNumber = "";
	    String qianfaCounts = "";
		byte[] cardFlagByteArray = new byte[2];
		System.arraycopy(cardInfo, 248, cardFlagByteArray, 0, cardFlagByteArray.length);
		try {
			cardFlag = new String(cardFlagByteArray, "UnicodeLittleUnmarked").trim();
			// Only the one-character flag "J" turns on H_M_T and fills the passport number (9
			// characters from offset 220) and the count (2 characters from offset 238). Any other
			// flag, including an empty one, sets H_M_T to false and leaves both fields unset.
			if ("J".equals(cardFlag)) {
				card.setH_M_T(true);
				byte[] passPortNumberByteArray = new byte[18];
		        System.arraycopy(cardInfo, 220, passPortNumberByteArray, 0, passPortNumberByteArray.length);
				byte[] qianfaCountsByteArray = new byte[4];
		        System.arraycopy(cardInfo, 238, qianfaCountsByteArray, 0, qianfaCountsByteArray.length);
				passPortNumber = new String(passPortNumberByteArray, "UnicodeLittleUnmarked").trim();
				qianfaCounts = new String(qianfaCountsByteArray, "UnicodeLittleUnmarked").trim();
				card.setPassPortNumber(passPortNumber);
				card.setQianfaCounts(qianfaCounts);
			} else {
				card.setH_M_T(false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        return card;
	}
	
	/**
	 * Returns the bytes of the decoded BMP, or an empty array on any failure. It relies on the
	 * native wltInit and wltGetBMP calls sharing the rootPath directory, because the result is
	 * read from a file there rather than returned by the call.
	 */
	private static byte[] ImageAnalysis(String rootPath, byte[] imageInfo) {//解析图像信息
		// 0 is treated as success; any other value skips straight to the empty result.
		int isInitOK = IDCReaderSDK.wltInit(rootPath);//输入注册文件存放目录
		if (isInitOK == 0){
			// A 12-byte block handed to wltGetBMP with the photo data. Indices that are not
			// assigned (1, 3 and 11) stay zero.
			byte[] licInfo = new byte[12];//传给解码函数的授权数据
			licInfo[0] = 5;
			licInfo[2] = 1;
			licInfo[4] = 91;
			licInfo[5] = 3;
			licInfo[6] = 51;
			licInfo[7] = 1;
			licInfo[8] = 90;
			licInfo[9] = -77;
			licInfo[10] = 30;
			byte[] byLicData = licInfo ;
			int flag = IDCReaderSDK.wltGetBMP(imageInfo, byLicData);
			// A return of 1 counts as success. Only then is zp.bmp looked for under rootPath.
			if (flag == 1) {
				String imgPath = rootPath + "zp.bmp";//生成bmp格式图片,需要调用Init函数
				// Fixed-size buffer that is returned whole. If the file is shorter, the tail stays
				// zero, and bytes past this length are not read.
				byte[] imageInfoOutput = new byte[39580];
				//使用前判断文件存在
				if(new File(imgPath).exists()){
					InputStream isImg = null;
					try {
						isImg = new FileInputStream(imgPath);
						isImg.read(imageInfoOutput);
						// The return runs the finally block first, so the stream is closed before
						// the bytes reach getData.
						return imageInfoOutput;
					} catch (FileNotFoundException e) {
						Log.e("FileError","File not found");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e("FileError","File read failure");
						e.printStackTrace();
					}finally{
						if(isImg != null){
							try {
								isImg.close();
							} catch (IOException e) {
								Log.e("FileError","File close failure");
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// Reached when init does not return 0, decoding does not return 1, the file is missing or
		// reading throws.
		return new byte[0];
	}
	
	// 删除旧的照片文件，并在缺失时写出解码所需的 base.dat 和 license.lic
	public static void initImagePath(String rootPath){
		// Same rootPath + name scheme as ImageAnalysis, so both methods must receive the same
		// directory string.
		String fileNameBmp = rootPath + "zp.bmp";
		String fileNameBase = rootPath + "base.dat";
		String fileNameLicense = rootPath + "license.lic";
		// Removes the previous photo so that a later read of zp.bmp can only see a file written
		// after this call.
		if(new File(fileNameBmp).exists())
			new File(fileNameBmp).delete();
		FileOutputStream fos = null;
		try{
			// Files are written only when absent, so an existing base.dat or license.lic is never
			// overwritten. Changing baseDat or licenseLic has no effect until the old file is
			// deleted.
			if(!new File(fileNameBase).exists()){
				fos = new FileOutputStream(fileNameBase);
				// The file content is whatever ByteUtil.hexStringToBytes returns for the baseDat
				// text.
				fos.write(ByteUtil.hexStringToBytes(baseDat));
				fos.close();
			}
			if(!new File(fileNameLicense).exists()){
				fos = new FileOutputStream(fileNameLicense);
				fos.write(ByteUtil.hexStringToBytes(licenseLic));
				fos.close();
			}
		}catch(IOException e){
			Log.e("FileError","File create failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new array on every call, one byte per two hex characters of licenseDat.
	 */
	public static byte[] getTempInput(){
		byte[] tempInput = new byte[licenseDat.length()/2];
		for(int i = 0;i<licenseDat.length()/2;i++){
			// Each pair is parsed as base-16 and narrowed to byte, so values above 127 wrap. "FF",
			// for example, gives 255 and then -1.
			tempInput[i] = (byte)Integer.parseInt(licenseDat.substring(i*2, i*2+2),16);
		}
		return tempInput;
	}
	
	/**
	 * Maps a numeric sex code to a label. An empty or non-numeric code gives "未知", as does any
	 * code other than 1, 2 or 9.
	 */
	public static String getSex(String code) {
        String sex = "未知";
        // matches() must cover the whole string, so the empty string or any non-digit such as " 1"
        // returns "未知" before parseInt can throw. From getData the code is at most one character,
        // so it is 0 to 9.
        if (!code.matches("[0-9]+")) {
            return sex;
        }
        // Leading zeros parse normally: "01" is 1 and gives "男".
        int codeInt = Integer.parseInt(code);
        switch (codeInt) {
        case 1:
            sex = "男";
            break;
        case 2:
            sex = "女";
            break;
        case 9:
            sex = "未说明";
            break;
        default:
            break;
        }
        return sex;
    }
	
	/**
	 * Maps a numeric nation code from 0 to 57 to its name. Empty, non-numeric, 0 and unlisted codes
	 * all give "未定义". Leading zeros are accepted, so "01" maps the same as 1.
	 */
	public static String getNation(String code) {
        String nation = "未定义";
        // The regex check keeps parseInt from seeing non-digits. A long all-digit string outside
        // int range would still reach parseInt.
        if (!code.matches("[0-9]+")) {
            return nation;
        }
        int codeInt = Integer.parseInt(code);
        switch (codeInt) {
        // Listed explicitly, but it yields the same value as the initial default.
        case 0:
            nation = "未定义";
            break;
        case 1:
            nation = "汉";
            break;
        case 2:
            nation = "蒙古";
            break;
        case 3:
            nation = "回";
            break;
        case 4:
            nation = "藏";
            break;
        case 5:
            nation = "维吾尔";
            break;
        case 6:
            nation = "苗";
            break;
        case 7:
            nation = "彝";
            break;
        case 8:
            nation = "壮";
            break;
        case 9:
            nation = "布依";
            break;
        case 10:
            nation = "朝鲜";
            break;
        case 11:
            nation = "满";
            break;
        case 12:
            nation = "侗";
            break;
        case 13:
            nation = "瑶";
            break;
        case 14:
            nation = "白";
            break;
        case 15:
            nation = "土家";
            break;
        case 16:
            nation = "哈尼";
            break;
        case 17:
            nation = "哈萨克";
            break;
        case 18:
            nation = "傣";
            break;
        case 19:
            nation = "黎";
            break;
        case 20:
            nation = "傈僳";
            break;
        case 21:
            nation = "佤";
            break;
        case 22:
            nation = "畲";
            break;
        case 23:
            nation = "高山";
            break;
        case 24:
            nation = "拉祜";
            break;
        case 25:
            nation = "水";
            break;
        case 26:
            nation = "东乡";
            break;
        case 27:
            nation = "纳西";
            break;
        case 28:
            nation = "景颇";
            break;
        case 29:
            nation = "柯尔克孜";
            break;
        case 30:
            nation = "土";
            break;
        case 31:
            nation = "达斡尔";
            break;
        case 32:
            nation = "仫佬";
            break;
        case 33:
            nation = "羌";
            break;
        case 34:
            nation = "布朗";
            break;
        case 35:
            nation = "撒拉";
            break;
        case 36:
            nation = "毛南";
            break;
        case 37:
            nation = "仡佬";
            break;
        case 38:
            nation = "锡伯";
            break;
        case 39:
            nation = "阿昌";
            break;
        case 40:
            nation = "普米";
            break;
        case 41:
            nation = "塔吉克";
            break;
        case 42:
            nation = "怒";
            break;
        case 43:
            nation = "乌孜别克";
            break;
        case 44:
            nation = "俄罗斯";
            break;
        case 45:
            nation = "鄂温克";
            break;
        case 46:
            nation = "德昂";
            break;
        case 47:
            nation = "保安";
            break;
        case 48:
            nation = "裕固";
            break;
        case 49:
            nation = "京";
            break;
        case 50:
            nation = "塔塔尔";
            break;
        case 51:
            nation = "独龙";
            break;
        case 52:
            nation = "鄂伦春";
            break;
        case 53:
            nation = "赫哲";
            break;
        case 54:
            nation = "门巴";
            break;
        case 55:
            nation = "珞巴";
            break;
        case 56:
            nation = "基诺";
            break;
        // 57 is the last listed code. From getData, codes 58 to 99 are possible and fall to the
        // default "未定义".
        case 57:
            nation = "其它";
            break;
        default:
            break;
        }
        return nation;
    }
}
