/*
 * Collects a grammar as a flat sequence of integer tokens plus a string pool, then packs both
 * behind a fixed 20-int header in a binary grammar format. Callers build the grammar through the
 * Add* and End* methods, which intern strings into the StringPool and append raw tokens, while
 * setters record header values such as flags and the pool indices of root, tag format, alphabet
 * and package format. The constructor resolves the locale's code page, encoding and engine
 * language and interns that language into the pool. getData flattens the tokens, encodes the pool
 * with the chosen encoding and fills the header of a trio; write streams that trio in big- or
 * little-endian order, and trio.dbg prints one for inspection.
 */
package com.ibm.speech.grammar.bgf;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class BGFData 
    {
	    private final static String THIS$CLASS = "bgf.BGFData.class";
        final static ITracer tracer = Grammar.tracer;
        final static ILogger logger = Grammar.logger;

        /**
         * These header values are copied as they are by getData; the string-index fields hold
         * whatever pool.add returned, and root can instead hold a raw rule-id token (see
         * setRoot(int)).
         */
        int compilingFlags ;	    // value; default to 0
        int decodingFlags ;	        // value; default to 0 
        int nRules ;			    // value; default to 0
        int root ;			        // string index; default to NONE 
        int tagFormat ;		        // string index; default to NONE 
        int language ;			    // string index; default to NONE 
        int alphabet ;		        // string index; default to NONE 
        int lexemeFlags ;		    //           default to 0
        int pkgFormat ;		        // string index; default to NONE 
        int nLexemes ;			    // value; default to 0
                                                 
        /**
         * Every Add* and End* call appends here, and the order of appends is the order in which
         * tokens are written after the header.
         */
        TokenArray tokens = new TokenArray(48);  // dynamic array for tokens
                                                 // grown in chunks of 48
        StringPool pool ;
        /**
         * TerminalId entries kept sorted by spelling so Collections.binarySearch works; there is
         * one entry per distinct spelling, holding the pool index returned when that spelling was
         * first added.
         */
        ArrayList terminals = new ArrayList();
        Locale locale;
        /**
         * Code page written to the header; 1 stands for Unicode when the locale lookup returns -1.
         */
        int codePage;
		/**
		 * Charset name used to turn the pool into bytes in getData; it is also handed to the trio
		 * so dbg can decode the pool again.
		 */
		String encoding;
        String engLang;
        
        /**
         * Growable int list that fills fixed-size chunks and parks full ones in _vChunks, so an
         * append never copies earlier values; elements() flattens them on demand.
         */
        class TokenArray
        {
		private final static String THIS$CLASS = "bgf.BGFData.TokenArray.class";
            
            Vector _vChunks;
            /**
             * This initializer is always replaced by the constructor argument.
             */
            int _chunkSize = 128;
            int[] _elements;
            /**
             * _index is the next free slot in the current chunk _elements; _length counts every
             * value added across all chunks.
             */
            int _index;
            int _length = 0;

            TokenArray( int size )
            {
                _vChunks = new Vector();
                _chunkSize = size;
                _elements = new int[_chunkSize];
                _index = 0;
                _length = 0;
            }
            
            /**
             * Copies all parked chunks, then the used part of the current chunk, into one array of
             * _length values. It then makes that array the only parked chunk and starts a fresh
             * current chunk, so later adds continue after it and a second call copies one chunk
             * only. Example with chunk size 48 and 100 adds: two full chunks of 48 plus 4 values
             * in the current chunk give a 100-element array.
             */
            int[] elements()
            {
                int[] elements = new int[_length];
                // With nothing added an empty array is returned and the chunk state is left alone.
                if( _length > 0 )
                {
                    int destpos = 0;
                    Enumeration chunks = _vChunks.elements();
                    while( chunks.hasMoreElements() )
                    {
                        int[] ioTemp = (int[])chunks.nextElement();
                        System.arraycopy( ioTemp, 0, elements, destpos, ioTemp.length );
                        destpos += ioTemp.length;
                    }
                    
                    if( _index > 0 )
                    {
                        System.arraycopy( _elements, 0, elements, destpos, _index );
                    
                        _elements = new int[_chunkSize];
                        _index = 0;
                    }
                    
                    _vChunks.clear();
                    _vChunks.addElement( elements );
                }
    
                return elements;
            }

            void add( int value )
            {
                // A full current chunk is parked by reference in _vChunks and a new one of
                // _chunkSize is allocated before the value is stored.
                if( _index >= _elements.length )
                {
                    _vChunks.addElement( _elements );
                
                    _elements = new int[_chunkSize];
                    _index = 0;
                }
    
                _elements[_index] = value;
                ++_index;
                ++_length;
            }
        }
        
                   
        /**
         * Pairs a terminal spelling with its pool index. compareTo also accepts a raw String
         * because Collections.binarySearch compares each list element against the search key, and
         * here the key is the spelling itself.
         */
        class TerminalId implements Comparable 
          {
              String token;
              int id;
              
              TerminalId( String token, int id )
              {
                  this.token = token;
                  this.id = id;
              }
              
              public int compareTo( Object o )
              {
                  int retval = 0;
                  
                  if( o instanceof String )
                  {
                      retval = token.compareTo( (String)o );
                  }
                  else
                  {
                      TerminalId obj = (TerminalId)o;
                      retval = token.compareTo( obj.token );
                  }
                  
                  return retval;
              }
              
              public String toString()
              {
                  return token;
              }
          }

        /**
         * One shared end marker closes both rules and alternatives, so nesting in the token stream
         * is given only by the order of calls.
         */
        static int endToken = Token.EndToken.createRaw() ;
        
    /**
     * Backs the grammar with a new MemoryStringPool.
     */
    public BGFData( Locale locale ) throws StringPoolException
    {
	    this(locale, new MemoryStringPool()) ;
    }

    
    /**
     * Resolves code page, encoding and engine language from the locale string with a fallback at
     * each step, and interns the engine language as the language header field. A null locale is
     * looked up as the literal string "NULL". root is not set here and stays 0 until setRoot is
     * called.
     */
    public BGFData( Locale locale, StringPool pool ) throws StringPoolException
    {
	    // constructor
	    this.pool = pool ;
        this.locale = locale;
	
	    compilingFlags = 0 ;
	    decodingFlags = 0 ;
	    nRules = 0 ;
	    tagFormat = 0 ;
	    language = 0 ;
	    alphabet = 0 ;
	    lexemeFlags = 0 ;
	    pkgFormat = 0 ;
	    nLexemes = 0 ;
	
        String loc = "NULL";
        if( null != locale )
        {
            loc = locale.toString();
        }
    	if( tracer.isLevel3() )
        {
            tracer.trace( null, 16L, THIS$CLASS,
                                      "BGFData",
                                      "Getting Codepage, Encoding & Engine language for locale: " + locale );
        }
        // -1 means the locale has no code page entry; 1 is then used and stands for Unicode.
        codePage = GrammarCodepages.getCodepage( loc );
        if( -1 == codePage )
        {
            codePage = 1; // Unicode
        }
        encoding = GrammarCodepages.getEncoding( loc );
        // Without a mapped encoding the code page decides it: code page 1252 yields "Cp1252",
        // while code page 1 yields "UTF-8".
        if( null == encoding )
        {

            if( 1 != codePage )
            {
                encoding = "Cp" + codePage;
            }
            else
            {
                encoding = "UTF-8";
            }
           
        }
        engLang = GrammarCodepages.getEngineLocale( loc );
        // Without an engine locale mapping the locale string itself becomes the language.
        if( null == engLang )
        {
            engLang = loc;
        }
        setLanguage( engLang ); 
        if( tracer.isLevel3() )
        {
            tracer.trace( null, 16L, THIS$CLASS,
                                      "BGFData",
                                      "Codepage = '" + codePage +
                                      "', encoding = '" + encoding + 
                                      "' & Engine language = '" + engLang + 
                                      "' for locale: " + locale );
        }
	    }
    
    
    public void setCompilingFlags( int comp)
    {
	    compilingFlags = comp ;
    }
        
    public void setDecodingFlags( int dec )
    {
	    decodingFlags = dec ;
    }
        
    /**
     * Interns the string and keeps only its pool index for the header; the other String setters
     * work the same way.
     */
    public void  setTagFormat( String tagFor ) throws StringPoolException
    {
	    tagFormat = pool.add(new Text(tagFor)) ;
    }
    
    private void  setLanguage( String lang ) throws StringPoolException
    {
        language = pool.add(new Text(lang)) ;
    }

    public void setAlphabet( String alpha )  throws StringPoolException
    {
	    alphabet = pool.add(new Text(alpha)) ;
    }
    
    public void setLexemeFlags( int lexFla ) throws StringPoolException
    {
	    lexemeFlags = lexFla ;
    }
        
    public void setPkgFormat( String pkgFor ) throws StringPoolException
    {
	    pkgFormat = pool.add(new Text(pkgFor)) ;
    }
        
    /**
     * Stores the pool index of the root rule's name.
     */
    public void setRoot( String s )      throws StringPoolException
    {
	    root = pool.add(new Text(s)) ;
    }
        
    /**
     * Stores a raw rule-id token for rule number r rather than a pool index, so the ROOT header
     * field carries whichever form was set last.
     */
    public void setRoot( int r   )
    {
	    root = Token.RuleIdToken.createRaw(r) ;
    }
        
    public int getRootId()
    {
        return root;
    }
    
    public int getTagFormatId()
    {
        return tagFormat;
    }
    
    public int getLanguageId()
    {
        return language;
    }
    
    public int getAlphabetId()
    {
        return alphabet;
    }
    
    public int getLexemeFlags()
    {
        return lexemeFlags;
    }
    
    public int getPkgFormatId()
    {
        return pkgFormat;
    }
    
    public int getRuleCount()
    {
        return nRules;
    }
    
    public int getLexemeCount()
    {
        return nLexemes;
    }
    
    public StringPool getStringPool()
    {
        return pool;
    }
    
    /**
     * Counts every token appended so far, including the weight and integer tokens that follow a
     * symbol.
     */
    public int getTokensCount()
    {
        return tokens._length;
    }
      

    /**
     * Interns the rule name and appends a rule-name token holding its pool index; each call counts
     * one more rule.
     */
    public void AddRule( String name) throws StringPoolException
    {
	    int ruleIndex = pool.add(new Text(name)) ;
	    tokens.add(Token.RuleNameToken.createRaw(ruleIndex)) ;
	    ++nRules ;
    }

        /**
         * A null namespace falls back to the plain-name form; otherwise namespace and name are
         * interned together as one pool entry.
         */
        public void AddRule( String namespace, String name) throws StringPoolException
    {
        if( null == namespace )
        {
            AddRule( name );
        }
        else
        {
            int ruleIndex = pool.add(new NamespaceText( namespace, name)) ;
            tokens.add(Token.RuleNameToken.createRaw(ruleIndex)) ;
            ++nRules ;
        }
    } 


        /**
         * Refers to the rule by number instead of by name, and still counts it in nRules.
         */
        public void AddRule(int ruleIndex) 
    {
	    tokens.add(Token.RuleIdToken.createRaw(ruleIndex)) ;
	    ++nRules ;
    }

    public void EndRule( ) 
    {
	    tokens.add(endToken) ;
    }

	
    /**
     * Converts the weight with Alt.W2I and appends a weight token only when the result differs
     * from the default, so an alternative with default weight adds no token at its start.
     */
    public void AddAlt(float weight)
	{
	    int w = Alt.W2I(weight);
	    if (Alt.DEFAULT_WEIGHT != w) {
	        tokens.add(Token.WeightToken.createRaw(w)) ;
	    }
	}

    public void EndAlt()
	{
	    tokens.add(endToken) ;
	}

	
    /**
     * Uses repeat {1,1} and weight -1, which means no weight token is added.
     */
    public void AddTerminal( String spelling) throws StringPoolException
    {
	    AddTerminal( spelling, 1, 1, -1f) ;
    }

    public void AddTerminal(String spelling, int min, int max) throws StringPoolException
    {
	    AddTerminal( spelling, min, max, -1f) ;
    }

    /**
     * Interns the spelling, records it once in the sorted terminals list and appends a terminal
     * token with its repeat information. Example: with "a" and "c" present, adding "b" makes
     * binarySearch return -2, so the entry is inserted at position 1. A spelling already present
     * keeps its first TerminalId and only gets another token.
     */
    public void AddTerminal(String spelling, int min, int max, float weight) throws StringPoolException
    {
        int addedIndex = pool.add(new Text(spelling)) ;
	  
        int index = Collections.binarySearch( terminals, spelling );
        if( index < 0)
        {
            terminals.add( 0 - (index + 1), new TerminalId( spelling, addedIndex) );
        }
  	    
        AddWithRepeats(Token.TerminalToken.createRaw(addedIndex), min, max, weight) ;
    }

        
	/**
	 * True once AddTerminal has been called with this exact spelling; interning it through
	 * getSpellingId alone does not count.
	 */
	public boolean hasTerminal( String spelling)
	{
	    int index = Collections.binarySearch( terminals, spelling );
        return (0 <= index ? true : false );
	}

	/**
	 * Returns the pool index stored by AddTerminal, or for an unknown spelling the negative result
	 * of binarySearch, -(insertion point)-1: -1 for an empty list and -3 when two smaller
	 * spellings exist, so any negative value means absent.
	 */
	public int getTerminalId( String spelling)
	{
	    int retval = -1;
	    int index = Collections.binarySearch( terminals, spelling );
        if( 0 <= index )
        {
            TerminalId tid = (TerminalId)terminals.get( index );
            retval = tid.id;
        }
        else
        {
            retval = index;
        }
        
        return retval;
	}

	/**
	 * Interns the spelling and returns its pool index without appending a token or recording a
	 * terminal.
	 */
	public int getSpellingId( String spelling) throws StringPoolException
	{
	    return pool.add(new Text(spelling)) ;
	}

        /**
         * Interns the nonterminal's name and appends a nonterminal token with the same repeat and
         * weight encoding as terminals; nothing is recorded in terminals.
         */
        public void AddInternNonTerminal(String token) throws StringPoolException
    {
	    AddInternNonTerminal(token, 1, 1, -1f) ;
    }

    public void AddInternNonTerminal(String token, int min, int max) throws StringPoolException
    {
	    AddInternNonTerminal( token, min, max, -1f) ;
    }

    public void AddInternNonTerminal(String token, int min, int max, float weight) throws StringPoolException
    {
	    int addedIndex = pool.add(new Text(token)) ;
	    AddWithRepeats(Token.InternNonTerminalToken.createRaw(addedIndex), min, max, weight) ;
    }

        
        public void AddInternNonTerminal(String namespace, String token) throws StringPoolException
    {
	    AddInternNonTerminal(namespace, token, 1, 1, -1f) ;
    }

    public void AddInternNonTerminal(String namespace, String token, int min, int max) throws StringPoolException
    {
	    AddInternNonTerminal(namespace, token, min, max, -1f) ;
    }

    /**
     * The namespace and name are interned together as one pool entry.
     */
    public void AddInternNonTerminal(String namespace, String token, int min, int max, float weight) throws StringPoolException
    {
	    int addedIndex = pool.add(new NamespaceText( namespace, token)) ;
	    AddWithRepeats(Token.InternNonTerminalToken.createRaw(addedIndex), min, max, weight) ;
    }

    /**
     * Uses the caller's number as it is; nothing is interned.
     */
    public void AddTempNonTerminal(int index)
    {
	    AddTempNonTerminal( index, 1, 1, -1f) ;
    }

    public void AddTempNonTerminal( int index, int min, int max)
    {
	    AddTempNonTerminal(index, min, max, -1f) ;
    }

    public void AddTempNonTerminal( int index, int min, int max, float weight)	
    {
        AddWithRepeats(Token.TempNonTerminalToken.createRaw(index), min, max, weight) ;
    }
        
    /**
     * The three special tokens differ only in the code passed to SpecialToken: 0 for NULL, 1 for
     * VOID and 2 for GARBAGE.
     */
    public void AddNULL()
    {
	    tokens.add(Token.SpecialToken.createRaw(0)) ;
    }

    public void AddVOID()
    {
	    tokens.add(Token.SpecialToken.createRaw(1)) ;
    }
        
    public void AddGARBAGE()
    {
	    tokens.add(Token.SpecialToken.createRaw(2)) ;
    }

    /**
     * Interns the annotation text and appends an annotation token that points at it.
     */
    public void AddAnnotation( String annotation) throws StringPoolException
    {
	    int index = pool.add( new Text( annotation) );
	    tokens.add( Token.AnnotationToken.createRaw(index));
    }

         /**
          * A negative weight means none and becomes -1; any other weight is scaled with Symbol.W2I
          * before the int form builds the tokens.
          */
         private void AddWithRepeats( int index, int min, int max, float weight)
    {
        int w = -1;
        if( weight >= 0)
        {
            w = Symbol.W2I(weight);
        }
        
        AddWithRepeats( index, min, max, w );
    }
    

         // encodes the repeat kind and weight flag into bits 24..27 of the token
         private void AddWithRepeats( int index, int min, int max, int weight)
    {
	    // Bits 24..27 of the raw token are cleared so the repeat code and weight flag can be
	    // placed there; all other bits are kept.
	    int q = index & 0xF0FFFFFF ;
	    int r = 0;
	
	    // Repeat code: 0 for exactly once, 1 for {0,1}, 2 for {0,MAX_VALUE}, 3 for {1,MAX_VALUE},
	    // and 4 for every other range, which then needs explicit bounds.
	    if (min == 1 && max == 1) {
	        r = 0 ;
	    } else if (min == 0 && max == 1) {
	        r = 0x01000000;
	    } else if (max == Integer.MAX_VALUE &&
	               (min == 0 || min == 1)) {
	        if (min == 0) {
	        r = 0x02000000;
	        } else {
	        r = 0x03000000 ;
	        }
	    } else {
	        r = 0x04000000 ;
	    }
	    // -1 means no weight; any other value sets the weight flag.
	    if (-1 == weight) {
	        r &= 0xF7FFFFFF;
	    } else {
	       r |= 0x08000000 ; //WEIGHT bit
	    }
	    // Follow-on tokens come in a fixed order, weight first and then min and max. Example: min
	    // 2, max 5 with a weight gives the token with 0x0C000000 set, a weight token, IntegerToken
	    // 2 and IntegerToken 5, four tokens in all; min 0, max 1 without weight gives a single
	    // token with 0x01000000 set.
	    tokens.add(q | r) ;
	    if ((r & 0x08000000) == 0x08000000) {
	        tokens.add(Token.WeightToken.createRaw(weight));
	    }
	    if ((r & 0x04000000) == 0x04000000) {
	        tokens.add(Token.IntegerToken.createRaw(min)) ;
	        tokens.add(Token.IntegerToken.createRaw(max)) ;
	    }
    }

        /**
         * Appends a lexicon word token for the given index followed by a token for the interned
         * BSF string, and counts one lexeme.
         */
        public void AddBSF( int index, String bsf) throws StringPoolException
    {
	    tokens.add(Token.LexWordToken.createRaw(index)) ;
	    int s = pool.add(new Text(bsf)) ;
	    tokens.add(Token.LexBSFToken.createRaw(s)) ;
	    ++nLexemes ;
    }	
        
        /**
         * Same two-token layout as AddBSF, with a sounds-like token as the second.
         */
        public void AddSoundslike( int index, String bsf) throws StringPoolException
    {
	    tokens.add(Token.LexWordToken.createRaw(index)) ;
	    int s = pool.add(new Text(bsf)) ;
	    tokens.add(Token.LexSoundslikeToken.createRaw(s)) ;
	    ++nLexemes ;
    }	
        

        
    /**
     * Holds the three parts of a binary grammar, header ints, token ints and encoded pool bytes,
     * plus the encoding and engine language used to build them. The constants are positions in
     * header, and fixedSize is its length.
     */
    public static class trio
    {
        public int header [] ;
        public int tokens [] ;
        public byte pool [] ;
        public String engLang = null;
		public String encoding = null;
    	
        public static final int  LDATA    = 0 ;
        public static final int LHEAD   =  1 ;
        public static final int VERSION = 2 ;
        public static final int NTOKENS = 3 ;
        public static final int NRULES  =  4 ;
        public static final int LWORDS  =  5 ;
        public static final int  NWORDS  =  6 ;
        public static final int   ROOT   = 7 ;
        public static final int OUTPUT  =  8 ;
        public static final int CODEPAGE = 9 ;
        
        public static final int COMPILINGFLAGS = 10 ;
        public static final int DECODINGFLAGS  = 11 ;
        public static final int TAGFORMAT   = 12 ;
        public static final int LANGUAGE    = 13 ;
        public static final int ALPHABET    = 14 ;
        public static final int LEXEMFLAGS   = 15 ;
        public static final int PKGFORMAT    = 16 ;
        public static final int NLEXEMES     = 17 ;
        public static final int PADDING1     = 18 ;
        public static final int PADDING2 = 19 ; 
        /**
         * 20 ints, so the header takes 80 bytes, the value getData stores in LHEAD.
         */
        public static final int fixedSize = 20 ;

       
    	
        /**
         * Wraps the int placed in the VERSION slot to mark byte order.
         */
        public static class Version
        {
        	Version( int ver) { _ver = ver; }
        	public int toInt() { return _ver; }
        	protected int _ver = 0;
        }
        
        public static final Version VERSION_HBG1 = new Version(0x48424731); // HBG1 big endian
        public static final Version VERSION_LBG1 = new Version(0x3147424C); // LBG1 little endian       
    	
        /**
         * header must already be allocated, as getData does before calling this.
         */
        public void setVersion(Version ver)
        {
        	header[VERSION] = ver.toInt();
        }
        
	    /**
	     * Labels for dbg, indexed like header; the array has exactly fixedSize entries, so dbg
	     * handles headers of at most that length.
	     */
	    static private final String hStr[] = 
	    	{
                "lData"	,			// 	int lData; // total length	
                "lHead"	,			// 	int lHead; // length of header	
                "Version",       		// 	int version; // ASCII "HBG1"	
                "nTokens"	,		// 	int nTokens; // number of tokens	
                "nRules"	,			// 	int nRules; // number of rules	
                "lWords"	,		// 	int lWords; // length of M-String	
                "nWords"	,		// 	int nWords; // number of M-String entries	
                "root"	,			// 	int root; // index of M-String	
                "output"	,		// 	int output; // not used	
                "codePage"	,        // 	int codePage;	
                //COMPILING FLAGS                       	
                "compilingFlags"	,	// 	int flags; // bit field	
                //DECODING FLAGS                        	
                "decodingFlags"	,	// 	int flags; // bit field	
                "tagFormat"	,		// 	int tagFormat; // m-string index	
                "language"	,		// 	int language; // m-string index	
                "alphabet"	,		// 	int alphabet; // m-string index	
                "lexemFlags"	,	// 	int lexemeFlags; // bit field	
                "pkgFormat"	,		// 	int pkgFormat; // m-string index	
                "nLexemes"	,		// 	int nLexemes; // number of lexemes	
                "padding1"	,		// 	int other; // padding	
                "padding2"	,		// 	int other; // padding	
	    	};
        
        
        /**
         * Writes a readable dump: each header int in hex with its label, each token in hex with
         * Token.comments, and the pool split into its NUL-separated strings numbered from 1.
         * StringTokenizer skips empty entries between two NULs, so they get no number.
         */
        public void dbg( Writer writer)
        {
        	PrintWriter w = new PrintWriter( writer);
        	if( header != null)
        	{
	        	w.println( "<header>");
	    		for( int i = 0; i < header.length; i++)
	    		{
		    		w.println( Token.toHexString( header[i]) + "\t\t; " + hStr[i]);
	    		}
	    		w.println( "</header>");
        	}
        	if( tokens != null)
        	{
        		w.println( "<tokens>");
        		for( int i = 0; i < tokens.length; i++)
        		{
	        		w.println( Token.toHexString( tokens[i]) + "\t\t; " + Token.comments( tokens[i]));
        		}
        		w.println( "</tokens>");
        	}
            if (null != pool) {
                        w.println( "<pool>");
            			String p = null;
            			try
            			{
            				// Decodes with the encoding recorded by getData; an unsupported name
            				// falls back to the platform default charset.
            				p = new String( pool, encoding ) ; // try with given encoding
            			}
            			catch (UnsupportedEncodingException e)
            			{
                            p = new String( pool); // try with default platform encoding
            			}
	        			StringTokenizer toksString = new StringTokenizer( p, "\0");
	        			int i = 1;
	        			while( toksString.hasMoreTokens())
	        			{
	        				w.println( i + ") \"" + toksString.nextToken() + "\"");
	        				i++;
	        			}
	        			w.println( "</pool>");
	        			w = null;
            }
        }
    }

        /**
         * Builds a trio snapshot of the current grammar: tokens.elements() flattens the token
         * chunks, the pool is encoded with the locale's encoding, and the header is filled from
         * the counters and setter values. Calling it again after more Add* calls gives a new
         * snapshot that includes them.
         */
        public trio getData() throws UnsupportedEncodingException, StringPoolException
        {
        	int[] header = new int[trio.fixedSize] ;
        	trio tp = new trio() ;
        	tp.header = header ;
        	tp.tokens = tokens.elements();
            if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "activateRule",
                                          "Getting Pool bytes with encoding '" + encoding + "'" );
            }
	
        	// An encoding the JVM does not know is thrown again with the encoding and locale named
        	// in the message; the trace goes out only at level 3.
        	try
        	{
		    tp.pool = pool.getBytes(encoding);
    			tp.encoding = encoding;
                tp.engLang = engLang;
        	}
            catch (UnsupportedEncodingException e)
            {
                if( tracer.isLevel3() )
                {
                    tracer.trace( null, 16L, THIS$CLASS,
                                              "activateRule",
                                              "UnsupportedEncodingException:" + e.getMessage() );
                }
                String msg = "The system does not support encoding '" + encoding + "'";
                if( null != locale )
                {
                    msg = msg.concat( " used for Locale '" + locale.toString() + "'" );
                }
                throw new UnsupportedEncodingException( msg );
            }
	
	        // Header length in bytes: 20 ints of 4 bytes each, 80.
	        header[trio.LHEAD] = (trio.fixedSize) * 4 ;
	        header[trio.NTOKENS] = tp.tokens.length ;
	        header[trio.NRULES] = nRules ;
	        header[trio.LWORDS] = tp.pool.length ;

	        // Total length is header bytes plus token bytes plus pool bytes. Example: if
	        // Token.getByteLength() returns 4, 10 tokens and a 30-byte pool give 80 + 40 + 30 =
	        // 150.
	        header[trio.LDATA] = header[trio.LHEAD] + header[trio.NTOKENS] * Token.getByteLength() + header[trio.LWORDS];
	        // The zero is replaced at once by the big-endian tag; write sets the tag again to
	        // match the chosen byte order.
	        header[trio.VERSION] = 0 ; // fill by write
			tp.setVersion(trio.VERSION_HBG1);

	        // NWORDS is the pool's own entry count, while LWORDS is its encoded length in bytes.
	        header[trio.NWORDS] = pool.getCount() ;
	        header[trio.ROOT] = root ;
	        header[trio.OUTPUT] = 0 ;
	        header[trio.CODEPAGE] = codePage;
                
	        header[trio.COMPILINGFLAGS] = compilingFlags;
	        header[trio.DECODINGFLAGS] = decodingFlags ;
	        header[trio.TAGFORMAT] = tagFormat ;
	        header[trio.LANGUAGE] = language ;
	        header[trio.ALPHABET] = alphabet ;
	        header[trio.LEXEMFLAGS] = lexemeFlags ;
	        header[trio.PKGFORMAT] = pkgFormat ;
	        header[trio.NLEXEMES] = nLexemes ;
	        header[trio.PADDING1] = 0 ;
	        header[trio.PADDING2] = 0 ;
	        return tp ;
        }
        

	    // write data in binary grammar format to outputStream,
	    // little or big endian as requested
        // return total data length from the header
                public int write( OutputStream out, boolean isLittleEndian ) throws IOException, StringPoolException
        {
            trio to = getData() ; // may throw UnsupportedEncoding ; 
            						// encoding already set to file encoding by getData
    		if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "write",
                                          "Creating Token Stream" );
            }
    		Token.TokenDataOutputStream dout ;
    		// The stream fixes the byte order of every int written and the version tag is set to
    		// match, so header and tokens share one order; the pool bytes are written unchanged.
    		if( isLittleEndian )
    		{
	            dout = new Token.LittleEndianTokenDataOutputStream(out) ;
				to.setVersion(trio.VERSION_LBG1);
    		}
    		else
    		{
	            dout = new Token.BigEndianTokenDataOutputStream(out) ;
				to.setVersion(trio.VERSION_HBG1);
    		}
    		if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "write",
                                          "Writing Header" );
            }
    		// Layout is header ints, then tokens, then pool bytes, the same parts whose sizes make
    		// up LDATA.
    		for ( int i = 0; i < to.header.length; i++)
    		{
        	    writeInt( dout, to.header[i], "") ;
    		}
	
	    	int tokens[] = to.tokens;
	        byte pool[] = to.pool ;
    	    if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "write",
                                          "Writing Tokens" );
            }
    	    for (int i = 0; i < tokens.length; i++) 
    	    {
        	    WriteRawToken( dout, tokens[i]) ;
    	    }
    	    if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "write",
                                          "Writing pool" );
            }
    	    dout.write(pool) ;
    	    if( tracer.isLevel3() )
            {
                tracer.trace( null, 16L, THIS$CLASS,
                                          "write",
                                          "Finished writing BGF Data" );
            }
            // Returns the computed total from the header, not a count of the bytes actually passed
            // to out.
            return to.header[trio.LDATA];
        }

        /**
         * Writes one int through the chosen byte order and returns 4, its size in bytes.
         */
        int writeInt( Token.TokenDataOutputStream dout, int value, String commends) throws IOException
    {
           dout.writeInteger(value) ;
           return 4 ;
    }
    	    
	    /**
	     * Tokens go out through the same integer writer as header values, so they use the same
	     * byte order.
	     */
	    void WriteRawToken( Token.TokenDataOutputStream dout, int token) throws IOException
	    {
	        dout.writeInteger( token);
	    }
	}
