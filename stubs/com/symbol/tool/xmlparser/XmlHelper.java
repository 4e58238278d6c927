/*
 * Stand-in for the device-configuration framework's XML helpers: reads and writes the
 * wap-provisioningdoc of a request and of its answer (characteristic, parm, parm-query and
 * their error forms), on a DOM from the JDK. Only the members that the project calls.
 */
package com.symbol.tool.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmlHelper {

	private static final String CHARACTERISTIC = "characteristic";
	private static final String CHARACTERISTIC_ERROR = "characteristic-error";
	private static final String PARM = "parm";
	private static final String PARM_QUERY = "parm-query";
	private static final String PARM_ERROR = "parm-error";

	/** The characteristic, or characteristic-error, of that type; null where there is none. */
	private static Element characteristic(Document document, String type) {
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String tag = element.getTagName();
			if ((tag.equals(CHARACTERISTIC) || tag.equals(CHARACTERISTIC_ERROR))
					&& type.equals(element.getAttribute("type"))) {
				return element;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> found = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tag)) {
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String[] attributeOfChildren(XmlDoc doc, String type, String tag, String attribute) {
		Element characteristic = characteristic(doc.document, type);
		if (characteristic == null) {
			return null;
		}
		List<Element> found = children(characteristic, tag);
		String[] values = new String[found.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = found.get(i).getAttribute(attribute);
		}
		return values;
	}

	private static Document copy(XmlDoc doc) {
		return (Document) doc.document.cloneNode(true);
	}

	public static String getDSDVersion(XmlDoc doc, String type) {
		Element characteristic = characteristic(doc.document, type);
		if (characteristic == null || !characteristic.hasAttribute("version")) {
			return null;
		}
		return characteristic.getAttribute("version");
	}

	public static XmlDoc addOrChangeDSDVersion(XmlDoc doc, String type, String version) {
		Element characteristic = characteristic(doc.document, type);
		if (characteristic != null) {
			characteristic.setAttribute("version", version);
		}
		return doc;
	}

	public static String[] getParmQueryTypes(XmlDoc doc, String type) {
		return attributeOfChildren(doc, type, PARM_QUERY, "name");
	}

	public static String[] getParmNamesByCharacteristic(XmlDoc doc, String type) {
		return attributeOfChildren(doc, type, PARM, "name");
	}

	public static String[] getParmValueByCharacteristic(XmlDoc doc, String type) {
		return attributeOfChildren(doc, type, PARM, "value");
	}

	public static XmlDoc createCharErrorDoc(XmlDoc doc, String type, String desc) {
		Document document = copy(doc);
		Element characteristic = characteristic(document, type);
		if (characteristic != null) {
			((Element) document.renameNode(characteristic, null, CHARACTERISTIC_ERROR)).setAttribute("desc", desc);
		}
		return new XmlDoc(document);
	}

	public static String createCharErrorString(XmlDoc doc, String type, String desc) {
		return createCharErrorDoc(doc, type, desc).toString();
	}

	/** Each parm-query named in parmQueries becomes a parm with the value at the same index. */
	public static XmlDoc convertParmQueriesDoc(XmlDoc doc, String[] parmQueries, String[] parmValues) {
		Document document = copy(doc);
		NodeList queries = document.getElementsByTagName(PARM_QUERY);
		for (int i = queries.getLength() - 1; i >= 0; i--) {
			Element query = (Element) queries.item(i);
			int index = Arrays.asList(parmQueries).indexOf(query.getAttribute("name"));
			if (index != -1) {
				((Element) document.renameNode(query, null, PARM)).setAttribute("value", parmValues[index]);
			}
		}
		return new XmlDoc(document);
	}

	public static String createParmErrorString(XmlDoc doc, String type, String parmName, String parmValue,
			String desc) {
		Document document = copy(doc);
		Element characteristic = characteristic(document, type);
		if (characteristic != null) {
			for (Element parm : children(characteristic, PARM)) {
				if (parm.getAttribute("name").equals(parmName)) {
					Element error = (Element) document.renameNode(parm, null, PARM_ERROR);
					error.setAttribute("value", parmValue);
					error.setAttribute("desc", desc);
				}
			}
		}
		return new XmlDoc(document).toString();
	}

	public static XmlDoc genReturnXMLDoc(XmlDoc doc, String type, String charErrDesc, String[] parmNames,
			String[] parmValues, String[] parmErrDescs) {
		Document document = XmlDoc.builder().newDocument();
		Element root = document.createElement("wap-provisioningdoc");
		document.appendChild(root);
		Element characteristic = document.createElement(charErrDesc == null ? CHARACTERISTIC : CHARACTERISTIC_ERROR);
		characteristic.setAttribute("type", type);
		if (charErrDesc != null) {
			characteristic.setAttribute("desc", charErrDesc);
		}
		root.appendChild(characteristic);
		for (int i = 0; i < parmNames.length; i++) {
			Element parm = document.createElement(parmErrDescs[i] == null ? PARM : PARM_ERROR);
			parm.setAttribute("name", parmNames[i]);
			if (parmErrDescs[i] == null) {
				parm.setAttribute("value", parmValues[i]);
			} else {
				parm.setAttribute("desc", parmErrDescs[i]);
			}
			characteristic.appendChild(parm);
		}
		return new XmlDoc(document);
	}

	public static String genReturnXMLString(XmlDoc doc, String type, String charErrDesc, String[] parmNames,
			String[] parmValues, String[] parmErrDescs) {
		return genReturnXMLDoc(doc, type, charErrDesc, parmNames, parmValues, parmErrDescs).toString();
	}
}
