/*
 * Holds the REST node's process-wide settings and bootstraps the node. startup resolves the run
 * directory, applies the saved config file (URL, gateway flag and whitelist), then starts the
 * consumer Context. After that, a scheduled job publishes this node to the restful register every
 * 10 seconds, once a URL is known and JedisUtil is initialised. The file helpers resolve names
 * against RunPath, so startup must run before they are used.
 */
package pridalia.ubsi.rest;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;

@Component
@EnableScheduling
public class Starter {
    final static String APP_TYPE = "pridalia.ubsi.rest";  // 日志中的应用类型
    final static String APP_ID = "pridalia.ubsi.rest";    // 日志中的应用ID

    /**
     * Replaced by the canonical run directory in startup; every config and log path is built from
     * it.
     */
    static String RunPath = ".";                 // 运行程序目录
    /**
     * While this is null the node is not registered: schedule does nothing until a URL arrives
     * from the config file, the startup arguments or the config API.
     */
    static String RunUrl = null;                 // 访问地址

    // 定期任务, 缺省设定: 每10秒更新
    @Scheduled(fixedDelay = 10 * 1000)
    public void schedule() {
        if (RunUrl == null) {
            return;
        }

        if (!JedisUtil.isInited()) {
            return;
        }

        // 写入register表
        Struct.Register reg = new Struct.Register();
        reg.gateway = Gateway.Enabled;
        reg.timestamp = System.currentTimeMillis();
        try {
            // The entry is keyed by RunUrl and its timestamp is refreshed on each run; a failure
            // is only logged, and the next run tries again.
            Context.setRegister(Context.REG_RESTFUL, RunUrl, reg);
        }
        catch (Exception e) {
            Logger log = Context.getLogger(APP_TYPE, APP_ID);
            log.error("register", e);
        }
    }

    public static void startup(String path) throws Exception {
        // 设置运行目录
        RunPath = new File(path).getCanonicalPath();
        Struct.ConfigFile config = readFile(Controller.CONFIG_FILE, Struct.ConfigFile.class);
        if (config != null) {
            RunUrl = config.url;
            Gateway.Enabled = config.gateway;
            if (config.acl != null) {
                Controller.enableAcl(config.acl);
            }
        }

        // 启动Consumer
        Context.setLogApp(RunUrl, APP_TYPE);
        Context.startup(RunPath);
    }

    /**
     * Applies the saved config first, then lets the arguments override url and gateway without
     * updating the file; the log app is set again because the URL may have changed.
     */
    public static void startup(String path, String url, boolean gateway) throws Exception {
        startup(path);

        RunUrl = url;
        Gateway.Enabled = gateway;
        Context.setLogApp(RunUrl, APP_TYPE);
    }

    public static Map<String, Struct.Register> getRegister() throws Exception {
        if (!JedisUtil.isInited()) {
            return null;
        }

        return Context.getRegister(Context.REG_RESTFUL, Struct.Register.class);
    }

    static String getFilePath(String filename) {
        return RunPath + File.separator + filename;
    }

    @SuppressWarnings("unchecked")
    static <T> T readFile(String filename, Type type, Type... typeArguments) throws Exception {
        return (T)Util.readJsonFile(new File(getFilePath(filename)), type, typeArguments);
    }

    static void saveFile(String filename, Object data) throws Exception {
        Util.saveJsonFile(new File(getFilePath(filename)), data);
    }
}
