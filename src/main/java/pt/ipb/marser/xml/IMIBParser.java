/*
 * Contract for turning one MIB file or several MIB files in a directory into a JDOM document, and
 * for writing such a document to a Writer.
 */
package pt.ipb.marser.xml;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.JDOMException;

import pt.ipb.marser.MibException;

public interface IMIBParser {
    public Document parse(File dir, String mib) throws MibException, IOException, JDOMException;

    public Document parse(File dir, String[] mibs) throws MibException, IOException, JDOMException;

    public void output(Document doc, Writer writer) throws IOException;
}
