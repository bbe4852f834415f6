// 替身: 提供pridalia.ubsi.script服务的UBSI容器, 启动参数: 端口 token文件
package pridalia.ubsi.container;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import pridalia.ubsi.common.Util;

public class ScriptContainer {
    static final String SERVICE = "pridalia.ubsi.script";

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    // 监听端口, 每个连接处理一个请求{服务, 接口, header, 参数}, 返回{结果代码, 结果}
    public static ServerSocket start(int port, File tokenFile) throws Exception {
        Map<String, Map<String, Object>> tokens = (Map<String, Map<String, Object>>)Util.readJsonFile(tokenFile,
                Map.class, String.class, HashMap.class);
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    Object[] req = (Object[])new ObjectInputStream(socket.getInputStream()).readObject();
                    Object[] res;
                    try {
                        res = serve(tokens, (String)req[0], (String)req[1], (Map<?, ?>)req[2], (Object[])req[3]);
                    }
                    catch (RuntimeException e) {
                        res = new Object[] {-1, e.toString()};
                    }
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(res);
                    out.flush();
                }
                catch (Exception e) {
                    // 连接中断或容器关闭
                }
            }
        }).start();
        return server;
    }

    static Object[] serve(Map<String, Map<String, Object>> tokens, String service, String entry, Map<?, ?> header,
            Object[] params) {
        if (!SERVICE.equals(service)) {
            return new Object[] {-1, "service not found: " + service};
        }
        if ("checkToken".equals(entry)) {
            return new Object[] {0, tokens.get((String)params[0])};
        }
        if ("runScript".equals(entry)) {
            Map<String, Object> res = new HashMap<>();
            res.put("script", params[0]);
            res.put("params", params[1]);
            res.put("roles", params[2]);
            res.put("data_owner", header.get("data_owner"));
            return new Object[] {0, res};
        }
        return new Object[] {-1, "entry not found: " + service + "#" + entry};
    }
}
