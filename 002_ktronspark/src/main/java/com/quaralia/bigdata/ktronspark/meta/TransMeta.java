/*
 * Parses a transformation XML file into the lookup tables that steps consult at run time. The
 * constructor fills them in a fixed order: named database connections, then enabled hops indexed
 * by source and by target, then the start steps derived from those hops, then a StepMeta for each
 * connected step, and last the enabled error-handling routes. Each step object is built while
 * construction is still running and receives this instance, so it sees the connections and hops
 * but not the later tables. Each getter creates its collection on first use, so none of them
 * returns null.
 */
package com.quaralia.bigdata.ktronspark.meta;

import com.quaralia.bigdata.ktronspark.common.CommonUtil;
import com.quaralia.bigdata.ktronspark.step.common.StepContainer;
import com.quaralia.bigdata.ktronspark.util.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TransMeta {

    private static final Logger log = Logger.getLogger(TransMeta.class);

    /**
     * Keyed by connection name; steps look connections up here through
     * AbstractStep.getDatabaseMeta.
     */
    private Map<String, DatabaseMeta> databases = null;

    /**
     * Enabled hops grouped by source step name here and by target step name in the next field; a
     * step with several outgoing or incoming hops keeps all of them in insertion order.
     */
    private Map<String, List<HopMeta>> fromHops = null;
    private Map<String, List<HopMeta>> toHops = null;
    /**
     * Names of the steps where execution begins: hop sources that never appear as a hop target,
     * plus the step of a file that holds exactly one step.
     */
    private List<String> startHops = null;

    /**
     * Holds only steps that take part in an enabled hop or are listed as a start step, keyed by
     * step name.
     */
    private Map<String, StepMeta> stepMetas = null;

    /**
     * Enabled error routes, each pairing a source step with a target step; AbstractStep uses them
     * to choose error dataset names and the skip flag.
     */
    private List<StepErrorHandlingMeta> stepErrorHandlingMetas=null;

    public TransMeta(String fname) {
        File file = new File(fname);
        if (!file.exists()) {
            throw new RuntimeException("文件不存在");
        }
        Document doc = XmlHelper.readXML(file);
        if (null == doc) {
            throw new RuntimeException("非法文件");
        }
        Node transnode = XmlHelper.getNodeByTagName(doc, "transformation");
        if (null == transnode) {
            throw new RuntimeException(String.format("文件：%s，非合法文件", fname));
        }
        XmlHelper.getNodeByTagName(transnode, "info");
        //数据库连接信息
        List<Node> connections = XmlHelper.getNodesByTagName(transnode, "connection");
        for (Node connection : connections) {
            DatabaseMeta databaseMeta = new DatabaseMeta();
            databaseMeta.setName(XmlHelper.getTagValue(connection, "name"));
            databaseMeta.setServer(XmlHelper.getTagValue(connection, "server"));
            databaseMeta.setType(XmlHelper.getTagValue(connection, "type"));
            databaseMeta.setDatabase(XmlHelper.getTagValue(connection, "database"));
            // A port that Integer.valueOf cannot parse throws NumberFormatException and aborts the
            // whole construction.
            databaseMeta.setPort(Integer.valueOf(XmlHelper.getTagValue(connection, "port")));
            databaseMeta.setUsername(XmlHelper.getTagValue(connection, "username"));
            // The password is passed through CommonUtil.decode before it is stored.
            databaseMeta.setPassword(CommonUtil.decode(XmlHelper.getTagValue(connection, "password")));

            // Each attribute becomes a Properties object with exactly the keys code and attribute.
            List<Properties> attributes = new ArrayList<Properties>();
            List<Node> attributenodes = XmlHelper
                    .getNodesByTagName(XmlHelper.getNodeByTagName(connection, "attributes"), "attribute");
            for (Node attribute : attributenodes) {
                Properties properties = new Properties();
                properties.put("code", XmlHelper.getTagValue(attribute, "code"));
                properties.put("attribute", XmlHelper.getTagValue(attribute, "attribute"));
                attributes.add(properties);
            }
            databaseMeta.setAttributes(attributes);

            // HashMap put, so a later connection with the same name replaces an earlier one.
            getDatabases().put(databaseMeta.getName(), databaseMeta);
        }


        //节点运行顺序
        List<Node> hopnodes = XmlHelper.getNodesByTagName(XmlHelper.getNodeByTagName(transnode, "order"), "hop");
        for (Node hopnode : hopnodes) {
            HopMeta hopMeta = new HopMeta();
            hopMeta.setFrom(XmlHelper.getTagValue(hopnode, "from"));
            hopMeta.setTo(XmlHelper.getTagValue(hopnode, "to"));
            hopMeta.setEnabled(XmlHelper.getTagValue(hopnode, "enabled"));
            //只有当Hop步骤启用了，才有效
            if ("Y".equalsIgnoreCase(hopMeta.getEnabled())) {
                setFromHops(hopMeta.getFrom(), hopMeta);
                setToHops(hopMeta.getTo(), hopMeta);
            }
        }
        // A start step is a hop source that is never a target: for hops A->B and B->C, fromHops
        // has A and B, toHops has B and C, so only A is added. A cycle with no entry from outside
        // yields no start step.
        for (String fromStep : getFromHops().keySet()) {
            if (!getToHops().keySet().contains(fromStep)) {
                getStartHops().add(fromStep);
            }
        }

        //判断从哪个步骤开始读取
        List<Node> steps = XmlHelper.getNodesByTagName(transnode, "step");
        // With exactly one step there may be no hops to derive a start from, so that step is added
        // as the start directly.
        if (null != steps && steps.size() == 1) {
            getStartHops().add(XmlHelper.getTagValue(steps.get(0), "name"));
        }


        //步骤
        for (Node step : steps) {
            String stepName = XmlHelper.getTagValue(step, "name");
            // Steps reached by no enabled hop and not marked as start are skipped, so no step
            // object is built for them.
            if (!getFromHops().containsKey(stepName) && !getToHops().containsKey(stepName) && !getStartHops()
                    .contains(stepName)) {
                continue;
            }
            StepMeta stepMeta = new StepMeta();
            stepMeta.setName(stepName);
            stepMeta.setType(XmlHelper.getTagValue(step, "type"));
            stepMeta.setDescription(XmlHelper.getTagValue(step, "description"));
            // getStep receives this TransMeta mid-construction: databases and hop maps are
            // complete, but stepMetas is only partly filled and the error-handling list is still
            // empty.
            stepMeta.setStep(StepContainer.getInstance().getStep(stepMeta.getType(), step, this));
            getStepMetas().put(stepMeta.getName(), stepMeta);
        }

        //错误处理
        List<Node> steperrorhandlings=XmlHelper.getSubNodesByTagName(transnode,"step_error_handling","error");
        for (Node steperrorhandling:steperrorhandlings){
            // Unlike the hop check, this comparison is case-sensitive: only an exact Y enables an
            // entry, and disabled entries are not stored at all.
            boolean isEnable="Y".equals(XmlHelper.getTagValue(steperrorhandling, "is_enabled"));
            if(isEnable){
                StepErrorHandlingMeta stepErrorHandlingMeta=new StepErrorHandlingMeta();
                stepErrorHandlingMeta.setSourceStep(XmlHelper.getTagValue(steperrorhandling,"source_step"));
                stepErrorHandlingMeta.setTargetStep(XmlHelper.getTagValue(steperrorhandling,"target_step"));
                stepErrorHandlingMeta.setEnabled(isEnable);
                getStepErrorHandlingMetas().add(stepErrorHandlingMeta);
            }
        }

    }

    public Map<String, DatabaseMeta> getDatabases() {
        if (null == databases) {
            databases = new HashMap<String, DatabaseMeta>();
        }
        return databases;
    }

    /**
     * Replaces the whole map; after a null is passed, the next getDatabases call starts a new
     * empty map, and the other setters behave the same way.
     */
    public void setDatabases(Map<String, DatabaseMeta> databases) {
        this.databases = databases;
    }

    public Map<String, List<HopMeta>> getFromHops() {
        if (null == fromHops) {
            fromHops = new HashMap<String, List<HopMeta>>();
        }
        return fromHops;
    }

    /**
     * Despite the name this appends: the hop joins the list for its source, and the list is
     * created the first time that source is seen.
     */
    public void setFromHops(String from, HopMeta hopMeta) {
        if (getFromHops().containsKey(from)) {
            getFromHops().get(from).add(hopMeta);
        } else {
            List<HopMeta> hopMetas = new ArrayList<HopMeta>();
            hopMetas.add(hopMeta);
            getFromHops().put(from, hopMetas);
        }
    }

    public Map<String, List<HopMeta>> getToHops() {
        if (null == toHops) {
            toHops = new HashMap<String, List<HopMeta>>();
        }
        return toHops;
    }

    /**
     * Same append behaviour as setFromHops, keyed by target step name.
     */
    public void setToHops(String to, HopMeta hopMeta) {
        if (getToHops().containsKey(to)) {
            getToHops().get(to).add(hopMeta);
        } else {
            List<HopMeta> hopMetas = new ArrayList<HopMeta>();
            hopMetas.add(hopMeta);
            getToHops().put(to, hopMetas);
        }
    }

    public List<String> getStartHops() {
        if (null == startHops) {
            startHops = new ArrayList<>();
        }
        return startHops;
    }

    public void setStartHops(List<String> startHop) {
        this.startHops = startHop;
    }


    public Map<String, StepMeta> getStepMetas() {
        if (null == stepMetas) {
            stepMetas = new HashMap<String, StepMeta>();
        }
        return stepMetas;
    }

    public void setStepMetas(Map<String, StepMeta> stepMetas) {
        this.stepMetas = stepMetas;
    }


    public List<StepErrorHandlingMeta> getStepErrorHandlingMetas() {
        if(null==stepErrorHandlingMetas){
            stepErrorHandlingMetas=new ArrayList<>();
        }
        return stepErrorHandlingMetas;
    }

    public void setStepErrorHandlingMetas(List<StepErrorHandlingMeta> stepErrorHandlingMetas) {
        this.stepErrorHandlingMetas = stepErrorHandlingMetas;
    }
}
