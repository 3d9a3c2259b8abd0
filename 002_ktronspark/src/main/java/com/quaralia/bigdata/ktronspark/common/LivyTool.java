/*
 * Starts a Spark session on Livy and returns a client attached to it. `getClient` locates the
 * `LivySparkLab_Data` jar and reads `packageinfo.json`. From it, `.jar` entries go into
 * `spark.jars` and the rest into `spark.files` under Livy's static path. It then builds a client
 * with fixed resource settings, reads the session id by reflection and uploads the jar. Finally it
 * releases that local client and builds a new one bound to `/sessions/{id}`. The `getResContent`
 * helpers read a resource from the file system or from inside its jar, dropping a leading UTF-8
 * byte order mark.
 */
package com.quaralia.bigdata.ktronspark.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quaralia.bigdata.LivySparkLab.Main;
import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.util.LivyUtil2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.livy.LivyClient;
import org.apache.livy.LivyClientBuilder;
import org.apache.log4j.Logger;

@Deprecated
public class LivyTool {

	private Logger log = null;

	public LivyTool() {
		log = Logger.getLogger(getClass());
	}

	public LivyTool(Logger log) {
		this.log = log;
	}

	public LivyClient getClient(String livyUrl) throws Exception {

		// 1.找到jar包地址
		String path = ClassPathUtil.getLibPath();
		String labJar = path + "LivySparkLab_Data-2.0-SNAPSHOT.jar";

		String jarfiles = "";
		String files = "";

		File jarFile = new File(labJar);
		// The classes-path fallback is taken without checking that the file exists there.
		if (!jarFile.exists()) {
			labJar = ClassPathUtil.getClassesPath() + "LivySparkLab_Data-2.0-SNAPSHOT.jar";
		}

		log.info("上传文件地址：" + labJar);

		// 2.找到外部文件
		log.info("准备上传额外文件");
		// getResContent returns null when the resource is missing, and new String(null) then
		// throws.
		byte[] bts = getResContent(Main.class, "/packageinfo.json");
		// Without an `externfiles` array, both lists stay empty.
		JSONArray arr = JSON.parseObject(new String(bts)).getJSONArray("externfiles");
		if (arr != null) {
			String staticpath = LivyUtil2.getStaticPath(livyUrl);
			for (int i = 0; i < arr.size(); i++) {
				if (arr.getString(i).endsWith(".jar")) {
					// For example, static path `/s` with entries [`a.jar`, `b.conf`] gives
					// jarfiles `file:/s/a.jar,` and files `file:/s/b.conf,`.
					jarfiles += "file:" + staticpath + "/" + arr.getString(i) + ",";
				}
				else {
					files += "file:" + staticpath + "/" + arr.getString(i) + ",";
				}
			}
		}
		// Drops the trailing comma left by the loop.
		jarfiles = StringUtil.trimEnd(jarfiles, ",");
		files = StringUtil.trimEnd(files, ",");

		// 3.获取livyClient
		LivyClient client = new LivyClientBuilder().setURI(new URI(livyUrl))
				.setConf("spark.driver.memory", "512m").setConf("spark.executor.instances", "2")
				.setConf("spark.executor.memory", "512m").setConf("spark.executor.cores", "1")
				.setConf("spark.sql.authorization.enabled", "true").setConf("spark.jars", jarfiles)
				.setConf("spark.files", files).setConf("hive.security.authorization.enabled", "true").build();

		Object object;
		Date date;
		try {
			// 反射方法获取sessionID
			Method method = client.getClass().getDeclaredMethod("getSessionId");
			method.setAccessible(true);
			object = method.invoke(client);

			date = new Date();
			log.info("sessionId===" + object);

			log.info("准备上传jar包===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"));

			// 4.上传jar包
			client.uploadJar(new File(labJar)).get();

			date = new Date();
			log.info("上传jar包完成===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"));
		}
		finally {
			// false keeps the remote Spark context alive; only this local handle is released so a
			// client bound to the same session can be made. A failed lookup or upload releases it too.
			client.stop(false);
		}

		// 5.释放实例（并非释放yarn资源）
		String sessionId = object + "";

		date = new Date();
		log.info("启动livy成功! sessionID:" + sessionId + "===" + EpointDateUtil.convertDate2String(date, "yyyyMMdd HH:mm:ss"));

		// The new client attaches to the session created above by its /sessions/{id} URL instead
		// of opening another one.
		// 6.返回LivyClient
		return new LivyClientBuilder().setURI(new URI(livyUrl + "/sessions/" + sessionId)).build();
	}

	/**
	 * Inside a jar, the decoded URL path looks like `file:/x/app.jar!/packageinfo.json`. It is cut
	 * after `.jar`, `file:` is stripped, and the entry is looked up by its last path segment, here
	 * `packageinfo.json`.
	 */
	private static byte[] getResContent(Class<?> cls, String resName) {
		URL fileURL = cls.getResource(resName);
		if (fileURL == null) {
			return null;
		}
		String path = "";
		try {
			// Decoding turns escapes such as `%20` back into the characters of the real path, so
			// `File` and `JarFile` can open it.
			path = URLDecoder.decode(fileURL.getFile(), "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// Any path containing `.jar` anywhere takes the jar route.
		if (path.contains(".jar")) {
			path = path.substring(0, path.indexOf(".jar") + 4);
			if (path.startsWith("file:")) {
				path = path.substring("file:".length());
			}
			String jarResName = resName.substring(resName.lastIndexOf("/") + 1);
			return getResContent(path, jarResName);
		}
		return FileManagerUtil.getContentFromSystem(path);
	}

	private static byte[] getResContent(String jarfile, String resName) {
		try (JarFile file = new JarFile(jarfile)) {
			Enumeration<JarEntry> entries = file.entries();
			JarEntry found = null;
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// Only exact entry names match, and a later duplicate replaces an earlier one.
				if (entryName.equals(resName)) {
					found = entry;
				}
			}
			if (found == null) {
				return null;
			}
			InputStream input = file.getInputStream(found);
			// The size is not known in advance, so bytes are gathered in a list and `len` counts
			// them.
			List<Byte> byteList = new ArrayList<>();
			byte[] bts = new byte[1000];
			int len = 0;
			while (true) {
				int count = input.read(bts);
				if (count < 0) {
					break;
				}
				for (int i = 0; i < count; i++) {
					byteList.add(bts[i]);
				}
				len += count;
			}
			int start = 0;
			// 去除3字节的头部
			if (byteList.size() >= 3 && (byteList.get(0) & 0xff) == 0xef && (byteList.get(1) & 0xff) == 0xbb
					&& (byteList.get(2) & 0xff) == 0xbf) {
				start = 3;
			}
			// For example, 10 bytes read with a mark give a 7-byte result.
			byte[] ret = new byte[len - start];
			for (int i = start; i < len; i++) {
				ret[i - start] = byteList.get(i);
			}
			return ret;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

}
