/*
 * Declares an empty public class with no fields or methods.
 */
package com.welderex.creator;

public class PageConstants {

}
