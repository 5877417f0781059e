/*
 * Describes a notice screen of kind 3: a title via MenuItem, a message, a level that
 * ScreenNavigator maps to a sound, a timeout in milliseconds, and the item that proceed switches
 * to.
 */
package com.prinono.menu;

import com.i18n.Localization;

public final class Notice extends MenuItem {

	private MenuItem next;
	private String message;
	private int level;
	/**
	 * Defaults to 2000 ms; -1 means the notice never closes by itself and waits for the close
	 * command.
	 */
	private long timeout = 2000L;

	Notice(MenuManager manager) {
		super(3, manager);
	}

	public final int getLevel() {
		return level;
	}

	final void setLevel(int level) {
		this.level = level;
	}

	public final String getMessage() {
		return message;
	}

	final void setMessage(String message) {
		this.message = message;
	}

	final void setNext(MenuItem next) {
		this.next = next;
	}

	public final MenuItem proceed() {
		return getManager().switchTo(this, next);
	}

	public final long getTimeout() {
		return timeout;
	}

	final void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public static String getAlertLabel() {
		return Localization.getInstance().get(16);
	}

}
