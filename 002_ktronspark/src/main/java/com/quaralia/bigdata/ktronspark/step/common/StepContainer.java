/*
 * Keeps one process-wide registry that maps a lower-cased step type code to a step class, and
 * turns an XML step node into a configured step. The singleton fills the map once, keying each
 * class registered in init by its StepType value. getStep reads the node's type tag and
 * instantiates the matching class reflectively. It then sets the step's name and TransMeta, lets
 * the step parse its own XML, and applies the spark_* flags last.
 */
package com.quaralia.bigdata.ktronspark.step.common;

import com.quaralia.bigdata.ktronspark.meta.TransMeta;
import com.quaralia.bigdata.ktronspark.step.AbstractStep;
import com.quaralia.bigdata.ktronspark.step.IStep;
import com.quaralia.bigdata.ktronspark.step.impl.ChineseToNumberStep;
import com.quaralia.bigdata.ktronspark.step.impl.ConstraintFunctionStep;
import com.quaralia.bigdata.ktronspark.step.impl.DateChangeStep;
import com.quaralia.bigdata.ktronspark.step.impl.DateChangeStep2;
import com.quaralia.bigdata.ktronspark.step.impl.DeleteBlankStep;
import com.quaralia.bigdata.ktronspark.step.impl.HdfsFormatStep;
import com.quaralia.bigdata.ktronspark.step.impl.IfNullStep;
import com.quaralia.bigdata.ktronspark.step.impl.IsNullStep;
import com.quaralia.bigdata.ktronspark.step.impl.NumberToChineseStep;
import com.quaralia.bigdata.ktronspark.step.impl.RandomValueStep;
import com.quaralia.bigdata.ktronspark.step.impl.RegularExpressionStep;
import com.quaralia.bigdata.ktronspark.step.impl.RelevanceRepairStep;
import com.quaralia.bigdata.ktronspark.step.impl.ReplaceStringStep;
import com.quaralia.bigdata.ktronspark.step.impl.SelectValuesStep;
import com.quaralia.bigdata.ktronspark.step.impl.SetValueStep;
import com.quaralia.bigdata.ktronspark.step.impl.StringChangeStep;
import com.quaralia.bigdata.ktronspark.step.impl.StringCutStep;
import com.quaralia.bigdata.ktronspark.step.impl.StringOperationsStep;
import com.quaralia.bigdata.ktronspark.step.impl.TableInputStep;
import com.quaralia.bigdata.ktronspark.step.impl.TableOutputStep;
import com.quaralia.bigdata.ktronspark.step.impl.TransStatusLogStep;
import com.quaralia.bigdata.ktronspark.step.impl.ValueMapperStep;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/**
 * 步骤容器
 */
public class StepContainer {
	/**
	 * Keys are lower-case type codes, so lookup ignores case. A later registration with the same
	 * code replaces the earlier class.
	 */
	ConcurrentHashMap<String, Class<?>> steps = null;

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built container to
	 * other threads.
	 */
	private static volatile StepContainer instance = null;

	public static StepContainer getInstance() {
		if (null == instance) {
			synchronized (StepContainer.class) {
				if (null == instance) {
					instance = new StepContainer();
				}
			}
		}
		return instance;
	}

	private StepContainer() {
		steps = new ConcurrentHashMap<>();
		// The map must exist before init runs, because each register call writes into it.
		init();
	}

	private void init() {
		// 按步骤编码的字母排序
		register(ChineseToNumberStep.class);
		register(ConstraintFunctionStep.class);
		register(DateChangeStep.class);
		register(DateChangeStep2.class);
		register(DeleteBlankStep.class);
		register(IfNullStep.class);
		register(IsNullStep.class);
		register(NumberToChineseStep.class);
		register(RandomValueStep.class);
		register(RegularExpressionStep.class);
		register(RelevanceRepairStep.class);
		register(ReplaceStringStep.class);
		register(SelectValuesStep.class);
		register(SetValueStep.class);
		register(StringChangeStep.class);
		register(StringCutStep.class);
		register(StringOperationsStep.class);
		register(TableInputStep.class);
		register(TableOutputStep.class);
		register(TransStatusLogStep.class);
		register(ValueMapperStep.class);

		register(HdfsFormatStep.class);
	}

	public void register(Class<? extends IStep> clazz) {
		// Throws NullPointerException if the class has no @StepType. For example, DateChange_v1.0
		// is stored as datechange_v1.0.
		steps.put(clazz.getAnnotation(StepType.class).value().toLowerCase(), clazz);
	}

	/**
	 * Returns null, after printing the stack trace, when instantiation or resolveXML throws.
	 * stepType appears only in the error message.
	 */
	public IStep getStep(String stepType, Node node, TransMeta transMeta) {
		// The lookup key comes from the node's type tag, not from the stepType argument.
		String type = XmlHelper.getTagValue(node, "type").toLowerCase();
		if (!steps.containsKey(type))
			throw new RuntimeException(String.format("尚未实现步骤[%s]的解析！", stepType));
		Class<?> clazz = steps.get(type);
		try {
			// Each registered class must extend AbstractStep and have a public no-argument
			// constructor. Otherwise the cast or newInstance fails and the method returns null.
			AbstractStep step = (AbstractStep) clazz.newInstance();
			step.setStepName(XmlHelper.getTagValue(node, "name"));
			step.setTransMeta(transMeta);
			step.resolveXML(node);

			/**
			 * 模块自定义属性解析
			 */
			if ("Y".equals(XmlHelper.getTagValue(node, "spark_isSkip"))) {
				// Only an exact, case-sensitive "Y" sets a flag. A missing tag or any other value
				// leaves the step's default, and nothing here switches a flag off.
				step.setSkip(true);
			}
			if ("Y".equals(XmlHelper.getTagValue(node, "spark_isOpenDataPreview"))) {
				step.setOpenDataPreview(true);
			}
			if ("Y".equals(XmlHelper.getTagValue(node, "spark_isOpenParentDataPreview"))) {
				step.setOpenParentDataPreview(true);
			}
			return step;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
