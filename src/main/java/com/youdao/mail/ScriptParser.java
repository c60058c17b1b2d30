/*
 * Turns link strings that begin with the ydscript: prefix into calls on a ScriptHandler. A caller
 * first tests a string with isScript and then passes it to parse, which strips the prefix, takes
 * the text before the first '?' as the command name and compares it with the command constants.
 * Arguments follow the command, separated by '?', and go to the matching handler method; names
 * that match no branch, or whose branch is empty, do nothing. ScriptHandler gives every callback
 * an empty body, so a subclass overrides only the actions it supports.
 */
package com.youdao.mail;

public class ScriptParser {
	
	public final static String SCRIPT_TOKEN = "ydscript:";
	
	/* send mail command */
	public final static String SEND_MAIL_COMMAND = "mail";
	
	/* make call command */
	public final static String MAKE_CALL_COMMAND = "call";
	
	/* reply mail command */
	public final static String REPLY_COMMAND = "reply";
	
	/* forward mail command */
	public final static String FORWARD_COMMAND = "forward";
	
	/* preview attachment command */
	public final static String PREVIEW_COMMAND = "preview";
	
	/* save as command */
	public final static String SAVE_AS_COMMAND = "save";
	
	/* go back command*/
	public final static String GO_BACK_COMMAND = "back";
	
	/* go to mail list */
	public final static String GOTO_MAILLIST_COMMAND = "btmaillist";
	
	/* show receiver div command */
	public final static String SHOW_RECEIVER_COMMAND = "show_receiver";
	
	/* show cc div command */
	public final static String SHOW_CC_COMMAND = "show_cc";
	
	/* show picture command */
	public final static String SHOW_PICTURE_COMMAND = "show_pic";
	
	/* show div command */
	public final static String SHOW_DIV_COMMAND = "show_div";
	
	/* go to attachment command */
	public final static String ATTACHMENT_COMMAND = "attach";
	
	/* prev mail command */
	public final static String PRE_MESSAGE_COMMAND = "frontmessage";
	
	/* next mail command */
	public final static String NEXT_MESSAGE_COMMAND = "nextmessage";
	
	/* multi commands command */
	public final static String MULTI_COMMANDS_COMMAND = "multi";
	
	public final static String REFRESH_MAIL_COMMAND = "refresh";
	
	private ScriptHandler handler;
	
	public ScriptParser(ScriptHandler handler){
		this.handler = handler;
	}
	
	/**
	 * A null string is reported as not a script instead of throwing.
	 */
	public static boolean isScript(String url) {
		return url != null && url.startsWith(SCRIPT_TOKEN);
	}
	
	/**
	 * Expects a string that starts with SCRIPT_TOKEN, as isScript checks, because it drops that
	 * many leading characters without looking at them; for example ydscript:reply leaves reply.
	 */
	public void parse(String urlString){
		String command = urlString.substring(ScriptParser.SCRIPT_TOKEN.length());
		this.parseCommandLine(command);
	}
	
	private void parseCommandLine(String commandLine) {
		String command = getCommand(commandLine);
		if (GO_BACK_COMMAND.equals(command)) {
			this.handler.goBack();
		} else if (GOTO_MAILLIST_COMMAND.equals(command)) {
			this.handler.goToMailList();
		} else if (REPLY_COMMAND.equals(command)) {
			this.handler.reply();
		} else if (FORWARD_COMMAND.equals(command)) {
			this.handler.forward();
		} else if (PREVIEW_COMMAND.equals(command)) {
			// The argument is everything after the command and its '?', so preview?5 yields 5; a
			// non-number makes parseInt throw NumberFormatException, and a bare preview with no
			// '?' makes substring throw.
			String attachId = commandLine.substring(command.length() + 1);
			this.handler.preview(Integer.parseInt(attachId));
		} else if (SAVE_AS_COMMAND.equals(command)) {
			String commands[] = splitCommandLine(commandLine); 
			this.handler.saveAs(commands[1], Integer.parseInt(commands[2]));
		} else if (MAKE_CALL_COMMAND.equals(command)) {
			String phoneNumber = commandLine.substring(command.length() + 1);
			this.handler.makeCallTo(phoneNumber);
		} else if (SEND_MAIL_COMMAND.equals(command)) {
			String commands[] = splitCommandLine(commandLine);
			// The label is optional: mail?x?Bob passes Bob, while mail?x and mail?x? both pass
			// null because split drops trailing empty strings.
			String label = commands.length > 2 ?  commands[2] : null;
			this.handler.mailTo(commands[1], label);
		} else if (SHOW_RECEIVER_COMMAND.equals(command)) {
			// not handled
		} else if (SHOW_CC_COMMAND.equals(command)) {
			// not handled
		} else if (SHOW_PICTURE_COMMAND.equals(command)) {
			this.handler.showPicture();
		} else if (SHOW_DIV_COMMAND.equals(command)) {
			String commands[] = splitCommandLine(commandLine);
			if (commands.length > 1) {
			}
		} else if (ATTACHMENT_COMMAND.equals(command)) {
			// Only the first '?' is consumed, so any later '?' stays in the value, as in
			// attach?a?b passing a?b.
			this.handler.gotoAttachment(commandLine.substring(command.length() + 1));
		} else if (NEXT_MESSAGE_COMMAND.equals(command)) {
			this.handler.nextMessage();
		} else if (PRE_MESSAGE_COMMAND.equals(command)) {
			this.handler.prevMessage();
		} else if (MULTI_COMMANDS_COMMAND.equals(command)) {
			// not handled
		} else if (REFRESH_MAIL_COMMAND.equals(command)) {
			this.handler.refresh();
		}
	}
	
	/**
	 * The '?' sits inside a character class because a bare ? is a regex quantifier; String.split
	 * also discards trailing empty parts.
	 */
	private static String[] splitCommandLine(String commandLine) {
		return commandLine.split("[?]");
	}
	
	/**
	 * Returns the text before the first '?', or the whole line when there is none; a line starting
	 * with '?' (index 0) is also returned whole, so it matches no command.
	 */
	private static String getCommand(String commandLine) {
		int i = commandLine.indexOf('?');
		if (i > 0) {
			return commandLine.substring(0, i);
		} else {
			return commandLine;
		}
	}
	
	public static class ScriptHandler {
		public void goBack() {
			// empty
		}
		
		public void goToMailList() {
			// empty
		}
		
		public void reply() {
			// empty
		}
		
		public void forward() {
			// empty
		}
		
		public void preview(int attachmentId) {
			// empty
		}
		
		public void saveAs(String filePath, int attachmentId) {
			// empty
		}
		
		public void makeCallTo(String phoneNumber) {
			// empty
		}
		
		public void mailTo(String email, String label) {
			// empty
		}
		
		public void showPicture() {
			// empty
		}
		
		public void showDiv(String divId) {
			// empty
		}
		
		public void closeDiv(String divId) {
			//empty
		}
		
		public void gotoAttachment(String url) {
			//empty
		}
		
		public void nextMessage() {
			//empty
		}
		
		public void prevMessage() {
			// empty
		}
		
		public void refresh() {
			// empty
		}
	}
}
