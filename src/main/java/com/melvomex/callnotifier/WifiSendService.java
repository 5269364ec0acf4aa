package com.melvomex.callnotifier;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//service that sends call and notification messages to the server over wifi
public class WifiSendService extends IntentService {
	protected String wifiName,phoneNumber,contactName,serverIP,callType,msgData;
	protected int portNum;
	protected byte[] AESkey;
	WifiManager wifiManager;
	SharedPreferences prefs;
	protected Bitmap icon;
	protected boolean isResIcon;
	PackageManager packageManager;
	
	
    public WifiSendService() {
        super("CallNotifierService");
        wifiName=""; //set SSID to empty string
        serverIP=""; //servers IP is empty
        portNum=8083; //default port - 8083
        phoneNumber="";
        callType=""; 
        contactName="";
        msgData="";
        icon=null;
        isResIcon=false;
    }
    
    public void onCreate(){
        super.onCreate();
        loadSettings(); //read settings
        wifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE); //get wifi manager
    }

    public void onDestroy(){
        super.onDestroy();
    }
    
    //on start
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent!=null){ //if intent is not empty
    		//get phone number
    		phoneNumber=intent.getStringExtra("NUMBER");
	        if (phoneNumber==null){
	        	phoneNumber="Unknown Number";
	        	contactName="Unknown Caller";
	        } else {
	        	contactName = getNameByNumber();
	        }
	        callType=intent.getStringExtra("CALL_TYPE");
	        // Text and icon belong to one notification; a call sends none.
	        msgData="";
	        icon=null;
	        isResIcon=false;
	        
	        
	        // CALL_TYPE must be present, otherwise this comparison throws.
	        if(callType.equals("NOTIF")){
	        	// Escaping the newline keeps the message body in one field of the
	        	// newline-separated payload.
	        	msgData=intent.getStringExtra("DATA").replace("\n", "\\n");
	        	try {
		        	icon=(Bitmap)intent.getParcelableExtra("ICON");
		        	isResIcon=intent.getBooleanExtra("IS_RES_ICON", false);
	        	} catch (Exception e){
	        	}
	        	try {
	        		//for notifications the number holds a package name; show the application label instead
	            	PackageManager packageManager = getApplicationContext().getPackageManager();
	            	ApplicationInfo ai = packageManager.getApplicationInfo(phoneNumber, 0);   
	    	        if (ai != null) {
	    	          phoneNumber = packageManager.getApplicationLabel(ai).toString();
	    	        }
	    	     } catch (final NameNotFoundException e) {
	            }
	        }
	        //if settings is set to any ssid, or connected to set SSID then send
	        if (wifiName.equals("#anyID#") || wifiName.equals(getWifiInfo())){
	        	SendMessage();
	        }
    	}
    }
    
    //binding is not supported
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }
    
    //load information from preferences storage
    protected void loadSettings(){
        prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        //wifiName
        wifiName=prefs.getString("WFname","");
        //serverIP
        serverIP=prefs.getString("ServerIP","");
        //AES key
        String strKey=prefs.getString("AESKey","");
        try {
        	// A key that fails to decode leaves AESkey unset and encryption will fail later.
        	AESkey=Base64.decode(strKey,Base64.DEFAULT);
        } catch (Exception e) {
        	Log.i("Key error:",e.toString());
        }
        //port number 
        portNum=prefs.getInt("Port",8083);
        // Without an SSID, server address or key nothing can be sent, so the service stops itself.
        if (prefs.getString("WFname","").equals("")||serverIP.equals("")||prefs.getString("AESKey","").equals("")){
        	stopSelf();
        }
    }

    //get info about connected network
    protected String getWifiInfo(){
        String  wifiSSID = null;
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null){
                wifiSSID=wifiInfo.getSSID();
            }
        }
    // Null when wifi is off or no connection info exists, which never matches a stored SSID.
    return wifiSSID;
    }
    
    //resolve phone number:  get caller's name from phone book
    protected String getNameByNumber() {
    	String name="";
        /*
          * if number is "---223322223322---" then this is test message
          * in this case name is "Test message"
          */
    	if (phoneNumber.equals("---223322223322---")){
    		name="Test Message";
    	} else {
			/*
			 * if found phone number in contact list show appropriate name
			 * otherwise show "Unknown Caller"
			 * 
			 */
	        ContentResolver contRes=getContentResolver();
	        Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	        Cursor cur = contRes.query(uri, new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
	
	        // Only the first matching contact is used.
	        if (cur!=null && cur.getCount() > 0) {
	              cur.moveToFirst();
	              name= cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	          }
	        else {
	        	name="Unknown Caller";
	        }
	        if (cur!=null)
	        	cur.close();
    	}
        return name;      
    }
    
    //make message string and send it to server
    public void SendMessage(){
        //make socket
        Socket socket = new Socket();
    	try {
    		//resolve server name to IP address
	        InetAddress serverAddr = InetAddress.getByName(serverIP);
	        //bind to any free local address and port
	        socket.bind(null);
	        //connect to server using timeout
	        socket.connect(new InetSocketAddress(serverAddr, portNum),500);
	        //encrypt and send message
			EncodeAndSend(socket);

    		} catch (UnknownHostException e) {
				//if name is not resolved
				Log.i("Unknown host:",e.getMessage());
			} catch (IOException e) {
				//if error while sent message
				Log.i("Error while sending:",e.getMessage());
			} catch (Exception e){
				//if other error occured
				Log.i("Check",e.getMessage());
			} finally {
				//close connection, also after an error
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
    }
    

    
	protected void EncodeAndSend(Socket socket) throws IOException{
        byte[] chiperText = null;
        byte[] initVec=new byte[16]; //sheme for AES in CBC mode needs 16 bytes of IV
        // A fresh random IV per message keeps equal texts from giving equal ciphertexts under the
        // same key.
        new SecureRandom().nextBytes(initVec); //generate IV
        Buffer buf;
        byte[] imRGBA=null,resized=null;
        if (icon!=null){ //if we have icon then process it. Can be optimised.
	        if (isResIcon){
	        	//if we got it from resources then it;s often has diffrent size with standard. Imitate padding.
	        	Bitmap bmpOverlay = Bitmap.createBitmap((int)(icon.getWidth()*1.1), (int)(icon.getHeight()*1.1), icon.getConfig());
	        	Canvas canvas = new Canvas(bmpOverlay);
	        	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        	paint.setARGB(0xFF, 0xC0, 0xC0, 0xC0);  
	        	canvas.drawRoundRect(new RectF(0, 0, bmpOverlay.getWidth(), bmpOverlay.getHeight()), 
        			(float)(bmpOverlay.getWidth() / 10.0),(float)(bmpOverlay.getHeight() / 10.0), paint);
	            canvas.drawBitmap(icon, icon.getWidth()/20, icon.getHeight()/20, null);
	            // The original bitmap is recycled here, so it must not be used after being
	            // replaced by the overlay.
	            icon.recycle();
	            icon=bmpOverlay;
	        }
	        //get pixel data from bitmap
	         buf=ByteBuffer.allocate(icon.getByteCount());
	         icon.copyPixelsToBuffer(buf);
	         imRGBA=(byte[]) buf.array();
	        //resize it to 24x24
	        resized=new byte[24*24*4];
			int[] tmpScaled=new int[24*24*4];
	        
			int sizeX=icon.getWidth();
			int sizeY=icon.getHeight();
			double scaleX=(double)sizeX/24.0;
			double scaleY=(double)sizeY/24.0;
			int totalAlpha,pixelCount;
			
			for (int x=0;x<24;x++)
				for(int y=0;y<24;y++){
					
					tmpScaled[(x+y*24)*4]=0;
					tmpScaled[(x+y*24)*4+1]=0;
					tmpScaled[(x+y*24)*4+2]=0;
					tmpScaled[(x+y*24)*4+3]=0;
					totalAlpha=0;
					pixelCount=0;
					// Each target pixel averages every source pixel whose range it touches, bounds
					// included, clamped to the last row or column. Example: a 48-wide icon gives
					// scaleX 2.0, so x=3 covers xx 6 to 8.
					for(int xx=(int)(x*scaleX);xx<=(int) Math.min(sizeX-1, (x+1)*scaleX);xx++){
						for(int yy=(int)(y*scaleY);yy<=(int) Math.min(sizeY-1, (y+1)*scaleY);yy++){
							// The indexing assumes 4 bytes per pixel in RGBA order, as copied from
							// the bitmap.
							int imRGBAalpha=imRGBA[(xx+yy*sizeX)*4+3];
							imRGBAalpha=imRGBAalpha&0xff;
							// Colour is weighted by alpha so transparent pixels do not darken the
							// result; the sums are later divided by total alpha.
							tmpScaled[(x+y*24)*4]=tmpScaled[(x+y*24)*4]+(imRGBA[(xx+yy*sizeX)*4]&0xff)*imRGBAalpha;
							tmpScaled[(x+y*24)*4+1]=tmpScaled[(x+y*24)*4+1]+(imRGBA[(xx+yy*sizeX)*4+1]&0xff)*imRGBAalpha;
							tmpScaled[(x+y*24)*4+2]=tmpScaled[(x+y*24)*4+2]+(imRGBA[(xx+yy*sizeX)*4+2]&0xff)*imRGBAalpha;
							tmpScaled[(x+y*24)*4+3]=tmpScaled[(x+y*24)*4+3]+imRGBAalpha;
							pixelCount++;
							totalAlpha=totalAlpha+imRGBAalpha;
						}
					}
					// An all-transparent block or an empty range would divide by zero, so such
					// pixels become fully transparent black.
					if (pixelCount!=0&&totalAlpha!=0){
						resized[(x+y*24)*4]=(byte) (tmpScaled[(x+y*24)*4]/totalAlpha);
						resized[(x+y*24)*4+1]=(byte) (tmpScaled[(x+y*24)*4+1]/totalAlpha);
						resized[(x+y*24)*4+2]=(byte) (tmpScaled[(x+y*24)*4+2]/totalAlpha);
						// Alpha is a plain mean over the block, not weighted.
						resized[(x+y*24)*4+3]=(byte) (tmpScaled[(x+y*24)*4+3]/pixelCount);
					} else {
						resized[(x+y*24)*4]=0;
						resized[(x+y*24)*4+1]=0;
						resized[(x+y*24)*4+2]=0;
						resized[(x+y*24)*4+3]=0;
					}
				}
        }
        
        // Fields are newline-separated after the marker line; newlines inside notification text
        // were escaped earlier so they cannot split a field.
        String textToSend="C@LLER#\n"+callType+"\n"+phoneNumber+"\n"+contactName+"\n"+msgData+"\n";
		if (resized!=null){  //append the 24x24 RGBA icon data
			textToSend=textToSend+Base64.encodeToString(resized,Base64.NO_WRAP);
		}
		chiperText=AESencrypt(textToSend,initVec); //encrypts with key and IV
		// The length field counts the ciphertext plus the 16-byte IV that follows it, so the
		// receiver reads exactly this many bytes after the 4-byte header. Example: 48 bytes of
		// ciphertext give 64, sent as 0x40 0x00 0x00 0x00.
		int lenToSend=chiperText.length+16; //data len
		// Each write(int) sends only the low 8 bits, so the masks and shifts produce a
		// little-endian 32-bit length.
		socket.getOutputStream().write(lenToSend&0xff);  //send length as 4 bytes, low byte first
		socket.getOutputStream().write(lenToSend>>8&0xff);
		socket.getOutputStream().write(lenToSend>>16&0xff);
		socket.getOutputStream().write(lenToSend>>24&0xff);
		// The IV goes out in clear, after the length and before the ciphertext; the receiver needs
		// it to decrypt CBC.
		for(int i=0;i<16;i++)
			socket.getOutputStream().write(initVec[i]);
		socket.getOutputStream().write(chiperText);
    }
    
	
    @SuppressLint("TrulyRandom")
	protected byte[] AESencrypt(String text, byte[] initVecAES){
        // If encryption fails this single zero byte is still sent, framed with a length of 17.
        byte[] chiperText={0};
        try {
            SecretKeySpec  k=new SecretKeySpec(AESkey, "AES");
            IvParameterSpec  iv=new IvParameterSpec(initVecAES);
            // PKCS5 padding always grows the output to the next multiple of 16 bytes, a full extra
            // block when the text already fits exactly.
            Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE,k,iv);
            chiperText=c.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
        	Log.i("Check",e.getMessage());
        }
        return chiperText; 

    }

	
}
