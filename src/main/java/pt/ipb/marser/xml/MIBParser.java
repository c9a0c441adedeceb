/*
 * Loads MIB modules through one shared MibOps loader and converts them into a JDOM tree. Both
 * parse forms point the loader at the given directory and load the named files, and the
 * single-file form first clears modules from earlier calls. buildRoot then walks the loaded
 * modules: the first fills the root mib element, and each later one becomes an importedmib child.
 * Each gets an identity, an object tree, textual conventions and traps. The object tree is built
 * recursively: nodeToXml and importToXml choose a builder by node kind, generic nodes and tables
 * recurse through children, and rows list their columns. output pretty-prints a document to a
 * writer the caller owns.
 */
package pt.ipb.marser.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pt.ipb.marser.MibCompliance;
import pt.ipb.marser.MibException;
import pt.ipb.marser.MibIdentity;
import pt.ipb.marser.MibModule;
import pt.ipb.marser.MibNode;
import pt.ipb.marser.MibOps;
import pt.ipb.marser.MibTC;
import pt.ipb.marser.MibTrap;
import pt.ipb.marser.NotificationGroup;
import pt.ipb.marser.NotificationType;
import pt.ipb.marser.ObjectGroup;
import pt.ipb.marser.ObjectIdentity;
import pt.ipb.marser.ObjectType;
import pt.ipb.marser.Syntax;

/**
 * MIB parser class. Currently parses from files only; no support for readers. The loaded MIB modules are converted into
 * an XML document whose root is a mib element, with the first module's nodes, textual conventions and traps, and an
 * importedmib element for each further module.
 */

public class MIBParser implements IMIBParser {
    // Outputter
    protected XMLOutputter output = null;

    // XML builder
    protected SAXBuilder builder = null;

    // Loader holding the MIB modules
    protected MibOps mibOps = null;

    // Constructor

    /**
     * Create a parser instance.
     */

    public MIBParser() {
        // The pretty format indents the document; ParseMibs writes every parse result through this
        // outputter.
        this.output = new XMLOutputter(Format.getPrettyFormat());
        this.builder = new SAXBuilder();
        // Keeps the loaded modules between the load and buildRoot, and keeps them across calls on
        // the same instance.
        this.mibOps = new MibOps();
    }

    public void initialize() throws Exception {
        // Nothing to do
        System.out.println("MIB parser ready.");
    }

    /**
     * Parse a single MIB.
     * 
     * @param dir
     *            directory containing the MIB.
     * @param mib
     *            name of the MIB file.
     * @exception IOException
     *                when reading or writing error
     */

    public Document parse(File dir, String mib) throws MibException, IOException, JDOMException, RuntimeException {
        // Clears modules loaded by earlier calls so that they do not appear in this document.
        mibOps.removeAll();

        // The search path is only the given directory, so mib is looked up there by name.
        String[] path = new String[1];
        path[0] = dir.getAbsolutePath();
        mibOps.setPath(path);
        mibOps.loadMib(mib);

        return new Document(buildRoot());
    }

    public Document parse(File dir, String[] mibs) throws MibException, IOException, JDOMException, RuntimeException {
        mibOps.setPath(new String[] { dir.getAbsolutePath() });

        // The names are joined into one space-separated string with a trailing space. For example,
        // A.mib and ../b/B.mib give "A.mib ../b/B.mib ", which loadMibs receives in a single call.
        String list = "";

        for (int i = 0; i < mibs.length; i++)
            list += mibs[i] + " ";

        mibOps.loadMibs(list);

        return new Document(buildRoot());
    }

    /**
     * Parse MIBs from a Java Reader. Currently not supported
     * 
     * @param reader
     *            Java Reader with mib source
     */

    public Document parse(Reader reader) {
        return null;
    }

    /**
     * Output document with parsed MIB.
     * 
     * @param doc
     *            Parsed MIB document
     * @param writer
     *            Output stream writer
     * @exception IOException
     *                when reading or writing error
     */

    public void output(Document doc, Writer writer) throws IOException {
        // Recreates the pretty outputter if a subclass left it null. The writer is wrapped in a
        // buffer but is not closed here; the caller owns it and closes it.
        if (output == null) output = new XMLOutputter(Format.getPrettyFormat());
        BufferedWriter buf = new BufferedWriter(writer);
        output.output(doc, buf);
    }

    /**
     * Convert a MIB string to an ID.
     * 
     * @param name
     *            MIB string name.
     * @return MIB string ID.
     */

    public static String name2id(String name) {
        // Each char becomes its hex code, with no padding or separator. For example, IF-MIB gives
        // 49 46 2d 4d 49 42, joined as 49462d4d4942. A char below 16, such as a tab, yields a
        // single digit.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < name.length(); i++)
            buffer.append(Integer.toString(name.charAt(i), 16));
        return buffer.toString();
    }

    // Build the root element.

    private Element buildRoot() {
        // The first module in mibOps.modules() order writes straight into root and names it;
        // modcount tells the later modules apart.
        Element root = new Element("mib");

        Enumeration e;

        e = mibOps.modules();
        MibModule module = null;
        Element modElem = null;
        Element importParent = null;
        int modcount = 0;

        // Loop through each MibModule object

        while (e.hasMoreElements()) {
            module = (MibModule) e.nextElement();
            MibNode mod = module.getRoot();
            MibIdentity identity = module.getIdentity();
            // Later modules each get their own importedmib element, which is attached to root only
            // after its textual conventions and traps are added.
            if (modcount > 0) {
                // only if this is an importedmib
                importParent = new Element("importedmib");
                importParent.setAttribute("name", module.getName());
                importParent.setAttribute("id", name2id(module.getName()));
                buildIdent(identity, importParent);
                modElem = imports(mod, importParent, module);
            } else { // normal mib module
                // buildIdent runs before the object tree, so mibidentity is the first child; the
                // name and id attributes are set afterwards.
                buildIdent(identity, root);
                modElem = children(mod, root, module);
                root.setAttribute("name", module.getName());
                root.setAttribute("id", name2id(module.getName()));
            }
            // Textual conventions and then traps are appended after the module's object tree, each
            // in the module's enumeration order.
            if (modElem != null) {
                // addon build a list of all textual conventions
                MibTC tc = null;
                Enumeration e2 = module.mibTCs();

                while (e2.hasMoreElements()) {
                    tc = (MibTC) e2.nextElement();
                    buildTC(tc, modElem);
                }
                // the same for traps
                MibTrap trap = null;
                Enumeration e3 = module.traps();

                while (e3.hasMoreElements()) {
                    trap = (MibTrap) e3.nextElement();
                    buildTrap(trap, modElem);
                }
            }
            // The importedmib element is attached here, after it is filled; the first module has
            // nothing to attach because it wrote into root directly.
            if (modcount > 0) root.addContent(importParent);
            modcount++;
        }

        return root;
    }

    // Parse MIB tree structure

    private Element children(MibNode node, Element root, MibModule module) {
        if (node != null) {
            MibNode child = null;
            Enumeration e;

            // Handles only the direct children. Deeper levels are reached through node and table,
            // which call back here, and through tableentry, which walks its columns. root is
            // returned unchanged when node is null.
            for (e = node.children(); e.hasMoreElements();) {
                child = (MibNode) e.nextElement();
                nodeToXml(child, null, root, module);
            }
            return root;
        } else return root;
    }

    private Element imports(MibNode node, Element root, MibModule module) {
        if (node != null) {
            MibNode child = null;
            Enumeration e;

            for (e = node.children(); e.hasMoreElements();) {
                child = (MibNode) e.nextElement();
                importToXml(child, null, root, module);
            }
            return root;
        } else return root;
    }

    private void nodeToXml(MibNode node, String reqOid, Element parent, MibModule module) {
        // The tests run in this order and the first match wins, so a node that answers true to
        // several kind tests is built by the earliest one.
        if (node.isScalar())
            // parse scalar object
            scalar(node, reqOid, parent);
        else if (node.isTable())
            // parse table object
            table(node, parent, module);
        else if (node.isTableEntry())
            // parse row object
            tableentry(node, parent);
        else if (node.isTableColumn())
            // parse column object
            column(node, parent);
        else
            node(node, parent, module);
    }

    /**
     * Builds the trees of imported modules with the same dispatch as nodeToXml, placing the result
     * inside their importedmib element.
     */
    private void importToXml(MibNode node, String reqOid, Element parent, MibModule module) {
        if (node.isScalar())
            // parse scalar object
            scalar(node, reqOid, parent);
        else if (node.isTable())
            // parse table object
            table(node, parent, module);
        else if (node.isTableEntry())
            // parse row object
            tableentry(node, parent);
        else if (node.isTableColumn())
            // parse column object
            column(node, parent);
        else // parse general object
            node(node, parent, module);
    }

    private void buildTrap(MibTrap trap, Element parent) {
        if (trap != null) {
            // Traps carry attributes only; number and enterprise become text through
            // String.valueOf, and the element has no children.
            Element root = new Element("trap");

            root.setAttribute("trapnumber", String.valueOf(trap.getNumber()));
            root.setAttribute("enterprise", String.valueOf(trap.getEnterprise()));
            root.setAttribute("label", trap.getLabel());
            root.setAttribute("enterpriselabel", trap.getEnterpriseLabel());
            parent.addContent(root);
        }
    }

    /**
     * Deletes every occurrence of strp, searching again from the start after each deletion, so a
     * quoted string loses its outer quotes and any inner ones. Every caller passes a double quote.
     */
    private static String strip(String s, String strp) {
        int i;
        StringBuffer result = new StringBuffer(s);

        while (result.indexOf(strp) > -1) {
            i = result.indexOf(strp);
            result.delete(i, i + strp.length());
        }
        return result.toString();
    }

    private void buildIdent(MibIdentity identity, Element parent) {
        if (identity != null) {
            Element root = new Element("mibidentity");
            Element lastupdate = new Element("lastupdate");

            String lastUpDate = null;
            String tempDate = strip(identity.getLastUpdated(), "\"");
            // Text longer than 11 chars takes a four-digit year: "200201010000Z" is read with
            // yyyyMMddHHmm'Z'. Shorter text, as "0201010000Z", uses a two-digit year.
            String pattern = (tempDate.length() > 11) ? "yyyyMMddHHmm'Z'" : "yyMMddHHmm'Z'";

            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                Date date = format.parse(tempDate);
                // A parsed date is rewritten in the default locale's medium date style. Text that
                // does not match the chosen pattern is kept as it is, minus quotes.
                lastUpDate = DateFormat.getDateInstance().format(date);
            } catch (ParseException e) {
                lastUpDate = tempDate;
            }
            lastupdate.addContent(lastUpDate);

            Element organization = new Element("organization");

            // String.valueOf turns a null organization or contact into the text null instead of
            // failing.
            organization.addContent(strip(String.valueOf(identity.getOrganization()), "\""));

            Element contact = new Element("contactinfo");

            contact.addContent(strip(String.valueOf(identity.getContactInfo()), "\""));

            Enumeration e;
            e = identity.getRevisions();

            Element revisions = new Element("revisions");

            // Revision strings are listed in enumeration order, each in its own revision element
            // with quotes removed.
            for (; e.hasMoreElements();) {
                Element revision = new Element("revision");

                revision.addContent(strip((String) e.nextElement(), "\""));
                revisions.addContent(revision);
            }

            // The children go in a fixed order: lastupdate, organization, contactinfo, revisions.
            root.addContent(lastupdate);
            root.addContent(organization);
            root.addContent(contact);
            root.addContent(revisions);

            parent.addContent(root);
        }
    }

    private void buildTC(MibTC tc, Element parent) {
        if (tc != null) {
            Element root = new Element("textualconvention");

            // String.valueOf keeps a null label or status as the text null so that the attribute
            // can still be set.
            root.setAttribute("label", String.valueOf(tc.getLabel()));
            root.setAttribute("status", String.valueOf(tc.getStatus()));

            String descr = tc.getDescription();
            String synt = tc.getSyntax().getDescription();
            String disp = tc.getDisplayHint();
            String ref = tc.getReference();

            // Each optional child is added only when its source is non-null, always in the order
            // description, syntax, displayhint, reference.
            if (descr != null) {
                Element description = new Element("description");

                description.addContent(strip(descr, "\""));
                root.addContent(description);
            }
            if (synt != null) {
                Element syntax = new Element("syntax");

                syntax.addContent(strip(synt, "\""));
                root.addContent(syntax);
            }
            if (disp != null) {
                Element disphint = new Element("displayhint");

                disphint.addContent(strip(disp, "\""));
                root.addContent(disphint);
            }
            if (ref != null) {
                Element reference = new Element("reference");

                reference.addContent(strip(ref, "\""));
                root.addContent(reference);
            }

            parent.addContent(root);
        }
    }

    private void buildUnits(MibNode node, Element parent) {
        // Missing or empty units produce no element; buildDefVal applies the same rule to default
        // values.
        if (node.getUnits() != null && node.getUnits().length() > 0) {
            Element root = new Element("units");

            root.addContent(strip(node.getUnits(), "\""));
            parent.addContent(root);
        }
    }

    private void buildDefVal(MibNode node, Element parent) {
        if (node.getDefVal() != null && node.getDefVal().length() > 0) {
            Element root = new Element("default");

            root.addContent(strip(node.getDefVal(), "\""));
            parent.addContent(root);
        }
    }

    private void buildAccess(MibNode node, Element parent) {
        // Only null is skipped here, so an empty access string still yields an empty access
        // element; buildDescription follows the same rule.
        if (node.getAccessStr() != null) {
            Element root = new Element("access");

            root.addContent(strip(node.getAccessStr(), "\""));
            parent.addContent(root);
        }
    }

    private void buildDescription(MibNode node, Element parent) {
        if (node.getDescription() != null) {
            Element root = new Element("description");

            root.addContent(strip(node.getDescription(), "\""));
            parent.addContent(root);
        }
    }

    private void buildSyntax(MibNode node, Element parent) {
        Syntax syntax = node.getSyntax();
        if (syntax != null) {
            Element root = new Element("syntax");

            // The syntax description is added without quote stripping, unlike the other text
            // fields.
            root.addContent(syntax.getDescription());
            parent.addContent(root);
        }
    }

    private void scalar(MibNode node, String reqOid, Element parent) {
        Element root = new Element("scalar");

        String name = node.getLabel();
        String oid = node.getNumberedOIDString();
        String status = node.getStatus();

        root.setAttribute("name", name);
        root.setAttribute("oid", oid);
        if (status != null) root.setAttribute("status", status);

        // Scalars and columns share one layout: name and oid attributes, an optional status, then
        // syntax, access, default, units and description, each present only when the node has it.
        buildSyntax(node, root);
        buildAccess(node, root);
        buildDefVal(node, root);
        buildUnits(node, root);
        buildDescription(node, root);

        parent.addContent(root);
    }

    private void tableentry(MibNode entry, Element parent) {
        // pre condition: current object contains the row(entry) node
        Element root = null;

        // Indexes come first, each tagged with the module name when the entry has a module. Then
        // come the description and every child, each child built as a column without checking its
        // kind.
        if (entry.isTableEntry()) {
            String e_name = entry.getLabel();
            String e_oid = entry.getNumberedOIDString();
            String e_status = entry.getStatus();

            Element rowElem = new Element("row");

            rowElem.setAttribute("name", e_name);
            rowElem.setAttribute("oid", e_oid);
            if (e_status != null) rowElem.setAttribute("status", e_status);

            String idx;
            Element idxElem = null;

            for (Enumeration e = entry.indexes(); e.hasMoreElements();) {
                idx = (String) e.nextElement();
                idxElem = new Element("index");
                if (entry.getModule() != null) idxElem.setAttribute("module", entry.getModule().getName());
                idxElem.setAttribute("name", idx);
                rowElem.addContent(idxElem);
            }

            buildDescription(entry, rowElem);

            for (Enumeration i = entry.children(); i.hasMoreElements();) {
                MibNode col = (MibNode) i.nextElement();
                column(col, rowElem);
            }

            root = rowElem;
        }
        parent.addContent(root);
    }

    private void column(MibNode node, Element parent) {
        Element root = new Element("column");

        String name = node.getLabel();
        String oid = node.getNumberedOIDString();
        String status = node.getStatus();

        root.setAttribute("name", name);
        root.setAttribute("oid", oid);
        if (status != null) root.setAttribute("status", status);

        buildSyntax(node, root);
        buildAccess(node, root);
        buildDefVal(node, root);
        buildUnits(node, root);
        buildDescription(node, root);

        parent.addContent(root);
    }

    private void node(MibNode node, Element parent, MibModule module) {
        Element root = null;
        String name = null;
        String oid = null;
        String status = null;
        String reference = null;

        // The instanceof tests run in this order and the first match chooses the element name; any
        // other node becomes objectidentifier. Group nodes also list their members by name as
        // objectref or notificationref children.
        if (node instanceof ObjectType) { // object
            root = new Element("object");
            name = node.getLabel();
            oid = node.getNumberedOIDString();
            status = node.getStatus();
            ObjectType ot = (ObjectType) node;

            reference = ot.getReference();
        } else if (node instanceof ObjectGroup) { // objectgroup
            root = new Element("objectgroup");
            name = node.getLabel();

            Enumeration e;

            for (e = ((ObjectGroup) node).objects(); e.hasMoreElements();) {
                Element objchild = new Element("objectref");

                objchild.setAttribute("name", (String) e.nextElement());
                root.addContent(objchild);
            }

            oid = node.getNumberedOIDString();
            status = node.getStatus();
        } else if (node instanceof ObjectIdentity) { // objectidentity
            root = new Element("objectidentity");
            name = node.getLabel();
            oid = node.getNumberedOIDString();
            status = node.getStatus();
        } else if (node instanceof NotificationType) { // notification
            root = new Element("notification");
            name = node.getLabel();
            oid = node.getNumberedOIDString();
            status = node.getStatus();
            NotificationType nt = (NotificationType) node;

            reference = nt.getReference();
        } else if (node instanceof NotificationGroup) { // notificationgroup
            root = new Element("notificationgroup");
            name = node.getLabel();

            Enumeration e;

            for (e = ((NotificationGroup) node).notifications(); e.hasMoreElements();) {
                Element notchild = new Element("notificationref");

                notchild.setAttribute("name", (String) e.nextElement());
                root.addContent(notchild);
            }

            oid = node.getNumberedOIDString();
            status = node.getStatus();
        } else if (node instanceof MibCompliance) { // compliance
            root = new Element("mibcompliance");
            name = node.getLabel();
            oid = node.getNumberedOIDString();
            status = node.getStatus();
        } else { // default to identifier
            root = new Element("objectidentifier");
            name = node.getLabel();
            oid = node.getNumberedOIDString();
            status = node.getStatus();
        }

        root.setAttribute("name", name);
        root.setAttribute("oid", oid);
        if (status != null) root.setAttribute("status", status);
        if (!node.isTable()) buildDescription(node, root); // this is not valid
        // for a table
        // since the tables
        // description is
        // ambiguous with
        // the description
        // of the entry.
        children(node, root, module);
        // root is attached to parent only after the children call has built its whole subtree
        // inside it.
        parent.addContent(root);
    }

    private void table(MibNode node, Element parent, MibModule module) {
        Element root = new Element("table");

        String name = node.getLabel();
        String oid = node.getNumberedOIDString();
        String status = node.getStatus();

        root.setAttribute("name", name);
        root.setAttribute("oid", oid);
        if (status != null) root.setAttribute("status", status);
        // table is reached only for table nodes, so this test keeps the description off table
        // elements. The row element built by tableentry carries the entry's description instead.
        if (!node.isTable()) buildDescription(node, root); // this is not
        // valid for a table
        // since the tables
        // description is
        // ambiguous with
        // the description
        // of the entry.
        children(node, root, module);
        parent.addContent(root);
    }

    /**
     * Takes one path argument. A directory has every entry it lists loaded together, and a file is
     * parsed alone; the result is pretty-printed to standard output. With no argument nothing
     * happens.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            try {
                Document doc = null;
                MIBParser parser = new MIBParser();
                parser.initialize();

                File mibdir = new File(args[0]).getAbsoluteFile();
                String[] filenames = null;

                if (mibdir.isDirectory()) {
                    // parse every file of the directory
                    filenames = mibdir.list();
                    // File.list returns bare names, which are read against the directory given as
                    // the search path; names of subdirectories are included too.
                    doc = parser.parse(mibdir, filenames);
                } else if (mibdir.isFile())
                    doc = parser.parse(mibdir.getParentFile(), mibdir.getName());
                System.out.println();
                parser.output(doc, new OutputStreamWriter(System.out));
            } catch (Exception e) {
                // Any failure is only printed as a stack trace, so main returns normally.
                e.printStackTrace();
            }
        }
    }
}
