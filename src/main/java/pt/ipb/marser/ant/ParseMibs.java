/*
 * Ant task that turns MIB files into XML through MIBParser. When srcFile is set, that one file is
 * parsed and written to destFile. Otherwise each file matched by the nested filesets is parsed on
 * its own. Each success is written either to its own file under destDir or, when only destFile is
 * set, loaded again together with the other successes into one destFile. A parse failure stops the
 * build when failonerror is true; otherwise it is collected as a mib element under a miberrors
 * root, which is written to errorfile at the end when one is set. init must run first because it
 * creates the fileset list, the parser and the error outputter.
 */
package pt.ipb.marser.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import pt.ipb.marser.xml.MIBParser;

public class ParseMibs extends Task {
    /**
     * Created in init, which Ant calls before it creates nested elements, and filled by
     * createFileset with one FileSet per nested fileset element.
     */
    protected Collection filesets; // a collections of fileset objects

    protected boolean failonerror = false; // whether to stop parsing on errors

    protected File errorfile = null; // file for storing compile errors

    protected MIBParser parser = null;

    protected File srcFile = null;

    protected File destFile = null;

    protected File destDir = null;

    /**
     * Compact outputter used only to write the collected error element to errorfile; parse results
     * go through the parser's own pretty-printing output instead.
     */
    private XMLOutputter out = null;

    /**
     * Gains one mib child for each failed parse made by this task instance while failonerror is
     * false, and is written whole to errorfile.
     */
    private Element errors = new Element("miberrors");

    public void setErrorfile(File errFile) {
        // sets the error file for this parse
        this.errorfile = errFile;
    }

    public void setSrcFile(File srcFile) {
        this.srcFile = srcFile;
    }

    public void setDestFile(File destFile) {
        this.destFile = destFile;
    }

    public void setDestDir(File destDir) {
        this.destDir = destDir;
    }

    public void setFailonerror(boolean failonerror) {
        // sets if the execution of the parser must stop on errors
        this.failonerror = failonerror;
    }

    /**
     * Ant configures the returned FileSet after this call, so the set is registered in filesets
     * before its attributes and patterns are known; execute reads them later.
     */
    public FileSet createFileset() {
        FileSet fset = new FileSet();
        filesets.add(fset);

        return fset;
    }

    /**
     * Used for the single srcFile result and for the merged fileset result. A srcFile run without
     * destFile parses first and then ends here with a BuildException. An existing file is
     * overwritten, and the writer is closed even when output throws.
     */
    protected void writeDestFile(Document doc) throws IOException {
        getProject().log("In write Destfile : " + doc.hasRootElement());

        if (destFile == null) {
            throw new BuildException("No destination file specified.");
        }

        log("Writing to file " + destFile.getAbsoluteFile(), Project.MSG_DEBUG);
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destFile)));
        try {
            parser.output(doc, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes one per-file result to fname inside destDir, replacing any existing file; execute
     * calls it only when destDir is set.
     */
    protected void writeDestFile(Document doc, String fname) throws IOException {
        File file = new File(destDir, fname);
        log("Writing to file " + file.getAbsoluteFile(), Project.MSG_DEBUG);
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
        try {
            parser.output(doc, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Sets up the shared state that the other methods assume: the fileset list, the error
     * outputter, and one MIBParser reused by every parse this task makes.
     */
    public void init() throws BuildException {
        try {
            filesets = new Vector();
            parser = new MIBParser();
            out = new XMLOutputter();
        } catch (Exception e) {
            throw new BuildException("Could not initialize MIBParser");
        }
    }

    public void execute() throws BuildException {
        Document doc = null;

        try {
            // srcFile takes precedence, so nested filesets are ignored whenever it is set.
            if (srcFile != null) {
                // A single file is to be parsed

                try {
                    // The parser is given the directory and the bare file name separately; the
                    // directory becomes its search path.
                    doc = parser.parse(srcFile.getParentFile(), srcFile.getName());
                } catch (Exception e) {
                    // Exception and Error are handled the same way. With failonerror the build
                    // stops with the file path and the message; without it the failure is recorded
                    // and doc stays null, so nothing is written.
                    if (failonerror)
                        throw new BuildException("Invalid MIB file contents." + " Could not parse MIB file " + srcFile.getAbsolutePath() + "\n" + e.getMessage(),
                                                 e);
                    else
                        errors.addContent(logErrorXML(e, srcFile));

                    doc = null;
                } catch (Error e) {
                    if (failonerror)
                        throw new BuildException("Invalid MIB file contents." + " Could not parse MIB file " + srcFile.getAbsolutePath() + "\n" + e.getMessage(),
                                                 e);
                    else
                        errors.addContent(logErrorXML(e, srcFile));

                    doc = null;
                }

                // A failed parse writes nothing, so an error-only run leaves destFile untouched.
                if (doc != null) {
                    writeDestFile(doc);
                    doc = null;
                }
            } else if (filesets != null) {
                Collection files = new Vector();
                Iterator iter = filesets.iterator();
                FileSet fset = null;
                File file = null;
                File fDir = null;
                DirectoryScanner ds = null;
                String[] fnames = null;

                // Gathers the absolute path of every included file across all filesets. A file
                // matched by two filesets is added twice and is parsed twice.
                while (iter.hasNext()) {
                    fset = (FileSet) iter.next();
                    ds = fset.getDirectoryScanner(getProject());
                    fDir = fset.getDir(getProject());
                    fnames = ds.getIncludedFiles();

                    if (fnames != null)
                        for (int i = 0; i < fnames.length; i++) {
                            file = new File(fDir, fnames[i]);
                            files.add(file.getAbsolutePath());
                        }
                }
                // now files has a list of files that shall be parsed

                // each file is parsed alone and, with a destination directory,
                // rendered alone to its own file
                iter = files.iterator();

                Vector namelist = new Vector();

                // Each file is parsed alone first. That run produces the per-file output for
                // destDir, and for destFile it keeps only the files that parse for the merged run.
                while (iter.hasNext()) {
                    doc = null;

                    // Paths were stored as strings, so each is rebuilt as a File to split it into
                    // directory and name for the parser.
                    File srcfile = new File((String) iter.next());

                    try {
                        doc = parser.parse(srcfile.getParentFile(), srcfile.getName());
                    } catch (Exception e) {
                        if (failonerror)
                            throw new BuildException("Invalid MIB file contents." + " Could not parse MIB file " + srcfile.getAbsolutePath() + "\n" + e.getMessage(),
                                                     e);
                        else
                            errors.addContent(logErrorXML(e, srcfile));
                    } catch (Error e) {
                        if (failonerror)
                            throw new BuildException("Invalid MIB file contents." + " Could not parse MIB file " + srcfile.getAbsolutePath() + "\n" + e.getMessage(),
                                                     e);
                        else
                            errors.addContent(logErrorXML(e, srcfile));
                    }

                    // destDir wins when both destDir and destFile are set. For example, prefix mib
                    // and /m/IF-MIB.mib give destDir/mib_IF-MIB.xml. With neither set, the parse
                    // only checks the file and records errors.
                    if ((destDir != null) && (doc != null))
                        // creates the new filename in the following format:
                        // <prefix>_<basename>.xml
                        writeDestFile(doc, getPrefix() + "_" + getBaseName(srcfile, ".mib") + ".xml");

                    else if (destFile != null && doc != null)
                        namelist.add(srcfile);
                }
                // The merged parse gets each file's path relative to the first file's directory, so
                // files of other directories are found too.
                if (destFile != null && namelist.size() > 0) {
                    // For example, successes /m/a/X.mib and /m/b/Y.mib become X.mib and
                    // ../b/Y.mib, both read against the search path /m/a.
                    String[] filenames = new String[namelist.size()];
                    int i = 0;
                    File firstFile = (File) namelist.get(0);
                    Iterator it = namelist.iterator();

                    while (it.hasNext()) {
                        File f = (File) it.next();
                        filenames[i++] = firstFile.getParentFile().toPath().relativize(f.toPath()).toString();
                    }

                    doc = null;
                    try {
                        // All files that parsed alone are loaded in one call, so a single document
                        // covers all of them.
                        doc = parser.parse(firstFile.getParentFile(), filenames);
                    } catch (Exception e) {
                        // A merged failure is recorded against the first file's directory, so its
                        // mib error element takes that directory's name.
                        if (failonerror)
                            throw new BuildException("Could not parse MIB file " + firstFile.getAbsolutePath(), e);
                        else
                            errors.addContent(logErrorXML(e, firstFile.getParentFile()));
                    } catch (Error e) {
                        if (failonerror)
                            throw new BuildException("Could not parse MIB file " + firstFile.getAbsolutePath(), e);
                        else
                            errors.addContent(logErrorXML(e, firstFile.getParentFile()));
                    }

                    if (doc != null) writeDestFile(doc);
                }

            }
            // if an errorfile is defined
            // then write all errors to that file
            if (errorfile != null)
                try {
                    // errorfile is written even when no parse failed, and then holds an empty
                    // miberrors element; an existing file is replaced.
                    FileWriter writer = new FileWriter(errorfile);
                    try {
                        out.output(errors, writer);
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    throw new BuildException("Could not open file", e);
                }

        } catch (BuildException e) {
            // Rethrown unchanged so that the catch-all below neither wraps nor swallows build
            // failures raised above.
            throw e;
        } catch (IOException e) {
            // Failures while writing result files always fail the build, whatever failonerror
            // says.
            throw new BuildException("Could not write file " + e.getMessage(), e);
        } catch (Exception e) {
            // Any other exception fails the build only with failonerror; otherwise its stack trace
            // is printed and the task ends normally.
            if (failonerror) throw new BuildException(e);
            e.printStackTrace();
        }
    }

    /**
     * For example, a failure on IF-MIB.mib gives a mib element with name IF-MIB.mib, an id from
     * MIBParser.name2id, and an error child whose type is the exception class name and whose text
     * is the exception message.
     */
    private static Element logErrorXML(Throwable e, File file) {
        // generates an xml mib element for each file that gave
        // errors containing the file and the
        // error thrown; all the mib elements are added to the errors element
        Element mib = new Element("mib");

        mib.setAttribute("id", MIBParser.name2id(file.getName()));
        mib.setAttribute("name", file.getName());

        Element error = new Element("error");

        error.setAttribute("type", e.getClass().getName());
        error.addContent(e.getMessage());
        mib.addContent(error);

        return mib;
    }

    /**
     * Get the base name of the given file.
     * 
     * @param file
     *            the file whose name is used
     * @param suffix
     *            a suffix to drop, if present. Include the .
     * @return file basename as described
     */
    protected String getBaseName(File file, String suffix) {
        String value = file.getName();

        if (suffix != null) {
            if (value.endsWith(suffix)) {
                // Runs only when the name ends with suffix; otherwise the whole name is returned.
                // With .mib, IF-MIB.mib gives pos 10 - 4 = 6 and the result IF-MIB. With mib (no
                // dot), pos is 7, the char before it is a dot, so pos drops to 6 and the dot is
                // removed as well.
                int pos = value.length() - suffix.length();

                if ((pos > 0) && (suffix.charAt(0) != '.') && (value.charAt(pos - 1) == '.')) {
                    pos--;
                }

                value = value.substring(0, pos);
            }
        }
        return value;
    }

    /**
     * return a new root tag
     */
    protected Element getRootTag() {
        return new Element("mib");
    }

    /**
     * output prefix for parser
     */
    protected String getPrefix() {
        // Joined with an underscore in front of the base name of each per-file output written to
        // destDir.
        return "mib";
    }
}
