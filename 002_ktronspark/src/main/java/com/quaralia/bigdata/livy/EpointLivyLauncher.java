/*
 * Finds the newest matching jar in a directory, opens a Livy session, reports its id to a callback
 * and uploads the jar. The client and session id stay in fields for later jobs through getClient
 * and getSessionId, which return null and 0 before startByLastJar has run.
 */
package com.quaralia.bigdata.livy;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;

import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;

/**
 * 启动一个 Livy 会话，并上传目录中最新的 jar 包
 */
public class EpointLivyLauncher {

	private Logger log = Logger.getLogger(EpointLivyLauncher.class);

	private String livyUrl;

	private String platform;

	private LivyClient client;

	private int sessionId;

	public EpointLivyLauncher(String livyUrl, String platform) {
		this.livyUrl = livyUrl;
		this.platform = platform;
	}

	public void setLogger(Logger log) {
		this.log = log;
	}

	/**
	 * 在 path 目录中找以 prefix 开头、修改时间最新的 jar 包，启动会话并上传它；会话id 先交给 handle
	 */
	public void startByLastJar(String path, String prefix, EpointLivyHandle handle) throws Exception {
		File lastJar = null;
		// listFiles returns null when path is not a directory or cannot be read. That leads to the
		// no-jar exception below.
		File[] files = new File(path).listFiles();
		if (null != files) {
			for (File file : files) {
				// Only a strictly newer time replaces the current pick, so among jars with equal
				// times the first one listed is kept.
				if (file.getName().startsWith(prefix) && file.getName().endsWith(".jar")
						&& (null == lastJar || file.lastModified() > lastJar.lastModified())) {
					lastJar = file;
				}
			}
		}
		if (null == lastJar) {
			throw new RuntimeException(String.format("目录[%s]中没有找到[%s]开头的jar包", path, prefix));
		}

		client = new LivyClientBuilder().setURI(new URI(livyUrl)).build();
		// sessionId只能通过反射从客户端实现中取得
		Method method = client.getClass().getDeclaredMethod("getSessionId");
		method.setAccessible(true);
		sessionId = (Integer) method.invoke(client);
		log.info("启动livy成功! sessionID:" + sessionId + "，平台：" + platform);
		// The callback runs before the upload, so it receives the id even when the upload then
		// fails.
		handle.customHandle(sessionId);

		log.info("准备上传jar包===" + lastJar);
		try {
			client.uploadJar(lastJar).get();
		}
		catch (Exception e) {
			// 上传失败时会话无人再用，关闭客户端并删除会话
			client.stop(true);
			throw e;
		}
		log.info("上传jar包完成");
	}

	public int getSessionId() {
		return sessionId;
	}

	public LivyClient getClient() {
		return client;
	}
}
