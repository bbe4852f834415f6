/*
 * Forwards UBSI service calls, posted as XML to /request, to the consumer Context and answers
 * asynchronously. Request.fromXml parses the body into a Context, and callAsync is started with an
 * AsyncCall. The DeferredResult handed back to Spring is completed later by AsyncCall.callback,
 * with the result encoded as JSON or XML. The static Enabled flag, set by Starter and by the
 * controller's config API, gates forwarding, while the help query returns a request template
 * regardless.
 */
package pridalia.ubsi.rest;

import com.google.gson.Gson;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;

import pridalia.ubsi.cli.Request;
import pridalia.ubsi.common.XmlCodec;
import pridalia.ubsi.consumer.Context;

@RestController
public class Gateway {
    /**
     * Off until Starter.startup or POST /controller/config turns it on; it is also reported in the
     * periodic register entry.
     */
    static boolean Enabled = false;

    /**
     * Adapter from the consumer's result callback to Spring's DeferredResult, carrying the output
     * format chosen by the request.
     */
    static class AsyncCall implements Context.ResultNotify {
        DeferredResult<String> deferredResult;
        boolean xmlFormat;
        boolean cdataUsed;

        AsyncCall(DeferredResult<String> deferred, boolean xml, boolean cdata) {
            this.deferredResult = deferred;
            this.xmlFormat = xml;
            this.cdataUsed = cdata;
        }

        @Override
        public void callback(int code, Object result) {
            // Code 0 means result holds the service's return value; any other code means result
            // holds an error message, wrapped as a ResultException.
            if (code == 0) {
                try {
                    String res = null;
                    if (xmlFormat) {
                        res = XmlCodec.encode(result, cdataUsed, true);
                    }
                    else {
                        res = new Gson().toJson(result);
                    }
                    deferredResult.setResult(res);
                }
                catch (Exception e) {
                    // An encoding failure completes the request with an error instead of leaving
                    // it pending.
                    deferredResult.setErrorResult(e);
                }
            }
            else {
                deferredResult.setErrorResult(new Context.ResultException(code, (String)result));
            }
        }
    }

    @PostMapping(value = "/request", produces = "text/plain;charset=utf-8")
    public DeferredResult<String> request(@RequestBody String body,
            @RequestParam(name = "help", required = false) String help,
            @RequestParam(name = "xml", required = false) String xml,
            @RequestParam(name = "cdata", required = false) String cdata) throws Exception {
        // 返回结果
        DeferredResult<String> res = new DeferredResult<>();
        // help takes priority over everything else, so it works even while forwarding is disabled.
        if (help != null) {
            String str = "" +
"\t<ubsi service=\"SERVICE_NAME\" entry=\"ENTRY_NAME\" timeout=\"SECONDS\">\n" +
"\t\t<version min=\"1.0.0\" max=\"1.1.0\" release=\"-1|0|1\"/>\n" +
"\t\t<header>\n" +
"\t\t\t<KEY1><TYPE>VALUE1</TYPE></KEY1>\n" +
"\t\t</header>\n" +
"\t\t<params>\n" +
"\t\t\t<null/>\n" +
"\t\t\t<bool>true|false</bool>\n" +
"\t\t\t<byte>ff</byte>\n" +
"\t\t\t<int>1234</int>\n" +
"\t\t\t<long>12345678</long>\n" +
"\t\t\t<bigint>1234567890</bigint>\n" +
"\t\t\t<double>1.23</double>\n" +
"\t\t\t<bignum>1.23456</bignum>\n" +
"\t\t\t<bytes>a0 b1 c2 ...</bytes>\n" +
"\t\t\t<str>hello, world</str>\n" +
"\t\t\t<str><![CDATA[hello, world]]></str>\n" +
"\t\t\t<array><TYPE>VALUE1</TYPE>...</array>\n" +
"\t\t\t<list><TYPE>VALUE1</TYPE>...</list>\n" +
"\t\t\t<set><TYPE>VALUE1</TYPE>...</set>\n" +
"\t\t\t<map><TYPE>KEY1</TYPE><TYPE>VALUE1</TYPE>...</map>\n" +
"\t\t\t<id>...</id>\n" +
"\t\t\t<pattern flags=\"2\">^H.*T$</pattern> <!-- 0:大小写敏感, 2:大小写不敏感 -->\n" +
"\t\t</params>\n" +
"\t</ubsi>";
            // Tabs and newlines are stripped, so the template comes back on a single line.
            str = str.replaceAll("\t", "");
            res.setResult(str.replaceAll("\n", ""));
        }
        else {
            if (!Enabled) {
                throw new Exception("Restful API Gateway not enabled");
            }

            // 解析报文为Context, 不加载外部实体
            SAXReader reader = new SAXReader();
            // Turning off external entities and external DTD loading stops the parser from reading
            // files or URLs referenced inside the posted XML.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = reader.read(new StringReader(body));
            // fromXml gives null when the document is not a recognisable request, and that becomes
            // an error response.
            Context context = Request.fromXml(doc);
            if (context == null) {
                throw new Exception("invalid xml request in body");
            }

            // 异步调用服务
            context.callAsync(new AsyncCall(res, xml != null, cdata != null), false);
        }

        // Returned before the service answers; Spring keeps the HTTP response open until AsyncCall
        // sets a result or an error.
        return res;
    }
}
