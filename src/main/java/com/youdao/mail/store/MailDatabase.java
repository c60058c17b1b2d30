/*
 * Keeps the mail client's local data in one SQLite database: accounts, message headers, paged
 * message bodies, attachments, folders with their counters, queued operations, POP accounts, and a
 * "temp" table of search results that has the same columns as "mails". Methods get a readable or
 * writable handle from one MailDatabaseHelper, which creates the schema on first open and upgrades
 * it when the version rises. Query methods hand back open Cursors that the caller must close.
 * Write methods build ContentValues and then replace rows by primary key or update them by mail_id
 * or id. Multi-table deletes and bulk rewrites of folders or POP accounts run inside a
 * transaction.
 */
package com.youdao.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.youdao.mail.info.Account;
import com.youdao.mail.info.Attachment;
import com.youdao.mail.info.CursorMessage;
import com.youdao.mail.info.Folder;
import com.youdao.mail.info.Message;
import com.youdao.mail.info.MessageContent;
import com.youdao.mail.info.MessagePage;
import com.youdao.mail.info.PopAccount;

import java.util.LinkedList;

/**
 * Methods hold no connection of their own: each one asks the helper for a handle, and
 * SQLiteOpenHelper caches and reuses that handle after the first open.
 */
public class MailDatabase {
	
    private static final String TAG = "MailDatabase";
    
    private static final String DATABASE_NAME = "mails.db";
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade. The branch there that adds popaccounts
     * and temp is keyed to version 4, so a further version needs its own branch.
     */
    private static final int DATABASE_VERSION = 4;

    public static final String TABLE_MAILS = "mails";
    
    /**
     * onCreate builds this table by replacing "mails" with this name in the mails CREATE
     * statement, so the name must stay a plain SQL identifier.
     */
    public static final String TABLE_TEMP_SEARCH_RESULTS = "temp";
    
    private static final String ACCOUNT_TABLE = "accounts";
    
    /**
     * Sorts newest first. Message lists use it as ORDER BY, and queryMailIdNearCurrent uses it to
     * put the nearest older mail on the first row.
     */
    private static final String SORT_BY_DATE = "receive_date DESC"; 
    
	private MailDatabaseHelper databaseHelper;
    
    /**
     * Constructing the helper does not open the file; mails.db is created or opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public MailDatabase(Context context) {
        this.databaseHelper = new MailDatabaseHelper(context);
    }

    /**
     * Create a new account using the values.
     */
    public void createAccount(Account account) {
    	// Any row with the same address is deleted before the insert, so each address keeps one
    	// row, and the new row gets a fresh INTEGER PRIMARY KEY id. Because of the transaction, if
    	// insertOrThrow throws, the delete is rolled back as well.
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();        
    	db.beginTransaction();
    	try {
            db.delete(ACCOUNT_TABLE, "address = ?", new String[]{String.valueOf(account.address)});

            ContentValues values = new ContentValues();        
    		values.put("address", account.address);
    		values.put("password", account.getPassword());
    		// SQLite has no boolean type, so the flag is stored as 1 or 0.
    		values.put("save_password", account.savePassword ? 1 : 0);
        	db.insertOrThrow(ACCOUNT_TABLE, "id", values);

        	db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }

    /**
     * Matches the row by account.id rather than by address. An id with no row updates nothing and
     * adds no row.
     */
    public void updateAccount(Account account) {
    	ContentValues values = new ContentValues();
		values.put("address", account.address);
		values.put("password", account.getPassword());
		values.put("save_password", account.savePassword);
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();        		
        db.update(ACCOUNT_TABLE, values, "id=" + account.id, null);
    }

    /**
     * Returns -1 when no account has the address. String.valueOf turns a null address into the
     * text "null", which is then bound as the value to match.
     */
    public int getAccountId(String address) {
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	Cursor cursor = db.query(ACCOUNT_TABLE, new String[]{"id"}, "address=?",
    			new String[]{String.valueOf(address)}, null, null, null);
    	int accountId = -1;
    	if (cursor != null && cursor.moveToFirst()) {
    		accountId = cursor.getInt(0);
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return accountId;
    }

    /**
     * Matches by prefix: user "bob" becomes the pattern "bob%". Any '%' or '_' inside user also
     * acts as a wildcard, and SQLite's LIKE ignores ASCII case.
     */
    public Cursor listAccounts(String user) {
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	return db.query(ACCOUNT_TABLE, null, "address LIKE ?", new String[]{user + "%"}, null, null, null);
    }

    /**
     * The caller supplies the whole WHERE text, and no arguments are bound. A null selection
     * returns every account in table order.
     */
    public Cursor queryAccount(String[] columns, String selection) {
        // Opens up the database so that we can use it
        SQLiteDatabase db = databaseHelper.getReadableDatabase();        

        // Then query
        Cursor c = db.query(ACCOUNT_TABLE, columns, selection, null, null, null, null);
        
        return c;
    }

    /**
     * The selection is built from two ints. It returns all mail columns for one folder of one
     * account, newest first.
     */
    public Cursor listMessages(int accountId, int folderId) {
    	StringBuffer query = new StringBuffer();
    	query.append("user_id=").append(accountId).append(" and folder_id=").append(folderId);
    	return queryMessage(null, query.toString(), SORT_BY_DATE);
    }   
    
   	/**
   	 * Uses an inner join with folders, so a search result is returned only if its folder_id exists
   	 * in folders. The columns follow the mails schema order and add the folder name as the last
   	 * one, at index 18.
   	 */
   	public Cursor listMessagesOfSearchResults(int accountId) {
		String sql = "select mail_id, user_id, folder_id, is_read, is_replied, is_forward, subject, summary, from_address, to_address, cc_address, bcc_address, mail_size, page_numbers, priority, receive_date, attachments, origin_mail, name from temp, folders where temp.folder_id = folders.id";
		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
		return db.rawQuery(sql, null);
    }

    /**
     * Same filter and order as listMessages, but only receive_date is read.
     */
    public Cursor listMessagesDate(int accountId, int folderId) {
    	StringBuffer query = new StringBuffer();
    	query.append("user_id=").append(accountId).append(" and folder_id=").append(folderId);
    	return queryMessage(new String[]{"receive_date"}, query.toString(), SORT_BY_DATE);
    }
    
   	/**
   	 * GROUP BY gives one row per folder of the account, in ascending folder id. The bare
   	 * receive_date in each group comes from one of that group's rows, as SQLite allows; it is not
   	 * an aggregate.
   	 */
   	public Cursor listMessagesGroupByFolder(int account){
   		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
   		return db.query(TABLE_MAILS, new String[]{"folder_id","receive_date"}, "user_id=" + account, null, "folder_id", null, "folder_id ASC, " + SORT_BY_DATE);
   	}

    /**
     * Same filter as listMessages. With newest-first order, row 0 is the newest mail id in the
     * folder.
     */
    public Cursor listMessageIds(int accountId, int folderId) {
    	StringBuffer query = new StringBuffer();
    	query.append("user_id=").append(accountId).append(" and folder_id=").append(folderId);
    	return queryMessage(new String[]{"mail_id"}, query.toString(),  SORT_BY_DATE);
    }
    
    /**
     * mail_id is the primary key of mails, so the cursor holds zero or one row with every column.
     */
    public Cursor getMessage(String mailId) {
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	return db.query(TABLE_MAILS, null, "mail_id=?", new String[]{String.valueOf(mailId)}, null, null, null);
    }
    
    /**
     * Same lookup as getMessage, but on the temp table, whose primary key is also mail_id.
     */
    public Cursor getMessageFromSearchResults(String mailId) {
    	Log.v(TAG, "getMessageFromSearchResults, mailId = " + mailId);
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	return db.query(TABLE_TEMP_SEARCH_RESULTS, null, "mail_id=?", new String[]{String.valueOf(mailId)}, null, null, null);
    }
    
    /**
     * count(*) always yields exactly one row, so number is the count and is 0 for an empty folder.
     * The folder id comes before the account id in the parameter list.
     */
    public int getMessageNumber(int folderId, int accountId) {
    	Cursor c = queryMessage(new String[]{"count(*)"}, "folder_id=" + folderId + " and user_id=" + accountId, null);
    	int number = 0;
    	if (c != null && c.moveToFirst()) {
    		number = c.getInt(0);
    	}
    	c.close();
    	return number;
    }
    
    /**
     * Builds one OR list. For ids {"a","b"} the SQL is: select count(*) from mails where is_read=0
     * AND ( mail_id='a' OR mail_id='b'). appendEscapedSQLString quotes each id and doubles any
     * single quote inside it. An empty array returns 0 without a query, and ids not in mails add
     * nothing to the count.
     */
    public int getUnreadNumberInMails(String[] mailIds){
    	int mailCount = mailIds.length;
    	if (mailCount != 0){
    		StringBuilder sql = new StringBuilder();
    		sql.append("select count(*) from mails where is_read=0 AND ( mail_id=");
    		DatabaseUtils.appendEscapedSQLString(sql, String.valueOf(mailIds[0]));
    		for (int i=1; i<mailCount; i++){
    			sql.append(" OR mail_id=");
    			DatabaseUtils.appendEscapedSQLString(sql, String.valueOf(mailIds[i]));
    		}
    		sql.append(')');
    		SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    		Cursor c = db.rawQuery(sql.toString(), null);
    		if (c != null && c.moveToFirst()){
    			int number = c.getInt(0);
    			c.close();
    			return number;
    		}
    	}
    	return 0;
    }
    
    /**
     * Finds the neighbour of a mail by receive_date. For an older neighbour, dates strictly below
     * the current one are sorted descending, so the first row is the nearest. For a newer one,
     * dates strictly above are sorted ascending. With dates 100, 200 and 300 and the current mail
     * at 200, older gives the mail at 100 and newer the mail at 300. Mails with exactly the same
     * date are skipped. Returns null when there is no neighbour.
     */
    public String queryMailIdNearCurrent(int accountId, String id, boolean older, boolean isSearch){
    	if (isSearch) {
	    	Cursor mail = getMessageFromSearchResults(id);
			if (mail != null && mail.moveToFirst()){
				// mails and temp share their columns, so the message cursor's positions fit both.
				long date = mail.getLong(CursorMessage.DATE);
				mail.close();
				Log.d(TAG, "The mail's date is " + date);
				// In search mode the neighbour may be in any folder of the account, since the temp
				// table holds results across folders.
				StringBuffer selection = new StringBuffer();
				selection.append("user_id=").append(accountId);
				if (older){
					selection.append(" AND (receive_date < ").append(date).append(')');
				} else {
					selection.append(" AND (receive_date > ").append(date).append(')');
				}
				Log.d(TAG, "The selection is " + selection.toString());
				// Only the first row is read, so the sort direction alone decides which neighbour
				// is nearest.
				Cursor nearMail = queryMessageFromSearchResults(new String[]{"mail_id"}, selection.toString(), older ? SORT_BY_DATE : "receive_date ASC");
				if (nearMail != null && nearMail.moveToFirst()){
					String nearId = nearMail.getString(0);
					nearMail.close();
					return nearId;
				}
				nearMail.close();
			}
			else {
				mail.close();
			}
	    } else {
	    	Cursor mail = getMessage(id);
			if (mail != null && mail.moveToFirst()){
				int folderId = mail.getInt(CursorMessage.FOLDER_ID);
				long date = mail.getLong(CursorMessage.DATE);
				mail.close();
				Log.d(TAG, "The mail's folder is " + folderId + ", and its date is " + date);
				// Outside search mode the neighbour must share both the folder and the account of
				// the current mail.
				StringBuffer selection = new StringBuffer();
				selection.append("folder_id=").append(folderId).append(" AND user_id=").append(accountId);
				if (older){
					selection.append(" AND (receive_date < ").append(date).append(')');
				} else {
					selection.append(" AND (receive_date > ").append(date).append(')');
				}
				Log.d(TAG, "The selection is " + selection.toString());
				Cursor nearMail = queryMessage(new String[]{"mail_id"}, selection.toString(), older ? SORT_BY_DATE : "receive_date ASC");
				if (nearMail != null && nearMail.moveToFirst()){
					String nearId = nearMail.getString(0);
					nearMail.close();
					return nearId;
				}
				nearMail.close();
			}
			else {
				mail.close();
			}
	    }
		
		return null;
    }

    /**
     * A generic read of mails. Null columns returns every column, a null sorting leaves row order
     * to SQLite, and the selection is used as raw SQL with no bound arguments.
     */
    public Cursor queryMessage(String[] columns, String selection, String sorting) {
        // Opens up the database so that we can use it
        SQLiteDatabase db = databaseHelper.getReadableDatabase();        

        // Then query
        Cursor c = db.query(TABLE_MAILS, columns, selection, null, null, null, sorting);
        
        return c;
    }
    
    /**
     * Same as queryMessage but reads temp, so callers can share selections between the two tables.
     */
    public Cursor queryMessageFromSearchResults(String[] columns, String selection, String sorting) {
        // Opens up the database so that we can use it
        SQLiteDatabase db = databaseHelper.getReadableDatabase();        

        // Then query
        Cursor c = db.query(TABLE_TEMP_SEARCH_RESULTS, columns, selection, null, null, null, sorting);
        
        return c;
    }

    /**
     * mail_id and the three flags are always written, and ContentValues stores the booleans as 1
     * or 0. For a message that is not old, the full header row is written with replace. That swaps
     * out any row with the same mail_id, and any column not put here, such as a null origin_mail,
     * becomes NULL. For an old message only the flags are updated, and a mail_id with no row
     * changes nothing.
     */
    public void changeMessage(Message message, int accountId, String table) {
    	
    	ContentValues messageValues = new ContentValues();
    	messageValues.put("mail_id", message.getMailId());
		messageValues.put("is_read", message.isRead());
		messageValues.put("is_forward", message.isForward());
		messageValues.put("is_replied", message.isReply());
		
    	if (!message.isOldMessage()) {    		
			messageValues.put("user_id", accountId);
			messageValues.put("folder_id", message.getFolderId());
			messageValues.put("subject", message.getSubject());
			messageValues.put("summary", message.getSummary());
			if (message.getFromAddress() != null) {
				messageValues.put("from_address", message.getFromAddress().toString());			
			}

			if (message.getToAddress() != null) {
				messageValues.put("to_address", message.getToAddress().toString());		
			}
			
			if (message.getCcAddress() != null) {
				messageValues.put("cc_address", message.getCcAddress().toString());		
			}
			
			if (message.getBccAddress() != null) {
				messageValues.put("bcc_address", message.getBccAddress().toString());		
			}
			
			messageValues.put("mail_size", message.getSize());
			messageValues.put("page_numbers", 0);
			messageValues.put("priority", message.getPriority());
			messageValues.put("page_numbers", message.numberOfPages());
			
			// receive_date is an INTEGER column holding the value of toMillis. Date ordering and
			// the strict comparisons in queryMailIdNearCurrent compare it as a number.
			messageValues.put("receive_date", message.getDate().toMillis(true));

			int attachments = message.getAttachment();
			messageValues.put("attachments", attachments);
			
			if (message.getOriginMailId() != null){
				messageValues.put("origin_mail", message.getOriginMailId());
			}
			
			// table decides whether the row goes to mails or to temp. Both have mail_id as primary
			// key, so replace resolves the conflict on it.
			replaceMessage(messageValues, table);
    	} else {
			updateMessage(message.getMailId(), messageValues, table);
    	}
    }
    
    /**
     * Changes only is_read and returns the number of rows changed: 1 if the mail exists in the
     * table, otherwise 0.
     */
    public int changeMessage(String mailId, boolean isRead, String table) {
		ContentValues messageValues = new ContentValues();
		messageValues.put("is_read", isRead);
		return updateMessage(mailId, messageValues, table);
    }

	/**
	 * Rewrites folder_id only. Unread and total counters in folders are left unchanged;
	 * changeFolderNumbers adjusts them on its own.
	 */
	public int changeMessageFolder(String mailId, int folderId, String table) {
		ContentValues messageValues = new ContentValues();
		messageValues.put("folder_id", folderId);
		return updateMessage(mailId, messageValues, table);
	}

	/**
	 * Always writes to mails, never to temp.
	 */
	public int changeMessageTotalNumber(String mailId, int totalNumbers) {
		ContentValues messageValues = new ContentValues();
		messageValues.put("page_numbers", totalNumbers);
		return updateMessage(mailId, messageValues, TABLE_MAILS);
	}

	/**
	 * This is the shared update path for every single-column change. The mail id is bound as an
	 * argument, and the result is at most 1 because mail_id is a primary key.
	 */
	public int updateMessage(String mailId, ContentValues messageValues, String table) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		int updated = db.update(table, messageValues, "mail_id=?", new String[]{String.valueOf(mailId)});
		return updated;
	}
	
	/**
	 * insertOrThrow throws SQLException when the mail_id already exists. replaceMessage overwrites
	 * that row instead.
	 */
	public void insertMessage(ContentValues messageValues) {
		SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
		db.insertOrThrow(TABLE_MAILS, "mail_id", messageValues);
	}
    
    /**
     * INSERT OR REPLACE removes the row holding the same mail_id and then inserts the new one.
     * Other failures are thrown.
     */
    public void replaceMessage(ContentValues messageValues, String table) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.replaceOrThrow(table, "mail_id", messageValues);
    }
    
    /**
     * Removes the pages, the attachments and the header row of one mail in a single transaction,
     * so a failure part way through keeps all three. Only mails is touched; a copy in temp stays.
     */
    public void deleteMessage(String mailId) {
    	String where = "mail_id=?";
    	String[] whereArgs = new String[]{String.valueOf(mailId)};
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
    		db.delete("pages", where, whereArgs);
    		db.delete("attachments", where, whereArgs);
    		db.delete(TABLE_MAILS, where, whereArgs);
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    public void deleteMessagesMoreThen(int num) {
    	
    }
    
    /**
     * Empties pages, attachments, mails, operations, accounts and folders in one transaction. The
     * popaccounts and temp tables are not cleared here.
     */
    public void deleteAllData() {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.beginTransaction();
    	try {
    		db.delete("pages", null, null);
    		db.delete("attachments", null, null);
    		db.delete(TABLE_MAILS, null, null);
    		db.delete("operations", null, null);
    		db.delete(ACCOUNT_TABLE, null, null);
    		db.delete("folders", null, null);
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    public void changeMail(Message message, MessageContent content, int accountId) {
    	// Pages and attachments are cleared first so that none remain from an earlier, longer
    	// copy; the mail row stays for an old message, whose flags alone are updated. Each call
    	// below writes on its own, so this sequence is not one transaction.
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	String[] whereArgs = new String[]{String.valueOf(message.getMailId())};
    	db.delete("pages", "mail_id=?", whereArgs);
    	db.delete("attachments", "mail_id=?", whereArgs);
    	changeMessage(message, accountId, TABLE_MAILS);
    	// Only the first getCurrentPagesNumber pages are stored. addPage writes each one keyed by
    	// (mail_id, page_index).
    	if (content.pages != null && !content.pages.isEmpty()) {
    		int numbers = content.pages.getCurrentPagesNumber();
    		for (int i = 0; i < numbers; ++i) {
    			MessagePage page = content.pages.getPage(i);
    			addPage(message.getMailId(), page);
    		}
    	}
    	// Attachments are renumbered 0, 1, 2 and so on in list order, overwriting their ids. With
    	// three attachments, attach_id becomes 0, 1 and 2, and later lookups by (mail_id,
    	// attach_id) use that position.
    	if (content.attachments != null) {
    		int i = 0;
    		for (Attachment attachment : content.attachments) {
    			attachment.setMailId(message.getMailId());
    			attachment.setId(i);
    			addAttachment(attachment);
    			i++;
    		}
    	}
    }
    
    /**
     * Returns null when no folder has the id. id is the primary key, so at most one name is found.
     */
    public String getFolderName(int folderId) {
    	String name = null;
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query("folders", new String[]{"name"}, "id=" + folderId, null, null, null, null);
    	if (c.moveToFirst()) {
    		name = c.getString(0);
    	}
    	c.close();
    	return name;
    }

    /**
     * Returns every folder column, sorted by ascending id.
     */
    public Cursor listFolders() {
        // Opens up the database so that we can use it
        SQLiteDatabase db = databaseHelper.getReadableDatabase();        

        // Then query
        Cursor c = db.query("folders", null, null, null, null, null, "id ASC");
        
        return c;
    }

    /**
     * Returns the folders whose id appears as fid in popaccounts. listFoldersExceptPopAccounts
     * returns the remaining folders.
     */
    public Cursor listFoldersOfPopAccounts () {
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	String sql = "select * from folders where id in (select fid from popaccounts)";
    	return db.rawQuery(sql, null);
    }
    
    public Cursor listFoldersExceptPopAccounts () {
    	SQLiteDatabase db = databaseHelper.getReadableDatabase();
    	String sql = "select * from folders where id not in (select fid from popaccounts)";
    	return db.rawQuery(sql, null);
    }

    /**
     * The id is an int concatenated into the selection. The cursor holds zero or one folder row.
     */
    public Cursor getFolder(int folderId) {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();        
        String selection = "id=" + folderId;
        Cursor c = db.query("folders", null, selection, null, null, null, null);

        return c;        
    }
    
    public void replaceFolder(Folder folder) {
    	replaceFolder(folder.getId(), folder.getName(), folder.numberOfUnread(), folder.totalNumber());
    }
    
    /**
     * INSERT OR REPLACE on the id primary key either adds the folder or overwrites all four of its
     * columns.
     */
    public void replaceFolder(int folderId, String name, int unreadNumber, int totalNumber) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
		values.put("id", folderId);
		values.put("name", name);
		values.put("unread_number", unreadNumber);
		values.put("total_number", totalNumber);
    	db.replaceOrThrow("folders", "id", values);
    }
    
    /**
     * Sets absolute counter values, unlike the relative changeFolderNumbers. A missing id updates
     * nothing and adds no row.
     */
    public void updateFolder(int folderId, int unreadNumber, int totalNumber) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
		values.put("unread_number", unreadNumber);
		values.put("total_number", totalNumber);
		db.update("folders", values, "id=" + folderId, null);
    }
    
    public void deleteFolders() {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();    	
    	db.delete("folders", null, null);
    }
    
    /**
     * The deltas are applied inside SQL, so the stored counters are changed without first being
     * read. A '+' is added only for values of zero or more, because a negative int already prints
     * its own '-'. For (3, -1, 2) the statement is: update folders set
     * unread_number=unread_number-1, total_number=total_number+2 where id=3. Counters are not
     * clamped at zero.
     */
    public void changeFolderNumbers(int folderId, int unreadChanged, int totalChanged) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	StringBuffer sql = new StringBuffer();
    	sql.append("update folders set unread_number=unread_number");
    	if (unreadChanged >= 0) {
    		sql.append('+');
    	}
    	sql.append(unreadChanged).append(", total_number=total_number");
    	if (totalChanged >= 0) {
    		sql.append('+');
    	}
    	sql.append(totalChanged).append(" where id=").append(folderId);
    	db.execSQL(sql.toString());
    }

    /**
     * Returns the stored pages of one mail in page_index order.
     */
    public Cursor listPages(String key) {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query("pages", null, "mail_id=?", new String[]{String.valueOf(key)}, null, null, "page_index ASC");
    	return c;
    }
    
    /**
     * replace uses the (mail_id, page_index) key, so storing the same index again overwrites that
     * page. Unlike replaceOrThrow, replace returns -1 on failure instead of throwing.
     */
    public void addPage(String mailId, MessagePage page) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("mail_id", mailId);
    	values.put("page_index", page.pageIndex());
    	values.put("content", page.getMailContent());
    	values.put("is_proxy", page.useProxy());
    	values.put("has_images", page.hasImages());
    	db.replace("pages", "mail_id", values);
    }
        
    /**
     * The mail id is written into the selection as a quoted literal with single quotes doubled.
     * Rows come back in attach_id order.
     */
    public Cursor listAttachments(String mailId) {
    	String selection = "mail_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(mailId));
    	Cursor c = queryAttachment(selection);
    	return c;
    }

    /**
     * Returns at most one row, because (mail_id, attach_id) is the table's primary key.
     */
    public Cursor getAttachment(String mailId, int attachmentId) {
    	String selection = setupAttachmentSelection(mailId, attachmentId);
    	Cursor c = queryAttachment(selection);
    	return c;
    }
    
    /**
     * The selection is raw SQL with no bound arguments. Every caller gets rows sorted by
     * attach_id.
     */
    public Cursor queryAttachment(String selection) {
        // Opens up the database so that we can use it
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.query("attachments", null, selection, null, null, null, "attach_id ASC");
        return c;
    }

    /**
     * token, file_path and data are put only when not null. replaceOrThrow rewrites the whole row
     * on the (mail_id, attach_id) key, so a field left out becomes NULL even if an earlier row had
     * it.
     */
    public void addAttachment(Attachment attachment) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("mail_id", attachment.getMailId());
    	values.put("attach_id", attachment.getId());
    	values.put("name", attachment.getName());
    	values.put("preview", attachment.supportPreview() ? 1 : 0);
    	values.put("size", attachment.getSize());
    	if (attachment.getToken() != null)
    		values.put("token", attachment.getToken());
    	if (attachment.getLocalPath() != null) 
    		values.put("file_path", attachment.getLocalPath());
    	if (attachment.getData() != null)
    		values.put("data", attachment.getData());
    	db.replaceOrThrow("attachments", "mail_id", values);
    }
    
    /**
     * Changes only file_path for one attachment. If that attachment has no row, nothing is added.
     */
    public void updateAttachment(String mailId, int attachmentId, String path) {
    	String selection = setupAttachmentSelection(mailId, attachmentId);
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("file_path", path);
    	db.update("attachments", values, selection, null);
    }
    
    /**
     * mail_id is bound as an argument, and every attachment row of that mail is removed.
     */
    public void deleteAttachments(String mailId) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();    	
    	db.delete("attachments", "mail_id=?", new String[]{String.valueOf(mailId)});
    }
    /**
     * Returns null when that mail has no attachment with this id.
     */
    public String getAttachmentName(String mailId, int attachmentId) {
    	String name = null;
    	String selection = setupAttachmentSelection(mailId, attachmentId);
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query("attachments", new String[] {"name"}, selection, null, null, null, null);
    	if (c.moveToFirst()) {
    		name = c.getString(0);
    	}
    	c.close();
    	return name;
    }

    /**
     * For mailId "ab'c" and id 2 the result is: mail_id='ab''c' AND attach_id=2. The string is
     * escaped and the int is appended as is.
     */
    private String setupAttachmentSelection(String mailId, int id) {
    	StringBuilder selection = new StringBuilder();
    	selection.append("mail_id=");
    	DatabaseUtils.appendEscapedSQLString(selection, String.valueOf(mailId));
    	selection.append(" AND attach_id=").append(id);
    	return selection.toString();
    }
    
    /**
     * Add operation.
     * @param accountId
     * @param operation
     * @param entities
     * @param folderId
     */
    public void addOperations(int accountId, String operation, String entities, int folderId) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("user_id", accountId);
    	values.put("operation", operation);
    	values.put("mails", entities);
    	values.put("folderId", folderId);
    	values.put("date", System.currentTimeMillis());
    	db.insertOrThrow("operations", "id", values);
    }
    
    /**
     * Returns every operation of the account, sorted by the date set in addOperations, oldest
     * first.
     */
    public Cursor listOperations(int accountId) {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	String selection = "user_id=" + accountId;
    	Cursor c = db.query("operations", null, selection, null, null, null, "date ASC");
    	return c;
    }
    
    /**
     * Returns name, username and delegated for every POP account. The fid column is not included.
     */
    public Cursor listPopAccounts() {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	return db.query("popaccounts", new String[] {"name", "username", "delegated"}, null, null, null, null, null);
    }
    
    /**
     * Filters on all three fields at once, so only exact matches of the operation text are
     * returned, oldest first.
     */
    public Cursor queryOperations(int accountId, String operation, int folderId) {
    	String selection = setupOperationsSelection(accountId, operation, folderId);
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query("operations", null, selection, null, null, null, "date ASC");
    	return c;
    }
    
    /**
     * Deletes by the operations id primary key. An unknown id removes nothing.
     */
    public void deleteOperation(int id) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.delete("operations", "id=" + id, null);
    }
    
    /**
     * For (1, "op1", 3) the result is: user_id=1 AND operation='op1' AND folderId=3. Only the
     * operation text needs escaping.
     */
    private String setupOperationsSelection(int accountId, String operation, int folderId) {
    	StringBuilder selection = new StringBuilder();
    	selection.append("user_id=").append(accountId).append(" AND operation=");
    	DatabaseUtils.appendEscapedSQLString(selection, String.valueOf(operation));
    	selection.append(" AND folderId=").append(folderId);
    	return selection.toString();
    }
    
    /**
     * Rebuilds the folders table so that it holds only folders marked as sync folders; a null or
     * empty list leaves it empty. replaceFolder gets the same cached handle, so its writes belong
     * to this transaction, and a thrown error brings back the previous folders.
     */
    public void updateAllFolders(Account account, LinkedList<Folder> folders) {    	
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	
    	db.beginTransaction();
    	try {
    		db.delete("folders", null, null);
    		
    		if (folders != null && folders.size() > 0) {
    			for (Folder folder : folders) {
    				if (folder.isSyncFolder()) {
    					replaceFolder(folder);	
    				}
    			}
    		}
    		
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    public Cursor queryPopAccounts(Account account) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	Cursor c = db.query("popaccounts", new String[] {"name"}, null, null, null, null, null);
    	return c;
    }
    
    /**
     * Replaces every POP account row with the given list. insertPopAccount uses insert, which
     * returns -1 instead of throwing, so one failed row does not roll back the others.
     */
    public void updatePopAccounts(Account account, LinkedList<PopAccount> popAccounts) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	
    	db.beginTransaction();
    	try {
    		db.delete("popaccounts", null, null);
    		
    		if (popAccounts != null && popAccounts.size() > 0) {
    			for (PopAccount pa : popAccounts) {
    				insertPopAccount(pa);
    			}
    		}
    		
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    private void insertPopAccount (PopAccount pa) {
    	insertPopAccount(pa.getFolderId(), pa.getName(), pa.getUserName(), pa.isDelegated());
    }
    
    /**
     * fid is what listFoldersOfPopAccounts matches against folders.id. delegated is stored as 1 or
     * 0.
     */
    private void insertPopAccount (int fid, String name, String userName, boolean delegated) {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put("fid", fid);
    	values.put("name", name);
    	values.put("username", userName);
    	values.put("delegated", delegated ? 1 : 0);
    	db.insert("popaccounts", "id", values);
    }
    
    public void deletePopAccounts () {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.delete("popaccounts", null, null);  
    }
    
    /**
     * fid is not unique in the schema, so the cursor may hold more than one row.
     */
    public Cursor queryPopAccountByFolderId (int fid) {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query("popaccounts", new String[] {"name", "username", "delegated"}, "fid=" + fid, null, null, null, null);
    	return c;
			    	
    }
    
    public Cursor getAllFolderIds () {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	// Every folder except the one with id 6
    	Cursor c = db.query("folders", new String[]{"id"}, "id!=6", null, null, null, null);
    	return c;
    }
    
    /**
     * Empties temp, removing every search result for every account.
     */
    public void deleteMessagesInTmp () {
    	SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
    	db.delete(TABLE_TEMP_SEARCH_RESULTS, null, null);  
    }
    
    /**
     * Reads from temp only, so it finds the folder of a search result and not of a mail stored in
     * mails.
     */
    public Cursor getFolderIdByMailId (Account account, String mailId) {
    	SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
    	Cursor c = db.query(TABLE_TEMP_SEARCH_RESULTS, new String[]{"folder_id"}, "mail_id=?", new String[]{String.valueOf(mailId)}, null, null, null);
    	return c;
    }
    
    /**
     * Holds the schema. onCreate runs when the file does not exist, and onUpgrade runs when its
     * stored version is below DATABASE_VERSION.
     */
    public static class MailDatabaseHelper extends SQLiteOpenHelper {

		public MailDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
		@Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL("CREATE TABLE accounts (" +
        			"id INTEGER PRIMARY KEY," +
        			"address TEXT," +
        			"password TEXT," +
        			"save_password INTEGER" +
        			")");

        	// The mails definition is kept in a buffer so that the temp table at the end of
        	// onCreate can reuse the same text.
        	StringBuffer sql = new StringBuffer();
        	sql.append("CREATE TABLE mails (" +
        			"mail_id TEXT PRIMARY KEY, ").
    			append("user_id INTEGER,").
        		append("folder_id INTEGER,").
        		append("is_read INTEGER,").
        		append("is_replied INTEGER,").
        		append("is_forward INTEGER,").
        		append("subject TEXT,").
        		append("summary TEXT,").
        		append("from_address TEXT,").
        		append("to_address TEXT,").
        		append("cc_address TEXT,").
        		append("bcc_address TEXT,").
        		append("mail_size INTEGER,").
        		append("page_numbers INTEGER,").
        		append("priority INTEGER,").
        		append("receive_date INTEGER,").
        		append("attachments INTEGER,").
        		append("origin_mail TEXT").        		
        		append(')');
			db.execSQL(sql.toString());
			
			// The composite key allows one row per page index of a mail, which addPage relies on
			// for replace.
			db.execSQL("CREATE TABLE pages (" +
					"mail_id TEXT, " +
					"page_index INTEGER," +
					"content TEXT," +
					"is_proxy INTEGER," +
					"has_images INTEGER," +
					"PRIMARY KEY (mail_id, page_index)" +
        			")");
			
			// The composite key gives each mail its own attach_id numbering, which starts at 0 in
			// changeMail.
			db.execSQL("CREATE TABLE attachments (" +
					"mail_id TEXT, " +
					"attach_id INTEGER," +
					"name TEXT," +
					"file_path TEXT," +
					"size INTEGER," +
					"preview INTEGER, " +
					"token TEXT, " +
					"data BLOB, " +
					"PRIMARY KEY (mail_id, attach_id)" +
        			")");
			
			db.execSQL("CREATE TABLE folders (" +
					"id INTEGER PRIMARY KEY," +
					"name TEXT," +
					"unread_number INTEGER," +
					"total_number INTEGER" +					
        			")");
			
			// The id column is INTEGER PRIMARY KEY, so insertOrThrow in addOperations gets a new
			// id for each row.
			db.execSQL("CREATE TABLE operations (" +
					"id INTEGER PRIMARY KEY," +
					"user_id INTEGER," +
					"operation TEXT," +
					"mails TEXT," +
					"folderId INTEGER," +
					"date INTEGER" +					
        			")");
			
			db.execSQL("CREATE TABLE popaccounts (" +
					"id INTEGER PRIMARY KEY," +
					"fid INTEGER," +
					"name TEXT," +
					"username TEXT," +
					"delegated INTEGER" +
					")");
			// "mails" occurs only as the table name in that statement, since column names such as
			// mail_id do not contain it. Only the name changes, and temp gets exactly the mails
			// columns.
			db.execSQL(sql.toString().replace(TABLE_MAILS, TABLE_TEMP_SEARCH_RESULTS));
        }

		/**
		 * From versions below 3, the listed tables are dropped and onCreate rebuilds everything.
		 * From version 3 to 4, popaccounts and temp are added and existing rows are kept.
		 */
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            if (oldVersion < 3) {
            	db.execSQL("DROP TABLE IF EXISTS " + ACCOUNT_TABLE);            	
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAILS);
				db.execSQL("DROP TABLE IF EXISTS pages");
				db.execSQL("DROP TABLE IF EXISTS attachments");
				db.execSQL("DROP TABLE IF EXISTS folders");
				db.execSQL("DROP TABLE IF EXISTS operations");
	            onCreate(db);
			} else if (newVersion == 4) {
				db.execSQL("CREATE TABLE popaccounts (" +
						"id INTEGER PRIMARY KEY," +
						"fid INTEGER," +
						"name TEXT," +
						"username TEXT," +
						"delegated INTEGER" +
						")");
				// The temp definition here is written out by hand. It must keep the same columns
				// as mails in onCreate so that both install paths give the same table.
				StringBuffer sql = new StringBuffer();
		        sql.append("CREATE TABLE temp (" +
		        		"mail_id TEXT PRIMARY KEY, ").
	    			append("user_id INTEGER,").
	        		append("folder_id INTEGER,").
	        		append("is_read INTEGER,").
	        		append("is_replied INTEGER,").
	        		append("is_forward INTEGER,").
	        		append("subject TEXT,").
	        		append("summary TEXT,").
	        		append("from_address TEXT,").
	        		append("to_address TEXT,").
	        		append("cc_address TEXT,").
	        		append("bcc_address TEXT,").
	        		append("mail_size INTEGER,").
	        		append("page_numbers INTEGER,").
	        		append("priority INTEGER,").
	        		append("receive_date INTEGER,").
	        		append("attachments INTEGER,").
	        		append("origin_mail TEXT").        		
	        		append(')');
				db.execSQL(sql.toString());
			}
        }
    }


}
