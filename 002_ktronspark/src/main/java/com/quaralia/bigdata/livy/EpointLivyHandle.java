/*
 * Callback that receives the Livy session id once the session has started.
 */
package com.quaralia.bigdata.livy;

/**
 * Livy 会话启动后的回调，得到会话id
 */
public interface EpointLivyHandle {

	public void customHandle(Integer sessionId);
}
