// 替身: UBSI客户端库的路由表
package pridalia.ubsi.consumer;

public class Register {
    public static class Router {  // 服务所在的容器
        public String service;
        public String host;
        public int port;
    }
}
