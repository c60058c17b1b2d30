/*
 * Parses and checks mail address lists and formats single addresses for display. The static
 * helpers run a list string through AddressTokenizer and keep only tokens whose address passes
 * AddressItem.isValidAddressItem. From those tokens they either return AddressItem objects, return
 * bare address strings, or report whether the list is acceptable. An Address instance just wraps
 * one raw string and can pull a quoted display name out of it. AddressItem pairs an address with
 * an optional name and can print the pair back in quoted form.
 */
package com.youdao.mail.info;

import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.youdao.mail.AddressTokenizer;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Address {
    private static final AddressItem[] EMPTY_ADDRESS_ARRAY = new AddressItem[0];
    private String address;

    public Address(String address) {
        this.address = address;
    }
    
    /**
     * Empty or invalid tokens are dropped silently rather than failing the call, and a blank name
     * is stored as null so the item's toString prints the bare address.
     */
    public static AddressItem[] toItems(String addresses) {
        if (addresses == null || addresses.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        Rfc822Token[] tokens = AddressTokenizer.tokenize(addresses);
        ArrayList<AddressItem> items = new ArrayList<AddressItem>();
        for (Rfc822Token t : tokens) {
            String address = t.getAddress();
            if (!TextUtils.isEmpty(address) && AddressItem.isValidAddressItem(address)) {
                String name = t.getName();
                if (TextUtils.isEmpty(name)) {
                    name = null;
                }
                items.add(new AddressItem(address, name));
            }
        }
        return items.toArray(new AddressItem[0]);
    }
    
    /**
     * Same filtering as toItems, but only the address strings are kept.
     */
    public static ArrayList<String> toItemsStringArray(String addresses) {
        ArrayList<String> items = new ArrayList<String>();
        if (addresses == null || addresses.length() == 0) {
            return items;
        }
        Rfc822Token[] tokens = AddressTokenizer.tokenize(addresses);
        for (Rfc822Token t : tokens) {
            String address = t.getAddress();
            if (!TextUtils.isEmpty(address) && AddressItem.isValidAddressItem(address)) {
                items.add(address);
            }
        }
        return items;
    }
    
    public boolean isEmpty() {
        return address == null || address.length() == 0;
    }
    
    public String getName() {
        if (address == null || address.length() == 0) {
            return address;
        }
        if (address.charAt(0) == '"') {
            int end = address.indexOf('"', 1);
            if (end > 0) {
                return address.substring(1, end);
            }
        }
        return address;
    }
    
    public String toString() {
        return address;
    }
    
    /**
     * Empty or null input counts as valid, tokens with no address are skipped, and a single bad
     * address makes the whole list invalid.
     */
    public static boolean isValidAddressList(String addresses) {
        if (addresses == null || addresses.length() <= 0) {
            return true;
        }
        Rfc822Token[] tokens = AddressTokenizer.tokenize(addresses);
        for (Rfc822Token t : tokens) {
            String address = t.getAddress();
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            if (!AddressItem.isValidAddressItem(address)) {
                return false;
            }
        }
        return true;
    }
    
    public static class AddressItem {
        private static final Pattern REMOVE_OPTIONAL_BRACKET = Pattern.compile("^<?([^>]+)>?$");
        /**
         * Strips optional surrounding double quotes; the lazy group together with the end anchor
         * lets a trailing quote fall outside the captured text.
         */
        private static final Pattern REMOVE_OPTIONAL_DQUOTE = Pattern.compile("^\"?(.*?)\"?$");
        /**
         * Turns a backslash-escaped backslash or quote back into the single character, undoing the
         * escaping done in toString.
         */
        private static final Pattern UNQUOTE = Pattern.compile("\\\\([\\\\\"])");
        private String address;
        private String name;
        
        public AddressItem(String address) {
            this.address = address;
        }
        
        /**
         * The constructors store values as given; only the setters apply the pattern cleanup.
         */
        public AddressItem(String address, String name) {
            this.address = address;
            this.name = name;
        }
        
        public void setAddress(String address) {
            this.address = REMOVE_OPTIONAL_BRACKET.matcher(address).replaceAll("$1");
        }
        
        public void setName(String name) {
            if (name != null) {
                name = REMOVE_OPTIONAL_DQUOTE.matcher(name).replaceAll("$1");
                name = UNQUOTE.matcher(name).replaceAll("$1");
                // A name that is empty after unquoting is stored as null.
                if (name.length() == 0) {
                    name = null;
                }
            }
            this.name = name;
        }
        
        public static String getShowName(String address) {
            if (address == null || address.length() == 0) {
                return address;
            }
            if (address.charAt(0) == '"') {
                int end = address.indexOf('"', 1);
                if (end > 0) {
                    return address.substring(1, end);
                }
            }
            return address;
        }
        
        public String getShowingName() {
            return getShowName(address);
        }
        
        @Override
        public String toString() {
            if (name != null && name.length() > 0) {
                StringBuffer buf = new StringBuffer();
                buf.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"').append(" <")
                    .append(address).append('>');
                return buf.toString();
            } else {
                return address;
            }
        }
        
        public String getName() {
            return name;
        }
        
        public String getAddress() {
            return address;
        }
        
        /*
         * check the grammar of the address
         */
        public static boolean isValidAddressItem(String address) {
            int length = address.length();
            int at = address.indexOf('@');
            int lat = address.lastIndexOf('@');
            int dot = address.indexOf('.', lat+1);
            int ldot = address.lastIndexOf('.');
            
            return (at > 0 && at == lat && lat+1<dot && dot<=ldot && ldot<length-1);
        }
        
    }
    
}
