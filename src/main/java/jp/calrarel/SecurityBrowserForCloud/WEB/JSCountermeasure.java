/*
 * Converts a user code into an encrypted token, and checks an incoming token against a fixed
 * expected value. setJSRELAYvalue transforms the code with CommonFunction.fits16, encrypts it with
 * AES.encryptNoPadding under the key from the js_aes_key string resource, and Base64-encodes the
 * result. getJSRELAY Base64-decodes its input, decrypts it with the same key resource, trims it
 * and compares it with the js_counter_value resource.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.calrarel.SecurityBrowserForCloud.AES;
import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

@SuppressWarnings("WeakerAccess")
public class JSCountermeasure {

    /**
     * setJSRELAYvalue
     * Secret information generation
     *
     * @param userCd User Cd
     * @param mContext Keep the activity
     */
    public static String setJSRELAYvalue(String userCd, Context mContext) {
        // "".equals(null) is false, so a null code passes the first test without throwing and is
        // then rejected; empty or null input is returned unchanged.
        if (!"".equals(userCd) && userCd != null) {
            // keyの取得。一定
            String key = mContext.getString(R.string.js_aes_key);
            try {
                byte[] keyb = key.getBytes("UTF-8");
                userCd = CommonFunction.fits16(userCd);
                // encrypt(AES)
                byte[] info = AES.encryptNoPadding(keyb, userCd.getBytes("UTF-8"));
                // implement it by base64 for set to the packet
                userCd = Base64.encodeToString(info, Base64.URL_SAFE);
            } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException |
                     NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException |
                     BadPaddingException e) {
                // On any failure the method still returns userCd as it stands at that point, which
                // may already be the fits16 result rather than the caller's original text.
                e.printStackTrace();
            }
        }

        return userCd;
    }

    /**
     * getJSRELAY
     * Secret information calculation
     *
     * @param JSRELAYValue Javascript value
     * @param mContext Keep the activity
     */
    public static boolean getJSRELAY(String JSRELAYValue, Context mContext) {
        boolean ret = false;
        if (!"".equals(JSRELAYValue) && JSRELAYValue != null) {
            // keyの取得。一定
            String key = mContext.getString(R.string.js_aes_key);
            try {
                byte[] keyb = key.getBytes("UTF-8");
                // decrypt(AES)
                byte[] decbyte = AES.decryptNoPadding(keyb, Base64.decode(JSRELAYValue.getBytes("UTF-8"), Base64.URL_SAFE));
                String recJS = new String(decbyte, "UTF-8");
                // trim() strips leading and trailing characters up to U+0020, including NUL bytes,
                // so such characters around the decrypted text do not prevent a match.
                recJS = recJS.trim();
                if (recJS.equals(mContext.getString(R.string.js_counter_value))) {
                    ret = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                     InvalidAlgorithmParameterException | IllegalBlockSizeException |
                     BadPaddingException | IllegalArgumentException e) {
                // Every failure path leaves ret false, so an undecodable or undecryptable value
                // never passes.
                e.printStackTrace();
            }

        } else {
            ret = false;
        }

        return ret;
    }


}
