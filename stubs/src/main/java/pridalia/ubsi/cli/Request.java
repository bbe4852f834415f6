// 替身: UBSI命令行工具的XML请求, 格式见Gateway的帮助
package pridalia.ubsi.cli;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

import pridalia.ubsi.common.XmlCodec;
import pridalia.ubsi.consumer.Context;

public class Request {
    public static Context fromXml(Document doc) throws Exception {
        Element root = doc.getRootElement();
        String service = root.attributeValue("service");
        String entry = root.attributeValue("entry");
        if (!"ubsi".equals(root.getName()) || service == null || entry == null) {
            return null;
        }

        List<Object> entryAndParams = new ArrayList<>();
        entryAndParams.add(entry);
        Element params = root.element("params");
        for (Element param : params != null ? params.elements() : new ArrayList<Element>()) {
            entryAndParams.add(XmlCodec.decode(param.asXML()));
        }
        Context context = Context.request(service, entryAndParams.toArray());

        Element header = root.element("header");
        for (Element key : header != null ? header.elements() : new ArrayList<Element>()) {
            context.setHeader(key.getName(), XmlCodec.decode(key.elements().get(0).asXML()));
        }
        String timeout = root.attributeValue("timeout");
        if (timeout != null) {
            context.setTimeout(Integer.parseInt(timeout.trim()));
        }
        return context;
    }
}
