package com.ibm.voice.server.common;
