/*
 * Starts a Livy session through `EpointLivyLauncher` via `startByLastJar`, using the classes path
 * and the `LivySparkLab_Data` prefix, with `LivySessionCacheImpl` writing the session marker file.
 * It records the session id and returns the launcher's client. `getSessionId` returns 0 until
 * `getClient` has run.
 */
package com.quaralia.bigdata.ktronspark.common;

import com.quaralia.bigdata.livy.EpointLivyLauncher;
import com.quaralia.core.utils.classpath.ClassPathUtil;

import org.apache.livy.LivyClient;
import org.apache.log4j.Logger;

public class LivyTool2 {

	private Logger log = null;
	private String platform;

	private int sessionId;

	public LivyTool2(String platform) {
		this.platform = platform;
	}

	public LivyTool2(String platform, Logger log) {
		this.platform = platform;
		this.log = log;
	}

	public LivyClient getClient(String livyUrl, String sessionPath, String batchNum) throws Exception {

		// 1.找到jar包地址
		String path = ClassPathUtil.getClassesPath();

		EpointLivyLauncher launcher = new EpointLivyLauncher(livyUrl, platform);
		if (null != log) {
			launcher.setLogger(log);
		}
		launcher.startByLastJar(path, "LivySparkLab_Data", new LivySessionCacheImpl(sessionPath,batchNum));
		sessionId = launcher.getSessionId();
		return launcher.getClient();
	}

	public int getSessionId() {
		return sessionId;
	}
}
