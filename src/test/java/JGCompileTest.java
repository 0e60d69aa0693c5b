/*
 * Runs the JGCompile command in a separate JVM inside a temporary folder and checks what it leaves
 * there: binary grammars in both byte orders, packages, an error package and console messages.
 * Each test writes grammar sources with file, runs the command through jgc, then reads the outputs
 * back with read and parses them with BgfGrammar or PkgInfo. The grammar compiler class is chosen
 * by a system property handed to the child JVM, so every run compiles with the class that property
 * names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.speech.pkg.PkgInfo;
import com.ibm.speech.pkg.PkgSwapStreamFactory;
import com.ibm.voice.server.JavaRun;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.BgfGrammar;

/** JGCompile as README runs it. */
public class JGCompileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An SRGS XML grammar whose root rule main has an optional "please" followed by a choice of
     * two cities, each with a tag; the rules string in the first test is how it reads back.
     */
    static final String XML = "<?xml version='1.0'?>\n"
        + "<!DOCTYPE grammar PUBLIC '-//W3C//DTD GRAMMAR 1.0//EN' 'http://www.w3.org/TR/speech-grammar/grammar.dtd'>\n"
        + "<grammar version='1.0' xml:lang='en-US' root='main' xmlns='http://www.w3.org/2001/06/grammar'>"
        + "<rule id='main' scope='public'><item repeat='0-1'>please</item>"
        + "<one-of><item>new york<tag>out='NY'</tag></item><item>boston<tag>out='BOS'</tag></item></one-of>"
        + "</rule></grammar>";

    /**
     * Writes the text as UTF-8 under the temporary folder, so a name with a folder in it needs
     * that folder made first, as dirAndMediaTypeOptions does for sub.
     */
    private File file(String name, String text) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private JavaRun jgc(String... args) throws Exception
    {
        // The child runs with the temporary folder as its working directory, so relative names in
        // args and in the outputs all resolve there; a null env leaves the inherited environment
        // unchanged.
        return JavaRun.run(tmp.getRoot(), null,
            Arrays.asList("-Dcom.ibm.speech.grammar.Compiler=com.ibm.speech.grammar.PackageBuilderStandIn"),
            "JGCompile", args);
    }

    private byte[] read(String name) throws Exception
    {
        return Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
    }

    @Test
    public void compilesToBgfInBothByteOrdersAndToAPackage() throws Exception
    {
        file("cities.grxml", XML);
        // With -bgf and no -out, the output takes the input's name with its extension replaced,
        // here cities.bgf.
        jgc("-bgf", "cities.grxml");
        String rules = "main = please<0-1> <#1>\n#1 = new york {out='NY'} | boston {out='BOS'}\n";
        byte[] big = read("cities.bgf");
        // The four bytes at offset 8 show the byte order: HBG1 for the default output, LBG1 with
        // -littleendian, and both must parse to the same rules.
        assertEquals("HBG1", new String(big, 8, 4, "US-ASCII"));
        assertEquals(rules, BgfGrammar.fromBGF(big).toString());

        jgc("-bgf", "-littleendian", "-out", "le.bgf", "cities.grxml");
        byte[] little = read("le.bgf");
        assertEquals("LBG1", new String(little, 8, 4, "US-ASCII"));
        assertEquals(rules, BgfGrammar.fromBGF(little).toString());

        // Without -bgf the command writes a package named after the input, cities.pkg, and -v
        // makes it print that name.
        JavaRun r = jgc("-v", "cities.grxml");
        assertTrue(r.out, r.out.contains("Compiling grammar to `cities.pkg`"));
        PkgInfo pkg = new PkgInfo(new FileInputStream(new File(tmp.getRoot(), "cities.pkg")));
        assertEquals("en_US", pkg.getLanguage());
        // The package's word list comes sorted, with "new york" split into its two words.
        assertEquals(Arrays.asList("boston", "new", "please", "york"), Arrays.asList(pkg.words(PkgInfo.GRAMMAR_WORDS)));
        assertEquals(rules, BgfGrammar.fromPackage(read("cities.pkg")).toString());
    }

    @Test
    public void dirAndMediaTypeOptions() throws Exception
    {
        new File(tmp.getRoot(), "sub").mkdir();
        file("sub/words.txt", "#ABNF 1.0;\nlanguage en-US;\npublic $w = yes | no;\n");
        // -dir names the folder the input is read from, while -out still writes into the working
        // folder; -mediatype gives the format, since the .txt name does not.
        jgc("-bgf", "-dir", "sub", "-mediatype", "application/srgs", "-out", "w.bgf", "words.txt");
        assertEquals("w = yes | no\n", BgfGrammar.fromBGF(read("w.bgf")).toString());
        file("sub/j.jsgf", "#JSGF V1.0 UTF-8 en-US;\ngrammar j;\npublic <w> = yes | no;\n");
        jgc("-bgf", "-dir", "sub", "-mediatype", "application/x-jsgf", "-out", "j.bgf", "j.jsgf");
        assertEquals("w = yes | no\n", BgfGrammar.fromBGF(read("j.bgf")).toString());
    }

    @Test
    public void syntaxErrorWritesMessagesAndNothingElse() throws Exception
    {
        file("bad.gram", "#ABNF 1.0;\nlanguage en-US;\npublic $a = hello (world;\n");
        // A syntax error prints its message with the line, writes no bad.pkg, and writes
        // bad-err.pkg, whose MSGS text holds the same message.
        JavaRun r = jgc("bad.gram");
        assertTrue(r.out, r.out.contains("line 3: ')' expected"));
        assertFalse(new File(tmp.getRoot(), "bad.pkg").exists());
        PkgInfo msgs = new PkgInfo(new FileInputStream(new File(tmp.getRoot(), "bad-err.pkg")));
        assertTrue(msgs.getText("MSGS").contains("line 3: ')' expected"));

        // A missing input is reported on the console with its name.
        r = jgc("nothere.gram");
        assertTrue(r.out, r.out.contains("document not found: nothere.gram"));
    }

    @Test
    public void precompiledPackageInTheOtherByteOrderComesOutSwapped() throws Exception
    {
        file("cities.grxml", XML);
        jgc("cities.grxml");
        byte[ ] pkg = read("cities.pkg");
        // Picks whichever byte order this machine does not use, so the converted copy is certain
        // to differ from the compiled package.
        ByteOrder other = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        InputStream in = PkgSwapStreamFactory.makeStream(new ByteArrayInputStream(pkg), other);
        Files.copy(in, new File(tmp.getRoot(), "other.pkg").toPath());
        byte[] swapped = read("other.pkg");
        assertEquals(other, PkgSwapStreamFactory.detectByteOrder(swapped));
        assertFalse(Arrays.equals(pkg, swapped));

        // Given the swapped package as input, the command writes it back byte for byte equal to
        // the package first compiled.
        jgc("-out", "back.pkg", "other.pkg");
        assertTrue(Arrays.equals(pkg, read("back.pkg")));
    }
}
