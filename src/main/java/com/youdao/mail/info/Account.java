/*
 * Models a mail account (numeric id, address, password, save-password flag and a three-part login
 * cookie) and keeps one of them as the default account. toStream flattens an account into a single
 * space-separated line, which saveToPreference stores under DEFAULT_ACCOUNT_KEY. read parses that
 * line back, and loadDefault and createAsDefault rebuild the account that way. The password is
 * URL-encoded inside the line so a space in it cannot shift the fields that read splits. An
 * account can also be built from a database cursor whose first four columns follow the *_COLUMN
 * indexes.
 */
package com.youdao.mail.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Account {
    private static final String TAG = "Account";
    public static final String DEFAULT_ACCOUNT_KEY = "default_account";
    
    public static final String MAIL_DOMAIN_163 = "163.com";
    public static final String MAIL_DOMAIN_126 = "126.com";
    public static final String MAIL_DOMAIN_188 = "188.com";
    public static final String MAIL_DOMAIN_163_VIP = "vip.163.com";
    public static final String MAIL_DOMAIN_YEAH = "yeah.net";
    public static final String MAIL_DOMAIN_126_VIP = "vip.126.com";
    public static final String[] DEFAULT_DOMAINS = new String[] { MAIL_DOMAIN_163,
        MAIL_DOMAIN_126, MAIL_DOMAIN_188,
        MAIL_DOMAIN_163_VIP, MAIL_DOMAIN_YEAH, MAIL_DOMAIN_126_VIP };
    
    /**
     * Cursor indexes used by the Cursor constructor; the query feeding it must return its columns
     * in this order.
     */
    public static final int ID_COLUMN = 0;
    public static final int EMAIL_COLUMN = 1;
    public static final int PASSWORD_COLUMN = 2;
    public static final int SAVE_PASSWORD_COLUMN = 3;
    
    /**
     * -1 marks an account with no stored id; isEmpty treats any negative id as empty.
     */
    public int id = -1;
    public String address;
    private String password;
    public boolean savePassword;
    
    public Cookie cookie = new Cookie();

    public Account() {}
    
    public Account(Cursor cursor) {
        this.id = cursor.getInt(ID_COLUMN);
        this.address = cursor.getString(EMAIL_COLUMN);
        this.password = cursor.getString(PASSWORD_COLUMN);
        // Only the stored value 1 counts as true.
        this.savePassword = cursor.getInt(SAVE_PASSWORD_COLUMN) == 1;
    }
    
    public Account(String address) {
        this.address = address;
    }
    
    /**
     * An id of 0 passes this test, but toStream needs an id above 0, so such an account saves as
     * an empty line.
     */
    public boolean isEmpty() {
        return id < 0 || address == null || password == null;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getPasswordInMd5() {
        return convertStringToMD5Format(password);
    }
    
    public boolean haveCookie() {
        return !cookie.isEmpty();
    }
    
    public void clearCookie() {
        cookie.clear();
    }

    public static boolean isLegalAddress(String address) {
        return address != null && address.length() != 0; 
    }
    
    public static boolean isLegalPassword(String password) {
        return password != null && password.length() > 0;
    }
    
    /**
     * Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so the 16-byte
     * MD5 result becomes 32 characters. The bytes come from the platform default charset, and null
     * is returned when MD5 is unavailable.
     */
    public static String convertStringToMD5Format(String password) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
            byte[] pass = md.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < pass.length; i++) {
                buf.append(String.format("%02x", pass[i] & 0xFF));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "Do not support MD5 : " + e.toString());
        }
        return null;
    }

    /**
     * Expects id, address and URL-encoded password, optionally followed by core cookie, session
     * cookie and session id, separated by single spaces. A null or empty line, or fewer than three
     * tokens, leaves every field as it was. The cookie is read only when there are exactly six
     * tokens, and a non-numeric first token throws NumberFormatException.
     */
    public void read(String line) {
        if (line == null || line.length() == 0) return;
        String[] contents = line.split(" ");
        if (contents.length >= 3) {
            id = Integer.parseInt(contents[0]);
            address = contents[1];
            try {
                // Undoes the encoding done in toStream; for example a+b%21 decodes back to a b!.
                password = URLDecoder.decode(contents[2], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                password = contents[2];
                e.printStackTrace();
            }
            if (contents.length == 6) {
                cookie.coreCookie = contents[3];
                cookie.sessionCookie = contents[4];
                cookie.sessionId = contents[5];
            }
        }
    }
    
    public String toString() {
        return address;
    }
    
    public String toStream() {
        String result = "";
        if (id > 0  && address != null && password != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(id).append(' ').append(address).append(' ');
            try {
                buf.append(URLEncoder.encode(password, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                buf.append(password);
                e.printStackTrace();
            }
            if (!cookie.isEmpty()) {
                buf.append(' ').append(cookie.coreCookie)
                    .append(' ').append(cookie.sessionCookie)
                    .append(' ').append(cookie.sessionId);
            }
            result = buf.toString();
        }
        return result;
    }
    
    /**
     * If no default is stored, the result stays empty, with id -1.
     */
    public static Account createAsDefault(Context context) {
        Account account = new Account();
        account.loadDefault(context);
        return account;
    }
    
    public static boolean hasDefaultAccount(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        return hasDefaultAccount(spref);
    }
    
    public static boolean hasDefaultAccount(SharedPreferences pref) {
        return pref.getString(DEFAULT_ACCOUNT_KEY, null) != null;
    }
    
    public void saveAsDefault(Context context) {
        saveToPreference(context, this);
    }
    
    public static void clearDefault(Context context) {
        saveToPreference(context, null);
    }
    
    public static void saveToPreference(Context context, Account account) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = spref.edit();
        // A null account writes a null value, which SharedPreferences treats as removing the key,
        // so hasDefaultAccount then returns false. An account that serialises to "" still leaves a
        // non-null value behind.
        String content = account == null ? null : account.toStream();
        editor.putString(DEFAULT_ACCOUNT_KEY, content);
        editor.commit();
    }
    
    public void loadDefault(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = spref.getString(DEFAULT_ACCOUNT_KEY, null);
        read(value);
    }
    
    /**
     * Three session values kept together; isEmpty is true as soon as any one is missing, and
     * Account.toStream then leaves the cookie out.
     */
    public static class Cookie {
        public String coreCookie;
        public String sessionCookie;
        public String sessionId;
        
        public Cookie() {}
        
        public Cookie(String coreCookie, String sessionCookie, String sessionId) {
            this.coreCookie = coreCookie;
            this.sessionCookie = sessionCookie;
            this.sessionId = sessionId;
        }
        
        public boolean isEmpty() {
            return coreCookie == null || sessionCookie == null
                || sessionId == null;
        }
        
        public void clear() {
            coreCookie = sessionCookie = sessionId = null;
        }
        
        /**
         * Takes the first three space-separated tokens; extra tokens are ignored, and fewer leave
         * the fields unchanged.
         */
        public void read(String line) {
            if (line == null || line.length() == 0) return;
            String[] contents = line.split(" ");
            if (contents.length >= 3) {
                coreCookie = contents[0];
                sessionCookie = contents[1];
                sessionId = contents[2];
            }
        }
        
        public String toString() {
            return isEmpty() ? "" : (coreCookie + ' ' + sessionCookie
                    + ' ' + sessionId);
        }
        
        /**
         * Builds a single name=value cookie from the session cookie alone; the other two parts are
         * not used.
         */
        public String toProxyCookie() {
            StringBuffer buf = new StringBuffer();
            buf.append("NTES_SESS").append('=')
                .append(sessionCookie);
            return buf.toString();
        }
    }
    
    /**
     * Identity is the id alone, so two accounts with different addresses but the same id compare
     * equal, and so do two unsaved accounts with id -1.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Account)) {
            return false;
        }
        return ((Account)o).id == id;
    }
    
}
