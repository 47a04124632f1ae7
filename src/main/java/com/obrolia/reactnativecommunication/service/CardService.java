package com.obrolia.reactnativecommunication.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.obrolia.reactnativecommunication.R;
import com.obrolia.reactnativecommunication.manager.KeyStoreManager;
import com.obrolia.reactnativecommunication.manager.PkiManager;
import com.obrolia.reactnativecommunication.manager.StorageManager;
import com.obrolia.reactnativecommunication.model.Device;
import com.obrolia.reactnativecommunication.model.DeviceProcess;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Host card emulation service. It answers SELECT for its AID, challenge (0x10) commands and result
 * (0x11) commands. Replies to known commands end in 9000, and everything else gets 0000.
 */
public class CardService extends HostApduService {

    private static final String LOG_TAG = CardService.class.getName();
    private static final String SELECT_APDU_HEADER = "00A40400";
    private static final String ARMON_CARD_AID = "F201809120";
    private static final int DATA_LENGTH_DEVICEID = 32;
    private static final int DATA_LENGTH_CHALLENGE = 32;
    private static final int MESSAGE_OPEN_APP = 1;
    private static final int MESSAGE_NO_PERMISSION = 2;
    private static final int MESSAGE_PASS_FAILED = 3;
    /**
     * Built once at class load. The AID has 10 hex chars, so the length byte is 05, giving
     * "00A4040005" plus the AID, 10 bytes in all.
     */
    private static final byte[] SELECT_APDU = BuildSelectApdu( ARMON_CARD_AID );
    private static final byte[] RESPONSE_OK = HexStringToByteArray("9000"); /** "OK" status word sent in response to SELECT AID command (0x9000) */
    private static final byte[] RESPONSE_UNKNOWN_CMD = HexStringToByteArray("0000"); /** "UNKNOWN" status word sent in response to invalid APDU command (0x0000) */
    private static CardService cardApduService;
    private static List<DeviceProcess> processedDevices = new ArrayList<>();

    /**
     * Called if the connection to the NFC card is lost, in order to let the application know the cause for the disconnection (either a lost link, or another AID being selected by the reader).
     * @param reason Either DEACTIVATION_LINK_LOSS or DEACTIVATION_DESELECTED
     */
    @Override
    public void onDeactivated(int reason ) {

        Log.i( LOG_TAG, "Deactivated: " + reason );
    }

    @Override
    public byte[] processCommandApdu( byte[] commandApdu, Bundle extras ) {

        CardService.cardApduService = this;

        Log.i( LOG_TAG, "New Command Received > " + CardService.ByteArrayToHexString( commandApdu) );

        if ( commandApdu.length <= 0 ) {

            Log.i( LOG_TAG, "Empty command apdu, return 0000");
            return RESPONSE_UNKNOWN_CMD;
        }

        // Only an exact byte match counts. A SELECT for this AID with any extra trailing byte
        // falls through to the unknown-command reply.
        if ( Arrays.equals( CardService.SELECT_APDU, commandApdu ) ) {

            Log.i( LOG_TAG, "Application header received");
            return GetDefaultResponse();
        }
        // Byte 1 (INS) picks the command: 0x11 is a result and 0x10 is a challenge. Any other
        // value, or a 1-byte command, gets 0000.
        if ( commandApdu.length > 1 && commandApdu[ 1 ] == 0x11 ) {

            Log.i( LOG_TAG, "Result received");
            ProcessResult( ParseDataFromCommand( commandApdu ) );
            return GetDefaultResponse();
        }
        if ( commandApdu.length > 1 && commandApdu[ 1 ] == 0x10 ) {

            Log.i( LOG_TAG, "Challenge received");
            return ProcessChallenge( ParseDataFromCommand( commandApdu ) );
        }

        Log.i( LOG_TAG, "Unknown data received, return 0000");
        return RESPONSE_UNKNOWN_CMD;
    }

    private byte[] GetDefaultResponse (  ) {

        // Fixed text followed by 9000, sent for SELECT and for every result command.
        return CardService.ConcatArrays( "Response from armon mobile".getBytes(), CardService.RESPONSE_OK );
    }

    /**
     * Extract data content from command apdu data
     * [0..1] header with command type
     * [...] data
     * @param commandApdu command apdu data
     * @return data content
     */
    private byte[] ParseDataFromCommand ( byte[] commandApdu ) {

        // Drops CLA and INS. Callers pass only commands of at least 2 bytes, so the start index
        // never exceeds the length, and a 2-byte command yields an empty array.
        return Arrays.copyOfRange( commandApdu, 2, commandApdu.length );
    }

    private byte[] ProcessChallenge ( byte[] dataContent ) {

        if ( dataContent.length == 0 ) {

            Log.i( LOG_TAG, "Process challenge with empty data, return 0000");
            return RESPONSE_UNKNOWN_CMD;
        }

        // At least 32 + 32 = 64 data bytes are required. Exactly 64 passes this check and leaves
        // an empty IV.
        if ( dataContent.length < CardService.DATA_LENGTH_DEVICEID + CardService.DATA_LENGTH_CHALLENGE ) {

            Log.i( LOG_TAG, "Process challenge with incomplete data, return 0000");
            return RESPONSE_UNKNOWN_CMD;
        }

        // Device ID field spans 32 bytes of the data content
        byte[] deviceIDBytes = Arrays.copyOfRange( dataContent, 0, CardService.DATA_LENGTH_DEVICEID );
        // The challenge slice is DATA_LENGTH_CHALLENGE wide and the IV is all that follows. For a
        // 100-byte command the 98 data bytes split into device ID [0,32), challenge [32,64) and IV
        // [64,98), which is 34 bytes.
        byte[] challengeBytes = Arrays.copyOfRange( dataContent, CardService.DATA_LENGTH_DEVICEID,  CardService.DATA_LENGTH_DEVICEID + CardService.DATA_LENGTH_CHALLENGE );
        byte[] ivBytes = Arrays.copyOfRange( dataContent, CardService.DATA_LENGTH_DEVICEID + CardService.DATA_LENGTH_CHALLENGE, dataContent.length );
        // Decoded with the platform default charset before comparison with stored IDs.
        String deviceID = new String( deviceIDBytes );
        // Get saved device key
        boolean deviceFound = false;
        String optionsJson = StorageManager.GetValueString( this, "armon_communication_devices_pass"  );
        Gson optionsGson = new Gson();
        List<Device> devices = optionsGson.fromJson( optionsJson, new TypeToken<List<Device>>(){}.getType() );
        // Nothing stored yet parses to null, which knows no device.
        if ( devices == null ) {
            devices = new ArrayList<>();
        }
        String devicePublicKey = "";

        for ( Device device: devices ) {

            // Hyphens are stripped from the stored ID before comparing it with the 32-byte ID
            // field. For example, a 36-character ID with four hyphens leaves 32 characters.
            if ( device.id.replace("-", "").equals( deviceID ) ) {
                deviceFound = true;
                devicePublicKey = device.publicKey;
                break;
            }
        }

        // An unknown device, or one with no public key, shows the no-permission notice and answers
        // 0000, so the reader gets no user ID.
        if ( ! deviceFound || TextUtils.isEmpty( devicePublicKey ) ) {
            Log.i( LOG_TAG, "Device not found or public key is empty");
            ShowNotification( MESSAGE_NO_PERMISSION );
            return RESPONSE_UNKNOWN_CMD;
        }

        PkiManager pkiManager = new PkiManager();
        String privateKey =  StorageManager.GetValueString( this, "armon_communication_private", new KeyStoreManager( this )  );
        String userID = StorageManager.GetValueString( this, "armon_communication_userid"  );
        byte[] prefixBytes = new byte[] { 0x11 };
        byte[] encryptedBytes = pkiManager.encryptBytesWithIV( privateKey, devicePublicKey, challengeBytes, ivBytes );
        // Reply layout is 0x11, then the stored user ID without hyphens, then the encrypted
        // challenge, then the 9000 status word. The reader has to split the user ID by its length,
        // since no length byte is sent.
        byte[] response = ConcatArrays( prefixBytes, userID.replace("-", "").getBytes(), encryptedBytes, RESPONSE_OK );
        Log.i( LOG_TAG, "Process challenge id completed" );
        Log.i( LOG_TAG, "Encrypted Challenge response > " + CardService.ByteArrayToHexString( response ) );

        return response;
    }

    private boolean CheckDeviceAlreadyProcessed ( String deviceID ) {

        boolean deviceProcessed = false;
        boolean deviceAdded = false;
        long timeNow = System.currentTimeMillis();

        for ( DeviceProcess processedDevice: processedDevices ) {

            if ( processedDevice.deviceid.equals( deviceID )) {

                deviceAdded = true;
                long dif = timeNow - processedDevice.lastReadTime;

                if ( dif > 5000 ) {

                    processedDevice.lastReadTime = timeNow;
                }
                else {

                    deviceProcessed= true;
                }

                break;
            }
        }
        if ( ! deviceAdded ) {

            processedDevices.add( new DeviceProcess( deviceID, timeNow ) );
        }

        return deviceProcessed;
    }

    private void ProcessResult ( byte[] dataContent ) {

        // An empty result is dropped without any feedback to the user.
        if ( dataContent.length < 1 )
            return;

        byte passType = dataContent[ 0 ];

        // 0x01 gives a 200 ms vibration, 0x05 gives the no-permission notice, and every other byte
        // gives the pass-failed notice.
        if ( passType == 0x01 ) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists from API 26; older devices use the millisecond overload.
            if ( Build.VERSION.SDK_INT >= 26 ) {
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else v.vibrate(200);
        }
        else if ( passType == 0x05 )

            ShowNotification( MESSAGE_NO_PERMISSION );
        else
            ShowNotification( MESSAGE_PASS_FAILED );


    }

    /**
     * Show app notification message for given type
     * @param messageType message Type
     */
    private void ShowNotification ( int messageType ) {

        String appLanguage = StorageManager.GetValueString( getApplicationContext(), "armon_communication_language"  );
        String message = "";

        switch ( messageType ) {

            case MESSAGE_OPEN_APP:

                // Only "tr" selects Turkish; any other language value falls back to English.
                if ( appLanguage.equals("tr"))
                    message = "Uygulamayı açarak oturumunuzu yenilemeniz gerekmektedir";
                else
                    message = "You need to renew your session by opening the application";
                break;

            case MESSAGE_NO_PERMISSION:

                if ( appLanguage.equals("tr"))
                    message = "Bu noktadan NFC ile geçiş hakkınız bulunmamaktadır";
                else
                    message = "You are not allowed to pass from this point with NFC";
                break;

            case MESSAGE_PASS_FAILED:

                if ( appLanguage.equals("tr"))
                    message = "Geçiş isteğiniz başarısız oldu";
                else
                    message = "Your passing request failed";
                break;
        }

        // A message type with no case leaves the text empty, and no notification is posted.
        if ( TextUtils.isEmpty( message ) )
            return;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);

        Notification.Builder mBuilder = new Notification.Builder( CardService.this ).
                setSmallIcon( R.drawable.notify_icon )
                .setContentTitle( "armon" )
                .setContentText( message )
                .setAutoCancel( true );

        // Pattern: wait 0 ms, vibrate 500 ms, pause 200 ms, vibrate 500 ms.
        long[] vibratePattern = {0, 500, 200, 500};

        // Notification channels are required from API 26. Once a channel exists, its vibration and
        // light settings stay as first created, so later edits here do not reach existing
        // installs.
        if ( Build.VERSION.SDK_INT >= 26 ) {

            String CHANNEL_ID = "armon_nfc_channel";
            CharSequence name = "NFC";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel( CHANNEL_ID, name, importance );
            mChannel.enableLights ( true );
            mChannel.setLightColor( Color.RED );
            mChannel.enableVibration( true );
            mChannel.setVibrationPattern( vibratePattern );

            mNotificationManager.createNotificationChannel( mChannel );
            mBuilder.setChannelId( CHANNEL_ID );
        }
        else {

            mBuilder.setVibrate( vibratePattern );
        }

        // A fresh random ID keeps each notice separate instead of replacing the previous one.
        int randomNumber = new Random().nextInt();
        mNotificationManager.notify( randomNumber, mBuilder.build() );
    }

    /**
     * Turns a hex string into a byte array.  It assumes that
     * the hex chars are unsigned; invalid hex characters are not detected.
     * Ex: "9000" returns new byte[] {(byte) 0x90, (byte) 0x00}
     * @param s the hex string to convert to a byte array
     * @return the byte array corresponding to the converted hex string
     * @throws IllegalArgumentException
     */
    public static byte[] HexStringToByteArray( String s ) throws IllegalArgumentException {

        int len = s.length();
        // Odd lengths are rejected. Non-hex characters make Character.digit return -1, which
        // silently yields a wrong byte.
        if (len % 2 == 1)
            throw new IllegalArgumentException( "Hex string must have even number of characters");
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            // Combine the two characters into one byte
            data[ i / 2 ] = (byte) ( ( Character.digit( s.charAt( i ), 16 ) << 4 ) + Character.digit( s.charAt( i + 1 ), 16 ) );
        }

        return data;
    }

    /**
     * Turns a byte array into a hex string.
     * Ex: byte[] {(byte) 0x90, (byte) 0x00} returns "9000"
     * @param bytes Array of bytes to convert to hex string representation.  Must not be null.
     * @return Generated hex string.
     */
    public static String ByteArrayToHexString( byte[] bytes ) {

        final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // The 0xFF mask undoes sign extension. (byte)0x90 is -112, and masked it becomes 144,
            // so it prints as "90" and not as an out-of-range index.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[ v >>> 4 ];
            hexChars[j * 2 + 1] = HEX_ARRAY[ v & 0x0F ];
        }

        return new String(hexChars);
    }

    /**
     * Build APDU for SELECT AID command.  This command indicates which service a reader is
     * interested in communicating with.  See ISO 7816-4.
     * @param aid Application ID (AID) to select
     * @return APDU for SELECT AID command
     */
    public static byte[] BuildSelectApdu ( String aid ) {

        // Format: [CLASS | INSTRUCTION | PARAMETER 1 | PARAMETER 2 | LENGTH | DATA]
        return CardService.HexStringToByteArray( CardService.SELECT_APDU_HEADER + String.format( "%02X", aid.length() / 2 ) + aid  );
    }

    public static byte[] ConcatArrays(byte[] first, byte[]... rest) {

        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }

        // copyOf gives the full length with the first array already in place. The rest are copied
        // after it in argument order.
        byte[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }
}
