// 替身: UBSI客户端库的XML编解码, 类型见Gateway的帮助
package pridalia.ubsi.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XmlCodec {
    // 以toString()编码的类型
    static final Map<Class<?>, String> SCALARS = Util.toMap(Boolean.class, "bool", Integer.class, "int",
            Long.class, "long", BigInteger.class, "bigint", Double.class, "double", BigDecimal.class, "bignum",
            ObjectId.class, "id");

    // declaration: 是否输出XML声明
    public static String encode(Object value, boolean cdata, boolean declaration) throws Exception {
        Document doc = DocumentHelper.createDocument();
        encode(doc, value, cdata);
        OutputFormat format = new OutputFormat();
        format.setSuppressDeclaration(!declaration);
        StringWriter out = new StringWriter();
        new XMLWriter(out, format).write(doc);
        return out.toString();
    }

    static void encode(Branch parent, Object value, boolean cdata) throws Exception {
        if (value == null) {
            parent.addElement("null");
        }
        else if (SCALARS.containsKey(value.getClass())) {
            parent.addElement(SCALARS.get(value.getClass())).setText(value.toString());
        }
        else if (value instanceof Byte) {
            parent.addElement("byte").setText(String.format("%02x", value));
        }
        else if (value instanceof byte[]) {
            List<String> hex = new ArrayList<>();
            for (byte b : (byte[])value) {
                hex.add(String.format("%02x", b));
            }
            parent.addElement("bytes").setText(String.join(" ", hex));
        }
        else if (value instanceof String) {
            Element str = parent.addElement("str");
            if (cdata) {
                str.addCDATA((String)value);
            }
            else {
                str.setText((String)value);
            }
        }
        else if (value instanceof Pattern) {
            parent.addElement("pattern").addAttribute("flags", String.valueOf(((Pattern)value).flags()))
                    .setText(((Pattern)value).pattern());
        }
        else if (value instanceof Map) {
            Element map = parent.addElement("map");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
                encode(map, entry.getKey(), cdata);
                encode(map, entry.getValue(), cdata);
            }
        }
        else {
            Iterable<?> items;
            String tag;
            if (value instanceof Object[]) {
                items = Arrays.asList((Object[])value);
                tag = "array";
            }
            else if (value instanceof List) {
                items = (List<?>)value;
                tag = "list";
            }
            else if (value instanceof Set) {
                items = (Set<?>)value;
                tag = "set";
            }
            else {
                throw new Exception("unsupported type: " + value.getClass().getName());
            }
            Element element = parent.addElement(tag);
            for (Object item : items) {
                encode(element, item, cdata);
            }
        }
    }

    public static Object decode(String xml) throws Exception {
        return decode(SAXReader.createDefault().read(new StringReader(xml)).getRootElement());
    }

    static Object decode(Element element) throws Exception {
        String text = element.getText();
        List<Object> items = new ArrayList<>();
        for (Element child : element.elements()) {
            items.add(decode(child));
        }
        switch (element.getName()) {
            case "null":
                return null;
            case "bool":
                return Boolean.valueOf(text.trim());
            case "byte":
                return (byte)Integer.parseInt(text.trim(), 16);
            case "int":
                return Integer.valueOf(text.trim());
            case "long":
                return Long.valueOf(text.trim());
            case "bigint":
                return new BigInteger(text.trim());
            case "double":
                return Double.valueOf(text.trim());
            case "bignum":
                return new BigDecimal(text.trim());
            case "bytes":
                String[] hex = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
                byte[] bytes = new byte[hex.length];
                for (int i = 0; i < hex.length; ++i) {
                    bytes[i] = (byte)Integer.parseInt(hex[i], 16);
                }
                return bytes;
            case "str":
                return text;
            case "array":
                return items.toArray();
            case "list":
                return items;
            case "set":
                return new LinkedHashSet<>(items);
            case "map":
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i + 1 < items.size(); i += 2) {
                    map.put(items.get(i), items.get(i + 1));
                }
                return map;
            case "id":
                return new ObjectId(text.trim());
            case "pattern":
                return Pattern.compile(text, Integer.parseInt(element.attributeValue("flags", "0")));
            default:
                throw new Exception("unsupported xml type: " + element.getName());
        }
    }
}
