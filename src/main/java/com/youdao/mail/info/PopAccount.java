/*
 * Holds a POP account's display name, user name, target folder id, local id and delegated flag,
 * and formats them as a mail-style address string.
 */
package com.youdao.mail.info;

public class PopAccount {
    
    /**
     * Stays -1 until setPid is called.
     */
    private int id = -1;
    private int folderId;
    private String name;
    private String userName;
    private boolean delegated;
    
    public PopAccount() {
        super();
    }

    public PopAccount(int folderId, String name, String username) {
        this.folderId = folderId;
        this.name = name;
        this.userName = username;
    }
    
    /**
     * Constructors that take no folder id leave it at 0, and those that take no flag leave
     * delegated false.
     */
    public PopAccount(String name, String username) {
        this.name = name;
        this.userName = username;
    }
    
    public PopAccount(String name, String username, boolean delegated) {
        this.name = name;
        this.userName = username;
        this.delegated = delegated;
    }
    
    /**
     * Quotes the name only when it is non-null and non-empty, then appends the user name in angle
     * brackets. Name Work with user u gives "Work"<u>, an empty name gives <u>, and a null user
     * name prints <null>.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (name != null && name.length() > 0) {
            builder.append('"').append(name).append('"');
        }
        builder.append("<"+userName+">");
        return builder.toString();
    }
    
    public String getUserName() {
        return userName;
    }
    
    public int getFolderId() {
        return folderId;
    }
    
    public void setPid(int id) {
        this.id = id;
    }
    
    public int getPid() {
        return this.id;
    }
    
    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setUserName(String username) {
        this.userName = username;
    }
    
    public String getName() {
        return name;
    }
    
    public void setDelegated(boolean delegated) {
        this.delegated = delegated;
    }
    
    public boolean isDelegated() {
        return this.delegated;
    }
    
}
