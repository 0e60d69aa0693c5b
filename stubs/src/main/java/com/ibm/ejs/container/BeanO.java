/*
 * Stand-in for the app server's bean instance holder; the home beans only pass it to createFailure.
 */
package com.ibm.ejs.container;

public class BeanO
{
}
