/*
 * Turns a parsed XML document into a flat map of string settings. It reads every "key" element and
 * takes the text of its key_name and key_value children.
 */
package renbedor.LiCore;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiUnityXMLParser {

    public static Map<String,String> parsePlist(Document doc){
        Log.d("Renbedor_LOG XMLConfigReader Renbedor Config","Start");
        Map<String, String> map=new HashMap<String,String>();

        // This matches "key" elements at any depth, in document order. A repeated name overwrites
        // the earlier entry in the map.
        NodeList nodes_array = doc.getElementsByTagName("key");

        for (int temp = 0; temp < nodes_array.getLength(); temp++) {

            Node nNode = nodes_array.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;

                String name = getTagValue("key_name", eElement), value = getTagValue("key_value", eElement);
                // A key whose name or value is empty or missing is left out, so its setting keeps
                // its default.
                if (name != null && value != null)
                    map.put(name, value);

            }
        }
        Log.d("Renbedor_LOG XMLConfigReader Renbedor Config","End");

        return map;
    }

    /** Null when the element is missing or empty. */
    private static String getTagValue(String sTag, Element eElement) {
        Node nTag = eElement.getElementsByTagName(sTag).item(0);

        // Only the first child is read, so a value wrapped in a nested element, rather than plain
        // text, yields null and the key is dropped.
        Node nValue = nTag == null ? null : nTag.getFirstChild();

        return nValue == null ? null : nValue.getNodeValue();
    }
}
