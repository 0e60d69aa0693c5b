/*
 * Exercises the grammar compiler service in process: each test loads one ABNF, XML or JSGF grammar
 * through load, then renders a compiled rule with bgf, which writes the binary grammar into memory
 * and parses it back to text. Referenced documents come from the Docs map, and Docs also records
 * the meta and http-equiv entries the service hands on. load makes a new service each time and
 * keeps it in cs, so bgf and fails act on the service of the latest load.
 */
package com.ibm.speech.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import standin.BgfGrammar;

/** The compiler service's rules, each format's constructs as they come out in the binary grammar. */
public class IBMCompilerServiceTest
{
    /** Documents by URI; records the meta data handed on. */
    static class Docs implements GrammarDocumentService
    {
        /**
         * Document text keyed by the exact location string the service asks for; a test fills it
         * before loading.
         */
        final Map<String, String> docs = new HashMap<String, String>();
        /**
         * Each setMetaData call as "type:name=content", in call order.
         */
        final List<String> metas = new ArrayList<String>();

        public GrammarDocumentLocator getDocument(String base, final String location, String type)
            throws GrammarDocumentServiceException
        {
            // An unknown location throws; errors relies on this for its missing-document case.
            final String text = docs.get(location);
            if (text == null)
                throw new GrammarDocumentServiceException("no " + location);
            return new GrammarDocumentLocator() {
                // Each call makes a new stream over the text, using the platform's default
                // charset, so every read starts at the beginning.
                public InputStream getInputStream() { return new ByteArrayInputStream(text.getBytes()); }
                public String getAbsoluteURI() { return location; }
            };
        }

        public void releaseDocument(GrammarDocumentLocator d) {}

        public void setMetaData(GrammarDocumentLocator d, String type, String name, String content)
        {
            metas.add(type + ":" + name + "=" + content);
        }
    }

    private final Docs docs = new Docs();
    private CompilerService cs;
    private Locale locale = Locale.US;

    private String[] load(String uri, String text, String type) throws Exception
    {
        // Uses the current locale field; errors sets it to null so a grammar must then declare its
        // own language.
        cs = new IBMCompilerServiceManager().createService(locale);
        // Returns the names of the rules that may be activated; the tests compare them with the
        // grammar's public rules in order.
        return cs.loadGrammar(null, uri, new StringReader(text), type, docs);
    }

    private String bgf(String rule) throws Exception
    {
        // Writes the rule and all it reaches into memory and reads it back as text: one line per
        // rule, groups as numbered helper rules #1, #2, and external rules under their absolute
        // URI and rule name.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((IBMCompilerService) cs).writeBGF(rule, out, false);
        return BgfGrammar.fromBGF(out.toByteArray()).toString();
    }

    /**
     * cs is assigned before loadGrammar runs, so after the throw it is the failing service and
     * writeMessages must give the same text the exception carries.
     */
    private void fails(String uri, String text, String expected) throws Exception
    {
        try {
            load(uri, text, null);
            // Reached only if load returned; the AssertionError it throws is not a
            // CompilerServiceException, so the catch below does not swallow it.
            fail("loaded " + text);
        } catch (CompilerServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cs.writeMessages(out);
            assertTrue(new String(out.toByteArray(), "UTF-8").contains(expected));
        }
    }

    @Test
    public void abnfHeaderAndExternalReferences() throws Exception
    {
        docs.docs.put("http://h/extra.gram", "#ABNF 1.0;\nlanguage en-US;\nroot $juice;\npublic $juice = orange juice;");
        String[] rules = load("http://h/drinks.gram", "#ABNF 1.0 UTF-8;\nlanguage en-US;\nmode voice;\n"
            + "root $order;\nmeta \"author\" is \"me\";\nhttp-equiv \"Expires\" is \"0\";\n"
            + "public $order = $drink | $<extra.gram#juice> | $<extra.gram>;\n"
            + "public $drink = coffee;\n", null);
        // Both public rules come back, in document order.
        assertEquals(Arrays.asList("order", "drink"), Arrays.asList(rules));
        assertEquals("en-US", cs.getGrammarProperty("language"));
        assertEquals("voice", cs.getGrammarProperty("mode"));
        assertEquals(Arrays.asList("meta:author=me", "http-equiv:Expires=0"), docs.metas);
        // The fragment reference and the whole-document reference both resolve to the external
        // grammar's root rule juice, named by its URI made absolute against drinks.gram, and the
        // external rule follows the local ones.
        assertEquals("order = <drink> | <http://h/extra.gram#juice> | <http://h/extra.gram#juice>\n"
                     + "drink = coffee\nhttp://h/extra.gram#juice = orange juice\n", bgf("order"));
    }

    @Test
    public void abnfSequencesRepeatsAndWeights() throws Exception
    {
        load("g.gram", "#ABNF 1.0;\nlanguage en-US;\nroot $order;\n"
            + "public $order = [i want] $size ($drink | tea) {out.d=rules.drink};\n"
            + "$size = /2/ small {out=\"S\"} | large | $NULL;\n"
            + "$drink = coffee | \"hot   chocolate\" | water<1-3> | (milk shake)<2-> | $GARBAGE;\n", null);
        // Brackets and parenthesised groups become numbered helper rules, with [..] as repeat 0-1;
        // the /2/ weight does not show in the text, the quoted token loses its extra spaces, and
        // $NULL and $GARBAGE keep their names.
        assertEquals("order = <#1><0-1> <size> <#2> {out.d=rules.drink}\n"
            + "#1 = i want\n"
            + "#2 = <drink> | tea\n"
            + "size = small {out=\"S\"} | large | NULL\n"
            + "drink = coffee | hot chocolate | water<1-3> | <#3><2-> | GARBAGE\n"
            + "#3 = milk shake\n", bgf("order"));
    }

    @Test
    public void xmlConstructs() throws Exception
    {
        load("file:/g/yes.grxml", "<grammar xml:lang='en-US' mode='voice' root='yn'>"
            + "<meta name='x' content='y'/>"
            + "<rule id='yn' scope='public'><one-of><item weight='3'>yes<tag>out=true</tag></item>"
            + "<item>no <ruleref special='NULL'/><tag>out=false</tag></item>"
            + "<item repeat='2-3'><ruleref uri='#please'/></item></one-of></rule>"
            + "<rule id='please'><token>if you please</token><item repeat='0-'>now</item></rule></grammar>",
            "application/srgs+xml");
        // The item weight does not show, special NULL prints as NULL, a repeat around a ruleref
        // prints on the reference, and repeat 0- prints open ended.
        assertEquals("yn = yes {out=true} | no NULL {out=false} | <please><2-3>\n"
                     + "please = if you please now<0->\n", bgf("yn"));
        assertEquals(Arrays.asList("meta:x=y"), docs.metas);
    }

    @Test
    public void jsgfConstructsAndImports() throws Exception
    {
        docs.docs.put("digits", "#JSGF V1.0;\ngrammar digits;\npublic <digit> = one | two;");
        String[] rules = load("nums", "#JSGF V1.0 UTF-8 en-US;\ngrammar nums;\nimport <digits.*>;\n"
            + "public <number> = <digit>+ [point <digits.digit>*] {num};\n<unused> = <NULL>;", "application/x-jsgf");
        assertEquals(Arrays.asList("number"), Arrays.asList(rules));
        // + becomes 1-, * becomes 0-, the bracketed group a helper rule, and the imported rule
        // prints as digits#digit; the private unused rule is neither returned nor written.
        assertEquals("number = <digits#digit><1-> <#1><0-1> {num}\n#1 = point <digits#digit><0->\n"
                     + "digits#digit = one | two\n", bgf("number"));
    }

    @Test
    public void dtmfAndPublicRules() throws Exception
    {
        // With a null locale and no xml:lang this dtmf-mode grammar still loads, unlike the ABNF
        // grammar without a language in errors.
        cs = new IBMCompilerServiceManager().createService(null);
        // With this property the returned names start with ALL_PUBLIC_RULES, a rule whose text is
        // a choice of every public rule.
        cs.setProperty("IBMCompilerService.activatePublicRules", "true");
        String[] rules = cs.loadGrammar(null, "d.grxml", new StringReader("<grammar mode='dtmf'>"
            + "<rule id='a' scope='public'>1 2</rule><rule id='b' scope='public'><item repeat='4'>3</item></rule></grammar>"),
            docs);
        assertEquals("dtmf", cs.getGrammarProperty("mode"));
        assertEquals(Arrays.asList(IBMCompilerService.ALL_PUBLIC_RULES, "a", "b"), Arrays.asList(rules));
        // A fixed repeat of 4 prints as 4-4.
        assertEquals("<public> = <a> | <b>\na = 1 2\nb = 3<4-4>\n", bgf(rules[0]));
    }

    @Test
    public void errors() throws Exception
    {
        fails("a.gram", "#ABNF 1.0;\nlanguage en-US;\npublic $a = hello $b;", "rule 'b' is not defined");
        fails("a.gram", "#ABNF 1.0;\nlanguage en-US;\npublic $a = $<other.gram>;", "document not found: other.gram");
        fails("a.gram", "#ABNF 1.0;\nlanguage en-US;\nroot $x;\npublic $a = hi;", "root rule 'x' is not defined");
        fails("a.gram", "#ABNF 1.0;\nlanguage en-US;\n$a = hi;", "no root rule and no public rule");
        // A repeat whose minimum is above its maximum is rejected.
        fails("a.gram", "#ABNF 1.0;\nlanguage en-US;\npublic $a = hi<3-1>;", "bad repeat");
        fails("a.grxml", "<grammar xml:lang='en-US'><rule id='a'>hi</rule><rule id='a'>ho</rule></grammar>", "defined twice");
        fails("a.grxml", "<grammar xml:lang='en-US'><rule id='a'><bogus/></rule></grammar>", "unexpected element <bogus>");
        // An unclosed rule element is an XML parse error whose message names the line.
        fails("a.grxml", "<grammar xml:lang='en-US'><rule id='a'>hi</grammar>", "line 1");
        fails("a.txt", "hello world", "unsupported grammar format");
        // From here on the service gets a null locale, so only the grammar's own language line can
        // supply one.
        locale = null;
        fails("a.gram", "#ABNF 1.0;\npublic $a = hi;", "declares no language");
        try {
            // A declared language the service does not support throws a separate exception type
            // whose message names that language.
            load("a.gram", "#ABNF 1.0;\nlanguage xx-YY;\npublic $a = hi;", null);
            fail();
        } catch (CompilerServiceUnsupportedLanguageException e) {
            assertTrue(e.getMessage().contains("xx-YY"));
        }
    }
}
