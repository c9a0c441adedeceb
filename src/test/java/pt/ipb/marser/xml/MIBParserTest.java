/*
 * Exercises MIBParser both through main, catching what it prints, and through parse(dir, file),
 * checking the JDOM document for module names, resolved OIDs, table rows and columns, clause text,
 * identity fields, conventions and traps. Files in src/test/mibs must parse; each file in
 * src/test/bad must fail with a MibException whose message starts with a given text, which fixes
 * the wording that MibOps and MibReader produce.
 */
package pt.ipb.marser.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import pt.ipb.marser.MibException;

public class MIBParserTest {
    static final File MIBS = new File("src/test/mibs");

    // runs the command line and reads the XML it prints
    static Element main(String arg) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush so all the output reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            MIBParser.main(new String[] { arg });
        } finally {
            // Restored in finally, so a throwing main still gives back the real output.
            System.setOut(out);
        }
        String xml = buf.toString();
        // Text before the first '<' is dropped, so anything printed ahead of the XML does not stop
        // parsing.
        return new SAXBuilder().build(new StringReader(xml.substring(xml.indexOf('<')))).getRootElement();
    }

    /**
     * Modules carry a name and nodes a label, so either matches; a miss fails the test with a
     * message.
     */
    static Element child(Element e, String name, String attr) {
        for (Object o : e.getChildren(name))
            if (attr.equals(((Element) o).getAttributeValue("name")) || attr.equals(((Element) o).getAttributeValue("label"))) return (Element) o;
        throw new AssertionError(name + " " + attr + " not in " + e.getName());
    }

    @Test
    public void convertsOneFileWithItsImports() throws Exception {
        Element mib = main("src/test/mibs/TEST-MIB.mib");
        assertEquals("TEST-MIB", mib.getAttributeValue("name"));
        assertEquals("424153452d4d4942", child(mib, "importedmib", "BASE-MIB").getAttributeValue("id"));
    }

    @Test
    public void convertsADirectory() throws Exception {
        Element mib = main("src/test/mibs");
        // Which of the two becomes the root depends on file order, so both orders pass.
        assertEquals(1, mib.getChildren("importedmib").size());
        String name = mib.getAttributeValue("name") + " " + ((Element) mib.getChildren("importedmib").get(0)).getAttributeValue("name");
        assertTrue(name, name.equals("TEST-MIB BASE-MIB") || name.equals("BASE-MIB TEST-MIB"));
    }

    @Test
    public void resolvesOidsTablesAndClauses() throws Exception {
        MIBParser parser = new MIBParser();
        Document doc = parser.parse(MIBS, "TEST-MIB.mib");
        Element mod = child(doc.getRootElement(), "objectidentifier", "testMIB");
        assertEquals("1.3.6.1.2.1.99", mod.getAttributeValue("oid"));
        Element scalar = child(mod, "scalar", "testCount");
        // "-1" is one token and ".." binds tightly, as MibReader.text joins them.
        assertEquals("Integer32 (-1..10)", scalar.getChildText("syntax"));
        // The DEFVAL braces go; the quotes and the H stay.
        assertEquals("'FF'H", scalar.getChildText("default"));
        Element row = child(child(mod, "table", "testTable"), "row", "testEntry");
        assertEquals("testName", row.getChild("index").getAttributeValue("name"));
        // A column's OID is its row's OID followed by the column's own number.
        assertEquals("1.3.6.1.2.1.99.2.1.2", child(row, "column", "testStatus").getAttributeValue("oid"));
        // only the first DESCRIPTION of a compliance is its own
        assertEquals("The compliance.", child(mod, "mibcompliance", "testCompliance").getChildText("description"));
    }

    @Test
    public void readsIdentityConventionsAndTraps() throws Exception {
        Element mib = new MIBParser().parse(MIBS, "TEST-MIB.mib").getRootElement();
        Element ident = mib.getChild("mibidentity");
        // the two-digit year form "0601020000Z"
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2006, 0, 2).getTime()), ident.getChildText("lastupdate"));
        assertEquals("IPB", ident.getChildText("organization"));
        assertEquals(2, ident.getChild("revisions").getChildren().size());
        Element tc = child(mib, "textualconvention", "Status");
        assertEquals("INTEGER { up(1), down(2) }", tc.getChildText("syntax"));
        assertEquals("d", tc.getChildText("displayhint"));
        // A plain type assignment in an imported module appears under its importedmib.
        Element plain = child(child(mib, "importedmib", "BASE-MIB"), "textualconvention", "DisplayString");
        assertEquals("OCTET STRING (SIZE (0..255))", plain.getChildText("syntax"));
        Element trap = mib.getChild("trap");
        assertEquals("3", trap.getAttributeValue("trapnumber"));
        // The enterprise is the numbered OID of the ENTERPRISE name; the trap number comes from
        // after ::=.
        assertEquals("1.3.6.1.4.1", trap.getAttributeValue("enterprise"));
    }

    static void fails(String file, String message) throws Exception {
        try {
            new MIBParser().parse(new File("src/test/bad"), file);
            // Reached only if parse returns normally.
            fail(file);
        } catch (MibException e) {
            // Only the start is matched, since the path list or detail after it can vary.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void reportsWhatIsWrong() throws Exception {
        // A reader error with file and line, an import not found, an unresolved name, and a file
        // on no path.
        fails("BROKEN.mib", "BROKEN.mib line 1: expected DEFINITIONS");
        fails("NOIMPORT.mib", "Module MISSING-MIB, imported by NOIMPORT, is in no file");
        fails("UNDEF.mib", "UNDEF: nowhere, in the value of lost, is neither defined nor imported");
        fails("NONE.mib", "MIB file NONE.mib is in none of");
    }
}
