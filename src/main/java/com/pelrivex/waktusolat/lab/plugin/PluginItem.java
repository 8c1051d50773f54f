package com.pelrivex.waktusolat.lab.plugin;

/**
 * One plugin of the app as the server lists it: name, newest version, package and icon address.
 */
public class PluginItem {
	private String appName;
	/**
	 * Kept as the text the server lists; nothing here parses or compares versions.
	 */
	private String version;
	private String packageName;
	private String iconUrl;

	/**
	 * Every field stays null unless the full constructor is used.
	 */
	public PluginItem() {
	}

	public PluginItem(String appName, String version, String packageName, String iconUrl) {
		this.appName = appName;
		this.version = version;
		this.packageName = packageName;
		this.iconUrl = iconUrl;
	}

	public String getAppName() {
		return appName;
	}

	public String getVersion() {
		return version;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
