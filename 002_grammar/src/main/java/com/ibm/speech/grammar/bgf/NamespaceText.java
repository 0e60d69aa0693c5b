package com.ibm.speech.grammar.bgf;

/**
 * A name qualified by the grammar it belongs to, pooled as "namespace#name".
 */
public class NamespaceText extends Text
{
    public static final char SEPARATOR = '#';

    public NamespaceText(String namespace, String name)
    {
        super(namespace + SEPARATOR + name);
    }
}
