package com.ibm.speech.grammar;

/**
 * The option bits a compiler service passes to its Compiler with each package to build.
 */
interface CommDefs
{
    /** Semantic tags stay in the package. */
    int OPT_KEEP_TAGS = 0x1;
    /** Parse tags are added for the rules of the grammar. */
    int OPT_ADD_PARSE_TAGS = 0x2;
    /** The full package ("all"), not the standard one, is saved. */
    int OPT_FULL_PKG = 0x4;
    /** The options are also written into the grammar stream. */
    int OPT_WRITE_FLAGS = 0x8;
}
