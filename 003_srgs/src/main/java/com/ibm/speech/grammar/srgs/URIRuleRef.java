package com.ibm.speech.grammar.srgs;

/**
 * A reference to a rule of another grammar document: "uri#rule", or "uri" for its root rule.
 */
public class URIRuleRef extends RuleRef
{
    private final String mediaType;

    public URIRuleRef(String uri, String mediaType)
    {
        super(uri);
        this.mediaType = mediaType;
    }

    public String getMediaType()
    {
        return mediaType;
    }

    /** The document's URI, without the rule name. */
    public String getURI()
    {
        int i = getName().indexOf('#');
        return i < 0 ? getName() : getName().substring(0, i);
    }

    /** The rule named after '#', or null for the document's root rule. */
    public String getRuleName()
    {
        int i = getName().indexOf('#');
        return i < 0 || i == getName().length() - 1 ? null : getName().substring(i + 1);
    }

    public String toString()
    {
        return "$<" + getName() + ">";
    }
}
