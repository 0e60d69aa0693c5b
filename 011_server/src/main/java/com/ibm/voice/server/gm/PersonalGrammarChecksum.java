package com.ibm.voice.server.gm;

/**
 * This class encodes a number of precision up to 8 digits into a 16 character String,
 * placing each decimal digit after a fixed '3' character.
 */

public class PersonalGrammarChecksum {
    /**
     * encode up to 8 digits into a 16 digit String.
     * @param nbr to be encoded
     * @return String encoded
     */
    
    public static String encode(int nbr) {
        if(nbr< 0 || nbr> 99999999) throw new IllegalArgumentException("nbr=="+nbr);
        char[] chars= new char[]{'3','0','3','0','3','0','3','0','3','0','3','0','3','0','3','0'};
        // Fills the odd slots from the end with the digits, lowest digit first. For example, 42
        // gives "3030303030303432".
        for(int i= chars.length-1; i>0; i-= 2) {
            chars[i]= (char)((nbr%10)+'0');
            nbr/= 10;
        }
        return new String(chars);
    }
    
    /**
     * decode a String of up to 16 characters compliant with {@link #encode(int)} into an int
     * @param value encoded String
     * @return int
     */
    public static int decode(String value) {
        int ret= 0;
        // Only odd positions are read, counting back from the end, so the even-position filler
        // characters are never checked.
        for(int i= value.length()-1, mult= 1; i>0; i-= 2, mult*= 10) {
            char c= value.charAt(i);
            ret+= (int)(c-'0')*mult;
        }
        return ret;
    }
}
