/*
 * Holds one read card's text fields and photo bytes, and turns the stored eight-digit date strings
 * into display text on demand. The two date getters parse with a yyyymmdd pattern and reformat the
 * result. When a date field is empty they first write the placeholder "99999999" back into it, so
 * calling a getter changes what later calls see. Each field starts non-null (empty strings, a
 * false flag, a 40960-byte buffer), but the setters store whatever is passed, including null.
 */
package com.renrazo.android.IDCReader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;

import com.solsatec.util.ByteUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class IdentityCard {
    private String nameText = "";
    private String sexText = "";
    private String mingZuText ="";
    private String birthdayText = "";
    private String addressText = "";
    private String numberText = "";
    private String qianfaText = "";
    private String startText = "";
    private String endText = "";
    private String decodeText = "";
    /**
     * Photo bytes that getImage decodes. Until setRecvImgByByte replaces it, this is a fresh
     * 40960-byte buffer. The setter keeps the caller's array itself, not a copy, so later changes
     * to that array show through here.
     */
    private byte[] recvImgByByte = new byte[40960];
    private boolean isH_M_T = false;
    private String passPortNumber = "";
    private String qianfaCounts = "";
    private static final String TAG = "ERROR";
    
    public String getNameText() {
        return nameText;
    }
    
    public String getSexText() {
        return sexText;
    }
    
    public String getMingZuText() {
        return mingZuText;
    }
    
    /**
     * Parses birthdayText as eight digits and reformats it with year, month and day markers; both
     * formatters are built on each call. An empty field is first overwritten with "99999999". Text
     * the parser rejects is logged and yields an empty string instead of an exception.
     */
    @SuppressLint("SimpleDateFormat")
    public String getBirthdayText() {
        SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy年mm月dd日");
        SimpleDateFormat sdfOld = new SimpleDateFormat("yyyymmdd");
        if("".equals(birthdayText)){
        	birthdayText = "99999999";
        }
        String birthday = "";
        try {
        	birthday = sdfNew.format(sdfOld.parse(birthdayText));
        } catch (ParseException e) {
        	Log.e(TAG, "date exchange failure");
            e.printStackTrace();
        }
        return birthday;
    }
    
    public String getAddressText() {
        return addressText;
    }
    
    public String getNumberText() {
        return numberText;
    }
    
    public String getQianfaText() {
        return qianfaText;
    }
    
    /**
     * Builds "start-end" from startText and endText with a dotted output pattern. The placeholder
     * goes into endText only when startText was empty too. A filled start with an empty end
     * therefore fails to parse, and the method returns an empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public String getEffectiveDate() {
        SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy.mm.dd");
        SimpleDateFormat sdfOld = new SimpleDateFormat("yyyymmdd");
        if("".equals(startText)){
        	startText = "99999999";
        	if("".equals(endText)){
        		endText = "99999999";
        	}
        }
        String effectiveDate = "";
        try {
        	// An end whose trimmed text is exactly two characters is appended unparsed; any other
        	// end is parsed and reformatted like the start.
        	if(endText.trim().length()==2){
        		effectiveDate = sdfNew.format(sdfOld.parse(startText)) + "-" +
        				endText;
        	} else{
        		effectiveDate = sdfNew.format(sdfOld.parse(startText)) + "-" +
        				sdfNew.format(sdfOld.parse(endText));
        	}
        }catch (ParseException e) {
        	Log.e(TAG, "date exchange failure");
            e.printStackTrace();
        }
        return effectiveDate;
    }
    
    public String getDecodeText() {
        return decodeText;
    }
    
    /**
     * Decoding is left to ByteUtil.Bytes2Bimap on every call; nothing is cached here.
     */
    public Bitmap getImage() {
        return ByteUtil.Bytes2Bimap(recvImgByByte);
    }
    
    public void setNameText(String nameText) {
        this.nameText = nameText;
    }
    
    public void setSexText(String sexText) {
        this.sexText = sexText;
    }
    
    public void setMingZuText(String mingZuText) {
        this.mingZuText = mingZuText;
    }
    
    public void setBirthdayText(String birthdayText) {
        this.birthdayText = birthdayText;
    }
    
    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }
    
    public void setNumberText(String numberText) {
        this.numberText = numberText;
    }
    
    public void setQianfaText(String qianfaText) {
        this.qianfaText = qianfaText;
    }
    
    public void setStartText(String startText) {
        this.startText = startText;
    }
    
    public void setEndText(String endText) {
        this.endText = endText;
    }

    public void setDecodeText(String decodeText) {
        this.decodeText = decodeText;
    }
    
    public void setRecvImgByByte(byte[] recvImgByByte) {
    	this.recvImgByByte = recvImgByByte;
    }
    
    public String getPassPortNumber() {
		return this.passPortNumber;
	}

	public void setPassPortNumber(String passPortNumber) {
		this.passPortNumber = passPortNumber;
	}

	public String getQianfaCounts() {
		return this.qianfaCounts;
	}

	public void setQianfaCounts(String qianfaCounts) {
		this.qianfaCounts = qianfaCounts;
	}

	public boolean isH_M_T() {
		return isH_M_T;
	}

	public void setH_M_T(boolean isH_M_T) {
		this.isH_M_T = isH_M_T;
	}
	
}
