/*
 * Declares an empty class with no members or behaviour.
 */
package com.lordanix.xqw;

public class NewExclusiveWebActivity  {

}
