/*
 * Stand-in for the installer program's proxy (the installer can't be had here): the installer's
 * variables, "$NAME$" substitution (a variable, else a system property such as lax.nl.env.WVS_ROOT,
 * which the installer's launcher sets from the environment), its services and its progress line.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IAProxy
{
    private final Map variables = new HashMap();

    /** A name may be given with or without its "$" delimiters. */
    private static String name(String name)
    {
        return name.length() > 1 && name.startsWith("$") && name.endsWith("$") ? name.substring(1, name.length() - 1) : name;
    }

    public void setVariable(String name, Object value)
    {
        variables.put(name(name), value);
    }

    public Object getVariable(String name)
    {
        String n = name(name);
        return variables.containsKey(n) ? variables.get(n) : System.getProperty(n);
    }

    public Map getVariables()
    {
        return variables;
    }

    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    /** Replaces each $NAME$ that has a value; others stay as they are. */
    public String substitute(String text)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = getVariable(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** A new instance of the service class asked for. */
    public Object getService(Class service)
    {
        try {
            return service.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public void setProgressDescription(String text)
    {
        System.out.println(text);
    }
}
