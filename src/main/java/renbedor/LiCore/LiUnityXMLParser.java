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

        NodeList nodes_array = doc.getElementsByTagName("key");

        for (int temp = 0; temp < nodes_array.getLength(); temp++) {

            Node nNode = nodes_array.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) nNode;

                map.put(getTagValue("key_name", eElement), getTagValue("key_value", eElement));

            }
        }
        Log.d("Renbedor_LOG XMLConfigReader Renbedor Config","End");

        return map;
    }

    private static String getTagValue(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        Node nValue = (Node) nlList.item(0);

        return nValue.getNodeValue();
    }
}
