/*
 * Turns one MIB file into a MibModule in two passes: the constructor splits the whole text into
 * tokens and records the line each one starts on, then read() walks those tokens with the single
 * cursor pos and hands each top-level assignment to imports, type or value. Every parsing method
 * shares that cursor and moves it only through next, peek, expect and skip. clauses and type()
 * note spans of token indexes, which text() joins back into one-line strings. Errors carry the
 * file name and the line of the last token taken.
 */
package pt.ipb.marser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Reads the module of a MIB file (SMIv1 or SMIv2): splits the text into tokens, then parses it by recursive descent.
 * MACRO definitions, EXPORTS and the parts of compliance and capabilities statements are read past.
 */
class MibReader {
    private File file;

    /**
     * Parallel to lines: lines.elementAt(i) is the line on which tokens.elementAt(i) begins.
     */
    private Vector tokens = new Vector();

    // the line of each token
    private Vector lines = new Vector();

    /**
     * Index of the next token to take; peek reads it without moving.
     */
    private int pos = 0;

    MibReader(File file) throws MibException {
        this.file = file;
        String s;
        try {
            // ISO-8859-1 maps every byte to one char, so no byte sequence can fail to decode.
            s = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        } catch (IOException e) {
            throw new MibException("Could not read " + file + ": " + e);
        }
        // Each pass finds the end j of the token starting at i; any other character, such as a
        // brace, comma or semicolon, stays a one-char token since j starts at i + 1.
        for (int i = 0, line = 1; i < s.length();) {
            char c = s.charAt(i);
            int j = i + 1;
            // The newline is left for the next pass, where it counts as whitespace and bumps the
            // line.
            if (s.startsWith("--", i)) {
                // a comment, up to the end of the line
                j = s.indexOf('\n', i);
                if (j < 0) j = s.length();
            } else if (c == '"' || c == '\'') {
                // A quoted text may span lines; indexOf gives -1 when there is no closing quote,
                // so j becomes 0.
                j = s.indexOf(c, j) + 1;
                if (j == 0) throw new MibException(file.getName() + " line " + line + ": text without its closing " + c);
                // the H or B of '0F'H
                if (c == '\'' && j < s.length()) j++;
            } else if (s.startsWith("::=", i))
                j += 2;
            else if (s.startsWith("..", i))
                j++;
            else if (Character.isLetterOrDigit(c) || c == '-' && j < s.length() && Character.isDigit(s.charAt(j))) {
                // Names and numbers run over letters, digits, '-' and '_' but stop before "--"; a
                // '-' starts a token only before a digit, so "(-1..10)" gives "(", "-1", "..",
                // "10", ")".
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "-_".indexOf(s.charAt(j)) >= 0) && !s.startsWith("--", j))
                    j++;
            }
            // Whitespace and comments give no token but still pass through the line count below.
            if (!Character.isWhitespace(c) && !s.startsWith("--", i)) {
                tokens.add(s.substring(i, j));
                lines.add(Integer.valueOf(line));
            }
            // Counting newlines over the whole token keeps the lines after a multi-line string
            // right.
            for (; i < j; i++)
                if (s.charAt(i) == '\n') line++;
        }
    }

    private MibException error(String what) {
        int i = Math.min(Math.max(pos - 1, 0), lines.size() - 1);
        return new MibException(file.getName() + " line " + (i < 0 ? "1" : lines.elementAt(i)) + ": " + what);
    }

    private boolean peek(String token) {
        return pos < tokens.size() && tokens.elementAt(pos).equals(token);
    }

    private String next() throws MibException {
        // Running out anywhere is reported as a missing END, since END is the last token of a
        // module.
        if (pos >= tokens.size()) throw error("unexpected end of file, no END of the module");
        return (String) tokens.elementAt(pos++);
    }

    private void expect(String token) throws MibException {
        String t = next();
        if (!t.equals(token)) throw error("expected " + token + " but found " + t);
    }

    MibModule read() throws MibException {
        MibModule m = new MibModule();
        m.name = next();
        m.root.label = m.name;
        m.root.module = m;
        expect("DEFINITIONS");
        // Whatever lies between DEFINITIONS and ::= is passed over.
        while (!next().equals("::="))
            ;
        expect("BEGIN");
        // peek looks at the token after t, so "Name MACRO" is caught before the uppercase test
        // sends it to type(); names starting with an uppercase letter are types, lowercase ones
        // are values.
        for (String t = next(); !t.equals("END"); t = next()) {
            if (t.equals("IMPORTS"))
                imports(m);
            else if (t.equals("EXPORTS"))
                while (!next().equals(";"))
                    ;
            else if (peek("MACRO"))
                while (!next().equals("END"))
                    ;
            else if (Character.isUpperCase(t.charAt(0)))
                type(m, t);
            else if (Character.isLowerCase(t.charAt(0)))
                value(m, t);
            else
                throw error("expected an assignment but found " + t);
        }
        return m;
    }

    // a, b FROM X c FROM Y ;
    private void imports(MibModule m) throws MibException {
        // Names gathered since the last FROM; "a, b FROM X c FROM Y ;" maps a and b to X, c to Y,
        // and lists X then Y once each. A name imported twice keeps its last module.
        Vector names = new Vector();
        for (String t = next(); !t.equals(";"); t = next()) {
            if (t.equals("FROM")) {
                String from = next();
                if (!m.importedModules.contains(from)) m.importedModules.add(from);
                for (int i = 0; i < names.size(); i++)
                    m.imports.put(names.elementAt(i), from);
                names.clear();
            } else if (!t.equals(","))
                names.add(t);
        }
    }

    // Name ::= TEXTUAL-CONVENTION ... or Name ::= type
    private void type(MibModule m, String label) throws MibException {
        expect("::=");
        MibTC tc = new MibTC();
        tc.label = label;
        tc.module = m;
        // A TEXTUAL-CONVENTION's clauses end with its SYNTAX; a plain assignment's whole type
        // becomes its SYNTAX.
        if (peek("TEXTUAL-CONVENTION")) {
            next();
            clauses(tc);
        } else
            tc.add("SYNTAX", type());
        // SEQUENCE types are not kept as conventions; String.valueOf turns a missing SYNTAX into
        // "null", which is kept.
        if (!String.valueOf(tc.get("SYNTAX")).startsWith("SEQUENCE")) m.tcs.add(tc);
    }

    // name MACRO clauses ::= value
    private void value(MibModule m, String label) throws MibException {
        // The macro name follows the label; OBJECT IDENTIFIER takes two tokens.
        String macro = next();
        MibNode n = null;
        if (macro.equals("OBJECT-TYPE"))
            n = new ObjectType();
        else if (macro.equals("OBJECT-IDENTITY"))
            n = new ObjectIdentity();
        else if (macro.equals("NOTIFICATION-TYPE"))
            n = new NotificationType();
        else if (macro.equals("OBJECT-GROUP"))
            n = new ObjectGroup();
        else if (macro.equals("NOTIFICATION-GROUP"))
            n = new NotificationGroup();
        else if (macro.equals("MODULE-COMPLIANCE"))
            n = new MibCompliance();
        else if (macro.equals("MODULE-IDENTITY"))
            n = new MibIdentity();
        else if (macro.equals("TRAP-TYPE"))
            n = new MibTrap();
        else if (macro.equals("AGENT-CAPABILITIES"))
            n = new MibNode();
        else if (macro.equals("OBJECT")) {
            expect("IDENTIFIER");
            n = new MibNode();
        } else
            throw error("unknown macro " + macro + " in the value of " + label);
        n.label = label;
        n.module = m;
        clauses(n);
        // A trap ends in a number, not a braced value; its value is its ENTERPRISE name, and it
        // goes into traps only, so no other node can find it by name.
        if (n instanceof MibTrap) {
            String number = next();
            try {
                ((MibTrap) n).number = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw error("expected the number of trap " + label + " but found " + number);
            }
            n.value.add(String.valueOf(n.get("ENTERPRISE")));
            m.traps.add(n);
            return;
        }
        // { mib-2 2 }, { iso org(3) dod(6) 1 }
        expect("{");
        // A "name(number)" part keeps only its number: "{ iso org(3) dod(6) 1 }" gives iso, 3, 6,
        // 1.
        for (String t = next(); !t.equals("}"); t = next()) {
            if (peek("(")) {
                next();
                t = next();
                expect(")");
            }
            n.value.add(t);
        }
        // A repeated label replaces the earlier node in defs, while both stay in nodes.
        m.nodes.add(n);
        m.defs.put(label, n);
        if (n instanceof MibIdentity && m.identity == null) m.identity = (MibIdentity) n;
    }

    // reads the clauses of a macro and the ::= after them; a TEXTUAL-CONVENTION ends with its SYNTAX
    private void clauses(MibNode n) throws MibException {
        // Each clause is a keyword and then its value: a whole type for SYNTAX, the inside of { }
        // such as "a, b" for INDEX { a, b }, or else one token, quotes kept. MODULE or SUPPORTS
        // drops every clause up to ::=.
        while (!peek("::=")) {
            String key = next();
            if (key.equals("MODULE") || key.equals("SUPPORTS")) {
                while (!peek("::="))
                    next();
            } else if (key.equals("SYNTAX")) {
                n.add(key, type());
                if (n instanceof MibTC) return;
            } else if (peek("{")) {
                // start is the index of the opening brace; skip leaves pos one past the closing
                // one.
                int start = pos;
                skip("{", "}");
                n.add(key, text(start + 1, pos - 1));
            } else
                n.add(key, next());
        }
        next();
    }

    /**
     * Counts nesting, so "(SIZE (0..255))" closes at its outer parenthesis; open must be the next
     * token.
     */
    private void skip(String open, String close) throws MibException {
        expect(open);
        for (int depth = 1; depth > 0;) {
            String t = next();
            if (t.equals(open)) depth++;
            if (t.equals(close)) depth--;
        }
    }

    // reads a type: [APPLICATION 1] IMPLICIT, the type's name, then its { } and ( ) parts
    private String type() throws MibException {
        int start = pos;
        if (peek("[")) skip("[", "]");
        if (peek("IMPLICIT") || peek("EXPLICIT")) next();
        String t = next();
        // OBJECT, OCTET and BIT take their second word; "SEQUENCE OF X" reads X as a type in turn.
        if (t.equals("OBJECT") || t.equals("OCTET") || t.equals("BIT"))
            next();
        else if (peek("OF")) {
            next();
            type();
        }
        if (peek("{")) skip("{", "}");
        while (peek("("))
            skip("(", ")");
        // The span includes any [ ] tag and IMPLICIT word before the name.
        return text(start, pos);
    }

    // the tokens from..to-1 on one line: "INTEGER { up(1), down(2) }", "OCTET STRING (SIZE (0..255))"
    private String text(int from, int to) {
        StringBuffer b = new StringBuffer();
        // Starting prev as "(" keeps a space off the front.
        String prev = "(";
        for (int i = from; i < to; i++) {
            String t = (String) tokens.elementAt(i);
            // No space after "(", "[" or "..", before ")", "]", "," or "..", or before a "(" that
            // follows a lowercase name, so up ( 1 ) gives "up(1)" while SIZE ( gives "SIZE (".
            boolean tight = prev.equals("(") || prev.equals("[") || prev.equals("..") || t.equals(")") || t.equals("]") || t.equals(",")
                            || t.equals("..") || t.equals("(") && Character.isLowerCase(prev.charAt(0));
            if (!tight) b.append(' ');
            b.append(t);
            prev = t;
        }
        return b.toString();
    }
}
