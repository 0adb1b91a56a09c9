/*
 * Compresses a bitmap to JPEG at quality 40 and returns those bytes as Base64 text with Android's
 * DEFAULT flags.
 */
package com.talmevan.railways.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapToString {

	public static String Bitmap2StrByBase64(Bitmap bit){  
        ByteArrayOutputStream bos=new ByteArrayOutputStream();  
        // Quality 40 gives a smaller string at the cost of image detail.
        bit.compress(Bitmap.CompressFormat.JPEG, 40, bos);//参数100表示不压缩  
        byte[] bytes=bos.toByteArray();  
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }  
	
}
