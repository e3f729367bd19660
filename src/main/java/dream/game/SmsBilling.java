/*
 * Sends one billing text message and holds strings shown around it. The constructor reads the
 * message code, the value used as the SMS address and a suffix from /w.w; loadSettings reads three
 * display strings from /u.u; send transmits the code, adding the suffix unless the first int read
 * was 0, and returns 0 or 2.
 */
package dream.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsBilling{
	private String code ="X47";
	private long seed = 10667766L;
	private String deviceId = null;
	private String payloadSuffix = null;
	public String carrier = null;
	public String reason = null;
	public String contact = null;


	public static final String[] failureReasons = {
		"原因可能如下:",
		"并非中国移动用户",
		"电话卡已经过期",
		"余额不足",
		"信号不足",
		"其它"
	};

	public SmsBilling(){
		String data = readConfig();
		// If /w.w could not be fully read, both become NOFILE, so the suffix NOFILE is appended
		// when sending.
		if(data != null) {
			payloadSuffix = data;
		} else {
			deviceId = "NOFILE";
			payloadSuffix = "NOFILE"; 
		}
	}

	/**
	 * 读取承载在资源文件内的配置信息
	 *
	 */
	private String readConfig(){
		String data = null;
		try{
			InputStream is = getClass().getResourceAsStream("/w.w");
			DataInputStream dis = new DataInputStream(is);
			deviceId = String.valueOf(dis.readInt());
			// The suffix joins the decimal text of the first int, second int and long with no
			// separator; for example 12, 3 and 45 give 12345.
			data = deviceId +dis.readInt() +dis.readLong();
			code = dis.readUTF();
			seed = dis.readLong();
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;		
	}

	public final void loadSettings(int gameState){
		InputStream is = getClass().getResourceAsStream("/u.u");
		DataInputStream dis = new DataInputStream(is);
		try{
			dis.skipBytes(1);
			// The loop runs once: a byte and a string are skipped, then carrier, reason and
			// contact are kept.
			for(int index=0; index<=0;index++){
				dis.readByte();
				dis.readUTF();
				carrier = dis.readUTF();
				reason = dis.readUTF();
				contact = dis.readUTF();
			}
			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final byte send(){
		return sendMessage(seed,code);
	}

	/**
	 * Send SMS to a specific number
	 * 
	 * @return 0 success
	 * 2 failed
	 */

	private byte sendMessage(long lseed,  String code){
		MessageConnection messageConnection;
		String smsUrl;
		TextMessage message;
		String payloadText;
		byte result = 2;
		long t1 = 0;
		try{

			smsUrl = "sms://"+ lseed;
			messageConnection  = (MessageConnection)Connector.open(smsUrl);
			message = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(smsUrl);
			payloadText = code;
			// 0 的时候不发后缀
			if(deviceId.equals("0")){
				message.setPayloadText(payloadText);
			} else {
				message.setPayloadText(payloadText+payloadSuffix);
			}
			t1 = System.currentTimeMillis();
			messageConnection.send(message);
			result = 0;
			if(messageConnection != null)  messageConnection.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		long t2 = System.currentTimeMillis();
		// A send that completes within 200 ms of its start is reported as 2 as well.
		if(t2-t1<200){
			result = 2;
		}
		return result;
	}

}
