// 替身: UBSI客户端库的服务请求, 经路由表以TCP(Java对象流)访问容器
package pridalia.ubsi.consumer;

import com.google.gson.Gson;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pridalia.ubsi.common.JedisUtil;
import pridalia.ubsi.common.Util;
import redis.clients.jedis.Jedis;

public class Context {
    public static final String REG_RESTFUL = "restful";           // register表的类型: Restful程序
    static final String REG_KEY = "pridalia.ubsi.register.";       // register表在Redis中的key前缀
    static final String CONFIG_FILE = "pridalia.ubsi.consumer.json";
    static final int ERR_ROUTE = -2;       // 没有路由
    static final int ERR_CONNECT = -3;     // 连接或通讯失败
    static final int ERR_TIMEOUT = -4;     // 请求超时

    public interface ResultNotify {
        void callback(int code, Object result);
    }

    public static class ResultException extends Exception {
        int code;

        public ResultException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class Statistic {
        public long calls;
        public long success;
        public long failure;
    }

    static class Settings {  // 配置文件的内容
        Config.Consumer consumer = new Config.Consumer();
        Register.Router[] router = new Register.Router[0];
        Config.Log log = new Config.Log();
    }

    static String RunPath = ".";
    static Settings Saved = new Settings();
    static Config.Consumer Using = Saved.consumer;    // 启动时读入的参数
    static Map<String, Map<String, Statistic>> Statistics = new ConcurrentHashMap<>();
    static Map<String, Map<String, Object>> Mocks = new HashMap<>();

    String service;
    String entry;
    Object[] params;
    Map<String, Object> header = new HashMap<>();
    int timeout = 0;    // 秒, 0表示使用缺省值

    public static Context request(String service, Object... entryAndParams) {
        Context context = new Context();
        context.service = service;
        context.entry = (String)entryAndParams[0];
        context.params = Arrays.copyOfRange(entryAndParams, 1, entryAndParams.length);
        return context;
    }

    public void setHeader(String key, Object value) {
        header.put(key, value);
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public Object call() throws ResultException {
        Object[] res = invoke();
        if ((int)res[0] != 0) {
            throw new ResultException((int)res[0], (String)res[1]);
        }
        return res[1];
    }

    // inCallerThread: 在调用者的线程中请求并回调
    public void callAsync(ResultNotify notify, boolean inCallerThread) {
        Runnable task = () -> {
            Object[] res = invoke();
            notify.callback((int)res[0], res[1]);
        };
        if (inCallerThread) {
            task.run();
        }
        else {
            new Thread(task).start();
        }
    }

    // 请求服务, 返回{结果代码, 结果}
    Object[] invoke() {
        long t = System.currentTimeMillis();
        Object[] res = null;
        synchronized (Context.class) {
            Map<String, Object> mocked = Mocks.get(service);
            if (mocked != null && mocked.containsKey(entry)) {
                res = new Object[] {0, mocked.get(entry)};
            }
        }
        if (res == null) {
            res = send();
        }

        Statistic stat = Statistics.computeIfAbsent(service, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(entry, k -> new Statistic());
        synchronized (stat) {
            stat.calls++;
            if ((int)res[0] == 0) {
                stat.success++;
            }
            else {
                stat.failure++;
            }
        }
        for (Config.LogAccess access : Saved.log.consumer != null ? Saved.log.consumer : new Config.LogAccess[0]) {
            if (service.equals(access.service) && (access.entry == null || entry.equals(access.entry))) {
                new Logger("pridalia.ubsi.consumer", "access").write("info", service + "#" + entry,
                        "code=" + res[0] + ", " + (System.currentTimeMillis() - t) + "ms");
                break;
            }
        }
        return res;
    }

    // 按路由表把请求发送到容器
    Object[] send() {
        for (Register.Router route : Saved.router) {
            if (service.equals(route.service)) {
                int ms = (timeout > 0 ? timeout : Using.timeout) * 1000;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(route.host, route.port), ms);
                    socket.setSoTimeout(ms);
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(new Object[] {service, entry, header, params});
                    out.flush();
                    return (Object[])new ObjectInputStream(socket.getInputStream()).readObject();
                }
                catch (SocketTimeoutException e) {
                    return new Object[] {ERR_TIMEOUT, "request timeout: " + service + "#" + entry};
                }
                catch (Exception e) {
                    return new Object[] {ERR_CONNECT, e.toString()};
                }
            }
        }
        return new Object[] {ERR_ROUTE, "no route to service " + service};
    }

    public static void startup(String runPath) throws Exception {
        RunPath = runPath;
        Settings settings = (Settings)Util.readJsonFile(new File(runPath, CONFIG_FILE), Settings.class);
        Saved = settings != null ? settings : new Settings();
        Using = Saved.consumer;
        JedisUtil.init(Using.redis_host, Using.redis_port);
    }

    static void save() throws Exception {
        Util.saveJsonFile(new File(RunPath, CONFIG_FILE), Saved);
    }

    public static Map<String, Map<String, Statistic>> getStatistics() {
        return Statistics;
    }

    public static Register.Router[] getRouteTable() {
        return Saved.router;
    }

    public static void setRouteTable(Register.Router[] router) throws Exception {
        Saved.router = router;
        save();
    }

    public static Config getConfig() {
        Config config = new Config();
        config.consumer = Using;
        config.consumer_restart = Saved.consumer;
        return config;
    }

    public static void setConfig(Config.Consumer consumer) throws Exception {
        Saved.consumer = consumer;
        save();
    }

    public static Config.Log getLogConfig() {
        return Saved.log;
    }

    public static void setLogConfig(Config.Log log) throws Exception {
        Saved.log = log;
        save();
    }

    public static List<Config.LogFile> getLogFileList(String dir) throws Exception {
        List<Config.LogFile> res = new ArrayList<>();
        File folder = new File(RunPath, Logger.LOG_PATH + File.separator + dir);
        if (!folder.getCanonicalFile().toPath().startsWith(new File(RunPath, Logger.LOG_PATH).getCanonicalFile().toPath())) {
            throw new Exception("access denied");
        }
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            Config.LogFile logFile = new Config.LogFile();
            logFile.name = file.getName();
            logFile.folder = file.isDirectory();
            logFile.size = file.length();
            logFile.time = file.lastModified();
            res.add(logFile);
        }
        return res;
    }

    public static Logger getLogger(String appType, String appId) {
        return new Logger(appType, appId);
    }

    public static void setLogApp(String addr, String appType) {
        Logger.AppAddr = addr;
        Logger.AppType = appType;
    }

    public static void setRegister(String type, String key, Object value) {
        try (Jedis jedis = JedisUtil.getJedis()) {
            jedis.hset(REG_KEY + type, key, new Gson().toJson(value));
        }
    }

    public static <T> Map<String, T> getRegister(String type, Class<T> cls) {
        Map<String, T> res = new HashMap<>();
        try (Jedis jedis = JedisUtil.getJedis()) {
            for (Map.Entry<String, String> item : jedis.hgetAll(REG_KEY + type).entrySet()) {
                res.put(item.getKey(), new Gson().fromJson(item.getValue(), cls));
            }
        }
        return res;
    }

    public static synchronized Map<String, Set<String>> getMockedEntry(String service) {
        Map<String, Set<String>> res = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> item : Mocks.entrySet()) {
            if (service == null || service.equals(item.getKey())) {
                res.put(item.getKey(), new HashSet<>(item.getValue().keySet()));
            }
        }
        return res;
    }

    public static synchronized Object getMockData(String service, String entry) {
        return Mocks.getOrDefault(service, new HashMap<>()).get(entry);
    }

    public static synchronized void setMockData(String service, String entry, Object data) {
        Mocks.computeIfAbsent(service, k -> new HashMap<>()).put(entry, data);
    }

    public static synchronized void clearMockData(String service, String entry) {
        if (service == null) {
            Mocks.clear();
        }
        else if (entry == null) {
            Mocks.remove(service);
        }
        else if (Mocks.containsKey(service)) {
            Mocks.get(service).remove(entry);
            if (Mocks.get(service).isEmpty()) {
                Mocks.remove(service);
            }
        }
    }
}
