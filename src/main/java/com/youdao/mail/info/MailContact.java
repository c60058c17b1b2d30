/*
 * Plain contact record whose name getter returns an empty string instead of null.
 */
package com.youdao.mail.info;

public class MailContact {
    public String id;
    public String name;
    public String mailAddress;
    public String phoneNumber;
    
    public String getName() {
    	return name == null ? "" : name;
    }

}
