package com.ibm.voice.server.recognizer;
