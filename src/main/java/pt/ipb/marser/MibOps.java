package pt.ipb.marser;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads MIB modules from files in the path directories, with the modules that they import, and resolves their names
 * into numbered OIDs.
 */
public class MibOps {
    // the names that need no definition, by number
    private static final List ROOTS = Arrays.asList(new String[] { "ccitt", "iso", "joint-iso-ccitt" });

    private static final String[] SUFFIXES = { "", ".mib", ".my", ".txt" };

    protected String[] path = new String[0];

    // the modules in load order, and by name
    protected Vector modules = new Vector();

    protected Hashtable byName = new Hashtable();

    // the absolute path of each file read
    protected Vector files = new Vector();

    public void setPath(String[] dirs) {
        path = dirs;
    }

    public Enumeration modules() {
        return modules.elements();
    }

    public void removeAll() {
        modules.clear();
        byName.clear();
        files.clear();
    }

    // a space separated list of file names
    public void loadMibs(String names) throws MibException {
        for (StringTokenizer t = new StringTokenizer(names, " "); t.hasMoreTokens();)
            loadMib(t.nextToken());
    }

    public void loadMib(String name) throws MibException {
        File file = find(path, name, new String[] { "" });
        if (file == null) throw new MibException("MIB file " + name + " is in none of " + Arrays.asList(path));
        int first = modules.size(), read = files.size();
        try {
            load(file);
            for (int i = first; i < modules.size(); i++)
                resolve((MibModule) modules.elementAt(i));
        } catch (MibException e) {
            // a failed load leaves none of its modules behind
            while (modules.size() > first)
                byName.remove(((MibModule) modules.remove(first)).name);
            files.setSize(read);
            throw e;
        }
    }

    private File find(String[] dirs, String name, String[] suffixes) {
        for (int i = 0; i < dirs.length; i++)
            for (int j = 0; j < suffixes.length; j++) {
                File file = new File(dirs[i], name + suffixes[j]);
                if (file.isFile()) return file;
            }
        return null;
    }

    // reads the file's module, then the modules it imports
    private void load(File file) throws MibException {
        if (files.contains(file.getAbsolutePath())) return;
        files.add(file.getAbsolutePath());
        MibModule m = new MibReader(file).read();
        if (byName.get(m.name) != null) return;
        modules.add(m);
        byName.put(m.name, m);
        for (Enumeration e = m.importedModules.elements(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (byName.get(name) != null) continue;
            // the importing file's own directory first, then the path
            File imported = find(new String[] { file.getParent() }, name, SUFFIXES);
            if (imported == null) imported = find(path, name, SUFFIXES);
            if (imported == null) throw new MibException("Module " + name + ", imported by " + m.name + ", is in no file of " + Arrays.asList(path));
            load(imported);
        }
    }

    private void resolve(MibModule m) throws MibException {
        for (Enumeration e = m.nodes.elements(); e.hasMoreElements();) {
            MibNode n = (MibNode) e.nextElement();
            oid(n);
            (n.parent != null && n.parent.module == m ? n.parent : m.root).children.add(n);
        }
        for (Enumeration e = m.traps.elements(); e.hasMoreElements();)
            oid((MibNode) e.nextElement());
    }

    // the numbered oid of n; its parent is the node its value starts with
    private String oid(MibNode n) throws MibException {
        if (n.numberedOid == null) {
            String oid = (String) n.value.firstElement();
            if (ROOTS.contains(oid))
                oid = String.valueOf(ROOTS.indexOf(oid));
            else if (!Character.isDigit(oid.charAt(0))) {
                n.parent = lookup(n.module, oid);
                if (n.parent == null) throw new MibException(n.module.name + ": " + oid + ", in the value of " + n.label + ", is neither defined nor imported");
                oid = oid(n.parent);
            }
            for (int i = 1; i < n.value.size(); i++)
                oid += "." + n.value.elementAt(i);
            n.numberedOid = oid;
        }
        return n.numberedOid;
    }

    // the node of that name in m, or in the module it is imported from
    private MibNode lookup(MibModule m, String name) {
        MibNode n = (MibNode) m.defs.get(name);
        String from = (String) m.imports.get(name);
        if (n == null && from != null && byName.get(from) != null) n = lookup((MibModule) byName.get(from), name);
        return n;
    }
}
