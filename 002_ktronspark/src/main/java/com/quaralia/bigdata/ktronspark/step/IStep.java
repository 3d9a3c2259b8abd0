/*
 * Contract for a step: resolveXML configures it from its XML node, and execute runs it through a
 * Livy client.
 */
package com.quaralia.bigdata.ktronspark.step;

import org.apache.livy.LivyClient;
import org.w3c.dom.Node;

public interface IStep {
    public void resolveXML(Node node);

    /***
     * 执行方法
     * @param client
     * @param transguid
     */
    public void execute(LivyClient client, String transguid)throws Exception ;
}
