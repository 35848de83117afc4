/*
 * Immutable serializable record of one notification: id, kind, texts, target application and
 * version, all fixed at construction.
 */
package com.galtalix.libserver;

import java.io.Serializable;

public class Notification implements Serializable {
	
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2568242105285816279L;
	
	public final long id;
	public final Type type;
	public final String title;
	public final String description;
	public final String application;
	public final String version;
	
	public static enum Type {New, Update, Normal};
		
	public Notification(long id, Type type, String title, String description,
			String application, String version) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.description = description;
		this.application = application;
		this.version = version;
	}
	
	@Override
	public String toString() {
		// Leaves out description; type prints as its enum constant name.
		return id + " " + type + " " + title + " " + application + " " + version;
	}
}
