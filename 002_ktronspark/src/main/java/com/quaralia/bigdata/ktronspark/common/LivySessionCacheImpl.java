/*
 * A Livy session callback that, when given a session id, writes an empty marker file named
 * `batchNum + "dxp" + id + ".txt"` into `sessionPath`. `RunMain.execute` deletes the file with
 * this same name once the run ends.
 */
package com.quaralia.bigdata.ktronspark.common;

import com.quaralia.bigdata.livy.EpointLivyHandle;
import com.quaralia.core.utils.file.FileManagerUtil;

public class LivySessionCacheImpl implements EpointLivyHandle {

	private String sessionPath = "";
	private String batchNum = "";
	
	public LivySessionCacheImpl(String sessionPath,String batchNum) {
		this.sessionPath = sessionPath;
		this.batchNum = batchNum;
	}

	@Override
	public void customHandle(Integer sessionId) {
		String fileName = batchNum + "dxp" + sessionId + ".txt";
		FileManagerUtil.writeContentToFile(sessionPath, fileName, "");
	}

}
