package com.ibm.speech.grammar;

// Version       is the saved version for loading or saving binary grammar

class Version
{
 static String version = "041203" ;  
              // yymmdd of build 
 
}
