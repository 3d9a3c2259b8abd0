/*
 * Runs a transformation's steps on a Livy-backed Spark session in the order set by its hops.
 * `execute` opens a Livy client through `LivyTool2`, which also leaves a session marker file under
 * `logRootPath/sessionCache`. It then walks the hop graph from the start hops with the recursive
 * `runStep`, and finally stops the client and deletes that marker file. `runStep` runs a step only
 * after every step feeding into it appears in one shared `completeStep` list. It then recurses
 * into the step's successors. Before each step runs, it receives the variable helper, the logger
 * and, in debug mode, the data-preview flags.
 */
package com.quaralia.bigdata.ktronspark;

import com.quaralia.bigdata.ktronspark.common.LivyTool2;
import com.quaralia.bigdata.ktronspark.common.VariableHelper;
import com.quaralia.bigdata.ktronspark.meta.HopMeta;
import com.quaralia.bigdata.ktronspark.meta.StepMeta;
import com.quaralia.bigdata.ktronspark.meta.TransMeta;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.livy.LivyClient;
import org.apache.log4j.Logger;

public class RunMain {

	/**
	 * Source of the start hops, the step metadata and the two hop maps (keyed by source step and
	 * by target step) that drive `runStep`.
	 */
	private TransMeta transMeta = null;

	/**
	 * Stays null when no properties map is given, and is handed to every step as is, null
	 * included.
	 */
	private VariableHelper variableHelper = null;

	private Logger log = null;

	private boolean debug = false;

	private String logRootPath;

	private String batchNum;

	/**
	 * Leaves `variableHelper`, `logRootPath` and `batchNum` null.
	 */
	public RunMain(TransMeta transMeta) {
		this.transMeta = transMeta;

		log = Logger.getLogger(RunMain.class);
	}

	public RunMain(TransMeta transMeta, Map<String, String> properties) {
		this.transMeta = transMeta;

		if (null != properties) {
			variableHelper = new VariableHelper(properties);
		}

		log = Logger.getLogger(RunMain.class);
	}

	/**
	 * The only constructor that sets `logRootPath` and `batchNum`, both of which `execute` uses to
	 * build the session marker path and name.
	 */
	public RunMain(TransMeta transMeta, Map<String, String> properties, Logger log, String logRootPath, String batchNum) {
		this.transMeta = transMeta;

		if (null != properties) {
			variableHelper = new VariableHelper(properties);
		}

		this.log = log;

		this.logRootPath = logRootPath;
		this.batchNum = batchNum;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void execute(String livyUrl, String hdpVersion) throws Exception {

		// Plain concatenation, so `logRootPath` must already end with a separator; with `main`'s
		// empty root this gives `sessionCache/` relative to the working directory.
		String sessionPath = logRootPath + "sessionCache" + File.separator;
		FileManagerUtil.isExistFileDir(sessionPath, true);

		String transguid = UUID.randomUUID().toString();
		LivyTool2 tool = new LivyTool2(hdpVersion, log);
		// 1.启动livy客户端
		LivyClient client = tool.getClient(livyUrl, sessionPath, batchNum);
		String livySession = String.valueOf(tool.getSessionId());

		// Same name that `LivySessionCacheImpl` writes, e.g. batchNum `B1` and session 7 give
		// `B1dxp7.txt`.
		String fileName = batchNum + "dxp" + livySession + ".txt";

		try {
			// 2.运行transmeta的steps，通过步骤的from和to定义执行顺序
			runStep(client, transguid, transMeta.getStartHops(), new ArrayList<String>());
		}
		finally {
			// 3.关闭livy客户端
			client.stop(true);
			FileManagerUtil.deleteFile(sessionPath + fileName);
		}

	}

	/**
	 * 
	 * 运行steps，通过from_hops和to_hops定义前后步骤， 递归方法执行该steps
	 * 
	 * @param client
	 * @param currentHops
	 * @param completeStep
	 * @throws Exception
	 */
	private void runStep(LivyClient client, String transguid, List<String> currentHops, List<String> completeStep) throws Exception {
		Date date = new Date();
		log.info("开始===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"));

		// A step with several incoming hops is skipped until its last parent finishes, and that
		// parent's recursion reaches it again. For example, with A→C, B→C and start hops [A,B]: A
		// runs and recurses into [C], where C is skipped because B is not complete. B then runs
		// and recurses into [C], and now C runs.
		for (String currentHop : currentHops) {

			// 判断是否从别的节点过来，如果有从别的节点过来，则需要判断from节点是否执行完成
			if (transMeta.getToHops().containsKey(currentHop)) {
				List<HopMeta> currentFromHops = transMeta.getToHops().get(currentHop);
				boolean flag = true;
				for (HopMeta currentFromHop : currentFromHops) {
					if (!completeStep.contains(currentFromHop.getFrom())) {
						// 如果发现有父节点没有执行则跳过
						flag = false;
						break;
					}
				}
				// 如果发现有父节点没有执行，则暂不执行当前节点
				if (!flag) {
					continue;
				}
			}

			// 判断是否重复执行，如果重复执行的已经执行过了，则跳过这个节点
			if (completeStep.contains(currentHop)) {
				continue;
			}

			// 1.执行当前节点
			date = new Date();
			log.info(String.format("步骤[%s]开始执行===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"), currentHop));

			StepMeta stepMeta = transMeta.getStepMetas().get(currentHop);
			AbstractStep step = (AbstractStep) stepMeta.getStep();
			step.setVariableHelper(variableHelper);
			step.setLog(log);

			if (isDebug()) {
				step.setOpenParentDataPreview(true);
				step.setOpenDataPreview(true);
			}

			// 执行当前step
			step.execute(client, transguid);

			// Marked complete only after `execute` returns; an exception aborts the whole walk and
			// reaches the `finally` in `execute`.
			completeStep.add(currentHop);

			date = new Date();
			log.info(String.format("步骤[%s]执行完成===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"), currentHop));
			// 2.下一个节点
			if (transMeta.getFromHops().containsKey(currentHop)) {
				List<HopMeta> currentHopMetas = transMeta.getFromHops().get(currentHop);

				// 3.如果存在下一个节点，递归执行
				List<String> currentToHops = new ArrayList<String>();
				for (HopMeta item : currentHopMetas) {
					currentToHops.add(item.getTo());
				}
				// The same `completeStep` list is passed down, so recursion depth grows with the
				// longest hop path.
				runStep(client, transguid, currentToHops, completeStep);
			}

		}

		date = new Date();
		log.info("结束===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"));
	}

	public static void main(String[] args) {

		// Expects `args[0]` to be the Livy URL and `args[1]` the ktr file path.
		if (null == args || args.length < 2) {
			throw new RuntimeException("调用的脚本为：java -cp [相关地址];KtrOnSpark-2.0.SNAPSHOT.jar com.quaralia.bigdata.ktronspark.Tran [livyUrl值] [ktr文件地址]");
		}

		Logger log = Logger.getLogger(RunMain.class);
		log.info("收到任务:" + args[0] + " " + args[1]);

		TransMeta transMeta = new TransMeta(args[1]);

		try {
			RunMain runMain = new RunMain(transMeta, null, log, "", "");
			// args[1] is the ktr path only; the command line gives no hdpVersion for LivyTool2.
			runMain.execute(args[0], null);
			log.info("任务执行完成");
		}
		catch (Exception e) {
			// The failure is logged and not rethrown, so `main` returns normally.
			e.printStackTrace();
			log.error("执行异常", e);
		}

	}

}
