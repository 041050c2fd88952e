package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Recipient;

/**
 * Splits comma-separated recipient text into Recipient entries, skipping blanks and repeats.
 */
public class RecipientParser {
	public static boolean containsDuplicateRecipient(String deviceAddress, MDTVector recipients){
		if(recipients==null || deviceAddress==null){
			return false;
		}
		for(int i=0; i<recipients.size();i++){
			Recipient recipient=(Recipient)recipients.elementAt(i);
			if(StringUtil.isSame(recipient.getDeviceAddress(), deviceAddress)){
				return true;
			}
		}
		
		return false;
	}
	
	public static String parseAddress(String recipientText){
		int openBraceIndex=recipientText.indexOf("<");
		
		if(openBraceIndex>=0){	
			return recipientText.substring(0, openBraceIndex).trim();			
		}else{
			return recipientText.trim();
		}
	}
	
	public static String parseName(String recipientText){
		int openBraceIndex=recipientText.indexOf("<");
		int closeBraceIndex=recipientText.indexOf(">");
		
		if(openBraceIndex>=0 && closeBraceIndex>=0){	
			return recipientText.substring(openBraceIndex+1, closeBraceIndex).trim();
		}else{
			return "";
		}
	}

	public static MDTVector parseRecipientsString(String recipientString){
		String tempRecipientString=recipientString.trim();
		
		MDTVector recipients=new MDTVector();
		
		String[] array=StringUtil.split(tempRecipientString, ",");
		
		for(int i=0;i<array.length;i++){
			tempRecipientString=array[i].trim();
			
			String deviceName=parseName(tempRecipientString);
			String deviceAddress=parseAddress(tempRecipientString);
			
			// Drops entries with nothing before "<", such as "<Jo>" or an empty piece between two
			// commas.
			if(StringUtil.isEmpty(deviceAddress)){
				continue;
			}
			
			if(containsDuplicateRecipient(tempRecipientString, recipients)){
				continue;
			}
			
			Recipient recipient=new Recipient();
			recipient.setDeviceAddress(deviceAddress);
			recipient.setDeviceName(deviceName);
			
			if (StringUtil.isEmail(deviceAddress)) {
				recipient.setDeviceType(Recipient.RECIPIENT_EMAIL_TYPE);
			} else {
				recipient.setDeviceType(Recipient.RECIPIENT_UNKNOWN_TYPE);
				// Non-email entries keep their whole trimmed text as the address and get no name.
				recipient.setDeviceAddress(tempRecipientString);
				recipient.setDeviceName("");
			}
			
			recipients.addElement(recipient);
		}
		
		return recipients;
	}
}
