/*
 * Converts a Serializable object to a single-line Base64 string of its Java serialization bytes
 * and back, so a whole object fits in one SharedPreferences string.
 */
package dordavex.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectEncoder {
	/**
	 * NO_WRAP keeps the output on one line; an IOException during writing returns null.
	 */
	public static String ObjectToString(Serializable object){  
        String encoded = null;  
        ByteArrayOutputStream bs = null;  
        ObjectOutputStream os = null;  
        try {  
            bs = new ByteArrayOutputStream();  
            os = new ObjectOutputStream(bs);  
            os.writeObject(object);  
            // Closing the object stream flushes its buffered bytes into bs, so toByteArray must
            // come after it.
            os.close();  
            bs.close();  
            encoded = Base64.encodeToString(bs.toByteArray(), Base64.NO_WRAP);  
        } catch (IOException e) {  
        }  
        return encoded;  
    }  
	
	/**
	 * Returns null when the bytes are not a readable serialized object or name an unknown class;
	 * input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which is
	 * not caught here.
	 */
	public static Serializable StringToObject(String encoded){  
        Serializable obj = null;  
        ByteArrayInputStream byteis = null;  
        ObjectInputStream objis = null;  
        try {  
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);  
            byteis = new ByteArrayInputStream(bytes);  
            objis = new ObjectInputStream(byteis);  
            obj = (Serializable)objis.readObject();  
            byteis.close();  
            objis.close();  
        } catch (ClassNotFoundException e) {  
        } catch (IOException e) {  
        }  
        
        return obj;  
    }  
}
