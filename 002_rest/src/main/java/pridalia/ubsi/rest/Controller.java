/*
 * Exposes the management HTTP API under /controller for the running REST node. It covers runtime
 * info, the IP whitelist, the consumer route table, mock data, combined configuration, log
 * settings and log file downloads, and the service register. Handlers call checkAcl before acting:
 * read handlers need mask bit 1 and write handlers bit 2. That mask comes from the caller's entry
 * in the static Acl map, or from the default Policy when the caller has none. The whitelist lives
 * both in memory and in the JSON config file under the run directory; Starter reloads it through
 * enableAcl at startup, and most other state is delegated to the consumer Context.
 */
package pridalia.ubsi.rest;

import com.google.gson.Gson;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import pridalia.ubsi.common.XmlCodec;
import pridalia.ubsi.consumer.Config;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Register;
import pridalia.ubsi.container.Info;

@RestController
@RequestMapping("/controller")
public class Controller {
    /**
     * Resolved against the run directory by Starter.getFilePath; the same file is read by
     * Starter.startup at launch.
     */
    static final String CONFIG_FILE = "pridalia.ubsi.rest.json";  // 配置文件, 保存网关参数和白名单

    /**
     * Spring injects a request-scoped proxy here, so this singleton controller sees the request
     * currently being handled.
     */
    @Autowired
    HttpServletRequest request;

    /**
     * Keyed by resolved address, and replaced as a whole by enableAcl rather than edited in place.
     */
    static Map<InetAddress, Byte> Acl = new HashMap<>();  // 白名单列表
    /**
     * Mask used for callers without an Acl entry; the starting value 3 grants both read and write
     * until a saved whitelist is loaded.
     */
    static byte Policy = 3;                           // 白名单验证规则: 2=写授权, 1=读授权, 0=无授权

    // 检查白名单访问权限
    void checkAcl(boolean readonly) throws Exception {
        String ip = request.getRemoteAddr();
        // Read once into a local; it is replaced only if the caller's address has its own entry.
        byte policy = Policy;
        if (ip != null) {
            ip = ip.trim();
            if (ip.indexOf(',') >= 0) {
                String[] xip = ip.split(",");
                ip = "";
                for (int i = 0; i < xip.length; ++i) {
                    String x = xip[i].trim();
                    if (!x.isEmpty() && !"unknown".equalsIgnoreCase(x)) {
                        ip = x;
                        break;
                    }
                }
            }
            if (!ip.isEmpty()) {
                // Lookup is by InetAddress value, matching the keys enableAcl built from resolved
                // host names; a name that cannot be resolved throws and the request fails.
                InetAddress addr = InetAddress.getByName(ip);
                if (addr != null) {
                    Byte value = Acl.get(addr);
                    if (value != null) {
                        policy = value;
                    }
                }
            }
        }
        // Example: an entry of "r" gives mask 1, so a read passes (1 & 1 = 1) while a write fails
        // (1 & 2 = 0).
        if (readonly ? (policy & 1) == 0 : (policy & 2) == 0) {
            throw new Exception("access denied");
        }
    }

    @GetMapping("/info")
    public Info.Controller getRuntime() throws Exception {
        checkAcl(true);

        Info.Controller res = new Info.Controller();
        res.java_version = System.getProperty("java.version");
        res.os_name = System.getProperty("os.name");
        res.run_path = Starter.RunPath;
        res.processors = Runtime.getRuntime().availableProcessors();
        res.memory_free = (int)(Runtime.getRuntime().freeMemory() / (1024 * 1024));
        res.memory_total = (int)(Runtime.getRuntime().totalMemory() / (1024 * 1024));
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        res.threads = bean.getThreadCount();
        res.consumer_statistics = Context.getStatistics();

        return res;
    }

    @GetMapping("/acl")
    public Struct.Acl getAcl() throws Exception {
        checkAcl(true);

        // Returns the whitelist as saved in the config file rather than the resolved in-memory
        // map, so host names appear as they were entered.
        Struct.ConfigFile res = Starter.readFile(CONFIG_FILE, Struct.ConfigFile.class);
        if (res != null && res.acl != null) {
            return res.acl;
        } else {
            Struct.Acl acl = new Struct.Acl();
            // With no saved whitelist the answer is rebuilt from the default mask: Policy 3 gives
            // "rw", 1 gives "r" and 0 gives an empty string.
            acl.default_auth = ((Policy & 1) > 0 ? "r" : "") + ((Policy & 2) > 0 ? "w" : "");
            acl.spec_auth = new HashMap<>();
            return acl;
        }
    }

    /**
     * Case-insensitive and order-free: any r sets bit 1, any w sets bit 2, other characters are
     * ignored and null gives 0, so "Wr" and "rw" both give 3.
     */
    static byte parseAcl(String acl) {
        byte res = 0;
        if (acl != null) {
            // 支持r(读), w(写)
            if (acl.indexOf('r') >= 0 || acl.indexOf('R') >= 0) {
                res |= 1;
            }
            if (acl.indexOf('w') >= 0 || acl.indexOf('W') >= 0) {
                res |= 2;
            }
        }
        return res;
    }

    /**
     * Applies a whitelist by setting the default mask first, then building a fresh map from every
     * address each listed host resolves to.
     */
    static void enableAcl(Struct.Acl acl) throws Exception {
        Policy = parseAcl(acl.default_auth);

        Map<InetAddress, Byte> map = new HashMap<>();
        if (acl.spec_auth != null) {
            for (String host : acl.spec_auth.keySet()) {
                byte plc = parseAcl(acl.spec_auth.get(host));
                // Every address of a multi-address name gets the same mask, and when two hosts
                // share an address the one iterated later wins; a lookup failure throws before Acl
                // is replaced, leaving the new default alongside the previous map.
                InetAddress[] addrs = InetAddress.getAllByName(host);
                for (InetAddress adr : addrs) {
                    map.put(adr, plc);
                }
            }
        }
        // Swapping in the finished map means hosts dropped from the new whitelist lose their
        // entries.
        Acl = map;
    }

    @PostMapping("/acl")
    public void setAcl(@RequestBody Struct.Acl acl) throws Exception {
        checkAcl(false);

        // 保存配置文件
        Struct.ConfigFile config = new Struct.ConfigFile();
        // The whole config file is rewritten, so url and gateway are copied from the current
        // runtime values to keep them.
        config.url = Starter.RunUrl;
        config.gateway = Gateway.Enabled;
        config.acl = acl;
        // The file is saved before hosts are resolved, so a whitelist with an unresolvable host is
        // still persisted even though the call then fails.
        Starter.saveFile(CONFIG_FILE, config);

        // 启用白名单
        enableAcl(acl);
    }

    @GetMapping("/router")
    public Register.Router[] getRouter() throws Exception {
        checkAcl(true);

        return Context.getRouteTable();
    }

    @PostMapping("/router")
    public void setRouter(@RequestBody Register.Router[] router) throws Exception {
        checkAcl(false);

        // Replaces the consumer route table with the posted array once the write check passes.
        Context.setRouteTable(router);
    }

    @GetMapping("/mocked")
    public Map<String, Set<String>> getMocked(@RequestParam(name = "service", required = false) String service) throws Exception {
        checkAcl(true);

        return Context.getMockedEntry(service);
    }

    @GetMapping("/mocked/{service}/{entry}")
    public String getMockedData(@PathVariable String service,
            @PathVariable String entry,
            @RequestParam(name = "xml", required = false) String xml,
            @RequestParam(name = "cdata", required = false) String cdata) throws Exception {
        checkAcl(true);

        Object res = Context.getMockData(service, entry);
        // The mere presence of the xml parameter, with any value, selects XML over JSON; cdata
        // likewise matters only by being present.
        if (xml == null) {
            return new Gson().toJson(res);
        } else {
            return XmlCodec.encode(res, cdata != null, true);
        }
    }

    @PostMapping("/mock/{service}/{entry}")
    public void setMockData(@RequestBody String xml,
            @PathVariable String service,
            @PathVariable String entry) throws Exception {
        checkAcl(false);

        // The body is XML decoded by XmlCodec before storing, the reverse of the XML form returned
        // by GET /mocked/{service}/{entry}.
        Context.setMockData(service, entry, XmlCodec.decode(xml));
    }

    /**
     * Shared by the three /mockclean routes, which pass null for whichever of service and entry
     * the path leaves out; the write check is done here rather than in each route.
     */
    void clearMockData(String service, String entry) throws Exception {
        checkAcl(false);

        Context.clearMockData(service, entry);
    }

    @PostMapping("/mockclean")
    public void cleanMockData() throws Exception {
        clearMockData(null, null);
    }

    @PostMapping("/mockclean/{service}")
    public void cleanMockData(@PathVariable String service) throws Exception {
        clearMockData(service, null);
    }

    @PostMapping("/mockclean/{service}/{entry}")
    public void cleanMockData(@PathVariable String service, @PathVariable String entry) throws Exception {
        clearMockData(service, entry);
    }

    @GetMapping("/config")
    public Struct.AllConfig getConfig() throws Exception {
        checkAcl(true);

        // Combines the REST node's own url and gateway with the consumer configuration, including
        // its restart and comment fields, in one object.
        Struct.AllConfig all = new Struct.AllConfig();
        all.restful = new Struct.RestConfig();
        all.restful.url = Starter.RunUrl;
        all.restful.gateway = Gateway.Enabled;

        Config consumer = Context.getConfig();
        all.consumer = consumer.consumer;
        all.consumer_restart = consumer.consumer_restart;
        all.consumer_comment = consumer.consumer_comment;

        return all;
    }

    @PostMapping("/config")
    public void setConfig(@RequestBody Struct.AllConfig config) throws Exception {
        checkAcl(false);

        if (config.restful != null) {
            // The restful part is merged into the existing config file, so the saved whitelist
            // survives.
            Struct.ConfigFile cfile = Starter.readFile(CONFIG_FILE, Struct.ConfigFile.class);
            if (cfile == null) {
                cfile = new Struct.ConfigFile();
            }
            if (config.restful.url != null) {
                cfile.url = config.restful.url;
                Starter.RunUrl = config.restful.url;
            }
            // Unlike url, gateway is always overwritten; a body that omits it sets forwarding off,
            // because the field is a primitive boolean defaulting to false.
            cfile.gateway = config.restful.gateway;
            Gateway.Enabled = config.restful.gateway;
            Starter.saveFile(CONFIG_FILE, cfile);
        }
        if (config.consumer != null) {
            Context.setConfig(config.consumer);
        }
    }

    @GetMapping("/log/config")
    public Struct.LogConfig getLogConfig() throws Exception {
        checkAcl(true);

        Config.Log logConfig = Context.getLogConfig();
        Struct.LogConfig config = new Struct.LogConfig();
        config.options = logConfig.options;
        config.consumer = logConfig.consumer;

        return config;
    }

    @PostMapping("/log/config")
    public void setLogConfig(@RequestBody Struct.LogConfig config) throws Exception {
        checkAcl(false);

        // Only options and consumer are carried into the Config.Log handed to the consumer
        // Context.
        Config.Log logConfig = new Config.Log();
        logConfig.options = config.options;
        logConfig.consumer = config.consumer;
        Context.setLogConfig(logConfig);
    }

    @GetMapping("/log/files")
    public List<Config.LogFile> getLogFiles(@RequestParam(name = "dir", defaultValue = "") String dir) throws Exception {
        checkAcl(true);

        return Context.getLogFileList(dir);
    }

    /**
     * Builds RunPath/pridalia.ubsi.logs/[dir/]filename and streams that file back as a download.
     */
    ResponseEntity<InputStreamResource> getLogFile(String dir, String filename) throws Exception {
        checkAcl(true);

        // 日志文件路径
        String file = Starter.getFilePath("pridalia.ubsi.logs" + File.separator
                + (dir != null && !dir.isEmpty() ? dir + File.separator : "")
                + filename);
        // Canonicalising both paths rejects any request that resolves outside the log directory;
        // for example dir ".." turns logs/../x into RunPath/x, which fails the prefix test.
        if (!new File(file).getCanonicalFile().toPath().startsWith(new File(Starter.getFilePath("pridalia.ubsi.logs")).getCanonicalFile().toPath())) {
            throw new Exception("access denied");
        }
        FileSystemResource resource = new FileSystemResource(file);

        // 设置header
        HttpHeaders headers = new HttpHeaders();
        // These headers stop browsers and proxies from caching the download.
        headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
        headers.add("Content-Disposition", String.format("attachment; filename=\"%s\"", resource.getFilename()));
        headers.add("Pragma", "no-cache");
        headers.add("Expires", "0");

        return ResponseEntity
                .ok()
                .headers(headers)
                .contentLength(resource.contentLength())
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .body(new InputStreamResource(resource.getInputStream()));
    }

    @GetMapping("/log/file/{filename}")
    public ResponseEntity<InputStreamResource> getLogFile(@PathVariable String filename) throws Exception {
        return getLogFile(null, filename);
    }

    @GetMapping("/log/file/{dir}/{filename}")
    public ResponseEntity<InputStreamResource> getLogDirFile(@PathVariable String dir, @PathVariable String filename) throws Exception {
        return getLogFile(dir, filename);
    }

    @GetMapping("/register")
    public Map<String, Struct.Register> getRegister() throws Exception {
        // Gives null when JedisUtil reports it is not initialised; otherwise the register entries
        // keyed by node URL.
        return Starter.getRegister();
    }
}
