/*
 * Shared constants for the installer actions. Strings in $...$ form are installer variables that
 * the actions resolve with substitute. The IBMERR keys name the variables that hold an error's
 * title, label and message, and NULL_VALUE is what the actions write to clear them.
 */
package com.ibm.voice.server.install.ia;

import com.ibm.voice.server.install.WvsPTFUtils;

interface WvsPTFConstants {
  String USER_INSTALL_DIR = "$USER_INSTALL_DIR$"; //$NON-NLS-1$
  String USER_MAGIC_FOLDER_1 = "$USER_MAGIC_FOLDER_1$"; //$NON-NLS-1$
  String USER_MAGIC_FOLDER_2 = "$USER_MAGIC_FOLDER_2$"; //$NON-NLS-1$
  String PRODUCT_NAME = "$PRODUCT_NAME$"; //$NON-NLS-1$
  String WVS_ROOT = "$WVS_ROOT$"; //$NON-NLS-1$
  String WAS_HOME = "$WAS_HOME$"; //$NON-NLS-1$
  String WAS_SERVER_NAME = "$WAS_SERVER_NAME$"; //$NON-NLS-1$
  String WVSPTF_VERSION = "$WVSPTF_VERSION$"; //$NON-NLS-1$
  String INSTALLER_UI = "$INSTALLER_UI$"; //$NON-NLS-1$

  String IBMERR_TITLE = "IBMERR.title"; //$NON-NLS-1$
  String IBMERR_LABEL = "IBMERR.label"; //$NON-NLS-1$
  String IBMERR_MESSAGE = "IBMERR.message"; //$NON-NLS-1$
  String NULL_VALUE = "$NULL$"; //$NON-NLS-1$

  String ENV_WVS_ROOT = "WVS_ROOT"; //$NON-NLS-1$
  String ENV_WAS_HOME = "WAS_HOME"; //$NON-NLS-1$
  String ENV_WVSPTF_VERSION = "WVSPTF_VERSION"; //$NON-NLS-1$
  String ENV_WAS_SERVER_NAME = "WAS_SERVER_NAME"; //$NON-NLS-1$
  String RESOURCES_PATH = "resources"; //$NON-NLS-1$

  String WAS_SERVER_NAME_PROP_NAME = "lax.nl.env.WAS_SERVER_NAME";
  String DEFAULT_WAS_SERVER_NAME = "server1";

  String CWVS_FILENAME = WvsPTFUtils.CWVS_FILENAME;
  String CWVP_FILENAME = WvsPTFUtils.CWVP_FILENAME;

  String WVSAPP_EAR = "/ear/wvsapp.ear";

  // install UI
  String SILENT_INSTALL = "SILENT"; //$NON-NLS-1$
  int SILENT_INSTALL_FAILURE = -1;
}
