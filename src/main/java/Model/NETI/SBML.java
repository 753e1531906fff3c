/*
 * Reads the reactions of an SBML model with the JDK's XML parser, for the simulator's structure
 * import.
 */
package Model.NETI;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class SBML {

  /**
   * Two lists per reaction, in file order: the species its reactants refer to, then those its
   * products refer to (the species attribute, or specie in SBML Level 1 Version 1). Null when the
   * file cannot be read or parsed, or its root is not sbml.
   */
  public static ArrayList<ArrayList<String>> reactionSpecies(String fileName) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(new DefaultHandler());  // throws on fatal errors instead of printing them
      Element root = db.parse(new File(fileName)).getDocumentElement();
      if (!"sbml".equals(localName(root))) return null;

      ArrayList<ArrayList<String>> reactions = new ArrayList<ArrayList<String>>();
      NodeList rl = root.getElementsByTagNameNS("*", "reaction");
      for (int r = 0; r < rl.getLength(); r++) {
        reactions.add(species((Element) rl.item(r), "listOfReactants"));
        reactions.add(species((Element) rl.item(r), "listOfProducts"));
      }
      return reactions;
    } catch (Exception e) {
      return null;
    }
  }

  private static String localName(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  /**
   * The species referred to in the reaction's list of the given name.
   */
  private static ArrayList<String> species(Element reaction, String list) {
    ArrayList<String> names = new ArrayList<String>();
    for (Node l = reaction.getFirstChild(); l != null; l = l.getNextSibling()) {
      if (!list.equals(localName(l))) continue;
      for (Node s = l.getFirstChild(); s != null; s = s.getNextSibling()) {
        if (s.getNodeType() != Node.ELEMENT_NODE) continue;
        String name = ((Element) s).getAttribute("species");
        if (name.length() == 0) name = ((Element) s).getAttribute("specie");
        if (name.length() > 0) names.add(name);
      }
    }
    return names;
  }
}
