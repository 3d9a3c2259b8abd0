/*
 * Plain holder for one database connection read from a ktr file. It is filled through setters and
 * read back by steps, for example for the login that RelevanceRepairStep sends.
 */
package com.quaralia.bigdata.ktronspark.meta;

import java.util.List;
import java.util.Properties;

/**
 * ktr 中的数据库连接
 */
public class DatabaseMeta {

	private String name;

	private String server;

	private String type;

	private String database;

	/**
	 * Boxed, so it stays null until setPort is called.
	 */
	private Integer port;

	private String username;

	/**
	 * Stored as given; CommonUtil.decode can turn the ktr's "Encrypted " form into plain text.
	 */
	private String password;

	/**
	 * Extra connection attributes, each group held in its own Properties object.
	 */
	private List<Properties> attributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAttributes(List<Properties> attributes) {
		this.attributes = attributes;
	}
}
